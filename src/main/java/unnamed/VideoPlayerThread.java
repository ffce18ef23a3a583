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
            while (player.getDuration() > player.getMediaTime()) {
                try {
                    this.sleep(20);
                } catch (Exception ex) {
                }
            }
            videoControl.setVisible(false);
            videoControl = null;
            player.close();
        } catch (IOException e) {
        } catch (MediaException re) {
        }
        System.out.println("End Video " + fileName);
    }

    public final void setDisplayPosition(int x, int y) {
        if (videoControl != null) {
            if (displayX != x || displayY != y) {
                videoControl.setDisplayLocation(x, y);
                displayX = x;
                displayY = y;
            }
        }
    }
}
