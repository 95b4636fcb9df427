import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

/**
 * Full-screen screen with its own thread: mode 1 loads the game and then goes to the menu, mode 2
 * runs the game loop. Soft keys are drawn and dispatched here.
 */
public class GameCanvas extends Canvas implements Runnable
{
	//Set while the images are loaded (sounds wait, pauses are ignored)//
	public static boolean busy = false;
	
	//Set when the application is paused while loading//
	public static boolean suspended = false;
	
	//Low-detail drawing: the board then skips the chains (off)//
	public static boolean lowDetail = false;
	
	public static Font font = Font.getFont(Font.FACE_SYSTEM,Font.STYLE_BOLD,Font.SIZE_SMALL);
	
	//Error text kept for the overlay//
	private static String errorText = null;
	
	private GameMidlet midlet;
	
	private GameData gameData;
	
	//0 menus, 1 loading, 2 game//
	public int mode = 1;
	
	//Loading text//
	public String statusText;
	
	private Thread thread;
	
	//Game updates stopped / board not drawn until the level is set up//
	private boolean paused, hidden;
	
	//Commands added to this screen: the screen is full-screen, so they are drawn and dispatched here//
	private Vector commands = new Vector();
	
	//Key bits held down and pressed since the last frame//
	private int heldKeys, newKeys;
	
	public GameCanvas(GameMidlet midlet)
	{
		setFullScreenMode(true);
		this.midlet = midlet;
		statusText = Strings.textLoading;
	}
	
	public final void init(GameData data, GameMidlet midlet, TextScreen textScreen)
	{
		this.gameData = data;
		this.midlet = midlet;
		textScreen.contentView = this;
	}
	
	//Start the screen thread (mode 1 loads the game first)//
	public final void start(int mode)
	{
		this.mode = mode;
		if (thread == null)
		{
			thread = new Thread(this);
			thread.start();
		}
	}
	
	public final void run()
	{
		if (mode == 1)
		{
			try
			{
				busy = true;
				gameData.load();
				busy = false;
				
				//Wait while the application is paused//
				while (suspended)
				{
					Thread.sleep(50L);
				}
				
				midlet.returnToMenu();
			}
			catch(Exception e)
			{
				// Clears busy so nothing keeps waiting for the load. The thread then ends without
				// entering the loop.
				busy = false;
				midlet.showLoadingText(1,null);
				return;
			}
		}
		
		long last = System.currentTimeMillis();
		
		//Run as long as this is the game screen//
		while (midlet.gameCanvas == this)
		{
			long now = System.currentTimeMillis();
			// Wall time since the last frame, including the previous sleep.
			int ms = (int)(now - last);
			last = now;
			
			try
			{
				if (mode == 2)
				{
					//Start the level//
					while (gameData.state == 12)
					{
						midlet.beginLevel();
						gameData.setState(2);
						// Restarted after the level setup so that time is not handed to the board
						// as one long frame.
						last = System.currentTimeMillis();
					}
					
					if (!paused && !hidden && isShown())
					{
						int pressed;
						synchronized(this)
						{
							// Read and cleared under the same lock as keyPressed, so a press
							// between two frames is handled exactly once.
							pressed = newKeys;
							newKeys = 0;
						}
						//A stalled frame (at most the board's 6 steps) must not turn the aim far//
						gameData.board.onKeyEvent(pressed,heldKeys,0,Math.min(ms,60));
						// The board's update gets the full elapsed time; only the aim input is
						// capped.
						gameData.board.updateFrame(ms);
						repaint();
						serviceRepaints();
					}
				}
			}
			catch(Exception e)
			{
				// Logged only, not shown, and the loop carries on with the next frame.
				reportError("Ex in run: " + e.toString(),false);
			}
			
			//Steady frame rate (50 fps: two of the board's 10 ms steps)//
			try
			{
				// A frame that took 8 ms sleeps 12 ms. One that took 30 ms still sleeps 5 ms.
				Thread.sleep(Math.max(5L,20L - (System.currentTimeMillis() - now)));
			}
			catch(Exception e)
			{
			}
		}
	}
	
	//A game is under way on this screen//
	public final boolean isPlaying()
	{
		return mode == 2 && !gameData.gameEnded;
	}
	
	//End the game//
	public final void stop()
	{
		// Mode 0 draws the black screen without the loading text.
		mode = 0;
		hidden = false;
	}
	
	public final void suspend()
	{
		paused = true;
	}
	
	public final void resume()
	{
		// Also clears the static flag that holds the loading thread in its wait.
		suspended = false;
		paused = false;
	}
	
	//Do not draw the board until the level is set up//
	public final void hide()
	{
		hidden = true;
	}
	
	//Continue after the pause menu//
	public final void continuePlay()
	{
		// Keys held into the pause menu must not act once play resumes.
		heldKeys = 0;
		newKeys = 0;
		resume();
	}
	
	//Show the board of the new level//
	public final void refresh()
	{
		hidden = false;
		continuePlay();
	}
	
