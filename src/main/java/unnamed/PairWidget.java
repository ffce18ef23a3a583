package unnamed;

import javax.microedition.lcdui.Graphics;

public final class PairWidget extends Rect {
    public Rect first;
    public Rect second;

    public final void translate(int width, int height) {
        if (this.first != null) {
            this.first.translate(width, height);
            if (this.second != null) {
                this.first.attach(this.second, false);
                attach(this.first, true);
                return;
            }
            this.first.attach(this, false);
        }
    }

    public final void paint(Graphics graphics) {
        super.paint(graphics);
        if (this.first != null) {
            this.first.paint(graphics);
        }
    }
}
