/*
 * Shows a titled, scrollable list of rows from a StopSource and tracks one selected row by its
 * absolute index. Every input path (keys, repeated keys, pointer drags and selectByText) works the
 * same way. It changes selectedIndex and copies it into topIndex, so the selection becomes the
 * first visible row. It then calls rebuildItems to wrap only the rows that fit, and repaint to
 * draw them with arrows and a scroll track. In searchable mode, digit keys build a T9 buffer that
 * source.indexOf turns into a selection.
 */
package unnamed;

import java.io.IOException;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.List;

import ralneto.jr.JRMIDlet;

// Okno se seznamem polozek

public final class ListCanvas extends Canvas {
    
    public static final Command selectCommand = List.SELECT_COMMAND;
    
    private StopSource source;
    
    private Font boldFont;
    private Font font;
    
    private int backgroundColor;
    private int textColor;
    private int shadowColor;
    private int selectedColor;
    
    private WrappedLabel titleItem;
    private int itemTop;
    
    /**
     * Wrapped labels for the visible rows only; items[i] shows source row topIndex + i, and the
     * field is null when no rows are left from topIndex on.
     */
    private WrappedLabel[] items;
    private int anchor;
    /**
     * Absolute row index into the source; every change to the selection also sets topIndex equal
     * to it.
     */
    private int selectedIndex;
    private int topIndex;
    
    /**
     * T9 digits typed so far, looked up through source.indexOf; UP and DOWN clear it so the next
     * digit starts a new search.
     */
    private byte[] typedBytes;
    
    private CommandListener commandListener;
    
    private Image upArrow;
    private Image downArrow;
    
    private boolean searchable;
    
    private int dragStartY;
    private int dragOriginIndex;

