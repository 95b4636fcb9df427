import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.List;
import javax.microedition.lcdui.TextField;
import javax.microedition.midlet.MIDlet;

public class GameMidlet extends MIDlet implements CommandListener
{
	private TextField nameField;
	
	public static GameMidlet instance;
	
	public static GameMidlet activeMidlet = null;
	
	public static String versionString;
	
	public static int buildNumber;
	
	public static boolean cheatsEnabled = false;
	
	public static Display display;
	
	public static ScreenController screenController;
	
	public static SoundPlayer soundManager;
	
	//Thread that dispatches queued command actions//
	public static CommandThread commandThread = null;
	
	public static boolean threadRunning = false;
	
	//Screen that shows a menu or a message with a title//
	public TextScreen menuScreen;
	
	//The game screen//
	public GameCanvas gameCanvas;
	
	//The model//
	public GameData gameData;
	
	private String platformUrl;
	
	//The current screen being displayed//
	public int screenId = -4;
	public int previousScreenId;
	
	public String message;
	public String messageTitle;
	
	private boolean continueAvailable = false;
	public boolean resumeMode;
	
	public boolean keepSoundOnPause = false;
	
	//Command symbols//
	public Command exitCommand, optionsCommand, selectCommand, backCommand; 
	public Command confirmCommand, nextCommand, prevCommand;
	
	//Soft key placement read from the JAD_SK_PLACEMENT property//
	public static int skPlacement = 0;
	
	public static boolean[] soundFlags = new boolean[] { true };
	public static boolean[] savedSoundFlags = new boolean[soundFlags.length];//Used to cancel sound flag changes//
	
	private String lastName;
	private String[][] highScoreNames;
	private int[][] highScoreValues;
	
	public boolean paused = false;
	public static boolean soundInitialized = false;
	
	//Collected error text for the load-failure message//
	public StringBuffer messageBuffer = new StringBuffer(2048);

	public static boolean soundsLoaded = false;
	public static boolean warningShown = false;

	public GameMidlet()
	{
		// The static helpers reach the MIDlet through instance, which is set here.
		instance = this;

		soundsLoaded = false;
	}
	
	private void openUrl()
	{
		try
		{
			if (platformRequest(platformUrl))
				notifyDestroyed();
		}
		catch(Exception e) 
		{
		}
	}
	
	public final static void initSounds()
	{ 
		if (!soundInitialized)
		{
			soundInitialized = true;
			
			soundManager = new SoundPlayer(instance,screenController);
			soundManager.load(Strings.soundIds,Strings.soundPriorities);
			soundsLoaded = true;

			System.out.println("init sounds done");
		}
	}
	
	//Called by the app manager when the app is paused (does nothing)//
	public final void pauseApp()
	{
	}
	
	//Called by the app manager when app starts//
	public final void startApp()
	{
		paused = false;
		activeMidlet = this;
		
		//Initialize on first start//
		if (display == null)
		{
			initGame();
		}
	}
	
	//Called when game is resumed from pause state//
	public final void resumeGame()
	{
		paused = false;
		activeMidlet = this;
		
		//Initialize on first start//
		if (display == null)
		{
			initGame();
			return;
		}
		
		//Test whether the game is already running//
		if (gameCanvas != null && gameCanvas.mode == 1)
		{
			//The game is already running, so just resume the screen-refresh thread//
			gameCanvas.resume();
			return;
		}
		
		if (gameCanvas != null && gameCanvas.isPlaying())
		{
			// While a game is running, resuming leaves screens 44, 4 and 22 open. Any other screen
			// is closed as if back had been pressed.
			if (screenId != 44 && screenId != 4 && screenId != 22)
			{
				//Leave the current screen as if back was pressed//
				commandAction(backCommand,gameCanvas);
				gameCanvas.repaint();
				gameCanvas.serviceRepaints();
			}
		}
	}
	
	//Called when game is paused//
	public final void pauseGame()
	{
		paused = true;
		
		//Reset the game timers//
		if (gameData != null)
		{
			gameData.frameTicks = 0;
			gameData.idleTicks = 0;
			gameData.hintTicks = 0;
		}
		
		// The timers are reset even when the canvas is busy or missing. In that case sound and the
		// screen are left as they are.
		if (gameCanvas == null || GameCanvas.busy) return;
		
		//Suspend sound//
		if (soundManager != null)
		{
			// keepSoundOnPause spares the sound for one pause only, then it is cleared.
			if (keepSoundOnPause)
			{
				keepSoundOnPause = false;
			}
			else if (soundsLoaded)
			{
				soundManager.stop();
			}
		}
		
		//Test whether the game is already running//
		if (gameCanvas.mode == 1)
		{
			//The game is running, so just suspend the screen-refresh thread//
			GameCanvas.suspended = true;
			gameCanvas.suspend();
			if (soundManager != null)
			{
				soundManager.stop();
				return;
			}
		}
		else if (gameCanvas.mode == 2)
		{
			gameCanvas.suspend();
			
			//Show the pause menu//
			setScreen(25);
		}
	}
	
