package unnamed;

import java.io.IOException;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import ralneto.jr.JRMIDlet;

// Okno s odjezdy po hodinach

public final class TimetableCanvas extends Canvas {
    
    /**
     * A board drawn as a header and one row per hour with the minutes of its departures. UP and
     * DOWN move the selected hour, LEFT and RIGHT the departure within it. While blank is set, the
     * header is hidden and the rows start at y = 1 instead of contentTop.
     */
    public boolean blank;
    public int contentTop;
    public int rowHeight;
    public int visibleRows;
    public int selectedRow;
    public int topRow;
    
    private int selectedSlot;
    
    private DepartureBoard board;
    
    private Font boldFont;
    private Font font;
    
    private WrappedLabel titleItem;
    private WrappedLabel noteItem;
    // The selected departure is described on the line below the header.
    private int descriptionTop;
    private int hourWidth;
    private int slotWidth;
    
    private CommandListener commandListener;
    
    private Image upArrow;
    private Image downArrow;

    public TimetableCanvas(DepartureBoard board, int fontSize, boolean unusedFlag) {
        this.board = board;
        
        // Pismo
        this.boldFont = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, fontSize);
        this.font     = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, fontSize);
        this.rowHeight = this.font.getHeight();
        this.hourWidth = this.boldFont.stringWidth("00 ");
        this.slotWidth = this.font.stringWidth("00 ");
        
        // Hlavicka
        if (board == null) {
            this.titleItem = new WrappedLabel(TextUtil.localize("V tento den nejede žádný spoj."), this.boldFont, 1, 1, getWidth() - 2);
            this.descriptionTop = this.titleItem.totalHeight + 1;
        } else {
            this.titleItem = new WrappedLabel(board.lineName + " " + board.timestamp, this.boldFont, 1, 1, getWidth() - 2);
            this.noteItem = new WrappedLabel(board.note, this.font, 1, this.titleItem.totalHeight + 1, getWidth() - 2);
            this.descriptionTop = this.noteItem.originY + this.noteItem.totalHeight;
        }
        this.contentTop = this.descriptionTop + this.rowHeight + 1;
        this.visibleRows = (getHeight() - 1 - this.contentTop) / this.rowHeight;
        
        // Nacteni sipek
        try {
            upArrow   = Image.createImage("/up.png");
            downArrow = Image.createImage("/down.png");
        } catch (IOException e) {
            throw new TimetableException("Chyba pri nacitani obrazku.\n" + e.toString());
        }
        
        // The board opens on the current hour.
        this.selectedRow = CzechDate.currentHour();
        if (this.selectedRow + this.visibleRows < 24)
            this.topRow = this.selectedRow;
        else
            this.topRow = 24 - this.visibleRows;
        if (this.topRow < 0)
            this.topRow = 0;
    }
    
    /**
     * The departures of an hour fill its first slots, because empty slots sort last.
     */
    private int departureCount(int hour) {
        if (this.board == null)
            return 0;
        int count = 0;
        while (count < this.board.slots[hour].length && this.board.hasDeparture(hour, count))
            count++;
        return count;
    }

    protected final void paint(Graphics g) {
        try {
            
            // Vyplneni pozadi
            g.setColor(0xFFFFFF);
            g.fillRect(0, 0, getWidth(), getHeight());
            
            int top = 1;
            if (!this.blank) {
                // Kresleni hlavicky
                g.setColor(0x000000);
                this.titleItem.draw(g);
                if (this.noteItem != null)
                    this.noteItem.draw(g);
                if (this.selectedSlot < departureCount(this.selectedRow)) {
                    g.setFont(this.font);
                    g.drawString(this.board.describeSlot(this.selectedRow, this.selectedSlot), 1, this.descriptionTop, Graphics.TOP | Graphics.LEFT);
                }
                top = this.contentTop;
            }
            
            if (this.board == null)
                return;
            
            // Vypisovani hodin
            for (int r = 0; r < this.visibleRows && this.topRow + r < 24; r++) {
                int hour = this.topRow + r;
                int y = top + r * this.rowHeight;
                
                // The selected hour is marked by a grey bar behind its number.
                if (hour == this.selectedRow) {
                    g.setColor(0x909090);
                    g.fillRect(0, y, this.hourWidth - 2, this.rowHeight);
                }
                g.setColor(0x000000);
                g.setFont(this.boldFont);
                g.drawString(Integer.toString(hour), this.hourWidth - 3, y, Graphics.TOP | Graphics.RIGHT);
                
                g.setFont(this.font);
                int count = departureCount(hour);
                for (int s = 0; s < count; s++) {
                    int x = this.hourWidth + s * this.slotWidth;
                    int minute = this.board.slots[hour][s] & 0xFF;
                    if (hour == this.selectedRow && s == this.selectedSlot) {
                        g.setColor(0x000000);
                        g.fillRect(x - 1, y, this.slotWidth - 1, this.rowHeight);
                        g.setColor(0xFFFFFF);
                    } else {
                        g.setColor(0x000000);
                    }
                    g.drawString((minute < 10 ? "0" : "") + minute, x, y, Graphics.TOP | Graphics.LEFT);
                }
            }
            
            // Kresleni sipek
            if (this.topRow > 0)
                g.drawImage(upArrow,   getWidth() - 5, top, 0);
            if (this.topRow + this.visibleRows < 24)
                g.drawImage(downArrow, getWidth() - 5, getHeight() - 5, 0);
            
        } catch (RuntimeException e) {
            // Chyba pri prekreslovani se ignoruje
        }
    }
    
    public final void setCommandListener(CommandListener commandListener) {
        super.setCommandListener(commandListener);
        // A reference is kept because keyPressed calls the listener directly with selectCommand.
        this.commandListener = commandListener;
    }
    
    protected final void keyRepeated(int keyCode) {
        keyPressed(keyCode);
    }
    
    protected final void keyPressed(int keyCode) {
        try {
            int game = 0;
            try {
                game = getGameAction(keyCode);
            } catch (IllegalArgumentException e) { }
            
            switch (game) {
                case UP:
                    if (this.selectedRow > 0)
                        this.selectedRow--;
                    break;
                case DOWN:
                    if (this.selectedRow < 23)
                        this.selectedRow++;
                    break;
                case LEFT:
                    if (this.selectedSlot > 0)
                        this.selectedSlot--;
                    break;
                case RIGHT:
                    this.selectedSlot++;
                    break;
                case FIRE:
                    this.commandListener.commandAction(ListCanvas.selectCommand, this);
                    break;
            }
            
            // The selection stays on a departure of the hour, or on its first slot.
            int count = departureCount(this.selectedRow);
            if (this.selectedSlot >= count)
                this.selectedSlot = count > 0 ? count - 1 : 0;
            
            // The selected hour is kept in view.
            if (this.selectedRow < this.topRow)
                this.topRow = this.selectedRow;
            if (this.selectedRow >= this.topRow + this.visibleRows)
                this.topRow = this.selectedRow - this.visibleRows + 1;
            
            repaint();
            
        } catch (Throwable e) {
            JRMIDlet.handleCriticalError(e);
        }
    }
    
    /**
     * The selected run as a node of its minute at the stop and its start minute, or null when no
     * departure is selected. A run of the day before has a negative minutes entry, so 1440 is
     * added back to its start.
     */
    public final Node getSelection() {
        if (this.selectedSlot >= departureCount(this.selectedRow))
            return null;
        
        short entry = this.board.slots[this.selectedRow][this.selectedSlot];
        Departure d = this.board.departures[(entry >> 8) & 0xFF];
        int minute = this.selectedRow * 60 + (entry & 0xFF);
        for (int k = 0; k < d.minutes.length; k++) {
            if (d.minutes[k] + d.offset == minute) {
                int start = d.minutes[k] < 0 ? d.minutes[k] + 1440 : d.minutes[k];
                return new Node(d.trip, minute, start);
            }
        }
        return null;
    }
}
