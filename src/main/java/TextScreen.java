/*
 * A full-screen Canvas that shows either a titled, selectable list of lines or a word-wrapped
 * message scrolled line by line, with shadowed text and a proportional scrollbar. showLines or
 * showMessage load the text, and setCentered recomputes the layout. For list text, setCentered
 * also splits entries at a newline through wrapLines. paint draws through drawContent. Key presses
 * go first to host.gameCanvas.consumeKey and otherwise to handleKey, which moves the selection or
 * passes commands to host.commandAction. The static pendingRepaint flag is set by showMessage and
 * cleared at the end of a paint, and keyPressed ignores input while it is set.
 */
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.List;

public final class TextScreen extends Canvas 
{
	private GameMidlet host;
	
    public int width;
    public int height;
    private String[] lines;
    public boolean visible;
    public boolean centered;
    private int selectedIndex;
    /**
     * Must be set before the first paint, which calls drawSoftKeys on it.
     */
    public GameCanvas contentView;
    
    /**
     * Indexed by wrapLines output line, holding how many entries were split before that line;
     * getLineIndex and drawContent combine it with selectedIndex. Starts with 15 slots and grows
     * in wrapLines.
     */
    private int[] lineStarts;
    /**
     * Number of entries that wrapLines split in two, so lines.length - extraLines is the entry
     * count.
     */
    private int extraLines;
    
    public boolean autoHide;
    
    /**
     * True in message mode: there is no highlight, the selected index is the top line, and text is
     * left-aligned when autoHide is set.
     */
    private boolean scrolling;
    
    /**
     * Row of the selection within the visible window, so the first shown line is selectedIndex -
     * scrollOffset. Stays 0 in message mode.
     */
    private int scrollOffset;
    
    private String title;
    
    private int contentWidth;
    private int contentHeight;
    
    private int margin;
    private int lineHeight;
    
    /**
     * Number of text rows that fit the content area, including a title row if there is one.
     */
    private int visibleLines;