	//Called when the application is destroyed//
	public final void destroyApp(boolean unconditional)
	{
		releaseResources();
		threadRunning = false;
		
		instance.notifyDestroyed();	
		// initSounds reads the static instance, so it must not run after this line.
		instance = null;
	}
	
	//Prepare for exit//
	public final void releaseResources()
	{
		//Release game screen//
		if(gameCanvas != null)
		{
			gameCanvas.stop();
			gameCanvas = null;
		}
		
		display = null;
	}
	
	//Initialize the application//
	public final void initGame()
	{
		//Prepare resources//
		display = Display.getDisplay(this);

		readAppProperties();
		
		//Load language strings//
		try
		{
			DataInputStream dataIn = new DataInputStream(this.getClass().getResourceAsStream("/lang.dat"));
			Strings.loadStrings(dataIn);
			dataIn.close();
		}
		catch(Exception e)
		{
		}
	
		createCommands();
	
		//Create game screen and controller//
		gameCanvas = new GameCanvas(this);
		screenController = new ScreenController(this,gameCanvas);
		
		//Store high score data//
		highScoreNames = new String[13][5];
		highScoreValues = new int[13][5];
		
		//Make sure that the score storage is available (also initialize settings)//
		prepareStorage();
		
		//Read high scores from storage//
		readScores();
		
		//Start screen controller//
		screenController.start();
	}
	
	private int screenForLabel(String screenName)
	{
		int resultScreen = -1;
		if (screenName.equals(Strings.labelNewGame))
		{
			//Start//
			resumeMode = false;
			gameData.countsProgress = true;
			gameData.levelSelectMode = false;
			gameData.singleLevel = false;
			gameData.board.resetCounters();
			gameData.scoreCategory = 0;
			gameData.score = 0;//Starting score is 0//
			// With false, the restore is used to detect a saved game. A true result offers the
			// continue screen.
			continueAvailable = restoreGameState(false);
			if (continueAvailable)
			{
				//Show a confirm-continue screen//
				resultScreen = 11;
			}
			else
			{
				// The preselected level is the highest unlocked level, capped at 11.
				gameData.selectedLevel = Math.min(gameData.maxLevel,11);
				resultScreen = 14;
			}
		}
		else if (screenName.equals(Strings.labelLevels))
		{
			resumeMode = false;
			gameData.countsProgress = true;
			gameData.levelSelectMode = true;
			gameData.board.resetCounters();
			gameData.singleLevel = true;
			resultScreen = 15;
		}
		else if (screenName.equals(Strings.labelChallenge))
		{
			resumeMode = false;
			gameData.levelSelectMode = true;
			gameData.countsProgress = false;
			gameData.board.resetCounters();
			gameData.singleLevel = false;
			resultScreen = 15;
		}
		else if (screenName.equals(Strings.labelHelp))
		{
			//Help//
			resultScreen = 9;
		}
		else if (screenName.equals(Strings.labelHighScores))
		{
			//High scores//
			gameData.viewCategory = gameData.scoreCategory;
			resultScreen = 30;
		}
		else if (screenName.equals(Strings.labelInfo))
		{
			//Info//
			resultScreen = 66;
		}
		else if (screenName.equals(Strings.labelSettings))
		{
			//Settings//
			resultScreen = 4;
		}
		else if (screenName.equals(Strings.labelExit))
		{
			//Exit//
			resultScreen = 0;
		}
		
		return resultScreen;
	}
	
	//Displays a closeable message//
	public final void showMessage(int screenId, String text)
	{
		this.message = text;
		setScreen(screenId);
	}
	
	//Displays a closeable message with a separate title//
	public final void showMessageDetail(int screenId, String text,boolean autoHide,String title)
	{
		this.message = text;
		this.messageTitle = title;
		setScreen(screenId);
	}
	
