package unnamed;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;

import main.CMidlet;

/**
 * The game screen: holds the screen size and the key bit masks, forwards the
 * key and pointer events to the active scene and paints it.
 * Key bits: game actions up 1, right 2, down 4, left 8, fire 0x800; '#' 0x100,
 * '*' 0x400; left soft key 0x1000, right soft key 0x2000; digit d 1 << (13 + d).
 */
public final class GameCanvas extends Canvas {

    public static int width;
    public static int height;
    public static int screenDepth;

    public static int keyFlags;
    public static int pressedKeys;

    public static int upMask = 1;
    public static int rightMask = 2;
    public static int downMask = 4;
    public static int leftMask = 8;

    public static boolean touchScreen;
    public static boolean paused;
    public static boolean drawState;
    public static boolean alternateDevice;

    public GameCanvas() {
        touchScreen = hasPointerEvents();
        int colors = Display.getDisplay(CMidlet.Instance).numColors();
        while ((1 << screenDepth) < colors) {
            screenDepth++;
        }
        setSize(getWidth(), getHeight());
    }

    private static void setSize(int w, int h) {
        width = w;
        height = h;
    }

    /** Takes over a clearing of the key bits made under their second name, pressedKeys. */
    public static void syncKeys() {
        keyFlags &= pressedKeys;
        pressedKeys = keyFlags;
    }

    private int keyMask(int keyCode) {
        int mask = 0;
        if (keyCode >= '0' && keyCode <= '9') {
            mask = 1 << (13 + keyCode - '0');
        } else if (keyCode == '#') {
            return 0x100;
        } else if (keyCode == '*') {
            return 0x400;
        } else if (keyCode == -6 || keyCode == -21 || keyCode == 21) {
            return 0x1000;
        } else if (keyCode == -7 || keyCode == -22 || keyCode == 22) {
            return 0x2000;
        }
        int action;
        try {
            action = getGameAction(keyCode);
        } catch (IllegalArgumentException e) {
            action = 0;
        }
        switch (action) {
        case UP:
            mask |= upMask;
            break;
        case DOWN:
            mask |= downMask;
            break;
        case LEFT:
            mask |= leftMask;
            break;
        case RIGHT:
            mask |= rightMask;
            break;
        case FIRE:
            mask |= 0x800;
            break;
        }
        return mask;
    }

    /** Repaints the screen now. */
    public final void refresh() {
        requestRepaint();
        serviceRepaints();
    }

    /** MicroEmulator 2.0.4 throws here when a repaint meets the paint event it is clearing; the next frame repaints. */
    final void requestRepaint() {
        try {
            repaint();
        } catch (NullPointerException e) {
        }
    }

    protected final void paint(Graphics g) {
        Node scene = GameManager.activeScene;
        if (scene != null) {
            scene.paint(g);
        }
        GameManager.paint(g);
    }

    protected final void keyPressed(int keyCode) {
        syncKeys();
        keyFlags |= keyMask(keyCode);
        pressedKeys = keyFlags;
        if (GameManager.activeScene != null) {
            GameManager.activeScene.keyPressed(keyCode);
        }
    }

    protected final void keyReleased(int keyCode) {
        syncKeys();
        keyFlags &= ~keyMask(keyCode);
        pressedKeys = keyFlags;
        if (GameManager.activeScene != null) {
            GameManager.activeScene.keyReleased(keyCode);
        }
    }

    protected final void pointerPressed(int x, int y) {
        if (GameManager.activeScene != null) {
            GameManager.activeScene.pointerPressed(x, y);
        }
    }

    protected final void pointerDragged(int x, int y) {
        if (GameManager.activeScene != null) {
            GameManager.activeScene.pointerDragged(x, y);
        }
    }

    protected final void pointerReleased(int x, int y) {
        if (GameManager.activeScene != null) {
            GameManager.activeScene.pointerReleased(x, y);
        }
    }

    protected final void sizeChanged(int w, int h) {
        setSize(w, h);
        GameManager.notifyResize(w, h);
    }

    protected final void showNotify() {
        paused = false;
        setSize(getWidth(), getHeight());
    }

    protected final void hideNotify() {
        paused = true;
    }
}
