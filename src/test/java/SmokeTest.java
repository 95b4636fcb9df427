import static org.junit.Assert.*;
import org.junit.Test;

public class SmokeTest
{
	@Test
	public void startShowsMainMenu() throws Exception
	{
		GameMidlet m = Emulator.start(false, false);
		assertTrue(Emulator.waitScreen(m, 1, 20000));
		Emulator.key(m, -5);
		assertTrue(Emulator.waitScreen(m, 14, 5000));
	}
}