	//Change to another menu screen//
	public final void setScreen(int screenId)
	{
		TextScreen.pendingRepaint = true;
		
		Displayable screen = null;
		Displayable boardScreen = null;
		
		String[] labels = null;
		String text = null;
		String title = null;
		
		boolean screenShown = false;
		boolean centered = true;
		boolean showScreen = true;
		boolean autoHide = true;
		
		boolean showExit = false, showOptions = false, showSelect = false, showBack = true, showConfirm = false;
		
		//Set next screen-Id//
		if (screenId != this.screenId) previousScreenId = this.screenId;
		
		menuScreen.dismiss();
		
		//Display the right screen//
		switch(screenId)
		{
			case -3:
				//Show loading-screen//
				text = Strings.textLoading;
				break;
			case 0:
				//Confirm exit//
				labels = Strings.confirmOptions;
				title = Strings.titleConfirmExit;
				showSelect = true;
				centered = this.screenId != 25;
				break;
			case 1:
				//Main menu//
				title = Strings.titleMainMenu;
				labels = Strings.mainMenuItems;
				showExit = true;
				showSelect = true;
				showBack = false;
				break;
			case 4:
				//Settings//
				title = Strings.labelSettings;
				// The flags are saved only when settings is opened from the main menu or the pause
				// menu. Redraws after a toggle keep the first copy, so back can restore it.
				if (this.screenId == 1 || this.screenId == 25)
				{
					//Keep the old flags so that changes can be cancelled//
					for (int b = 0; b < soundFlags.length; b++)
					{
						savedSoundFlags[b] = soundFlags[b];
					}
				}
				if (gameCanvas.isPlaying())
				{
					centered = false;
				}
				showScreen = false;
				labels = new String[soundFlags.length];
				for (int b = 0; b < soundFlags.length; b++)
				{
					labels[b] = "< " + (soundFlags[b] ? Strings.settingOnLabels[b] : Strings.settingOffLabels[b]) + " >";
				}
				showSelect = true;
				showBack = true;
				break;
			case 9:
				//Help//
				text = Strings.textHelp;
				title = Strings.labelHelp;
				// The back target is fixed here, whatever screen came before.
				previousScreenId = 1;
				showSelect = true;
				showBack = false;
				break;
			case 11:
				//Confirm continue//
				labels = Strings.continueOptions;
				title = Strings.labelNewGame;
				previousScreenId = 1;
				showSelect = true;
				showOptions = false;
				break;
			case 12:
				text = Strings.textNewGameWarning;
				title = Strings.titleWarning;
				previousScreenId = 11;
				showSelect = true;
				showOptions = false;
				break;
			case 13:
				text = Strings.textContinueWarning;
				title = Strings.titleWarning;
				previousScreenId = 11;
				showSelect = true;
				showOptions = false;
				break;
			case 14:
				//Select level//
				if (gameData.maxLevel > 1)
				{
					title = Strings.titleSelect;
				}
				else
				{
					title = Strings.labelNewGame;
				}
				text = gameData.getLabel();
				autoHide = false;
				previousScreenId = 1;
				showSelect = true;
				break;
			case 15:
				//Select world//
				title = Strings.titleSelectWorld;

				String[] worldLabels = new String[12];

				// The array always has 12 entries, and the last entry of worldNames is not copied.
				for (int b = 0; b < Strings.worldNames.length - 1; b++)
				{
					worldLabels[b] = Strings.worldNames[b];
				}

				labels = worldLabels;

				previousScreenId = 1;
				showSelect = true;
				break;
			case 16:
				//Select difficulty//
				title = Strings.titleSelect;
				labels = Strings.difficultyNames;
				previousScreenId = 15;
				showSelect = true;
				break;
			case 22:
				//Instructions//
				title = Strings.labelInstructions;
				text = Strings.textInstructions;
				// Opened from the pause menu, the instructions are not brought to the front here
				// and show select without back.
				if (previousScreenId != 25)
				{
					showSelect = true;
					showBack = true;
					break;
				}
				centered = false;
				showScreen = false;
				showSelect = true;
				showBack = false;
				break;
			case 24:
				//Game screen//
				if (!gameCanvas.isPlaying())
				{
					gameData.setState(12);
				
					//Show game screen//
					showDisplayable(gameCanvas,screenId);
					// The canvas has already been shown by showDisplayable here, so showScreen is
					// cleared to avoid showing it a second time.
					showScreen = false;
					
					gameCanvas.mode = 2;
					gameCanvas.suspend();
					gameCanvas.hide();
				}
				else
				{
					if (gameData.state == 2 && !gameData.gameEnded)
					{
						showOptions = true;
					}
					gameCanvas.continuePlay();
				}
				boardScreen = gameCanvas;
				
				// All eight bits of dirtyFlags are set.
				gameData.board.dirtyFlags = 255;
				showBack = false;
				break;
			case 25:
				//Pause menu//
				labels = Strings.pauseMenuItems;
				title = Strings.titlePause;
				previousScreenId = 24;
				showSelect = true;
				if (this.screenId != 24)
				{
					showScreen = false;
				}
				centered = false;
				break;
			case 29:
				//Enter name for a high score//
				Form highScoreForm = new Form(Strings.titleEnterName);
				// The name is limited to 3 characters and is prefilled with the last name entered.
				nameField = new TextField("",lastName,3,TextField.ANY);
				highScoreForm.append(nameField);
				highScoreForm.append(Strings.textEnterName);
				highScoreForm.addCommand(selectCommand);
				highScoreForm.setCommandListener(this);
				display.setCurrent(highScoreForm);
				screenShown = true;
				break;
			case 30:
				//High scores//
				menuScreen.autoHide = false;
				updateHighScoreScreen(true);
				screenShown = true;
				break;
			case 34:
				title = Strings.titleError;
				previousScreenId = 1;
				text = message;
				break;
			case 35:
				text = message;
				title = Strings.titleError;
				showBack = false;
				showExit = true;
				break;
			case 44:
				text = message;
				title = messageTitle;
				showSelect = true;
				showBack = false;
				if (gameData.state == 11)
				{
					showConfirm = true;
				}
				centered = false;
				break;
			case 46:
				labels = Strings.confirmOptions;
				title = Strings.titleConfirmExit;
				showSelect = true;
				centered = this.screenId != 44;
				gameData.setState(11);
				previousScreenId = 44;
				break;
			case 66:
				//Info list//
				title = Strings.labelInfo;
				labels = Strings.infoTitles;
				previousScreenId = 1;
				showSelect = true;
				showBack = true;
				break;
			case 67:
				//Info detail//
				title = messageTitle;
				text = message;
				previousScreenId = 66;
				showSelect = false;
				showBack = true;
				break;
			default:
				break;
		}

		if (!screenShown)
		{
			if (labels == null && text == null)
			{
				//Update the commands of the board screen//
				if (boardScreen != null)
				{
					screen = boardScreen;
					if (showSelect) screen.addCommand(selectCommand);
					else screen.removeCommand(selectCommand);
					if (showBack) screen.addCommand(backCommand);
					else screen.removeCommand(backCommand);
					if (showConfirm) screen.addCommand(confirmCommand);
					else screen.removeCommand(confirmCommand);
					if (showOptions) screen.addCommand(optionsCommand);
					else screen.removeCommand(optionsCommand);
					if (showExit) screen.addCommand(exitCommand);
					else screen.removeCommand(exitCommand);
				}
			}
			else
			{
				menuScreen.autoHide = autoHide;
				
				//Prepare the menu screen//
				if (labels != null)
				{
					menuScreen.showLines(title,labels,false);
				}
				else
				{
					menuScreen.showMessage(title,text);
				}
				
				//Center new texts//
				if (screenId != this.screenId || gameData.state == 11)
					menuScreen.setCentered(centered);
				
				//Add commands//
				Command command = showBack ? backCommand
								: showConfirm ? confirmCommand
									: showOptions ? optionsCommand
										: showExit ? exitCommand
											: null;
				menuScreen.setCommands(command,showSelect ? this.selectCommand : null);
				
				screen = menuScreen;
			}
			
			if (showScreen) showDisplayable(screen,screenId);
			
			//Set command listener//
			screen.setCommandListener(this);
		}
		
		// During the switch above, this.screenId still holds the screen being left. For example,
		// the exit confirmation is not centred when it is opened from the pause menu (25).
		this.screenId = screenId;
	}
	
