/*
 * Stand-in for JSR-135's Manager: the phone's camera and video player, which MicroEmulator 2.0.4 lacks (its own
 * Manager answers null for every locator). It comes before MicroEmulator's classes on the emulator's class path.
 * Called members only:
 *   capture://...  a camera; its VideoControl's snapshot is a small PNG made on the spot.
 *   http://...     a player that reads the file through Connector; its duration follows the bytes read. It stops
 *                  at the end of its media, its media time stands still while it is stopped, and audio has no
 *                  VideoControl.
 *   anything else  null, as MicroEmulator's Manager answers.
 */
package javax.microedition.media;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

import javax.imageio.ImageIO;
import javax.microedition.io.Connector;
import javax.microedition.io.HttpConnection;
import javax.microedition.media.control.VideoControl;

import org.microemu.midp.media.BasicPlayer;

public final class Manager {

    /** A player is read as 8 kbit/s: a byte lasts one millisecond. */
    static final long MICROS_PER_BYTE = 1000;

    public static Player createPlayer(String locator) throws IOException, MediaException {
        if (locator.startsWith("capture://") || locator.startsWith("http://")) {
            return new StandInPlayer(locator);
        }
        return null;
    }

    /** The camera or the video player, and its display (nothing is drawn: the display is the phone's). */
    static final class StandInPlayer extends BasicPlayer implements VideoControl {
        private final String locator;
        private String contentType = "image/png";
        private long duration = TIME_UNKNOWN;
        private long startedAt = -1;
        private long stoppedTime = 0;
        private int displayWidth = 160;
        private int displayHeight = 120;

        StandInPlayer(String locator) {
            this.locator = locator;
        }

        public void realize() throws MediaException {
            if (getState() == UNREALIZED && locator.startsWith("http://")) {
                try {
                    HttpConnection connection = (HttpConnection) Connector.open(locator);
                    InputStream in = connection.openInputStream();
                    long bytes = 0;
                    while (in.read() != -1) {
                        bytes++;
                    }
                    in.close();
                    contentType = connection.getType();
                    connection.close();
                    duration = bytes * MICROS_PER_BYTE;
                } catch (IOException e) {
                    throw new MediaException(e.toString());
                }
            }
            setState(REALIZED);
        }

        public synchronized void start() throws MediaException {
            realize();
            startedAt = System.currentTimeMillis();
            super.start();
        }

        public synchronized void stop() throws MediaException {
            stoppedTime = getMediaTime();
            startedAt = -1;
            super.stop();
        }

        /** A started player stops at the end of its media. */
        public int getState() {
            if (super.getState() == STARTED && duration != TIME_UNKNOWN && getMediaTime() >= duration) {
                setState(PREFETCHED);
            }
            return super.getState();
        }

        public long getDuration() {
            return duration;
        }

        public long getMediaTime() {
            if (startedAt < 0) {
                return stoppedTime;
            }
            long played = (System.currentTimeMillis() - startedAt) * 1000;
            return duration == TIME_UNKNOWN ? played : Math.min(played, duration);
        }

        public void close() {
            setState(CLOSED);
        }

        public String getContentType() {
            return contentType;
        }

        public Control[] getControls() {
            return new Control[] {this};
        }

        public Control getControl(String type) {
            return type.endsWith("VideoControl") && !contentType.startsWith("audio/") ? this : null;
        }

        public Object initDisplayMode(int mode, Object arg) {
            return null;
        }

        public void setDisplayLocation(int x, int y) {
        }

        public void setDisplaySize(int width, int height) {
            displayWidth = width;
            displayHeight = height;
        }

        public void setVisible(boolean visible) {
        }

        /** A PNG of the display's size, shaded by the time it was taken. */
        public byte[] getSnapshot(String imageType) throws MediaException {
            BufferedImage image = new BufferedImage(displayWidth, displayHeight, BufferedImage.TYPE_INT_RGB);
            Graphics2D g = image.createGraphics();
            g.setColor(new Color((int) System.currentTimeMillis() & 0xFFFFFF));
            g.fillRect(0, 0, displayWidth, displayHeight);
            g.dispose();
            ByteArrayOutputStream png = new ByteArrayOutputStream();
            try {
                ImageIO.write(image, "png", png);
            } catch (IOException e) {
                throw new MediaException(e.toString());
            }
            return png.toByteArray();
        }
    }
}
