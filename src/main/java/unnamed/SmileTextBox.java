/*
 * Native text editor shown over the game canvas. OK passes the text to the StringListener and
 * returns to the canvas in full-screen mode; cancel returns without calling the listener. The
 * second constructor adds a smile command that fills smileList with names and optional icons, and
 * OK there inserts the chosen name at the caret and goes back to the editor. The static
 * CANCEL_COMMAND/OK_COMMAND serve the list and the per-instance okCommand/cancelCommand serve the
 * editor; commandAction tells them apart by identity.
 */
package unnamed;

import javax.microedition.lcdui.Choice;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.Item;
import javax.microedition.lcdui.ItemStateListener;
import javax.microedition.lcdui.List;
import javax.microedition.lcdui.TextBox;
import javax.microedition.lcdui.TextField;

import main.CMidlet;

public final class SmileTextBox extends TextBox implements CommandListener, ItemStateListener {

    private Display display;
    private Displayable previous;
    private Command okCommand;

    private Command smileCommand;
    private Command cancelCommand;
    private StringListener listener;
    public List smileList = new List("Smile",Choice.EXCLUSIVE);
    private String selectedSmile;
    private String[] smileNames;
    private CachedImage[] smileImages;
    public static final Command CANCEL_COMMAND = new Command("cancel", Command.BACK, 0);
    public static final Command OK_COMMAND = new Command("ok", Command.OK, 1);

    /**
     * This form leaves smileNames null and adds no smile command.
     */
    public SmileTextBox(Display display) {  // 有两构造器
        super(null, null,255, TextField.ANY);
        this.display = display;
        previous = CMidlet.Canvas;
        okCommand = new Command("ok", Command.OK, 2);
        cancelCommand = new Command("cancel", Command.CANCEL, 1);
        addCommand(okCommand);
        addCommand(cancelCommand);
        setCommandListener(this);
    }

    public SmileTextBox(Display display, final String[] smileNames, final CachedImage[] smileImages) {
        super(null, null,255, TextField.ANY);
        this.smileNames = smileNames;
        this.smileImages = smileImages;
        this.display = display;
        previous = CMidlet.Canvas; // 这里和之前是同一个
        smileCommand = new Command("smile", Command.ITEM, 3);
        okCommand = new Command("ok", Command.OK, 2);
        cancelCommand = new Command("cancel", Command.CANCEL, 1);
        addCommand(okCommand);
        addCommand(cancelCommand);
        addCommand(smileCommand);
        setCommandListener(this);
    }

    /**
     * initial must fit TextBox's 255-character limit, otherwise setString throws
     * IllegalArgumentException.
     */
    public final void show(final StringListener listener, final int mode, final String initial) { // mode 未使用
        this.listener = listener;
        this.setString(initial); // 初始文本
        this.display.setCurrent(this);
    }

    private void restoreCanvas() {
        // Clearing the listener stops later commands from reaching the previous caller.
        listener = null;
        display.setCurrent(previous);
        CMidlet.Canvas.setFullScreenMode(true);
    }

    /**
     * 处理文本框和表情列表的命令
     */
    public final void commandAction(final Command command, final Displayable displayable) { 
        // Cancel from the list returns to the editor without inserting anything.
        if (command == CANCEL_COMMAND) {
            display.setCurrent(this);
        } else if (command == OK_COMMAND) {
            // The index is -1 when nothing is selected, so no smile is inserted.
            final int selectedIndex = smileList.getSelectedIndex();
            selectedSmile = null;
            if (selectedIndex >= 0 && selectedIndex < smileNames.length) {
                selectedSmile = smileNames[selectedIndex];
            }
            final String str = getString();
            String newText = null;
            if (selectedSmile != null) {
                final int caretPosition = getCaretPosition();
                // An empty text or a caret at the end appends. Otherwise the name is spliced in,
                // e.g. "abcd" with caret 2 and "X" gives "abXd".
                if (caretPosition != str.length() && str.length() != 0) {
                    newText = str.substring(0, caretPosition) + selectedSmile + str.substring(caretPosition);
                } else {
                    newText = str + selectedSmile;
                }
                setText(newText);
            }
            display.setCurrent(this);
        } else if (command == smileCommand) {
            if (smileNames != null) {
                // Re-adding the same Command object has no effect in MIDP, so reopening the list
                // does not duplicate the commands.
                smileList.addCommand(CANCEL_COMMAND);
                smileList.addCommand(OK_COMMAND);
                smileList.setCommandListener(this);
                smileList.deleteAll();
                selectedSmile = null;
                for (int i = 0; i < smileNames.length; ++i) {
                    // Each list entry is the name prefixed with three spaces.
                    final String smileName = new StringBuffer().append("   ").append(smileNames[i]).toString();
                    if (i == 0) {
                        selectedSmile = smileNames[0];
                    }
                    Image image = null;
                    if (smileImages != null && i < smileImages.length) {
                        image = smileImages[i].image;
                    }
                    smileList.append(smileName,image);
                }
                display.setCurrent(smileList);
            }
        } else if (command == okCommand) {
            // listener is set by show, which must run before OK is pressed.
            listener.accept(getString());
            restoreCanvas();
        } else if (command == cancelCommand) {
            this.restoreCanvas();
        }
    }

    /**
     * Stores the item's label as the chosen smile; the list's OK branch later recomputes it from
     * the selected index.
     */
    public final void itemStateChanged(final Item item) { // 列表选中监听
        System.out.println(new StringBuffer().append("Select smile =").append(item.getLabel()).toString());
        selectedSmile = item.getLabel();
    }

    private void setText(String newText) {
        setString(newText);
    }
}