	private void showDisplayable(Displayable displayable, int screenId)
	{
		this.screenId = screenId;
		display.setCurrent(displayable);
		if (displayable == menuScreen)
			menuScreen.serviceRepaints();
		if (gameData != null) gameData.displayChanged = true;
	}
	
	//Queues the command for the dispatch thread (ignored while another one is pending)//
	public final void commandAction(Command command, Displayable displayable)
	{
		if (commandThread==null)
		{
			commandThread = new CommandThread();
			commandThread.start();
		}
		
		// A command is dropped while an earlier one is still pending, so only one command waits at
		// a time and key presses during handling are lost.
		if (commandThread.pendingCommand==null && commandThread.pendingDisplayable==null)
		{
			commandThread.pendingCommand = command;
			commandThread.pendingDisplayable = displayable;
		}
	}
	
	//Handles queued command actions outside the UI event thread//
	static class CommandThread extends Thread
	{
		public Command pendingCommand = null;
		public Displayable pendingDisplayable = null;
		
		public final void dispatchPending() 
		{
			// The pending fields are cleared only after handleCommand returns, so any command that
			// arrives while it runs is ignored by commandAction.
			activeMidlet.handleCommand(pendingCommand,pendingDisplayable);
			
			pendingCommand = null;
			pendingDisplayable = null;
		}
		
		public final void run() 
		{
			threadRunning = true;
			
			// This polls every 50 ms rather than being notified, so a queued command waits up to
			// about 50 ms before it is handled.
			while(threadRunning)
			{
				if(pendingCommand!=null && pendingDisplayable!=null)
					dispatchPending();
			
				try
				{
					synchronized(this)
					{ 
						wait(50L);
					}
				}
				catch(Exception e){}
			}
		}
	}
	
