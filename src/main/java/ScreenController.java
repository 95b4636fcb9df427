public class ScreenController implements Runnable
{
	private GameMidlet midlet;
	
	private GameCanvas canvas;
	
	//Loading step last reported//
	public int stage, step;
	
	public ScreenController(GameMidlet midlet, GameCanvas canvas)
	{
		this.midlet = midlet;
		this.canvas = canvas;
	}
	
	//Show the loading screen and load outside the UI thread//
	public final void start()
	{
		GameMidlet.display.setCurrent(canvas);
		new Thread(this).start();
	}
	
	public final void run()
	{
		try
		{
			midlet.showLoadingText(0,null);
		}
		catch(OutOfMemoryError e)
		{
			midlet.showLoadingText(4,null);
		}
		catch(Exception e)
		{
			midlet.showLoadingText(2,null);
		}
	}
	
	//Record a loading step and update the loading screen//
	public final void setStep(int stage, int step)
	{
		this.stage = stage;
		this.step = step;
		canvas.repaint();
	}
}
