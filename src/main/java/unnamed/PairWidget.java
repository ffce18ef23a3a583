/*
 * Extends Rect with two child Rects: shift moves first and then links the pieces through attach,
 * and paint draws this rect followed by first.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

public final class PairWidget extends Rect {
    public Rect first;
    public Rect second;

    public final void shift(int dx, int dy) {
        if (this.first != null) {
            this.first.shift(dx, dy);
            if (this.second != null) {
                // With both children present, second is attached to first and first to this; with
                // only first present, this is attached to first instead.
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
