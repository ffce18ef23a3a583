/*
 * Shows a live camera preview over the canvas, with an Ok and a Cancel label in a bar along the
 * bottom. The constructor opens the camera into the static player and videoControl, which
 * takeSnapshot and releaseCapture then use, so one capture is open at a time. A touch in the bar
 * only records a zone, and update later takes the snapshot or cancels; processKeys does the same
 * for key flags 0x1000 and 0x2000. takeSnapshot frees the camera before sending the image through
 * MessageBox.photoBrowser, and releaseCapture also leaves the screen by replacing the active
 * scene.
 */
package unnamed;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.media.Manager;
import javax.microedition.media.MediaException;
import javax.microedition.media.Player;
import javax.microedition.media.control.VideoControl;

public final class VideoCaptureScreen extends Node {

    /**
     * Player for capture
     */
    public static Player player = null;
    public static VideoControl videoControl = null;
    public static int buttonBarHeight = 0;
    public int pressedZone = -1;

    /**
     * Opens the camera and shows its preview above the button bar
     *
     * @param document not used
     * @param canvas the canvas that shows the preview
     * @category Video Capture
     */
    public VideoCaptureScreen(Document document, Canvas canvas) throws Exception {
        name = "SnapShot";
        System.out.println("START SHOW VIDEO ");
        // If the platform does not report video capture support, construction fails with a
        // MediaException before the camera is touched.
        if (!isVideoCaptureSupported()) {
            throw new MediaException("\u0412\u0430\u0448_\u0442\u0435\u043b\u0435\u0444\u043e\u043d_\u043d\u0435_\u043f\u043e\u0434\u0434\u0435\u0440\u0436\u0438\u0432\u0430\u0435\u0442_\u0432\u0438\u0434\u0435\u043e\u0437\u0430\u0445\u0432\u0430\u0442");
        }
        GameManager.sendHistory("Video capture - true");
        try {
            // The image capture locator is tried first, and the video one only if creating it
            // throws.
            player = Manager.createPlayer("capture://image");
        } catch (Exception e) {
            player = Manager.createPlayer("capture://video");
        }
        try {
            player.realize();
            videoControl = (VideoControl) player.getControl("VideoControl");
            videoControl.initDisplayMode(videoControl.USE_DIRECT_VIDEO, canvas);
            videoControl.setDisplayLocation(0, 0);
            // The bar is a tenth of the screen height but at least 24 pixels, for example 32 on a
            // 320-pixel screen. paint and pointerPressed use the same value.
            buttonBarHeight = Math.max(24, GameCanvas.height / 10);
            videoControl.setDisplaySize(canvas.getWidth(), canvas.getHeight() - buttonBarHeight);
            videoControl.setVisible(true);
            player.start();
        } catch (Exception e) {
            // the camera is given back when it cannot be shown
            player.close();
            throw e;
        }

    }

    /**
     * Indicates if video capture is supported or not
     *
     * @return true if video capture is supported, false otherwise
     * @category Video Capture
     */
    private static boolean isVideoCaptureSupported() {
        String supportsVideoCapture = System.getProperty("supports.video.capture");
        // A missing property is null and so gives false.
        return "true".equals(supportsVideoCapture);
    }

    /**
     * Releases the capture player and leaves the screen
     *
     * @category Video Capture
     */
    public static void releaseCapture() {
        if (player != null) {
            try {
                // Hides, deallocates and closes the player in that order; an error stops the
                // remaining steps and is printed.
                videoControl.setVisible(false);
                videoControl = null;
                player.deallocate();
                player.close();
                player = null;
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        // Runs even when no player is open, so every call leaves the screen.
        GameManager.activeScene = GameManager.activeScene.unlink();
    }

    /**
     * Performs the snapshot of the current VideoControl
     *
     * @category Video Capture
     */
    public static boolean takeSnapshot() {
        System.out.println("snapshot start");
        byte[] rawSnapshot = null;
        try {
            String enc = System.getProperty("video.snapshot.encodings");
            if (enc == null) {
                enc = "";
            }
            String imgType = null;
            // JPEG is requested when the device lists it as "jpeg", or failing that as "jpg".
            // Otherwise imgType stays null and the device's default encoding is used.
            if (enc.indexOf("jpeg") != -1) {
                imgType = "encoding=jpeg";
            } else if (enc.indexOf("jpg") != -1) {
                imgType = "encoding=jpg";
            }
            rawSnapshot = videoControl.getSnapshot(imgType);
        } catch (Exception e) {
            // On failure the camera is still released and false is returned.
            releaseCapture();
            GameManager.sendHistory("Video = EXCEPTION " + e);
            return false;
        }
        // The camera is released before the upload, and true is returned even when no image data
        // came back.
        releaseCapture();
        if (rawSnapshot != null) {
            DeviceInfo.refresh();
            MessageBox.photoBrowser.submitMultipart(rawSnapshot);
        }
        DeviceInfo.refresh();
        System.out.println("snapshot end");
        return true;
    }

    public final void paint(Graphics g) {
        g.setColor(0);
        g.fillRect(0, 0, GameCanvas.width, GameCanvas.height);
        g.setColor(0x00FFFFFF);
        // The labels sit 3 pixels inside the bar at its left and right ends.
        g.drawString("Ok", 3, GameCanvas.height - buttonBarHeight + 3, Graphics.LEFT | Graphics.TOP);
        g.drawString("Cancel", GameCanvas.width - 3, GameCanvas.height - buttonBarHeight + 3, Graphics.RIGHT | Graphics.TOP);
    }

    public final void pointerReleased(int x, int y) {
    }

    public final void pointerDragged(int x, int y) {
    }

    public final void onShow() {
    }

    public final void keyPressed(int keyCode) {
    }

    public final void keyReleased(int keyCode) {
    }

    public final void pointerPressed(int x, int y) {
        // Only presses inside the bar count: the left third of the width is Ok (zone 0) and the
        // rest is Cancel (zone 1).
        if (y > GameCanvas.height - buttonBarHeight) {
            if (x < GameCanvas.width / 3) {
                pressedZone = 0;
            } else {
                pressedZone = 1;
            }
        }
    }

    public final void update() {
        if (pressedZone != -1) {
            if (pressedZone == 1) {
                releaseCapture();
            } else if (pressedZone == 0) {
                takeSnapshot();
            }
            // Reset so that each press acts only once.
            pressedZone = -1;
        }
    }

    public final void processKeys() {
        System.out.println("on key press video capture " + GameCanvas.keyFlags);
        if ((GameCanvas.keyFlags & 0x1000) != 0) {
            // Flags are cleared before acting, so if both bits are set only the snapshot runs.
            GameCanvas.keyFlags = 0;
            takeSnapshot();
        }
        if ((GameCanvas.keyFlags & 0x2000) != 0) {
            GameCanvas.keyFlags = 0;
            releaseCapture();
        }
    }

    public final int getSceneKind() {
        return 0;
    }

    public final void togglePickMode(int i) {
    }
}