	/**
		Changes the view based on the given command. 
	*/
	public final void handleCommand(Command command, Displayable displayable)
	{	
		//While loading, do not handle any commands//
		if (screenId == -3 || screenId == -4) return;
		
		// Any exception while handling ends the handling quietly and leaves the current screen in
		// place.
		try {
		boolean keepScreen = false;
		int nextScreen = screenId;
		
		//Take note of the selected item//
		int index = displayable instanceof List ? ((List)displayable).getSelectedIndex()
				: displayable instanceof TextScreen ? ((TextScreen)displayable).getLineIndex() : -1;
		
		String selectionLabel = displayable instanceof List ? ((List)displayable).getString(index)
				: displayable instanceof TextScreen ? ((TextScreen)displayable).getSelectedLine() : null;
		
		//Handle commands//
		if (command != selectCommand && command != List.SELECT_COMMAND)
		{
			if(command == prevCommand)
			{
				//Previous item//
				switch(screenId)
				{
				case 4:
					toggleSound(index);
					break;
				case 14:
					//Display an earlier level//
					if(gameData.selectedLevel > 0) gameData.selectedLevel--;
					break;
				case 30:
					if (gameData.viewCategory > 0) gameData.viewCategory--;
					break;
				default:
					keepScreen = true;
					break;
				}
			}
			else if(command == nextCommand)
			{
				//Next item//
				switch(screenId)
				{
				case 4:
					toggleSound(index);
					break;
				case 14:
					//Display a later level//
					if(gameData.selectedLevel < Math.min(gameData.maxLevel,11))
						gameData.selectedLevel++;
					break;
				case 30:
					//Next high score page//
					if (gameData.viewCategory < 12)
						gameData.viewCategory++;
					break;
				default:
					keepScreen = true;
					break;
				}
			}
		}
		else
		{
			switch(screenId)
			{
			case 0:
				if (index == 0)
				{
					command = backCommand;
					break;
				}
				// Exit closes the application only from the main menu. From a game it stops the
				// canvas and returns to the menu.
				if (previousScreenId == 1)
				{
					//Exit the application//
					destroyApp(true);
					keepScreen = true;
					break;
				}
				gameCanvas.stop();
				nextScreen = 1;
				break;
			case 1:
				//Determine what option was selected in the list//
				nextScreen = screenForLabel(selectionLabel);
				break;
			case 4:
				if (command == List.SELECT_COMMAND)
				{
					toggleSound(index);
					break;
				}
				if (previousScreenId == 25)
				{
					nextScreen = previousScreenId;
					break;
				}
				nextScreen = 1;
				break;
			case 9:
				nextScreen = 1;
				break;
			case 11:
				if (index == 0)
				{
					//Continue the saved game//
					resumeMode = true;
					restoreGameState(true);
					// When only one continue is left, a warning screen (13) comes before the
					// instructions.
					if (gameData.continuesLeft <= 1)
					{
						nextScreen = 13;
						break;
					}
					nextScreen = 22;
					break;
				}
				resumeMode = false;
				if (continueAvailable)
				{
					nextScreen = 12;
					break;
				}
				gameData.selectedLevel = Math.min(gameData.maxLevel,11);
				nextScreen = 14;
				break;
			case 12:
				//Start from beginning//
				gameData.continuesLeft = 3;
				saveGameState(false);
				gameData.discardSave();
				gameData.selectedLevel = Math.min(gameData.maxLevel,11);
				nextScreen = 14;
				break;
			case 13:
			case 14:
				nextScreen = 22;
				break;
			case 15:
				gameData.worldIndex = index;
				nextScreen = 16;
				break;
			case 16:
				//Set difficulty//
				gameData.difficulty = index;
				gameData.scoreCategory = 1+gameData.worldIndex;
				nextScreen = 22;
				break;
			case 22:
				if (previousScreenId == 25)
				{
					nextScreen = previousScreenId;
					break;
				}
				soundManager.stop();
				nextScreen = 24;
				break;
			case 25:
				if(selectionLabel.equals(Strings.labelContinue))
				{
					command = backCommand;
					break;
				}
				if(selectionLabel.equals(Strings.labelSettings))
				{
					nextScreen = 4;
					break;
				}
				if(selectionLabel.equals(Strings.labelQuit))
				{
					nextScreen = 0;
					break;
				}
				if(selectionLabel.equals(Strings.labelInstructions))
				{
					nextScreen = 22;
				}
				break;
			case 26:
				keepScreen = true;
				openUrl();
				break;
			case 29:
				//Store the new high score//
				if (insertScore(nameField.getString(),gameData.score,gameData.viewCategory))
				{
					//Show the current highscores//
					nextScreen = 30;
					break;
				}
				showMessage(34,Strings.textSaveFailed);
				break;
			case 30:
				nextScreen = 1;
				break;
			case 44:
				// nextPhase gives the next screen. Only 24 or 25 switch screens here; any other
				// value keeps the current one.
				if ((nextScreen = gameData.nextPhase(-1)) != 24 && nextScreen != 25)
				{
					keepScreen = true;
				}
				break;
			case 46:
				if (index == 0)
				{
					command = backCommand;
					break;
				}
				gameData.board.resetBoard();
				gameCanvas.stop();
				nextScreen = 1;
				break;
			case 66:
				showMessageDetail(67,Strings.infoTexts[index],true,Strings.infoTitles[index]);
				return;
			default:
				keepScreen = true;
				break;
			}
		}
		
		if(command == backCommand)
		{
			//Return to the previous screen//
			nextScreen = previousScreenId;
			switch(screenId)
			{
			case 4:
				//Cancel changes//
				for (int b = 0; b < soundFlags.length; b++) soundFlags[b] = savedSoundFlags[b];
				soundManager.enabled = soundFlags[0];
				saveSoundSettings();
				break;
			default:
				break;
			}
		}
		else if(command == this.optionsCommand)
		{
			// Pausing is refused while the state is 12, after the game has ended, or while board
			// input is locked. In those cases only warningShown is set.
			if (gameData.state != 12 && !gameData.gameEnded && gameData.board.inputLock == 0)
			{
				//Pause the game and show the pause menu//
				soundManager.stop();
				gameCanvas.suspend();
				gameData.board.dirtyFlags = 255;

				nextScreen = 25;
			}
			else
			{
				warningShown = true;
				keepScreen = true;
			}
		}
		else if(command == this.confirmCommand)
		{
			nextScreen = previousScreenId;
			switch(screenId)
			{
			case 44:
				if (gameData.state == 11)
				{
					nextScreen = 46;
				}
				break;
			default:
				break;
			}
		}
		else if(command == exitCommand)
		{
			if (screenId == 35)
			{
				keepScreen = true;
				destroyApp(true);
			}
			else
			{
				nextScreen = 0;
			}
		}
		
		if (!keepScreen)
		{
			//Switch to new screen//
			setScreen(nextScreen);
		}
	
		} catch (Exception e){}
	}
	
