/*
 * Holds a shape's points relative to the owning Button, with a bounding box around them. setPoints
 * keeps the given arrays and recomputes the box, and getOffsetX and getOffsetY shift a point by
 * the owner's position.
 */
package unnamed;

public final class PointBounds {

    public Button owner;

    public int minX;
    public int maxX;
    public int minY;
    public int maxY;
    public int count = 0;
    public int[] xs;

    public int[] ys;

    public PointBounds next;

    public final int getOffsetX(int i) {
        if (i < 0 || i >= count) {
            // An out-of-range index gives -1000000000 instead of throwing.
            return -1000000000;
        }
        return xs[i] + owner.getX();
    }

    public final int getOffsetY(int i) {
        if (i < 0 || i >= count) {
            return -1000000000;
        }
        return ys[i] + owner.getY();
    }

    /**
     * Each new extreme is stored one unit beyond the point that set it. With no points, the box
     * keeps its MAX_VALUE and MIN_VALUE starting values.
     */
    private void computeBounds() {
        minX = Integer.MAX_VALUE;
        minY = Integer.MAX_VALUE;
        maxX = Integer.MIN_VALUE;
        maxY = Integer.MIN_VALUE;
        for (int ii = 0; ii < count; ii++) {
            int xx = xs[ii];
            if (xx > maxX) {
                maxX = xx + 1;
            }
            if (xx < minX) {
                minX = xx - 1;
            }
            int yy = ys[ii];
            if (yy > maxY) {
                maxY = yy + 1;
            }
            if (yy < minY) {
                minY = yy - 1;
            }
        }
    }

    public final void setPoints(int[] x, int[] y) {
        xs = x;
        ys = y;
        count = xs.length;
        computeBounds();
    }
}
