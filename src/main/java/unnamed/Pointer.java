package unnamed;

/**
 * Stores the pointer position, its movement and the last pointer action.
 */
public final class Pointer {

    /** X position of last event */
    public int x;
    /** Y position of last event */
    public int y;
    /** Change in position */
    public int deltaX;
    public int deltaY;
    private byte action;

    /**
     * Updates the state of this object.  A drag (action 3) that moved less
     * than 10 pixels in both directions is ignored.
     *
     * @param x       X position of event
     * @param y       Y position of event
     * @param action  Action code
     */
    public final void update(int x, int y, byte action) {
        // Any action other than 3 leaves both deltas at 0.
        deltaX = 0;
        deltaY = 0;
        switch (action) {
            case 3:
                deltaX = x - this.x;
                deltaY = y - this.y;
                // A small drag keeps the old position and action, so the next drag is measured
                // from the last accepted point and small moves add up until they pass 10 pixels.
                if (deltaX > -10 && deltaX < 10 && deltaY > -10 && deltaY < 10) {
                    return;
                }
                break;
        }
        this.action = action;
        this.x = x;
        this.y = y;
    }

    /**
     * Gets and clears the pointer action
     *
     * @return  The action
     */
    public final int consumeAction() {
        byte temp = action;
        clearAction();
        return temp;
    }

    private void clearAction() {
        action = 0;
    }
}