	public final void beginLevel()
	{
		try
		{
			//Start the scene//
			gameData.board.hud.clearAll();
			gameData.board.menu.reset();
			
			// Single-level play runs the board in endless mode.
			gameData.board.endless = gameData.singleLevel;
			
			if (gameData.levelSelectMode)
			{
				gameData.board.setCurrentStage(gameData.worldIndex);
				// Each difficulty step moves seven stages on. For example, difficulty 2 starts at
				// stage 14.
				gameData.board.startStage = gameData.difficulty*7;
			}
			else if (!resumeMode)
			{
				gameData.board.startLevel = gameData.selectedLevel;
				gameData.board.startStage = 0;
			}
			
			gameData.board.startStage(true,false);
	
			if (!gameData.levelSelectMode)
			{
				if (resumeMode)
				{
					//Continue from the saved game//
					restoreGameState(true);
					gameData.board.startStage(false,!gameData.worldFinished);
	
					//Use up one continue//
					gameData.continuesLeft--;
					saveGameState(false);
					
					if (gameData.continuesLeft <= 0)
					{
						gameData.discardSave();
					}
				}
				else
				{
					gameData.continuesLeft = 3;
					saveGameState(false);
					
					gameData.discardSave();
				}
			}
	
			gameData.board.dirtyFlags = 255;
			
			//Show canvas//
			gameCanvas.refresh();
			gameCanvas.addCommand(this.optionsCommand);
		}
		catch(Exception e)
		{
			
		}
	}
	
	private void updateHighScoreScreen(boolean reset)
	{
		String[] labels = null;
		int[] scores = null;
		String title = null;
		
		if (reset)
		{
			title = Strings.labelHighScores;
			labels = highScoreNames[gameData.viewCategory];
			scores = highScoreValues[gameData.viewCategory];
		}
		
		// Category 0 is the story list. Category n shows world n-1, so scoreCategory 1+worldIndex
		// maps world 0 to category 1. The ">>" marks a later page up to category 12.
		String text = "";
		if (reset)
		{
			if (gameData.viewCategory == 0)
				text += Strings.labelStory;
			else
				text += "<<"+Strings.worldNames[gameData.viewCategory-1];//World name

			if (gameData.viewCategory < 12) text += ">>";//A later page is available
		}
		
		text += "\n";
		
		text += "\n";
		
		for (int i=0;i<5;i++)
		{
			text += (i+1)+". "+labels[i];
			text += "\n";
			text += scores[i];
			text += "\n";
			text += "----------";
			text += "\n";
		}
		
		menuScreen.showMessage(title, text);

		menuScreen.setCentered(true);
		menuScreen.setCommands(null, selectCommand);
		
		//Update display when coming back from the game or name entry//
		if (previousScreenId == 24 || previousScreenId == 29) display.setCurrent(menuScreen);
	}
	
	//Command labels are created after the language strings are loaded//
	public final void createCommands()
	{
		// Placement 0 gives options and select priority 1 and back, exit and confirm priority 2.
		// Any other value reverses these priorities.
		if (skPlacement == 0)
		{
			exitCommand = new Command(Strings.labelExit,Command.CANCEL,2);
			optionsCommand = new Command(Strings.labelOptions,Command.EXIT,1);
			selectCommand = new Command(Strings.labelSelect,Command.OK,1);
			backCommand = new Command(Strings.labelBack,Command.BACK,2);
			confirmCommand = new Command(Strings.labelConfirm,Command.BACK,2);
		}
		else
		{
			exitCommand = new Command(Strings.labelExit,Command.CANCEL,1);
			optionsCommand = new Command(Strings.labelOptions,Command.EXIT,2);
			selectCommand = new Command(Strings.labelSelect,Command.OK,2);
			backCommand = new Command(Strings.labelBack,Command.BACK,1);
			confirmCommand = new Command(Strings.labelConfirm,Command.BACK,1);
		}
		
		//Navigation commands//
		prevCommand = new Command("",Command.SCREEN,1);
		nextCommand = new Command("",Command.SCREEN,2);
	}

