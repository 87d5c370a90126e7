/*
 * Shows a map image larger than the screen and lets it be panned, with scroll tracks and arrows in
 * a 5-pixel strip along the right and bottom edges. Key presses and repeats, through moveByKey,
 * and pointer drags all change offsetX and offsetY, clamp them to the image and repaint. paint
 * draws the image shifted by those offsets. loadMap swaps in another image while keeping the
 * centre of the view at the same relative position.
 */
package unnamed;

import java.io.IOException;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class MapCanvas extends Canvas {
    
    // Mapa
    private Image mapImage;
    
    // Sipky
    private Image upArrow;
    private Image downArrow;
    private Image leftArrow;
    private Image rightArrow;
    
    // Pozice mapy
    private int offsetX;
    private int offsetY;
    
    // Uchopeni mapy
    private int dragStartX;
    private int dragStartY;
    private int dragOriginX;
    private int dragOriginY;

    public MapCanvas(String filename) {

        // Nacteni map a sipek
        try {
            mapImage = Image.createImage(filename);
            leftArrow  = Image.createImage("/left.png");
            rightArrow = Image.createImage("/right.png");
            upArrow    = Image.createImage("/up.png");
            downArrow  = Image.createImage("/down.png");
        } catch (IOException e) {
            throw new TimetableException("Chyba pri nacitani obrazku.\n" + e.toString());
        }
    }

    protected final void paint(Graphics g) {
        // A 5-pixel strip on the right and bottom is kept for the scroll tracks and arrows.
        final int availH = getHeight() - 5;
        final int availW = getWidth()  - 5;
        
        // Vyplneni pozadi
        g.setColor(0xFFFFFF);
        g.fillRect(0, 0, getWidth(), getHeight());
        
        // Kresleni mapy
        g.drawImage(mapImage, -offsetX, -offsetY, 0);
        
        // The vertical track is drawn only when the map can scroll vertically. For example, screen
        // height 180, map height 400 and offsetY 100 give a thumb from 100*165/400 = 41 to
        // 275*165/400 = 113.
        if (offsetY > 0 || offsetY < mapImage.getHeight() - availH) {
            
            // Bila oblast pro navigaci
            g.setColor(0xFFFFFF);
            g.fillRect(getWidth() - 5, 0, 5, getHeight());
            
            // Rozsah se vztazi na trasku (vyska obrazovky - sipky)
            final int y = offsetY * (getHeight() - 15) / mapImage.getHeight();
            final int h = (offsetY + availH) * (getHeight() - 15) / mapImage.getHeight();
    
            // Kresleni trasky
            g.setColor(0xC0C0C0);
            g.drawLine(getWidth() - 3, 5, getWidth() - 3, getHeight() - 10);
            
            g.setColor(0x000000);
            g.drawLine(getWidth() - 3, y + 5, getWidth() - 3, h + 5);
        }
        
        // Kresleni sipek
        if (offsetY > 0)
            g.drawImage(upArrow,   getWidth() - 5, 0,               0);
        if (offsetY < mapImage.getHeight() - availH)
            g.drawImage(downArrow, getWidth() - 5, getHeight() - 10, 0);

        // Same scheme horizontally along the bottom strip.
        if (offsetX > 0 || offsetX < mapImage.getWidth() - availW) {
            g.setColor(0xFFFFFF);
            g.fillRect(0, getHeight() - 5, getWidth(), 5);
            
            final int x = offsetX * (getWidth() - 15) / mapImage.getWidth();
            final int w = (offsetX + availW) * (getWidth() - 15) / mapImage.getWidth();
    
            g.setColor(0xC0C0C0);
            g.drawLine(5, getHeight() - 3, getWidth() - 10, getHeight() - 3);
            
            g.setColor(0x000000);
            g.drawLine(x + 5, getHeight() - 3, w + 5, getHeight() - 3);
        }
        
        if (offsetX > 0)
            g.drawImage(leftArrow,  0,              getHeight() - 5, 0);
        if (offsetX < mapImage.getWidth()  - availW)
            g.drawImage(rightArrow, getWidth() - 10, getHeight() - 5, 0);
    }
    
    protected final void keyPressed(int keyCode) {
        // A press moves a tenth of the visible area, for example 20 pixels on a 205-pixel-high
        // screen.
        this.moveByKey(keyCode, (getHeight() - 5) / 10, (getWidth() - 5) / 10);
    }
    
    protected final void keyRepeated(int keyCode) {
        // A held key moves half the visible area per repeat, 100 pixels on the same screen.
        this.moveByKey(keyCode, (getHeight() - 5) / 2, (getWidth() - 5) / 2);
    }
    
    /**
     * Only the axis matching the game action moves, clamped to the image bounds; the canvas
     * repaints even for keys that match no action.
     */
    private void moveByKey(int keyCode, int stepY, int stepX) {
        final int availH = getHeight() - 5;
        final int availW = getWidth() - 5;
        
        int game = 0;
        try {
            game = getGameAction(keyCode);
        } catch (IllegalArgumentException e) { }
        
        switch (game) {
            case UP:
                offsetY -= stepY;
                if (offsetY < 0)
                    offsetY = 0;
                break;
                
            case DOWN:
                offsetY += stepY;
                if (offsetY > mapImage.getHeight() - availH)
                    offsetY = mapImage.getHeight() - availH;
                break;
                
            case LEFT:
                offsetX -= stepX;
                if (offsetX < 0)
                    offsetX = 0;
                break;
                
            case RIGHT:
                offsetX += stepX;
                if (offsetX > mapImage.getWidth() - availW)
                    offsetX = mapImage.getWidth() - availW;
                break;
        }
        
        repaint();
    }

    protected final void pointerPressed(int x, int y) {
        this.dragStartX = x;
        this.dragStartY = y;
        this.dragOriginX = offsetX;
        this.dragOriginY = offsetY;
    }

    protected final void pointerDragged(int x, int y) {
        final int availH = getHeight() - 5;
        final int availW = getWidth() - 5;
        
        // The map follows the pointer, so dragging 30 pixels right lowers offsetX by 30.
        offsetX = dragOriginX - x + dragStartX;
        offsetY = dragOriginY - y + dragStartY;
        
        // The upper bound is checked after the lower one, so when the map is smaller than the
        // visible area the upper bound wins and the offset goes negative.
        if (offsetX < 0)
            offsetX = 0;
        if (offsetX > mapImage.getWidth() - availW)
            offsetX = mapImage.getWidth() - availW;
        if (offsetY < 0)
            offsetY = 0;
        if (offsetY > mapImage.getHeight() - availH)
            offsetY = mapImage.getHeight() - availH;

        repaint();
    }
    
    public final void loadMap(String filename) {
        
        // Nacteni noveho obrazu
        Image image;
        try {
            image = Image.createImage(filename);
        } catch (IOException e) {
            throw new TimetableException("Chyba pri nacitani obrazku.\n" + e.toString());
        }
        
        final int availH = getHeight() - 5;
        final int availW = getWidth()  - 5;
        
        // Zjisteni stedu obrazovky
        int middleX = offsetX + availW / 2;
        int middleY = offsetY + availH / 2;
        
        // Prepocet stredu
        middleX = middleX * image.getWidth()  / mapImage.getWidth();
        middleY = middleY * image.getHeight() / mapImage.getHeight();
        
        // Centrovani nove zobrazene casti
        offsetX = middleX - availW / 2;
        offsetY = middleY - availH / 2;
        
        // Replaced only after scaling, because scaling still needs the old image's size.
        mapImage = image;
        
        // Clamped against the new image's bounds.
        if (offsetX < 0)
            offsetX = 0;
        if (offsetX > mapImage.getWidth() - availW)
            offsetX = mapImage.getWidth() - availW;
        if (offsetY < 0)
            offsetY = 0;
        if (offsetY > mapImage.getHeight() - availH)
            offsetY = mapImage.getHeight() - availH;
        
        repaint();
    }
}
