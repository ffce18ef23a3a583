/*
 * Starts the application once: the first call to startApp reads the app version, creates a
 * full-screen GameCanvas and makes it the current screen, runs StringUtils.init, and creates the
 * DeviceInfo object. All of these are kept in static fields so other code can reach them. getCode
 * is a standalone helper, and destroyApp drops the DeviceInfo reference before ending the MIDlet.
 */
package main;

import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

import unnamed.DeviceInfo;
import unnamed.GameCanvas;
import unnamed.StringUtils;

/**
 * Midlet
 *
 */
public class CMidlet extends MIDlet {

    public static CMidlet Instance;
    public static Display display;
    public static GameCanvas Canvas;
    public static DeviceInfo GameLoop;

    public CMidlet(){

    }


    public String getCode(int value) {
    String code = "0123456789ABCDEF";
    String result = "";

    result = "" + code.charAt(value%16);
    result = "" + code.charAt((value/=16)%16) + result;
    result = "" + code.charAt((value/=16)%16) + result;
    result = "" + code.charAt((value/=16)%16) + result;
    result = "\\u" + result;

    return result;
}



    public void startApp(){
        // The Instance guard means a later startApp call, such as after a pause, does not rebuild
        // the canvas or restart initialization.
        if (Instance == null) {
            try {
                
                DeviceInfo.version = getAppProperty("MIDlet-Version");
                Instance = this;

                Canvas = new GameCanvas();
                Canvas.setFullScreenMode(true);
                display = Display.getDisplay(this);
                display.setCurrent(Canvas);

                StringUtils.init();
                

                GameLoop = new DeviceInfo();

                if (unnamed.StringUtils.debug) {
                    System.out.println("END INIT in MIDLET");
                }
            } catch(Exception e){
                e.printStackTrace();
            }
        }
    }
        /**
         * Relies on startApp having set display and Canvas; before that, both are null.
         */
        public static void Show() {
            display.setCurrent(Canvas);
        }

    public void pauseApp(){
    }

    public void destroyApp(boolean unconditional){
        releaseResources();
    }

    private void releaseResources(){
        GameLoop = null;
        Runtime.getRuntime().gc();
        // Tells the platform the MIDlet has finished, after the reference is dropped and a
        // collection is requested.
        notifyDestroyed();
    }
}
