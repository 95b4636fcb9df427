import static org.junit.Assert.*;

import javax.microedition.lcdui.Font;

import org.junit.Test;

// TextScreen.wrapText: the lines of a message screen
public class TextScreenTest
{
	@Test
	public void wrapsAtSpacesAndNewlinesWithinTheWidth() throws Exception
	{
		Emulator.setUp(false);
		Font font = TextScreen.font;
		// the width showMessage wraps to on the default screen
		int w = 176 - 42;
		String text = "Shoot balls into the chain: three or more of one colour touching each other go. Do not let the chain reach the hole.\nGood luck!\n\nEnd";
		String[] lines = TextScreen.wrapText(text, w, font);
		String joined = "";
		for (int i = 0; i < lines.length; i++)
		{
			assertTrue(lines[i], font.stringWidth(lines[i]) <= w);
			assertFalse(lines[i], lines[i].startsWith(" ") || lines[i].endsWith(" "));
			// a line ends where the next word would not fit
			if (i + 1 < lines.length && lines[i + 1].length() > 0 && lines[i].length() > 0)
			{
				String next = lines[i + 1].indexOf(' ') < 0 ? lines[i + 1] : lines[i + 1].substring(0, lines[i + 1].indexOf(' '));
				assertTrue(lines[i], font.stringWidth(lines[i] + " " + next) > w || text.indexOf(lines[i] + "\n") >= 0);
			}
			joined += (i > 0 && lines[i - 1].length() > 0 && lines[i].length() > 0 && text.indexOf(lines[i - 1] + "\n") < 0 ? " " : "\n") + lines[i];
		}
		assertEquals("\n" + text, joined);
		assertEquals("End", lines[lines.length - 1]);
		assertEquals("", lines[lines.length - 2]);
		// a word longer than a line is cut into pieces that fit
		String word = "ABCDEFGHIJKLMNOPQRSTUVWXYZABCDEFGHIJKLMNOPQRSTUVWXYZABCDEFGHIJKLMNOPQRSTUVWXYZ";
		lines = TextScreen.wrapText(word, w, font);
		joined = "";
		for (int i = 0; i < lines.length; i++)
		{
			assertTrue(lines[i], font.stringWidth(lines[i]) <= w);
			joined += lines[i];
		}
		assertTrue(lines.length >= 4);
		assertEquals(word, joined);
	}
}