    public ListCanvas(StopSource source, int fontSize, boolean searchable) {
        this.source = source;
        
        this.backgroundColor = 0xFFFFFF;
        this.textColor = 0x909090;
        this.anchor = 0;
        this.shadowColor = 0x000000;
        this.selectedColor = 0xFFFFFF;
        
        // Pismo
        this.boldFont = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, fontSize);
        this.font     = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, fontSize);
        
        // Titulek seznamu
        this.titleItem = new WrappedLabel(source.describe(), this.boldFont, 1, 1, getWidth() - 2);
        // Rows start one pixel below the wrapped title, whose height depends on the bold font and
        // the screen width.
        this.itemTop = this.titleItem.totalHeight + 1;
        
        this.searchable = searchable;
        
        // Nacteni sipek
        try {
            upArrow   = Image.createImage("/up.png");
            downArrow = Image.createImage("/down.png");
        } catch (IOException e) {
            // A missing arrow image aborts construction with an unchecked TimetableException.
            throw new TimetableException("Chyba pri nacitani obrazku.\n" + e.toString());
        }
        
        topIndex = 0;
        typedBytes = new byte[0];
        
        // Must run after itemTop and the fonts are set, because rows are laid out from itemTop
        // with font.
        rebuildItems();
    }

    protected final void paint(Graphics g) {
        try {
            
            // Vyplneni pozadi
            g.setColor(this.backgroundColor);
            g.fillRect(0, 0, getWidth(), getHeight());
    
            // Kresleni titulku
            g.setColor(0x000000);
            this.titleItem.draw(g);
            
            if (this.items == null)
                return;
    
            // Vypisovani polozek
            for (int i = 0; i < this.items.length; i++) {
                
                // Kresleni stinu
                if (i + this.topIndex == this.selectedIndex) {
                    // The selected row gets a filled bar, black when the source marks it available
                    // and grey otherwise, with its text drawn in selectedColor on top.
                    if (this.source.isAvailable(i + this.topIndex)) {
                        g.setColor(0x000000);
                    } else {
                        g.setColor(this.textColor);
                    }
                    
                    g.fillRect(this.items[i].originX, this.items[i].originY, this.items[i].maxWidth, this.items[i].totalHeight);
                    g.setColor(this.selectedColor);
                } else {
                    g.setColor(0x000000);
                }
                
                this.items[i].draw(g);
            }
            
            // Kresleni sipek
            if (this.topIndex > 0)
                g.drawImage(upArrow,   getWidth() - 5, this.itemTop, 0);
            if (this.topIndex + this.items.length < this.source.count())
                g.drawImage(downArrow, getWidth() - 5, getHeight() - 5, 0);
            
            // Kresleni trasky
            if (this.topIndex > 0 || this.topIndex + this.items.length < this.source.count()) {
                
                // Rozsah se vztazi na trasku (vyska obrazovky - sipky)
                int trackHeight = getHeight() - this.itemTop - 11;
                // Thumb ends scale row positions to the track; for example trackHeight 169, count
                // 50, topIndex 10 and 8 built rows give y = 1690/50 = 33 and h = 3042/50 = 60.
                int y = this.topIndex * trackHeight / this.source.count();
                int h = (this.topIndex + this.items.length) * trackHeight / this.source.count();
        
                g.setColor(this.textColor);
                g.drawLine(getWidth() - 3, this.itemTop + 5, getWidth() - 3, this.itemTop + 5 + trackHeight);
                
                g.setColor(this.shadowColor);
                g.drawLine(getWidth() - 3, this.itemTop + 5 + y, getWidth() - 3, this.itemTop + 5 + h);
            }
            
        } catch (RuntimeException e) {
            // Chyba pri prekreslovani se ignoruje
        }
    }
    
    public final void setCommandListener(CommandListener commandListener) {
        super.setCommandListener(commandListener);
        this.commandListener = commandListener;
    }
    
    protected final void keyRepeated(int keyCode) {
        keyPressed(keyCode);
    }
    
    protected final void keyPressed(int keyCode) {
        try {
            
            // Only positive key codes are mapped as characters to T9 digits; negative codes go
            // straight to game-action handling.
            int digit = -1;
            if (keyCode > 0)
                digit = TextUtil.t9Digit((char) keyCode);
            
            if (digit >= 0) {
                
                if (this.searchable) {
                    byte[] newv = new byte[this.typedBytes.length + 1];
                    for (int i = 0; i < this.typedBytes.length; i++)
                        newv[i] = this.typedBytes[i];
                    newv[newv.length - 1] = (byte) digit;
                    this.typedBytes = newv;
                
                    selectedIndex = this.source.indexOf(this.typedBytes);
                }
                
            } else {
                // getGameAction throws IllegalArgumentException for unknown codes; game then stays
                // 0, matches no case, and the list is still rebuilt and repainted.
                int game = 0;
                try {
                    game = getGameAction(keyCode);
                } catch (IllegalArgumentException e) { }
                
                switch (game) {
                    case UP:
                        if (selectedIndex > 0)
                            selectedIndex--;
                        
                        // Preruseni vstupu ze znaku
                        this.typedBytes = new byte[0];
                        break;
                    case DOWN:
                        if (selectedIndex < this.source.count() - 1)
                            selectedIndex++;
                        
                        this.typedBytes = new byte[0];
                        break;
                    case FIRE:
                    case RIGHT:
                        // Rows the source reports as unavailable cannot be chosen; for an
                        // available row, the stored listener receives selectCommand with this
                        // canvas.
                        if (this.source.isAvailable(selectedIndex))
                            this.commandListener.commandAction(selectCommand, this);
                        break;
                } 
            }
            
            // Scrolling always follows the selection, so rows above it come back into view only by
            // moving the selection up.
            this.topIndex = this.selectedIndex;
            rebuildItems();
            
            repaint();
            
        } catch (Throwable e) {
            JRMIDlet.handleCriticalError(e);
        }
    }
    
    /**
     * Stacks wrapped labels from topIndex, starting at itemTop, while the next row would start
     * above the screen bottom, so the last row may be cut off. For example, height 100, itemTop 20
     * and 15-pixel rows give rows at 20, 35, 50, 65, 80 and 95. Labels are 6 pixels narrower than
     * the screen to leave room for the arrows and track.
     */
    private void rebuildItems() {
        int i = this.topIndex;
        int y = this.itemTop;
        
        Vector rendered = new Vector();
        while (y < getHeight() && i < this.source.count()) {
            
            WrappedLabel item = new WrappedLabel(this.source.labelAt(i), this.font, 1, y, getWidth() - 6);
            y += item.totalHeight;
            i++;
            
            rendered.addElement(item);
        }
        
        if (rendered.size() <= 0) {
            this.items = null;
            return;
        }
        
        // Ulozeni do pole
        this.items = new WrappedLabel[rendered.size()];
        for (int j = 0; j < this.items.length; j++)
            this.items[j] = (WrappedLabel) rendered.elementAt(j);
    }

    public final int getSelectedIndex() {
        return this.selectedIndex;
    }
    
    /**
     * Only a ConnectionRows source backs its rows with Node objects; any other source yields null.
     */
    public final Node getSelectedEntry() {
        if (!(this.source instanceof ConnectionRows))
            return null;
        
        return ((ConnectionRows) this.source).connections[this.selectedIndex];
    }
    
    /**
     * For a ConnectionRows source, the selected connection is resolved first, and the rows are
     * then rebuilt and repainted.
     */
    public final void commitSelection() {
        if (this.source instanceof ConnectionRows)
            ((ConnectionRows) this.source).resolveConnection(this.selectedIndex);
        
        rebuildItems();
        repaint();
    }
    
    public final String getItemText(int index) {
        return this.source.labelAt(index);
    }

    public final void reloadSource() {
        this.source.reset();
    }
    
    protected final void pointerPressed(int x, int y) {
        this.dragStartY = y;
        this.dragOriginIndex = this.selectedIndex;
    }

    protected final void pointerDragged(int x, int y) {
        // Each 10 pixels of drag moves the selection one row, and dragging down moves it toward
        // the start. For example, a press at y 100 on row 12 dragged to y 135 gives 12 - 35/10 =
        // 9.
        int newIndex = this.dragOriginIndex - (y - this.dragStartY) / 10;
        if (newIndex != this.selectedIndex) {
            if (newIndex < 0)
                newIndex = 0;
            if (newIndex > this.source.count() - 1)
                newIndex = this.source.count() - 1;

            if (newIndex != this.selectedIndex) {
                this.selectedIndex = newIndex;
                this.topIndex = this.selectedIndex;
                rebuildItems();
                repaint();
            }
        }
    }
    
    public final void selectByText(String text) {
        byte[] newv = new byte[text.length()];
        for (int i = 0; i < text.length(); i++)
            newv[i] = (byte) TextUtil.t9Digit(text.charAt(i));
        
        this.selectedIndex = this.source.indexOf(newv);
        this.topIndex = this.selectedIndex;
        rebuildItems();
        
        repaint();
    }
}
