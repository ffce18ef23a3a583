/*
 * Plays a named video from a remote server on its own thread, which starts as soon as the object
 * is built. run creates the player and shows it at the canvas's top-left corner. It then polls
 * every 20 ms until the player leaves the STARTED state, and always hides and closes it
 * afterwards. setDisplayPosition moves the picture while it plays.
 */
package unnamed;

import java.io.IOException;

import javax.microedition.media.Manager;
import javax.microedition.media.MediaException;
import javax.microedition.media.Player;
import javax.microedition.media.control.VideoControl;

import main.CMidlet;

public final class VideoPlayerThread extends Thread {

    public String fileName;
    public Player player;
    public VideoControl videoControl;
    public int displayX;
    public int displayY;

    public VideoPlayerThread(String name) {
        fileName = name;
        this.start();
    }

    public final void run() {
        System.out.println("Start Video " + fileName);
        try {
            // The file name is appended to a fixed server path.
            player = Manager.createPlayer("http://video.example/online3/video_data/" + fileName);
            player.realize();
            videoControl = (VideoControl) player.getControl("VideoControl");
            if (videoControl != null) {
                videoControl.initDisplayMode(VideoControl.USE_DIRECT_VIDEO, CMidlet.Canvas);
                videoControl.setDisplayLocation(0, 0);
                videoControl.setVisible(true);
            }
            player.prefetch();
            player.start();
            System.out.println("Duration = " + player.getDuration());
            // it plays until the end of the media or until it is stopped
            while (player.getState() == Player.STARTED) {
                try {
                    this.sleep(20);
                } catch (Exception ex) {
                }
            }
        } catch (IOException e) {
            e.printStackTrace();
        } catch (MediaException re) {
            re.printStackTrace();
        } finally {
            // Runs on any exit, including runtime errors that the catches do not handle.
            if (videoControl != null) {
                videoControl.setVisible(false);
            }
            videoControl = null;
            if (player != null) {
                player.close();
            }
        }
        System.out.println("End Video " + fileName);
    }

    public final void setDisplayPosition(int x, int y) {
        // Read once into a local so the null check and the call use the same reference even if run
        // clears the field in between.
        VideoControl control = videoControl;
        if (control != null) {
            // displayX and displayY start at 0, matching the initial display location, so a first
            // move to 0,0 does nothing.
            if (displayX != x || displayY != y) {
                control.setDisplayLocation(x, y);
                displayX = x;
                displayY = y;
            }
        }
    }
}
