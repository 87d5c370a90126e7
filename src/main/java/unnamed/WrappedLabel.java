/*
 * Splits a string into lines that fit a pixel width in the given font, then draws them stacked
 * from a fixed origin. The constructor runs nextLine twice: first to count lines, then, after
 * restoring the text, to fill the array, keeping the uncut remainder as the last line. It also
 * records the widest line and the total height.
 */
package unnamed;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

public final class WrappedLabel
{

    private String text;
    private String lines[];
    private Font font;
    int originX;
    int originY;
    int maxWidth;
    int totalHeight;

    public final void draw(Graphics g)
    {
        try
        {
            g.setFont(font);
            for (int l = 0; l < lines.length; l++)
                g.drawString(lines[l], originX, originY + l * font.getHeight(), Graphics.TOP | Graphics.LEFT);

        }
        catch (RuntimeException runtimeexception)
        {
            return;
        }
    }

    /**
     * Cuts the longest prefix that fits within width, preferring the last space, comma or
     * hyphen, and returns null once the remaining text fits.
     */
    private String nextLine(int width)
    {
        // Strict less-than: text exactly as wide as width still goes through the cutting loop.
        if (font.stringWidth(text) < width)
            return null;
        int k = -1;
	
        int j = 0;
        // Stops before the last character or when the next prefix would overflow, so j counts the
        // characters that fit.
        while (j < text.length() - 1 && ((font.stringWidth(text.substring(0, j + 1))) <= width))
        {
            // A space two characters after the previous break leaves a one-letter word; if that
            // letter is k, o, s, u or v in either case, the space is not taken, so the letter
            // stays with the next word.
            if (text.charAt(j) == ' ')
                if (k >= 0 && j - k == 2)
                {
                    char c = text.charAt(j - 1);
                    if (c != 'k' && c != 'K' && c != 'o' && c != 'O' && c != 's' && c != 'S' &&
                        c != 'u' && c != 'U' && c != 'v' && c != 'V')
                        k = j;
                } else
                {
                    k = j;
                }
            if (text.charAt(j) == ',' || text.charAt(j) == '-')
                k = j;
            j++;
        }
        String obj;
        if (k < 0)
        {
            // A first character wider than the line still takes a line of its own.
            if (j == 0)
                j = 1;
            obj = text.substring(0, j);
            text = text.substring(j);
        } else
        if (text.charAt(k) == ' ')
        {
            obj = text.substring(0, k);
            text = text.substring(k + 1);
        } else
        {
            obj = text.substring(0, k + 1);
            text = text.substring(k + 1);
        }
        return obj;
    }

    public WrappedLabel(String s, Font font, int x, int y, int width)
    {
        text = s;
        this.font = font;
        originX = x;
        originY = y;
        int i1 = 0;
        // Runs at least once, so i1 is at least 1; e.g. two cuts then null gives i1 = 3.
        do
            i1++;
        while (nextLine(width) != null);
        // The counting pass consumed text, so it must be restored before filling.
        text = s;
        lines = new String[i1];
        for (int l = 0; l < i1 - 1; l++)
        {
            lines[l] = nextLine(width);
            if (maxWidth < font.stringWidth(lines[l]))
                maxWidth = font.stringWidth(lines[l]);
        }

        // What remains after i1 - 1 cuts fits and becomes the last line.
        lines[i1 - 1] = text;
        if (maxWidth < font.stringWidth(lines[lines.length - 1]))
            maxWidth = font.stringWidth(lines[lines.length - 1]);
        totalHeight = lines.length * font.getHeight();
        text = null;
    }
}
