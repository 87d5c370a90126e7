/*
 * Menu command that toggles the map on a MapCanvas between two images. Each execute flips large
 * and loads the matching image, so the first run loads the large map.
 */
package unnamed;

import javax.microedition.lcdui.Command;

public final class ResizeCommand extends Command implements ActionCommand {
    
    /** Prepinana mapa. */
    private MapCanvas canvas;
    
    private boolean large;
    
    public ResizeCommand(MapCanvas canvas, int id) {
        super(TextUtil.localize("Změnit velikost"), Command.SCREEN, 5);
        this.canvas = canvas;
    }

    public final void execute() {
        this.large = !this.large;
        if (this.large) {
            this.canvas.loadMap("/mapam.png");
        } else {
            this.canvas.loadMap("/mapa.png");
        }
    }
}
