package unnamed;

import javax.microedition.lcdui.Graphics;

/**
 * A page button ("world") that shows the named game world over the page.
 */
public final class WorldItem extends Component implements Highlightable {

    private String worldName;
    private String text;
    private boolean highlighted;

    public WorldItem(String worldName, String text, Browser browser) {
        super(browser);
        this.worldName = worldName;
        this.text = text;
    }

    public final void layout(int x, int y, int maxWidth) {
        bounds.setPosition(x, y);
        MessageBox.sizeButton(bounds, text, maxWidth);
    }

    public final void paint(Graphics g) {
        MessageBox.drawButton(g, bounds, text, highlighted);
    }

    public final void highlight() {
        highlighted = true;
    }

    public final void unhighlight() {
        highlighted = false;
    }

    public final void applyLink() {
        World world;
        if ((world = GameManager.getWorld(worldName)) != null) {
            GameManager.activeScene = GameManager.activeScene.push(world);
        }
    }
}
