/*
 * Tracks which keys are held as a bit mask and remembers the mask of the latest press. press and
 * release translate a key code to one bit through keyToMask and set or clear that bit in
 * currentMask. hasKey tests held bits, and takeLastMask hands out the latest press once and then
 * zeroes it.
 */
package unnamed;

import javax.microedition.lcdui.Canvas;

import main.CMidlet;

public final class KeyState {

    public final int takeLastMask() {
        int i = lastMask;
        clearLastMask();
        return i;
    }

    private void clearLastMask() {
        lastMask = 0;
    }

    /**
     * True when any bit of the argument is held, so a combined mask such as 1|1024 matches either
     * key.
     */
    public final boolean hasKey(int i) {
        if ((i & currentMask) != 0) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * A key that maps to 0 leaves currentMask unchanged but still sets lastMask to 0, discarding
     * the previous press.
     */
    public final void press(int i) {
        lastMask = keyToMask(i);
        currentMask |= lastMask;
    }

    public final void reset() {
        currentMask = 0;
    }

    public final void release(int i) {
        i = keyToMask(i);
        currentMask &= ~i;
    }

    /**
     * The game action is checked first, but a digit that the device maps to a direction or fire
     * keeps its digit bit. So '2' mapped to UP gives 1024, not 1, and only non-digit keys produce
     * the bits 1, 2, 4, 8 and 64. Otherwise the raw code picks the bit, and unknown codes give 0.
     */
    private int keyToMask(int keyCode) {
        switch (mapGameAction(keyCode)) {
            case Canvas.UP:
                if (keyCode == '2') {
                    return 1024;
                } else {
                    return 1;
                }

            case Canvas.DOWN:
                if (keyCode == '8') {
                    return 65536;
                } else {
                    return 4;
                }

            case Canvas.RIGHT:
                if (keyCode == '6') {
                    return 16384;
                } else {
                    return 2;
                }

            case Canvas.LEFT:
                if (keyCode == '4') {
                    return 4096;
                } else {
                    return 8;
                }

            case Canvas.FIRE:
                if (keyCode == '5') {
                    return 8192;
                } else {
                    return 64;
                }
        }
        switch (keyCode) {

            case 48: // '0'
                return 0x40000;

            case 49: // '1'
                return 512;

            case 50: // '2'
                return 1024;

            case 51: // '3'
                return 2048;

            case 52: // '4'
                return 4096;

            case 53: // '5'
                return 8192;

            case 54: // '6'
                return 16384;

            case 55: // '7'
                return 32768;

            case 56: // '8'
                return 65536;

            case 57: // '9'
                return 0x20000;

            case 35: // '#'
                return 32;

            case 42: // '*'
                return 16;

            default:
                return 0;

            case -22:
            case -7:
            case 22: // '\026'
                return 256;

            case -21:
            case -6:
            case 21: // '\025'
                break;
        }
            return 128;
    }

    /**
     * getGameAction throws IllegalArgumentException for codes it does not accept; 0 matches no
     * case in keyToMask, so the raw-code switch decides.
     */
    private static int mapGameAction(int i) {
        try {
            return CMidlet.Canvas.getGameAction(i);
        } catch (IllegalArgumentException illegalargumentexception) {
            return 0;
        }
    }

    private int lastMask;
    private int currentMask;
}