	public final void paint(Graphics g)
	{
		int width = getWidth();
		int height = getHeight();
		g.setClip(0,0,width,height);
		
		if (mode == 2 && !hidden)
		{
			gameData.board.draw(g);
		}
		else
		{
			//Loading screen//
			g.setColor(0);
			g.fillRect(0,0,width,height);
			String text = statusText != null ? statusText : Strings.textLoading;
			if (mode != 0 && text != null)
			{
				g.setFont(font);
				g.setColor(0xE8E800);
				g.drawString(text,width >> 1,(height - font.getHeight()) >> 1,Graphics.TOP | Graphics.HCENTER);
			}
		}
		
		// Reset again because drawing the board can leave a smaller clip (drawFrame sets its own),
		// which would cut off the soft keys.
		g.setClip(0,0,width,height);
		drawSoftKeys(g,true);
		drawError(g);
	}
	
	//Pause when the application is interrupted, not when it shows another screen//
	public final void hideNotify()
	{
		if (GameMidlet.display != null && GameMidlet.display.getCurrent() == this)
			midlet.pauseGame();
	}
	
	public final void showNotify()
	{
		if (GameMidlet.display != null && GameMidlet.display.getCurrent() == this)
			midlet.resumeGame();
	}
	
	public final void keyPressed(int keyCode)
	{
		// Soft keys are taken here and never reach the key bits.
		if (consumeKey(keyCode,this)) return;
		
		int bit = keyBit(keyCode);
		synchronized(this)
		{
			newKeys |= bit;
			heldKeys |= bit;
		}
	}
	
	public final void keyReleased(int keyCode)
	{
		// Only clears the held bit; a press not yet read from newKeys is still handled once.
		heldKeys &= ~keyBit(keyCode);
	}
	
	//Key bits: 0 UP, 1 DOWN, 2 LEFT, 3 RIGHT, 4 FIRE, 5..13 keys 1..9, 14 key 0, 15 *, 16 #//
	private int keyBit(int keyCode)
	{
		// KEY_NUM5 gives 1 << 9 = 512; with FIRE (16) that is the 528 Menu tests.
		if (keyCode >= KEY_NUM1 && keyCode <= KEY_NUM9) return 1 << (keyCode - KEY_NUM1 + 5);
		if (keyCode == KEY_NUM0) return 1 << 14;
		if (keyCode == KEY_STAR) return 1 << 15;
		if (keyCode == KEY_POUND) return 1 << 16;
		
		try
		{
			// getGameAction can throw for a code it does not know; such keys give 0.
			switch (getGameAction(keyCode))
			{
			case UP:
				return 1;
			case DOWN:
				return 2;
			case LEFT:
				return 4;
			case RIGHT:
				return 8;
			case FIRE:
				return 16;
			default:
				break;
			}
		}
		catch(Exception e)
		{
		}
		return 0;
	}
	
	//Soft keys run the command of their side//
	public final boolean consumeKey(int keyCode, Displayable displayable)
	{
		Command command = null;
		// -6 runs the left soft key's command, -7 the right one's.
		if (keyCode == -6) command = softCommand(true);
		else if (keyCode == -7) command = softCommand(false);
		
		if (command == null) return false;
		
		midlet.commandAction(command,displayable);
		return true;
	}
	
	//Select is on the right soft key, the others on the left; JAD_SK_PLACEMENT swaps them//
	private Command softCommand(boolean left)
	{
		// Searched from the newest command, so the last one added wins its side.
		for (int i = commands.size() - 1; i >= 0; i--)
		{
			Command command = (Command)commands.elementAt(i);
			// With skPlacement 0, left takes a non-OK command and right an OK command. Any other
			// value swaps them.
			if ((command.getCommandType() != Command.OK) == (left == (GameMidlet.skPlacement == 0)))
				return command;
		}
		return null;
	}
	
	//Draw the soft key labels (inside the box of a screen that is not centered)//
	public final void drawSoftKeys(Graphics g, boolean centered)
	{
		int inset = centered ? 2 : 10;
		int y = getHeight() - inset;
		g.setFont(font);
		
		Command command;
		if ((command = softCommand(true)) != null)
			drawLabel(g,command.getLabel(),inset,y,Graphics.BOTTOM | Graphics.LEFT);
		if ((command = softCommand(false)) != null)
			drawLabel(g,command.getLabel(),getWidth() - inset,y,Graphics.BOTTOM | Graphics.RIGHT);
	}
	
	private void drawLabel(Graphics g, String label, int x, int y, int anchor)
	{
		g.setColor(0);
		g.drawString(label,x + 1,y + 1,anchor);
		g.setColor(0xE8E800);
		g.drawString(label,x,y,anchor);
	}
	
	public void addCommand(Command command)
	{
		// No duplicates are kept, so one removeElement takes a command out completely.
		if (!commands.contains(command)) commands.addElement(command);
		super.addCommand(command);
	}
	
	public void removeCommand(Command command)
	{
		commands.removeElement(command);
		super.removeCommand(command);
	}
	
	//Drop the commands of the last screen//
	public final void removeCommands()
	{
		while (commands.size() > 0)
		{
			// removeCommand shrinks the vector, so this loop ends.
			removeCommand((Command)commands.lastElement());
		}
	}
	
	public static final void drawError(Graphics g)
	{
		if (errorText != null)
		{
			g.setFont(font);
			g.setColor(0xFF0000);
			g.drawString(errorText,0,0,Graphics.TOP | Graphics.LEFT);
		}
	}
	
	//Log an error (show: also keep it on screen)//
	public static final void reportError(String text, boolean show)
	{
		System.out.println(text);
		// The on-screen text stays until another shown error replaces it.
		if (show) errorText = text;
	}
}