	public final void setSoundEnabled(boolean toggle)
	{
		if (toggle)
		{
			//Toggle sound//
			soundFlags[0] = !soundFlags[0];
		}
		
		//Update state of sound manager//
		soundManager.enabled = soundFlags[0];
	}

	//Load or initialize the storage file//
	private boolean prepareStorage()
	{
		//Test basic integrity of the file//
		boolean success = false;
		byte[] data;
		// Record 1 must be exactly four bytes, all equal to 1. Records 2, 3 and 4 hold the scores,
		// the sound flags and the saved game.
		if ((data = GameData.readRecord("s.dat",1)) != null && data.length == 4 && data[0] == 1 && data[1] == 1 && data[2] == 1 && data[3] == 1)
		{
			success = true;
		}
		else
		{
			//Damaged or nonexistent file//
			GameData.clearRecord("s.dat");
			
			//Initialize record//
			for (int cat = 0; cat < 13; cat++)
			{
				for (int i = 0; i < 5; i++)
				{
					highScoreNames[cat][i] = "XXX";
					highScoreValues[cat][i] = 0;
				}
			}
			
			//Reset name//
			lastName = "";
			
			//Write empty records//
			if (saveScores() && saveSoundSettings() && GameData.writeRecord("s.dat",4,new byte[80]))
			{
				//Integrity marker//
				byte[] config1Record = new byte[4];
				config1Record[3] = 1;
				config1Record[2] = 1;
				config1Record[1] = 1;
				config1Record[0] = 1;
				
				if (GameData.writeRecord("s.dat",1,config1Record))
				{
					success = true;
				}
			}
		}
		
		// Even a file that passes the check counts as a failure when recordSize reports less than
		// 5120.
		if (success && GameData.recordSize("s.dat") < 5120)
			success = false;
		return success;
	}
	
	//Read data from storage (not fatal if it fails)//
	private void readScores()
	{
		try
		{
			// The read order must match saveScores: 13 categories of 5 entries, each a UTF name
			// then an int, followed by the last name. A failure leaves the remaining entries
			// unchanged.
			DataInputStream scoreIn = GameData.openInput("s.dat",2);
			for (int cat = 0; cat < 13; cat++)
			{
				for (int i=0;i<5;i++)
				{
					highScoreNames[cat][i] = scoreIn.readUTF();
					highScoreValues[cat][i] = scoreIn.readInt();
				}
			}
			
			//Read last name//
			lastName = scoreIn.readUTF();
			scoreIn.close();
		}
		catch(Exception e){}
	}
	
	//Returns true if score would be inserted into high scores//
	public final boolean qualifiesForScore(int score, int category)
	{
		// Only a score strictly greater than the fifth entry qualifies, so a tie with the last
		// place does not enter the list.
		if (score > highScoreValues[category][4]) return true;
		
		return  false;
	}
	
	//Insert a high score and store updated data//
	private boolean insertScore(String name,int score, int category)
	{
		int newIndex = 0;
		
		//Get the position of the new score//
		String[] highScoreNames = this.highScoreNames[category];
		int[] highScoreValues = this.highScoreValues[category];
		while((newIndex < 5) && (score <= highScoreValues[newIndex])) newIndex++;
		
		//Shift the others down//
		for (int i=4;i>newIndex;i--)
		{
			highScoreNames[i] = highScoreNames[i-1];
			highScoreValues[i] = highScoreValues[i-1];
		}
		
		lastName = name;
		
		//Insert the new score data//
		highScoreNames[newIndex] = name;
		highScoreValues[newIndex] = score;
		
		//Write to RMS record//
		return saveScores();
	}
	
	//Write high scores to a RMS record//
	private boolean saveScores()
	{
		byte[] buf;
		boolean status = false;
		
		ByteArrayOutputStream scoreOutputArray = new ByteArrayOutputStream();
		DataOutputStream scoreOut = new DataOutputStream(scoreOutputArray);
		try
		{
			for (int cat = 0; cat < 13; cat++)
			{
				for (int i = 0; i < 5; i++)
				{
					scoreOut.writeUTF(highScoreNames[cat][i]);
					scoreOut.writeInt(highScoreValues[cat][i]);
				}
			}
			
			//Store name//
			scoreOut.writeUTF(lastName);
			
			//Create data byte array//
			buf = scoreOutputArray.toByteArray();
			scoreOut.close();
			
			//Write record//
			status = GameData.writeRecord("s.dat",2,buf);
		}
		catch(Exception e){}
		
		return status;
	}
	
