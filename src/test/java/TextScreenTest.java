import static org.junit.Assert.*;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Image;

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
				// Otherwise the line ended at a newline in the text.
				assertTrue(lines[i], font.stringWidth(lines[i] + " " + next) > w || text.indexOf(lines[i] + "\n") >= 0);
			}
			// The lines are rejoined with a space unless the previous line ended at a newline or
			// either side is empty. The first line gets "\n", hence the "\n" + text compared
			// below.
			joined += (i > 0 && lines[i - 1].length() > 0 && lines[i].length() > 0 && text.indexOf(lines[i - 1] + "\n") < 0 ? " " : "\n") + lines[i];
		}
		assertEquals("\n" + text, joined);
		assertEquals("End", lines[lines.length - 1]);
		// The "\n\n" before End gives an empty line.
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
		// The 78 letters need at least four pieces.
		assertTrue(lines.length >= 4);
		assertEquals(word, joined);
	}

	// a list of more lines than the screen first holds room for: set up, scrolled to its end and drawn
	@Test
	public void longListScrollsToItsLastLine() throws Exception
	{
		GameMidlet m = Emulator.start(false, false);
		assertTrue(Emulator.waitScreen(m, 1, 20000));
		TextScreen s = m.menuScreen;
		String[] labels = new String[20];
		for (int i = 0; i < labels.length; i++) labels[i] = "Line " + i;
		s.showLines("List", labels, false);
		s.setCentered(false);
		for (int i = 0; i < labels.length; i++) s.keyPressed(-2);
		assertEquals(19, s.getLineIndex());
		assertEquals("Line 19", s.getSelectedLine());
		// the selected last line is drawn highlighted
		Image image = Image.createImage(s.width, s.height);
		s.paint(image.getGraphics());
		int[] rgb = new int[s.width * s.height];
		image.getRGB(rgb, 0, s.width, 0, 0, s.width, s.height);
		int highlighted = 0;
		// The alpha is masked off. More than a row's width of highlight pixels must show.
		for (int i = 0; i < rgb.length; i++) if ((rgb[i] & 0xFFFFFF) == 0x3B6B00) highlighted++;
		assertTrue(highlighted > s.width);
	}
}