    public static final Font font = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_MEDIUM);
    
    /**
     * Static, so all instances share it.
     */
    public static boolean pendingRepaint = false;
    
    public TextScreen(GameMidlet parent)
    {
        centered = true;
        autoHide = true;
        
        lineStarts = new int[15];
        
        setFullScreenMode(true);
        
        host = parent;
        selectedIndex = 0;
        lineHeight = font.getHeight();
        height = getHeight();
        width = getWidth();
        margin = 8;
        // Runs after width, height and lineHeight are known, because it derives the content area
        // from them. lines is still null, so nothing is wrapped.
        setCentered(true);
    }
    
    /**
     * Both commands go through the overridden addCommand and land on host.gameCanvas; either may
     * be null.
     */
    public final void setCommands(Command left, Command right)
    {
        if (left != null)
        {
            addCommand(left);
        }

        if (right != null)
        {
            addCommand(right);
        }

        repaint();
    }

    public final void dismiss()
    {
        // Removes commands from host.gameCanvas, where addCommand puts them.
        host.gameCanvas.removeCommands();
    }
    
    public final void paint(Graphics g)
    {
        // Any exception during drawing is swallowed, so drawError still runs on every paint.
        try
        {
            g.setClip(0, 0, width, height);
            g.setColor(0);
            g.fillRect(0, 0, width, height);
            
            if (visible)
            {
                drawContent(g);
            }
            
            // Restores the full-screen clip before the soft keys are drawn.
            g.setClip(0, 0, width, height);
            contentView.drawSoftKeys(g, centered);
            
            // The flag set by showMessage is cleared only after the frame is drawn, so keys are
            // ignored until then.
            if (pendingRepaint)
            {
                Thread.yield();
                pendingRepaint = false;
            }
        }
        catch (Exception e)
        {
        }
        
        GameCanvas.drawError(g);
    }
    
    public final void hideNotify()
    {
        // When the screen is hidden, this tells the game thread to stop, drops the command thread
        // and stops sound if it was loaded.
        GameMidlet.threadRunning = false;
        
        GameMidlet.commandThread = null;
        
        if (GameMidlet.soundManager != null && GameMidlet.soundsLoaded)
        {
            GameMidlet.soundManager.stop();
        }
    }

    public final void showNotify()
    {
    }

    public final void keyPressed(int keyCode)
    {
        try
        {
            // Drops the key while a command is still pending or a new message has not yet been
            // painted.
            if (GameMidlet.commandThread != null && GameMidlet.commandThread.pendingCommand != null)
            {
                return;
            }
            
            if (pendingRepaint)
            {
                return;
            }
            
            // The game canvas gets the key first; handleKey only sees keys it does not consume,
            // translated to a game action.
            if (host.gameCanvas.consumeKey(keyCode, this))
            {
                repaint();
            }
            
            else
            {
                if (handleKey(getGameAction(keyCode)))
                {
                    repaint();
                }
            }
        }
        
        catch (Exception e)
        {
        }
    }
    
    public final boolean isSelectionShown()
    {
        // The highlight appears only in list mode.
        return visible && !scrolling;
    }
    
    public final void showMessage(String titleText, String body)
    {
        pendingRepaint = true;
        title = titleText;
        // Wraps body to the width minus 2 * (margin + 8) minus 10 more; with width 240 and margin
        // 0 that is 214 pixels. margin comes from the last setCentered call.
        lines = wrapText(body, width - ((margin + 8) * 2) - 10, font);
        visible = true;
        scrolling = true;
    }

    /**
     * Stores the array as given; entries are split at a newline only when setCentered runs
     * afterwards with autoScroll false.
     */
    public final void showLines(String titleText, String[] textLines, boolean autoScroll)
    {
        title = titleText;
        lines = textLines;
        visible = true;
        scrolling = autoScroll;
    }

    /**
     * Resets selection and scroll, then sizes the content area: the full screen with no margin
     * when centered, otherwise inset 8 pixels per side. Another 16 pixels are taken off, and 16
     * more before dividing by lineHeight. For example, height 320, centered, with lineHeight 18
     * gives contentHeight 304 and (304 - 16) / 18 = 16 rows.
     */
    public final void setCentered(boolean isCentered)
    {
        centered = isCentered;
        selectedIndex = 0;
        scrollOffset = 0;
        extraLines = 0;
        
        if (centered)
        {
            contentHeight = height;
            contentWidth = width;
            margin = 0;
        }
        
        else
        {
            contentHeight = height - 16;
            contentWidth = width - 16;
            margin = 8;
        }
        
        contentHeight -= 16;
        
        // List text is split here; message text was already wrapped by wrapText.
        if (lines != null && !scrolling)
        {
            wrapLines(lines);
        }
        
        visibleLines = (contentHeight - 16) / lineHeight;
    }
    
    /**
     * Splits each entry at its first newline only; anything after a second newline stays in the
     * second part. For example, the entries A, B\nC, D become the lines A, B, C, D, with
     * lineStarts 0, 0, 1, 1 and extraLines 1.
     */
    public final void wrapLines(String[] inputLines)
    {
        Vector outputVector = new Vector();
        int outputIndex = 0;
        int outputMaxIndex = 0;
        extraLines = 0;
        
        // a line split at its newline takes two entries
        if (lineStarts.length < inputLines.length * 2)
        {
            lineStarts = new int[inputLines.length * 2];
        }
        
        for (int i = 0; i < inputLines.length; i++)
        {
            if (inputLines[i].indexOf("\n") != -1)
            {
                outputVector.addElement(inputLines[i].substring(0, inputLines[i].indexOf("\n")));
                // The first half records the count before this split. The count then rises, so the
                // second half and all later lines see it.
                lineStarts[outputIndex++] = outputMaxIndex++;
                outputVector.addElement(inputLines[i].substring(inputLines[i].indexOf("\n") + 1, inputLines[i].length()));
                lineStarts[outputIndex++] = outputMaxIndex;
                extraLines++;
            }
            
            else
            {
                lineStarts[outputIndex++] = outputMaxIndex;
                outputVector.addElement(inputLines[i]);
            }
        }
        
        lines = new String[outputVector.size()];
        
        for (int i = 0; i < outputVector.size(); i++)
        {
            lines[i] = (String) outputVector.elementAt(i);
        }
    }

    public final int getLineIndex()
    {
        if (selectedIndex < lineStarts.length)
        {
            // Adds the lineStarts value to the entry index. In the A, B\nC, D example, entry 2
            // gives 2 + 1 = 3, which is line D. Returns 0 when selectedIndex is past the array.
            return selectedIndex + lineStarts[selectedIndex];
        }
        
        return 0;
    }
    
    public final String getSelectedLine()
    {
        // Uses the same mapping as getLineIndex but returns the text; returns an empty string when
        // nothing is loaded.
        if (lines != null && selectedIndex < lineStarts.length)
        {
            int index = selectedIndex + lineStarts[selectedIndex];
            return lines[index];
        }
        
        return "";
    }

    /**
     * Returns whether keyPressed should repaint. FIRE outside the settings screen returns false
     * even though it dispatches a command.
     */
    private boolean handleKey(int keyCode)
    {
        boolean handled = true;

        Command selectedCommand = null;
        
        int visibleLines = this.visibleLines;

        // The title takes one of the rows.
        if (title != null)
        {
            visibleLines--;
        }
        
        switch (keyCode)
        {
        case Canvas.UP:
            if (selectedIndex > 0)
            {
                selectedIndex--;
                
                // In list mode the highlight moves up the window until it reaches the top row;
                // after that the window scrolls with it.
                if ((!scrolling) && (scrollOffset > 0))
                {
                    scrollOffset--;
                }
            }
            break;
            
        case Canvas.DOWN:
        {
            // Last entry index, not counting the second halves of split entries.
            int maxIndex = lines.length - 1 - extraLines;
            
            if (scrolling)
            {
                // In message mode the top line stops once the last line reaches the bottom row;
                // for example, 20 lines and 8 rows give 19 - 7 = 12.
                maxIndex -= visibleLines - 1;
            }
            
            if (selectedIndex < maxIndex)
            {
                selectedIndex++;
                
                // The highlight moves down the window until it reaches the last row; after that
                // the window scrolls instead.
                if ((!scrolling) && (scrollOffset < visibleLines - 1 - extraLines))
                {
                    scrollOffset++;
                }
            }
            
            break;
        }
        
        case Canvas.FIRE:
            // On the settings screen, FIRE sends the list select command and counts as handled.
            if (title != null && title.equals(Strings.labelSettings))
			{
				selectedCommand = List.SELECT_COMMAND;
			}
			
			else
			{
				selectedCommand = host.selectCommand;
				handled = false;
			}
            break;
            
        case Canvas.LEFT:
        	selectedCommand = host.prevCommand;
        	break;
        	
        case Canvas.RIGHT:
        	selectedCommand = host.nextCommand;
        	break;
            
        default:
            handled = false;
            break;
        }
        
        if (selectedCommand != null)
        {
            // Commands go straight to the host's handler, with this screen as the source.
            host.commandAction(selectedCommand, this);
        }

        return handled;
    }
    
    private void drawContent(Graphics g)
    {
    	g.setFont(font);
        g.setClip(0, 0, width, height);
        
        if (!centered)
        {
            g.setColor(0);
            // The box is drawn 16 pixels taller than contentHeight, giving back the band that
            // setCentered took off.
            g.fillRect(margin - 1, margin - 1, contentWidth + 1, contentHeight + 1 + 16);
            g.setColor(0xE8E800);
            g.drawRect(margin - 1, margin - 1, contentWidth + 1, contentHeight + 1 + 16);
        }
        
        int shownLines = 0;
        int startIndex = selectedIndex - scrollOffset;
        if (title != null)
        {
            shownLines = visibleLines - 1;
        }
        
        else
        {
            shownLines = visibleLines;
        }
        
        // Clamped so that short text does not read past the end of lines.
        int endIndex = Math.min(selectedIndex - scrollOffset + shownLines, lines.length);
        
        int x = margin;
        int y = margin;
        int lineHeight = this.lineHeight - 1;
        
        if (title != null)
        {
            g.setColor(0x50A0);
            g.fillRect(x, y, contentWidth, this.lineHeight);
            g.setColor(0xE8E800);
            g.drawString(title, width >> 1, y, Graphics.TOP | Graphics.HCENTER);
            // Text starts one pixel less than a full row below the title, plus the 8-pixel gap
            // added next.
            y += lineHeight;
        }
        
        y += 8;
        
        for (int j = startIndex; j < endIndex; j++)
        {
            // isSelectionShown is tested first, so lineStarts is only read in list mode, where
            // wrapLines sized it for the lines. Both halves of a split entry match its entry
            // index; for example, lines B and C both match entry 1.
            if (isSelectionShown() && j - lineStarts[j] == selectedIndex)
            {
                g.setColor(0x3B6B00);
                g.fillRect(x, y, contentWidth, this.lineHeight);
            }
            
            int alignment;
            
            // Messages are left-aligned when autoHide is set; everything else is centered on the
            // screen.
            if (scrolling && autoHide)
            {
                alignment = Graphics.TOP | Graphics.LEFT;
            }
            
            else
            {
                alignment = Graphics.TOP | Graphics.HCENTER;
            }
            
            int lx = 0;
            
            if (alignment == (Graphics.TOP | Graphics.LEFT))
            {
                lx = x;
            }
            
            else if (alignment == (Graphics.TOP | Graphics.HCENTER))
            {
                lx = width >> 1;
            }
            
            // dark shadow behind the text
            g.setColor(0);
            // Three black copies, offset right, down and diagonally, form a shadow under the
            // yellow text.
            g.drawString(lines[j], lx + 1, y, alignment);
            g.drawString(lines[j], lx + 1, y + 1, alignment);
            g.drawString(lines[j], lx, y + 1, alignment);
            g.setColor(0xE8E800);
            g.drawString(lines[j], lx, y, alignment);
            
            y += this.lineHeight;
        }
        
        // Draws a scrollbar only when there are more lines than rows. The track runs down the
        // right edge below the first row, and the knob's position and height are proportional. For
        // example, 40 lines, a 200-pixel track, start 10 and 10 rows give knobY 50 and knobHeight
        // 50.
        if (lines.length > shownLines)
        {
            int trackX = margin + contentWidth - 4;
            int trackY = margin + this.lineHeight;
            int trackWidth = 4;
            int trackHeight = contentHeight - this.lineHeight;
            int knobY = startIndex * trackHeight / lines.length;
            int knobHeight = shownLines * trackHeight / lines.length;
            
            g.setColor(0x50A0);
            g.fillRect(trackX, trackY, trackWidth, trackHeight);
            g.setColor(0xFFFFFF);
            g.fillRect(trackX, trackY + knobY, trackWidth, knobHeight + 1);
        }
    }
    
    /**
     * Greedy wrap by character width. Each pass fills a line until a newline, or until the next
     * character would overflow, then backs up to the last space seen so words stay whole. A word
     * with no earlier space on the line is cut where it overflowed. maxWidth divides the total
     * width to size the Vector, so it must be nonzero. For example, with equal-width characters
     * and room for four, "ab cd" stops at d, backs up to the space at index 2, emits "ab", then
     * emits "cd".
     */
    public static final String[] wrapText(String text, int maxWidth, Font font)
    {
        int lineWidth = 0;
        int lineStart = 0;
        int textIndex = 0;
        int textLength = text.length();
        int wordWidth = 0;
        char ch = 0;
        
        Vector lines = new Vector(font.stringWidth(text) / maxWidth, 4);
        
        while (textIndex < textLength)
        {
            int lastSpaceIndex = -1;
            
            while (textIndex < textLength)
            {
                ch = text.charAt(textIndex);
                
                if (ch == '\n')
                {
                    break;
                }
                
                else
                {
                    int charWidth = font.charWidth(ch);
                    
                    if (lineWidth + charWidth > maxWidth)
                    {
                        break;
                    }
                    
                    lineWidth += charWidth;
                    
                    if (ch == ' ')
                    {
                        lastSpaceIndex = textIndex;
                    }
                    
                    textIndex++;
                }
            }
            
            boolean needsWordWrap = false;
            
            if (textIndex < textLength)
            {
                // A newline or space at the break is dropped by the skip below; any other
                // character means a word was cut.
                switch (text.charAt(textIndex))
                {
                    case '\n':
                    case ' ':
                    {
                        break;
                    }
                    
                    default:
                    {
                        // A space at index 0 of the whole text does not count.
                        if (lastSpaceIndex > 0)
                        {
                            textIndex = lastSpaceIndex;
                        }
                        
                        else
                        {
                            needsWordWrap = true;
                        }
                        
                        break;
                    }
                }
            }
            
            lines.addElement(textIndex > lineStart ? text.substring(lineStart, textIndex) : "");
            // Steps past the break character so it does not start the next line.
            textIndex++;
            lineStart = textIndex;
            
            if (needsWordWrap)
            {
                // A cut word keeps the character that overflowed: the start moves back one so that
                // character begins the next line.
                textIndex = --lineStart;
            }
            
            lineWidth = 0;
        }
        
        String[] result = new String[lines.size()];
        
        for (int i = 0; i < result.length; ++i)
        {
            result[i] = (String) lines.elementAt(i);
        }
        
        return result;
    }
    
    /**
     * Ignores the listener; selected commands reach host.commandAction directly from handleKey.
     */
    public final void setCommandListener(CommandListener l)
    {
    }

    public final void addCommand(Command cmd)
    {
    	// Commands are kept on host.gameCanvas rather than on this Canvas; removeCommand does the
    	// same.
    	host.gameCanvas.addCommand(cmd);
    }
    
    public final void removeCommand(Command cmd)
    {
    	host.gameCanvas.removeCommand(cmd);
    }
}