	//Save current sound settings//
	public final boolean saveSoundSettings()
	{
		byte[] buf;
		boolean status = false;
		
		try
		{
			ByteArrayOutputStream scoreOutputArray = new ByteArrayOutputStream();
			DataOutputStream scoreOut = new DataOutputStream(scoreOutputArray);

			//Write sound settings//
			for (int i = 0; i < soundFlags.length; i++)
			{
				scoreOut.writeBoolean(soundFlags[i]);
			}
			
			//Create data byte array//
			buf = scoreOutputArray.toByteArray();
			scoreOut.close();
			
			//Write record//
			status = GameData.writeRecord("s.dat",3,buf);
		}
		catch(Exception e){}
		
		return status;
	}
	
	private void loadSoundSettings()
	{
		//Read sound settings//
		try
		{
			DataInputStream scoreIn = GameData.openInput("s.dat",3);

			if (scoreIn != null)
			{
				for (int i = 0; i < soundFlags.length; i++)
				{
					soundFlags[i] = scoreIn.readBoolean();
				}
				scoreIn.close();
			}
		}
		catch(Exception e){}
	}
	
	//Load saved data//
	private boolean restoreGameState(boolean countLevels)
	{
		//Restore model state//
		DataInputStream dataIn = GameData.openInput("s.dat",4);
		return gameData.restore(dataIn,countLevels);
	}
	
	//Store game state in persistent storage//
	public final boolean saveGameState(boolean saveProgress)
	{
		return GameData.writeRecord("s.dat",4,gameData.serialize(false,saveProgress));
	}
	
	//Toggle a sound flag from the settings screen and store it//
	private void toggleSound(int index)
	{
		// An index past the flags toggles nothing, but the settings are still saved.
		if (index < soundFlags.length)
		{
			soundFlags[index] = !soundFlags[index];
		}
		if (index == 0)
		{
			// The flag was flipped above, so false only applies it to the sound manager without
			// toggling it again.
			setSoundEnabled(false);
			// Turning sound on plays effect 32. Turning it off stops playback at once.
			if (soundFlags[0])
			{
				playEffect(32);
			}
			else
			{
				soundManager.stop();
			}
		}
		saveSoundSettings();
	}
	
	public final void showLoadingText(int textID,String staticText)
	{
		if (textID == 0)
		{
			screenController.setStep(1,1);
			gameData = new GameData(this);
			
			//Create the TextScreen//
			menuScreen = new TextScreen(this);
			
			gameCanvas.init(gameData,this, menuScreen);
			
			//Attach view to model//
			gameData.attachView(gameCanvas);
			
			//Restore sound settings//
			loadSoundSettings();
			
			initSounds();
			
			soundManager.enabled = soundFlags[0];
			
			//Wait while the application is paused//
			while (paused)
			{
				System.out.println("Dummy");
				try { Thread.sleep(50L); }catch(Exception e){}
			}

			//Start animation thread//
			gameCanvas.start(1);
			return;
		}
		
		// Error texts build up in messageBuffer, so repeated failures show every message. IDs 3
		// and 4 share the storage text.
		switch (textID)
		{
		case 1:
			staticText = Strings.textLoadFailed;
			break;
		case 3:
			staticText = Strings.textStorageFailed;
			break;
		case 4:
			staticText = Strings.textStorageFailed;
			break;
		default:
			staticText = Strings.textUnknownError;
			break;
		}
		messageBuffer.append(staticText);
		showMessage(35,messageBuffer.toString());
	}
	
	//Opens the data resource with the given id (kind 5 is level data)//
	public final DataInputStream openStream(int kind, int id)
	{
		// kind is not used. The resource name comes from id alone, so id 7 opens "/7.bin".
		return new DataInputStream(getClass().getResourceAsStream("/" + id + ".bin"));
	}
	
	public final static void playEffect(int effect)
	{
		// Negative effect ids are ignored, as is every call before the sound player exists.
		if(effect >= 0  && soundManager != null) soundManager.play(effect,0); 
	}

	public final void readAppProperties()
	{
		buildNumber = 151;
		
		String versionStr;
		if ((versionStr = getAppProperty("MIDlet-Version")) != null)
		{
			versionStr = versionStr.trim();
		}
		versionString = (versionStr != null) ? versionStr : "1.0.0";

		cheatsEnabled = false;
		String enableCheatsTxt;
		if ((enableCheatsTxt = getAppProperty("ENABLE-CHEATS")) != null && enableCheatsTxt.equals("true"))
		{
			cheatsEnabled = true;
		}
		
		//Soft key command placement//
		String placementText;
		if ((placementText = getAppProperty("JAD_SK_PLACEMENT")) != null)
		{
			// A value that is not a number throws NumberFormatException out of initGame.
			skPlacement = Integer.parseInt(placementText);
		}
	}
	
	public final void returnToMenu()
	{
		screenController.setStep(1, 3);

		//Clear initial loading message//
		gameCanvas.statusText = null;

		screenController.setStep(1,2);
		
		gameCanvas.mode = 0;
		setScreen(1);
	}
}
