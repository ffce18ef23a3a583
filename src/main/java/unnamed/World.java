/*
 * Holds one scene's objects in a table keyed by the decimal string of each object's id, together
 * with a fixed set of twenty action slots, layered views and script timers. Each frame, update()
 * checks long presses, ticks and initialises objects, drops removed ones, and runs due timers;
 * paint() then draws the views under a camera offset taken from the hero. Key input goes through
 * keyPressed and processKeys, and pointer input through pointerPressed, pointerDragged and
 * pointerReleased. Both pick targets by hit tests and pass the chosen action to GameManager. Mode
 * 2 is a pick mode that highlights one object and moves the highlight to neighbours, while mode 1
 * steers the hero. Text commands fill the slots (applyCommands) and drive scripting and timers
 * (runCommand).
 */
package unnamed;

import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import main.CMidlet;

public final class World extends Node {
    /**
     * Chooses how drawScene works: 1 draws only the loading screen, 3 tiles a background under the
     * views, and 2 adds the load-progress text after the views.
     */
    public int renderMode;
    /**
     * 2 is pick mode, where keys move the highlighted pickTarget, and 1 drives the hero. It starts
     * at 2, and setCurrentId, resetDrag and leaving pick mode switch it to 1.
     */
    public int mode = 2;
    public Button pickTarget = null;
    /**
     * While set, processKeys forces mode 1 and arrow keys nudge this object instead of the hero,
     * and pointer drags move it by the pointer delta.
     */
    public Button dragTarget = null;
    /**
     * Sent with dragTarget's position through GameManager.sendSprite when a keyboard or pointer
     * drag ends.
     */
    public int dragId = 0;
    public boolean dragging = false;
    public boolean pickActive = false;
    /**
     * Indexed by MenuItem.itemId. Many loops here count to a literal 20 rather than slots.length,
     * so the array length must stay 20.
     */
    private MenuItem[] slots;
    /**
     * Index of the highlighted slot, or -1 for none. As an int field it starts at 0, so the null
     * checks on slots[selectedSlot] cover the empty start.
     */
    private int selectedSlot;
    /**
     * Time before which fireAt does nothing. currentSlotId also reads it, so it cycles slots only
     * once the cooldown has passed.
     */
    private long nextActionTime;
    public String label = "";
    public String worldLabel = "";
    public static int currentId; // id of the hero object
    public Button hero;
    /**
     * While true, isDone reports false until the table holds objects and every one of them reports
     * ready.
     */
    public boolean awaitingObjects = false;
    public int worldDataId;
    public Button altAction = null;
    public Button statusTarget = null;
    public Button primaryAction = null;
    public Button secondaryTarget = null;
    public Button actionSelect;
    public Button actionBackground;
    public Button targetObject;
    public ChatView overlay = null;
    public static int viewCount = StringUtils.maxViews;
    public static int maxCount = 15;
    /**
     * Row 0 holds the x factor and row 1 the y factor for each view layer. The field is static and
     * each constructor replaces it, so every World shares the arrays of the one built last.
     */
    public static int[][] parallax;
    /**
     * Keys are built as "" + id. registerObject, getById, removeById and the removal passes must
     * all use that same string form.
     */
    public Hashtable objects;
    public int objectTotal;
    public WidgetList[] views;
    public boolean viewsChanged;
    public int offsetX;
    public int offsetY;
    public int offsetZ;
    /**
     * Time the 0x2000 key flag was first seen. processKeys compares it with 500 and 800 ms to tell
     * a short tap from a long hold, and 0 means no timing is running.
     */
    public long pressTime;
    /**
     * Time of the last keyboard nudge of dragTarget. Once holdDelay passes without a nudge, the
     * position is sent and this is reset to 0.
     */
    public long moveTime;
    /**
     * Camera origin in world coordinates. drawScene rewrites it every frame, and hit tests and
     * toWorldX/toWorldY read it.
     */
    public int viewX;
    public int viewY;
    public Image background;
    public static long lastProgressTime = 0L;
    public Button fallbackTarget;
    private static long startTime;
    /**
     * Points at the live enumeration only while updateObjects walks the table, and is null
     * otherwise.
     */
    public Enumeration iterator;
    public static long lastKeyTime = 0L;
    public Object selectedObject;
    private int pressX;
    private int pressY;
    private int lastX;
    private int lastY;
    /**
     * Set once the pointer has gone past the drag threshold or a drag began. It chooses between
     * the tap path and the drag path on release.
     */
    public static boolean moved;
    public static boolean pressed;
    /**
     * Becomes true once a press has lasted longer than StringUtils.longPressDelay. Until release,
     * checkLongPress then pulls the hero toward the pointer each frame.
     */
    public static boolean longPressing = false;
    private long pressStart;
    /**
     * Set when a press lands on an object handed to AnalyticsTracker. Drag and release then ignore
     * the rest of the gesture, and release clears the flag.
     */
    public boolean aborted;
    public static int lastTapX;
    public static int lastTapY;
    /**
     * Time and position of the last plain tap, used by checkTapRadius to spot a second tap. 0
     * turns the check off.
     */
    public static long lastTapTime;
    private Vector timers;
    /**
     * Seven commands indexed by the position of their key in GameManager.actionNames. The array is
     * created on the first matching key from the world data.
     */
    private String[] eventCommands;

    /**
     * Stores the hero id and switches to hero control. The hero field itself is filled later, when
     * registerObject sees an object with this id.
     */
    public final void setCurrentId(int id) {
        currentId = id;
        mode = 1;
    }

    public static int getCurrentId() {
        return currentId;
    }

    /**
     * Creates the chat overlay on first request. findObjectInRect then tests it before any object,
     * so it takes pointer input first.
     */
    public final ChatView getOverlay() {
        if (overlay == null) overlay = new ChatView();
        return overlay;
    }

    /**
     * Besides the per-instance tables, this resets the static parallax arrays to zero for every
     * layer, so all worlds lose their earlier layer factors.
     */
    public World(String worldName) {
        parallax = new int[2][];
        parallax[0] = new int[viewCount];
        parallax[1] = new int[viewCount];
        slots = new MenuItem[20];
        moveTime = 0L;
        viewX = 0;
        viewY = 0;
        fallbackTarget = null;
        pressStart = 0L;
        aborted = false;
        name = worldName;
        objects = new Hashtable(80);
        views = new WidgetList[viewCount];
    }

    // Commands are separated by '|': "+spec" adds, "#..." sets a value, "-*" / "-n" remove slots.
    public final void applyCommands(String s, int slotBase) {
        // Example with slotBase 0: "+a|-2" first adds a slot for spec "a", then closes and clears
        // slots[2].
        MenuItem menuItem = null;
        String cmd;
        int pos = 0;
        int start = 0;
        while (pos < s.length()) {
            // indexOf returns -1 when no '|' is left, and then the rest of the string becomes the
            // last command. A '|' at position 0 is not treated as a separator, so a leading '|'
            // keeps the whole string as one command.
            if ((pos = s.indexOf("|", pos)) > 0) {
                cmd = s.substring(start, pos);
                start = pos + 1;
                pos++;
            } else {
                cmd = s.substring(start, s.length());
                pos = s.length();
            }
            if (cmd.startsWith("+")) {
                // Both "+spec" and a bare spec look for a free index from 10 upward. createSlot
                // returns null for a spec that is already present, so duplicates are skipped.
                if ((menuItem = createSlot(cmd.substring(1), 10)) != null) addSlot(menuItem, 10);
            } else if (cmd.startsWith("#")) {
                setSlotValue(cmd.substring(1));
            } else if (cmd.startsWith("-*")) {
                if (cmd.length() > 2) {
                    String page = cmd.substring(2);
                    for (int idx = 0; idx < 20; idx++) {
                        if (slots[idx] != null && slots[idx].command.equals(page)) {
                            slots[idx].close();
                            slots[idx] = null;
                        }
                    }
                    selectSlot(0);
                    refreshSlots();
                } else {
                    for (int idx = slotBase; idx < 20; idx++) {
                        if (slots[idx] != null) {
                            slots[idx].close();
                            slots[idx] = null;
                        }
                    }
                    selectedSlot = -1;
                    refreshSlots();
                }
            } else if (cmd.startsWith("-")) {
                // The number is relative to slotBase, so "-2" with slotBase 10 clears slots[12].
                // Afterwards the selection moves to the first occupied slot at or after the
                // current one.
                int idx = slotBase + StringUtils.parseInt(cmd.substring(1));
                if (slots != null && idx < slots.length) {
                    if (slots[idx] != null) slots[idx].close();
                    slots[idx] = null;
                }
                selectSlot(Math.max(selectedSlot, 0));
                refreshSlots();
            } else {
                if ((menuItem = createSlot(cmd, 10)) != null) addSlot(menuItem, 10);
            }
        }
    }

    // "<slot> <value>": sets the value shown for a slot
    private void setSlotValue(String s) {
        // Example: "3 12" sets slots[3].value to 12. The index is absolute, unlike "-n", and the
        // text must hold two space-separated parts.
        String[] parts = StringUtils.split(s, " ");
        int slotIndex = StringUtils.parseInt(parts[0]);
        int value = StringUtils.parseInt(parts[1]);
        if (slots[slotIndex] != null) slots[slotIndex].value = value;
    }

    /**
     * The background button is shown only when two or more slots exist, and actionSelect is hidden
     * when none exist. Every slot is then shifted or unshifted by the LayoutConfig offsets to
     * match the background. Only the selected slot keeps its header and menu sprites visible.
     */
    private void refreshSlots() {
        if (slots == null)
            return;
        int count = 0;
        for (int idx = 0; idx < slots.length; idx++) {
            if (slots[idx] != null) {
                count++;
            }
        }
        if (count > 1) {
            if (actionBackground != null && !actionBackground.displayed) actionBackground.displayed = true;
        } else {
            if (count == 0) {
                if (actionSelect != null) actionSelect.displayed = false;
            }
            if (actionBackground != null && actionBackground.displayed) actionBackground.displayed = false;
        }
        if (actionBackground != null) {
            for (int idx = 0; idx < slots.length; idx++) {
                if (slots[idx] != null) {
                    MenuItem menuItem = slots[idx];
                    if (actionBackground.displayed) {
                        menuItem.shift(LayoutConfig.shiftX, LayoutConfig.shiftY);
                    } else {
                        menuItem.unshift(LayoutConfig.shiftX, LayoutConfig.shiftY);
                    }
                    if (idx == selectedSlot) {
                        if (menuItem.headerSprite != null) {
                            menuItem.headerSprite.displayed = true;
                        }
                        if (menuItem.menuSprite != null) {
                            menuItem.menuSprite.displayed = true;
                        }
                    } else {
                        if (menuItem.headerSprite != null) {
                            menuItem.headerSprite.displayed = false;
                        }
                        if (menuItem.menuSprite != null) {
                            menuItem.menuSprite.displayed = false;
                        }
                    }
                }
            }
        }
    }

    /**
     * Hides the old selection's sprites, then scans circularly from index for the first occupied
     * slot and returns its actionId. Example: with only slot 3 filled, index 19 wraps at step 4 to
     * (19+4)%20 = 3. When every slot is empty it hides the background, keeps selectedSlot as it
     * was and returns 0.
     */
    private int selectSlot(int index) {
        if (index != selectedSlot && selectedSlot >= 0 && slots[selectedSlot] != null) {
            if (slots[selectedSlot].menuSprite != null) slots[selectedSlot].menuSprite.displayed = false;
            if (slots[selectedSlot].headerSprite != null) slots[selectedSlot].headerSprite.displayed = false;
        }
        for (int step = 0; step < 20; step++) {
            if (slots[(step + index) % 20] != null) {
                selectedSlot = (step + index) % 20;
                if (slots[selectedSlot].headerSprite != null) slots[selectedSlot].headerSprite.displayed = true;
                if (slots[selectedSlot].menuSprite != null) slots[selectedSlot].menuSprite.displayed = true;
                refreshSlots();
                return slots[selectedSlot].actionId;
            }
        }
        if (actionBackground != null) actionBackground.displayed = false;
        return 0;
    }

    private int countSlots() {
        if (slots != null) {
            int count = 0;
            for (int idx = 0; idx < slots.length; idx++) {
                if (slots[idx] != null) count++;
            }
            return count;
        }
        return 0;
    }

    /**
     * Once the fire cooldown has passed, each call moves to the next occupied slot after the
     * current one. Repeated short presses therefore cycle the actions, while during the cooldown
     * the current actionId is returned.
     */
    public final int currentSlotId() {
        if (nextActionTime < System.currentTimeMillis()) {
            return selectSlot(selectedSlot + 1);
        }
        if (selectedSlot >= 0 && slots[selectedSlot] != null) return slots[selectedSlot].actionId;
        return 0;
    }

    /**
     * Returns 0 when no index from `from` onward is free. addSlot then closes whatever sits in
     * slot 0 and replaces it.
     */
    public final int findFreeSlot(int from) {
        for (int idx = from; idx < 20; idx++) {
            if (slots[idx] == null) return idx;
        }
        return 0;
    }

    /**
     * Shows each slot's icon once when it has a positive icon type, then reselects the current
     * slot so its sprites and the layout match again.
     */
    public final void updateSlots() {
        for (int idx = 0; idx < slots.length; idx++) {
            if (slots[idx] != null && !slots[idx].iconShown && slots[idx].iconTypeId > 0)
                slots[idx].showIcon(this, slots[idx].iconTypeId);
        }
        if (selectedSlot >= 0) selectSlot(selectedSlot);
    }

    // Returns null when a slot with the same spec already exists.
    private MenuItem createSlot(String s, int i) {
        for (int idx = 0; idx < slots.length; idx++) {
            if (slots[idx] != null && slots[idx].spec.equals(s)) return null;
        }
        return new MenuItem(s, this, i);
    }

    /**
     * An itemId of -1 means an index is chosen here, starting at `from`. An existing occupant at
     * that index is closed and replaced. When nothing is selected, the new slot becomes the
     * selection with only its menu sprite visible, and selectSlot then syncs the sprites.
     */
    private MenuItem addSlot(MenuItem menuItem, int from) {
        if (menuItem.itemId == -1) menuItem.itemId = findFreeSlot(from);
        if (slots[menuItem.itemId] != null) {
            slots[menuItem.itemId].close();
        }
        slots[menuItem.itemId] = menuItem;
        refreshSlots();
        if (selectedSlot == -1) {
            selectedSlot = menuItem.itemId;
            for (int idx = 0; idx < slots.length; idx++) {
                if (slots[idx] != null && slots[idx].menuSprite != null) slots[idx].menuSprite.displayed = false;
            }
            if (menuItem.menuSprite != null) menuItem.menuSprite.displayed = true;
        }
        selectSlot(menuItem.itemId);
        return menuItem;
    }

    /**
     * Returns -1 when no slot is selected, and fireAt then skips the flash animation.
     */
    private int getAnimState() {
        if (slots != null && selectedSlot >= 0)
            if (slots[selectedSlot] != null)
                return slots[selectedSlot].animState;
        return -1;
    }

    private MenuItem getSelectedSlot() {
        if (selectedSlot == -1)
            return null;
        if (slots[selectedSlot] != null) {
            return slots[selectedSlot];
        }
        return null;
    }

    private int getActionId() {
        if (selectedSlot == -1)
            return 0;
        if (slots[selectedSlot] != null) {
            return slots[selectedSlot].actionId;
        }
        return 0;
    }

    private String getSelectedName() {
        if (selectedSlot == -1)
            return "";
        if (slots[selectedSlot] != null) {
            return slots[selectedSlot].getCommand();
        }
        return "";
    }

    /**
     * Indexes 2, 3 and 4 hold the x, y and z offsets. A shorter array leaves the later offsets at
     * their old values.
     */
    public final void parseExtras(String[] cmd) {
        if (cmd.length > 2) {
            offsetX = StringUtils.parseInt(cmd[2]);
        }
        if (cmd.length > 3) {
            offsetY = StringUtils.parseInt(cmd[3]);
        }
        if (cmd.length > 4) {
            offsetZ = StringUtils.parseInt(cmd[4]);
        }
    }

    /**
     * A layer outside the arrays is ignored without an error.
     */
    public static void setParallax(int layer, int x, int y) {
        if (layer >= 0 && layer < parallax[0].length) {
            parallax[0][layer] = x;
            parallax[1][layer] = y;
        }
    }

    public final void processKeys() {
        Button actionTarget = hero;
        // Starts timing the 0x2000 key when its flag first appears and no timing is running.
        if ((GameCanvas.keyFlags & 0x2000) != 0 && pressTime == 0L)
            pressTime = System.currentTimeMillis();
        // A release within 500 ms counts as a tap. With several slots it sends an animation
        // carrying currentSlotId(), which may also cycle the slot, and otherwise it fires the
        // selected action. All key flags are then cleared.
        if (pressTime != 0L && System.currentTimeMillis() - pressTime < 500L && (GameCanvas.keyFlags & 0x2000) == 0) {
            if (countSlots() > 1) {
                GameManager.sendAnim(2, currentSlotId());
            } else {
                fireAt(hero, false);
            }
            GameCanvas.keyFlags &= ~0x2000;
            pressTime = 0L;
            GameCanvas.keyFlags = 0;
        } else {
            // Still timing after 800 ms toggles pick mode on the active scene, but only in the
            // world named "game". Between 500 and 800 ms nothing happens yet.
            if (pressTime != 0L && System.currentTimeMillis() - pressTime > 800L) {
                if (name.equals("game")){
                    GameManager.activeScene.togglePickMode(1);
                }
                pressTime = 0L;
                GameCanvas.keyFlags = 0;
            }
        }
        if (dragTarget != null) {
            mode = 1;
        }
        // In pick mode an action flag runs the highlighted object's action and leaves pick mode.
        // Each flag is cleared with XOR only after it was seen set, so other flags survive.
        if (mode == 2)
        {
            if (((GameCanvas.keyFlags & 0x800) != 0 || (GameCanvas.keyFlags & 0x40000) != 0) ) {
                if (pickTarget != null) {
                    GameManager.onSpriteAction(pickTarget);
                    if (name.equals("game"))
                        togglePickMode(1);
                }
                if ((GameCanvas.keyFlags & 0x800) != 0)
                    GameCanvas.keyFlags ^= 0x800;
                if ((GameCanvas.keyFlags & 0x40000) != 0)
                    GameCanvas.keyFlags ^= 0x40000;
            }
            if ((GameCanvas.keyFlags & 0x2000) != 0 && pressTime == 0L)
                pressTime = System.currentTimeMillis();
            // Unlike the check above, this one needs the key still held after 800 ms before
            // toggling pick mode.
            if (pressTime != 0L && System.currentTimeMillis() - pressTime > 800L && (GameCanvas.keyFlags & 0x2000) != 0) {
                if (name.equals("game"))
                    togglePickMode(1);
                pressTime = 0L;
                GameCanvas.keyFlags = 0;
            }
            return;
        }
        if (mode == 1 && actionTarget != null)
        {
            // Arrow keys nudge the drag target 5 px per frame, and opposite keys cancel out: down
            // then up gives 5 - 5 = 0. Returning here keeps the hero from moving while the target
            // moves.
            if (dragTarget != null) {
                int dirX = 0;
                int dy = 0;

                if ((GameCanvas.keyFlags & GameCanvas.downMask) != 0)
                    dy = 5;
                if ((GameCanvas.keyFlags & GameCanvas.upMask) != 0)
                    dy -= 5;
                if ((GameCanvas.keyFlags & GameCanvas.leftMask ) != 0)
                    dirX = -5;
                if ((GameCanvas.keyFlags & GameCanvas.rightMask ) != 0)
                    dirX += 5;
                if (dirX != 0 || dy != 0) {
                    moveTime = System.currentTimeMillis();
                    dragTarget.moveBy(dirX, dy);
                    dragTarget.applyImpulse((double) dirX, (double) dy);
                    return;
                }
                // After holdDelay ms without a nudge, the final position is sent once, and
                // resetting moveTime keeps it from being sent again.
                if (moveTime != 0L && System.currentTimeMillis() > moveTime + (long) StringUtils.holdDelay) {
                    moveTime = 0L;
                    GameManager.sendSprite(dragId, dragTarget);
                    return;
                }
            }
            float dx = 0.0F;
            float dy = 0.0F;
            // Speeds stay 0 until 180 ms after the last keyPressed. Arrows add or subtract the
            // hero's maximum speed per axis, so left plus up gives (-maxX, -maxY). Flags 0x4000
            // and 0x10000 add to both axes, while 0x100000 sets dy outright and 0x400000
            // overwrites both axes.
            if (System.currentTimeMillis() > lastKeyTime + 180L) {
                if ((GameCanvas.keyFlags & GameCanvas.downMask) != 0)
                    dy = 0.0F + actionTarget.maxSpeedY;
                if ((GameCanvas.keyFlags & GameCanvas.upMask) != 0)
                    dy -= actionTarget.maxSpeedY;
                if ((GameCanvas.keyFlags & GameCanvas.leftMask) != 0)
                    dx = 0.0F - actionTarget.maxSpeedX;
                if ((GameCanvas.keyFlags & GameCanvas.rightMask) != 0)
                    dx += actionTarget.maxSpeedX;
                if ((GameCanvas.keyFlags & 0x4000) != 0) {
                    dx -= actionTarget.maxSpeedX;
                    dy -= actionTarget.maxSpeedY;
                }
                if ((GameCanvas.keyFlags & 0x10000) != 0) {
                    dx += actionTarget.maxSpeedX;
                    dy -= actionTarget.maxSpeedY;
                }
                if ((GameCanvas.keyFlags & 0x100000) != 0) {
                    dx -= actionTarget.maxSpeedX;
                    dy = actionTarget.maxSpeedY;
                }
                if ((GameCanvas.keyFlags & 0x400000) != 0) {
                    dx = actionTarget.maxSpeedX;
                    dy = actionTarget.maxSpeedY;
                }
            }
            // A frozen hero keeps its speed, but its state is still sent and the camera still
            // steers.
            if (!actionTarget.frozen) {
                actionTarget.setSpeedX(dx, false);
                actionTarget.setSpeedY(dy, false);
            }
            GameManager.updateSend(actionTarget);
            Camera.steer(GameCanvas.keyFlags, true);
            // An action flag with fewer than two slots runs fallbackTarget if one is under the
            // cursor. With no slots and no fallback it toggles pick mode. Otherwise it fires the
            // selected slot and also acts on the object the slot is bound to.
            if ((GameCanvas.keyFlags & 0x800) != 0 || (GameCanvas.keyFlags & 0x40000) != 0) {
                if (fallbackTarget != null && countSlots() < 2) {
                    GameManager.onSpriteAction(fallbackTarget);
                } else if (countSlots() == 0) {
                    if (name.equals("game"))
                        togglePickMode(1);
                } else {
                    fireAt(hero, false);
                    MenuItem menuItem;
                    if ((menuItem = getSelectedSlot()) != null && menuItem.objectId > 0) {
                        GameManager.onSpriteAction(getById(menuItem.objectId));
                    }
                }
                if ((GameCanvas.keyFlags & 0x800) != 0)
                    GameCanvas.keyFlags ^= 0x800;
                if ((GameCanvas.keyFlags & 0x40000) != 0)
                    GameCanvas.keyFlags ^= 0x40000;
            }
            return;
        } else {
            // Without a hero, or in a mode other than 1 or 2, an action flag only fires the
            // selected slot.
            if ((GameCanvas.keyFlags & 0x800) != 0 || (GameCanvas.keyFlags & 0x40000) != 0) {
                fireAt(hero, false);
                if ((GameCanvas.keyFlags & 0x800) != 0)
                    GameCanvas.keyFlags ^= 0x800;
                if ((GameCanvas.keyFlags & 0x40000) != 0)
                    GameCanvas.keyFlags ^= 0x40000;
            }
            return;
        }
    }

    public final void fireAt(Button target, boolean force) {
        // Runs only after the cooldown. Even when actionId turns out to be 0, the cooldown is
        // renewed with the selected slot's fireDelay and the 0x800 flag is cleared.
        if (nextActionTime < System.currentTimeMillis())
        {
            long now = System.currentTimeMillis();
            int actionId = getActionId();
            String text = getSelectedName();
            // With force, the target's info overrides the slot: space-split field 1 is the action
            // id and field 4 the text. Example: "a 12 b c go" gives action 12 and text "go".
            if (force && target.info != null) {
                String[] parts;
                actionId = StringUtils.parseInt((parts = StringUtils.split(target.info, " "))[1]);
                text = parts[4];
            }
            if (actionId != 0) {
                System.out.println("Send FIRE " + actionId);
                // The same code 7 with the action id and text goes either through sendMessage or
                // through sendPacket with type byte 1, depending on ConnectionThread.thirdEnabled.
                if (ConnectionThread.thirdEnabled)
                    GameManager.sendMessage(7, actionId, text);
                else
                    GameManager.sendPacket((byte) 1, 7, actionId, text);

                int animState;
                if (target != null && (animState = getAnimState()) >= 0) {
                    target.flashState(animState);
                }
            }
            GameCanvas.keyFlags &= ~0x800;
            nextActionTime = now + (long) getFireDelay();
            return;
        }
        return;
    }

    private int getFireDelay() {
        if (selectedSlot == -1)
            return 0;
        if (slots[selectedSlot] != null) {
            return slots[selectedSlot].fireDelay;
        }
        return 0;
    }

    public final int getSceneKind() {
        return 2;
    }

    public final void dispose() {
        // Destroys every object and unregisters it from AnalyticsTracker, then destroys and clears
        // each single UI button field. Slots, views and timers are left as they are, and mode goes
        // back to pick mode.
        Enumeration enumeration = objects.elements();
        while (enumeration.hasMoreElements()) {
            Button button;
            (button = (Button) enumeration.nextElement()).destroy();
            AnalyticsTracker.removeListener(button);
        }
        objects.clear();
        if (actionSelect != null) {
            actionSelect.destroy();
            actionSelect = null;
        }
        if (actionBackground != null) {
            actionBackground.destroy();
            actionBackground = null;
        }
        if (statusTarget != null) {
            statusTarget.destroy();
            statusTarget = null;
        }
        if (secondaryTarget != null) {
            secondaryTarget.destroy();
            secondaryTarget = null;
        }
        if (altAction != null) {
            altAction.destroy();
            altAction = null;
        }
        if (primaryAction != null) {
            primaryAction.destroy();
            primaryAction = null;
        }
        if (pickTarget != null) {
            pickTarget.destroy();
            pickTarget = null;
        }
        if (dragTarget != null) {
            dragTarget.destroy();
            dragTarget = null;
        }
        if (targetObject != null) {
            targetObject.destroy();
            targetObject = null;
        }
        if (hero != null) {
            hero.destroy();
            hero = null;
        }
        AssetManager.releaseUnusedImages();
        mode = 2;
        if (targetObject != null)
            targetObject.displayed = false;
        DeviceInfo.releaseMemory();
        return;
    }

    /**
     * dragId becomes -1, and the world returns to hero control.
     */
    public final void resetDrag() {
        dragTarget = null;
        dragId = -1;
        dragging = false;
        mode = 1;
    }

    // Removes unattached objects whose level is at least the given value.
    public final void removeObjectsFromLevel(int level) {
        Enumeration enumeration = objects.elements();
        while (enumeration.hasMoreElements()) {
            Button button;
            // Objects with a negative level are never removed here. Attached objects (parent set)
            // stay too, whatever their level.
            if ((button = (Button) enumeration.nextElement()).level >= 0) {
                if (button.parent == null && button.level >= level) {
                    String key = (new StringBuffer()).append("").append(button.id).toString();
                    button.removed = true;
                    button.destroy();
                    objects.remove(key);
                }
            }
        }
        AssetManager.releaseUnusedImages();
    }

    /**
     * Returns false when the id is not in the table. Removing the current pick target also leaves
     * pick mode so nothing keeps a highlight on a destroyed object.
     */
    public final boolean removeById(int id) {
        String key = (new StringBuffer()).append("").append(id).toString();
        // Removing the hero id also clears hero and destroys the camera cursor, which
        // handleSelection needs.
        if (id == currentId) {
            hero = null;
            if (Camera.cursor != null) {
                Camera.cursor.destroy();
            }
            Camera.cursor = null;
        }
        // Id 0 clears the whole world through dispose.
        if (id == 0) {
            dispose();
            return true;
        } else {
            Button button;
            if ((button = (Button) objects.get(key)) != null) {
                if (pickActive && pickTarget == button) {
                    pickTarget = null;
                    pickActive = false;
                    mode = 1;
                }
                button.removed = true;
                button.destroy();
                objects.remove(key);
                AssetManager.releaseUnusedImages();
                AnalyticsTracker.removeListener(button);
                return true;
            }
            return false;
        }
    }

    public final void addView(ViewEvent view) {
        int viewIndex;
        // A view with an index outside 0..viewCount-1 is only logged. GameManager.viewTotal still
        // counts it and viewsChanged is still set.
        if ((viewIndex = view.viewIndex) >= 0 && viewIndex < viewCount) {
            if (views[viewIndex] == null) {
                views[viewIndex] = new WidgetList(viewIndex);
                views[viewIndex].world = this;
            }
            views[viewIndex].add(view);
        } else {
            System.out.println("Error on add VIEW");
        }
        GameManager.viewTotal++;
        viewsChanged = true;
    }

    /**
     * Only an argument of 1 does anything. Entering pick mode falls back to mode 1 when
     * findNearest finds nothing, and leaving it deselects the old target.
     */
    public final void togglePickMode(int i) {
        if (i == 1 && mode == 1)
        {
            mode = 2;
            pickTarget = findNearest();
            if (pickTarget == null) {
                mode = 1;
                return;
            }
            pickActive = true;
            return;
        }
        if (i == 1 && mode == 2)
        {
            mode = 1;
            if (pickTarget != null) {
                pickTarget.setSelected(false);
            }
            pickTarget = null;
            pickActive = false;
        }
    }

    /**
     * A visible hero is returned at once. Otherwise the reference point is the hero's anchor or,
     * without a hero, the screen centre in world coordinates. Objects with id up to idBase, or
     * ones whose hitTest against the screen rectangle with margin 50 succeeds, compete by squared
     * distance: an offset of (3,4) scores 25 and beats (5,5) at 50. Each visible object is also
     * marked displayed on the way.
     */
    private Button findNearest() {
        int cx = GameCanvas.width / 2 + viewX;
        int cy = GameCanvas.height / 2 + viewY;
        int best = 10000000;
        Button nearest = null;
        if (hero != null) {
            cx = hero.getAnchorX();
            cy = hero.getAnchorY();
            if (hero.isVisible()) {
                return hero;
            }
        }
        Enumeration enumeration = objects.elements();
        while (enumeration.hasMoreElements()) {
            Button candidate;
            if ((candidate = (Button) enumeration.nextElement()).isVisible()) {
                candidate.displayed = true;
                int reachable = 0;
                if (candidate.id <= StringUtils.idBase || candidate.hitTest(17, viewX, viewY, GameCanvas.width, GameCanvas.height, 50) != null) {
                    reachable = 1;
                }
                if (reachable != 0) {
                    int dist = (cx - candidate.getCenterX()) * (cx - candidate.getCenterX()) + (cy - candidate.getCenterY()) * (cy - candidate.getCenterY());
                    if (best > dist) {
                        best = dist;
                        nearest = candidate;
                    }
                }
            }
        }
        return nearest;
    }

    public final int getDefaultMode() {
        return 0;
    }

    // Drops the world's objects and loads its own world data again.
    public final void ensureMainMenu() {
        dispose();
        if (worldDataId != 0) loadState(AssetManager.getWorld("world_" + worldDataId, -1, true).getData());
    }

    // Objects whose type, views or images are still loading.
    public final int pendingObjects() {
        int count = 0;
        Enumeration enumeration = objects.elements();
        while (enumeration.hasMoreElements()) {
            if (!((Button) enumeration.nextElement()).isReady()) count++;
        }
        return count;
    }

    /**
     * Returns null for an unknown id. Callers such as runCommand check for that before use.
     */
    public final Button getById(int id) {
        return (Button) objects.get((new StringBuffer()).append("").append(id).toString());
    }

    // dir: 0 down, 1 up, 2 right, 3 left
    private boolean pickNeighbor(int dir) {
        // Candidates must lie strictly on the chosen side. The score is the share of the distance
        // along that axis, squared, divided by the square root of the distance. Example going
        // down: straight below at 16 scores 1/4 = 0.25, while (12,16) at distance 20 scores
        // 0.64/4.47 ≈ 0.14, so aligned and near objects win.
        Button origin = pickTarget;
        Button best = null;
        if (origin != null) {
            int originX = origin.getCenterX();
            int originY = origin.getCenterY();
            double bestScore = 0.0D;
            Enumeration enumeration = objects.elements();
            while (enumeration.hasMoreElements()) {
                Button other;
                if ((other = (Button) enumeration.nextElement()).isVisible() && other != pickTarget) {
                    int otherX = other.getCenterX();
                    int otherY = other.getCenterY();
                    double dist = Math.sqrt((originX - otherX) * (originX - otherX) + (originY - otherY) * (originY - otherY));
                    if (dir == 0 && otherY > originY) {
                        double ratio;
                        double score = (ratio = (float) (Math.abs(otherY - originY) / dist)) * ratio;
                        if (bestScore < score / Math.sqrt(dist)) {
                            bestScore = score / Math.sqrt(dist);
                            best = other;
                        }
                    }
                    if (dir == 1 && otherY < originY) {
                        // Upward uses the fourth root of the ratio instead of the square, which
                        // favours objects further off the vertical line than the other directions
                        // do.
                        double score = Math.sqrt(Math.sqrt((float) (Math.abs(otherY - originY) / dist)));
                        if (bestScore < score / Math.sqrt(dist)) {
                            bestScore = score / Math.sqrt(dist);
                            best = other;
                        }
                    }
                    if (dir == 3 && otherX < originX) {
                        double ratio;
                        double score = (ratio = (float) (Math.abs(otherX - originX) / dist)) * ratio;
                        if (bestScore < score / Math.sqrt(dist)) {
                            bestScore = score / Math.sqrt(dist);
                            best = other;
                        }
                    }
                    if (dir == 2 && otherX > originX) {
                        double ratio;
                        double score = (ratio = (float) (Math.abs(otherX - originX) / dist)) * ratio;
                        if (bestScore < score / Math.sqrt(dist)) {
                            bestScore = score / Math.sqrt(dist);
                            best = other;
                        }
                    }
                }
            }
            if (best != null) {
                setPickTarget(best);
                return true;
            }
        }
        return false;
    }

    /**
     * Changing the target deselects the old one and plays the new one's selection sound. Setting
     * the same object again does nothing, so no sound plays twice.
     */
    private void setPickTarget(Button button) {
        if (pickTarget != button) {
            if (pickTarget != null) {
                pickTarget.setSelected(false);
            }
            pickTarget = button;
            pickTarget.setSelected(true);
            GameManager.runSpriteSound(pickTarget, 1);
        }
    }

    // Objects of the highest depth under the point; null when a slot was hit and fired.
    private Vector collectTargets(int x, int y, boolean force) {
        // With force, the slots are tested first in screen coordinates, and a slot hit fires at
        // once and returns null. Without force, objects get a 10 px margin and those at
        // maxPriority depth or above are skipped.
        Vector result = new Vector();
        int bestPriority = -1;
        int padX = 0;
        int padY = 0;
        int worldX = toWorldX(x);
        int worldY = toWorldY(y);
        if (force && slots != null) {
            for (int idx = 0; idx < slots.length; idx++) {
                if (slots[idx] != null && slots[idx].hitTest(x, y)) {
                    fireAt(hero, false);
                    return null;
                }
            }
        } else {
            padX = 10;
            padY = 10;
        }
        Enumeration enumeration = objects.elements();
        while (enumeration.hasMoreElements()) {
            Button button;
            if ((button = (Button) enumeration.nextElement()).displayed) {
                Button match = null;
                // Objects with ids below idBase live in screen space, and the rest are tested in
                // world coordinates. Ids above 1000000, and children of such objects, use a
                // negated margin, which shrinks their hit area instead.
                if (button.id < StringUtils.idBase) {
                    if (button.hitTest(x, y, padX, padY))
                        match = button;
                } else {
                    if (button.id > 1000000 || button.parent != null && button.parent.id > 1000000) {
                            if (button.hitTest(worldX, worldY, -padX, -padY))
                                match = button;
                    } else {
                            if (button.hitTest(worldX, worldY, padX, padY))
                                match = button;
                    }
                }
                if (match != null) {
                    if (!force && match.getDepth() >= StringUtils.maxPriority) {
                        match = null;
                    }
                    if (match != null) {
                        // A deeper match replaces the whole result, and a match at the same depth
                        // joins it, so only the topmost depth is returned.
                        if (match.getDepth() > bestPriority) {
                            (result = new Vector()).addElement(match);
                            bestPriority = match.getDepth();
                            continue;
                        }
                        if (match.getDepth() == bestPriority)
                            result.addElement(match);
                    }
                }
            }
        }
        return result;
    }

    // Retries the hit test with a growing margin.
    private Object findObjectAt(int x, int y) {
        // Example with searchSteps 3: it tries margins 0, stepX, then 2·stepX, so an exact hit
        // always beats one found only with a wider margin.
        int padX = 0;
        int padY = 0;
        for (int step = 0; step < StringUtils.searchSteps; step++) {
            Object hit;
            if ((hit = findObjectInRect(x, y, padX, padY)) != null)
                return hit;
            padX += StringUtils.stepX;
            padY += StringUtils.stepY;
        }
        return null;
    }

    /**
     * The chat overlay wins over any object. Only displayed objects whose config has rangeX or
     * rangeY of at least 0, or a positive dragSlop, can be hit. Among hits the greatest depth
     * wins, and ties keep the first one found.
     */
    private Object findObjectInRect(int x, int y, int padX, int padY) {
        Button best = null;
        if (overlay != null && overlay.contains(x, y))
            return overlay;
        int worldX = toWorldX(x);
        int worldY = toWorldY(y);
        Enumeration enumeration = objects.elements();
        while (enumeration.hasMoreElements()) {
            Button button;
            int padXLocal = padX;
            int padYLocal = padY;
            if ((button = (Button) enumeration.nextElement()).displayed && button.config != null && (button.config.rangeX >= 0 || button.config.rangeY >= 0 || button.config.dragSlop > 0)) {
                    // Top-priority objects never get the extra margin, so they respond only to
                    // exact hits.
                    if (button.getDepth() >= StringUtils.maxPriority) {
                        padXLocal = 0;
                        padYLocal = 0;
                    }
                    if (button.id < StringUtils.idBase) {
                        if (!button.hitTest(x, y, padXLocal, padYLocal))
                            continue;
                        if (best == null) {
                            best = button;
                            continue;
                        }
                        if (best.getDepth() >= button.getDepth())
                            continue;
                    } else if (!button.hitTest(worldX, worldY, padXLocal, padYLocal) || best != null && best.getDepth() >= button.getDepth()) {
                            continue;
                    }
                best = button;
            }
        }
        return best;
    }

    public final void registerObject(Button button) {
        objects.put((new StringBuffer()).append("").append(button.id).toString(), button);
        // An object is recognised as the hero when its id equals the stored currentId, so the hero
        // field follows registration order.
        if (button.id == currentId) hero = button;
    }

    /**
     * Centres the point with a 10 px bias: x = 100 on a 240 px screen gives viewX = 100 - 110 =
     * -10.
     */
    public final void setViewOffset(int x, int y) {
        viewX = x - (GameCanvas.width / 2 - 10);
        viewY = y - (GameCanvas.height / 2 - 10);
    }

    private void updateViews() {
        for (int idx = 0; idx < viewCount; idx++) {
            if (views[idx] != null) {
                // A dirty view is rebuilt at most every 200 ms. Until then viewsChanged is set
                // again, so drawScene retries on later frames.
                if (views[idx].dirty && System.currentTimeMillis() > views[idx].lastUpdate + 200L) {
                    views[idx].update();
                    views[idx].lastUpdate = System.currentTimeMillis();
                } else if (views[idx].dirty) {
                    viewsChanged = true;   // updated on a later frame
                }
            }
        }
    }

    private void drawBackground(Graphics graphics) {
        // The 20×20 tile is built once with processed alpha, then repeated to cover the screen.
        // Anchor 20 places each copy by its top-left corner.
        if (background == null) {
            int[] pixels = new int[400];
            for (int idx = 0; idx < pixels.length; idx++) pixels[idx] = -1070386381;
            background = Image.createRGBImage(pixels, 20, 20, true);
        }
        for (int x = 0; x < GameCanvas.width; x += background.getWidth()) {
            for (int y = 0; y < GameCanvas.height; y += background.getHeight()) {
                graphics.drawImage(background, x, y, 20);
            }
        }
    }

    private static void drawLoading(Graphics graphics) {
        graphics.setColor(0);
        graphics.fillRect(0, 0, GameCanvas.width, GameCanvas.height);
        Image image;
        if ((image = AssetManager.loadImage("img_z")) != null) {
            graphics.drawImage(image, GameCanvas.width / 2, GameCanvas.height / 2, 3);
        }
        graphics.setColor(16711680);
        // The division happens before the multiply, so the bar moves in whole steps. With width
        // 240 and 7 steps each step is 34 px, and a full bar is 238 px.
        int barWidth = GameCanvas.width / GameManager.loadingBarSteps * GameManager.loadingBarStep;
        graphics.fillRect(0, GameCanvas.height - 4, barWidth, 4);
    }

    private static void drawHud(Graphics graphics) {
        if (GameManager.loadPercent >= 0) {
            int total = GameManager.totalObjects();
            int sprites = GameManager.totalSprites();
            int percent = GameManager.loadPercent;
            // Smoothing runs only while the wait flag is set and objects exist. The target comes
            // from loaded sprites over total objects only once the world has been sent, and before
            // that it equals loadPercent.
            if (GameManager.hasFlag(GameManager.stateWait) != 0 && total > 0) {
                    if (GameManager.hasFlag(GameManager.stateWorldSent) != 0)
                        percent = 100 * sprites / total;
                    // When the target is not ahead, the shown value creeps up by 1 every 1.5 s and
                    // never past 99, so it never reaches 100 on its own.
                    if (percent <= GameManager.loadPercent) {
                        if (System.currentTimeMillis() > lastProgressTime + 1500L) {
                            if (GameManager.loadPercent < 99) GameManager.loadPercent++;
                            lastProgressTime = System.currentTimeMillis();
                        }
                    } else {
                        if (percent > GameManager.loadPercent) {
                            // A gap above 4 closes by a fifth every 100 ms: from 40 toward 90 the
                            // gap of 50 adds 10. Smaller gaps jump straight to the target.
                            if (Math.abs(percent - GameManager.loadPercent) > 4) {
                                if (System.currentTimeMillis() > lastProgressTime + 100L) {
                                    GameManager.loadPercent += Math.abs(percent - GameManager.loadPercent) / 5;
                                    lastProgressTime = System.currentTimeMillis();
                                }
                            } else {
                                GameManager.loadPercent = percent;
                                lastProgressTime = System.currentTimeMillis();
                            }
                        }
                    }
                if (GameManager.loadPercent > 100) GameManager.loadPercent = 100;
                if (GameManager.progressObject != null) {
                    int anchorX = GameManager.progressObject.getAnchorX();
                    int anchorY = GameManager.progressObject.getAnchorY();
                    graphics.setColor(10066329);
                    graphics.drawString((new StringBuffer()).append("").append(GameManager.loadPercent).append("%").toString(), anchorX, anchorY, 17);
                }
            }
        }
    }

    public final void paint(Graphics graphics) {
        // The node behind is painted first unless this one is opaque, so an overlay world can draw
        // over the scene it was pushed on.
        if (next != null && !opaque) next.paint(graphics);
        drawOverlay(graphics);
    }

    private void drawOverlay(Graphics graphics) {
        // The scene is drawn shifted by offsetX and offsetY, and the shift is undone so the slot
        // label stays at fixed screen positions.
        int shiftX = 0;
        int shiftY = 0;
        if (offsetX != 0 || offsetY != 0 || offsetZ != 0) {
            shiftX = offsetX;
            shiftY = offsetY;
            graphics.translate(shiftX, shiftY);
        }
        drawScene(graphics);
        graphics.translate(-shiftX, -shiftY);
        if (slots != null && selectedSlot != -1 && slots[selectedSlot] != null && slots[selectedSlot].enabled) {
                String text = slots[selectedSlot].text;
                // A slot with a value shows the icon "img_" + text and writes "(value)" in place
                // of the text, such as "(12)".
                if (slots[selectedSlot].hasValue) {
                    CachedImage cached;
                    if ((cached = AssetManager.getImage((new StringBuffer()).append("img_").append(slots[selectedSlot].text).toString(), true)).image != null)
                        graphics.drawImage(cached.image, GameCanvas.width - 30, GameCanvas.height - 5, 40);
                    text = (new StringBuffer()).append("(").append(slots[selectedSlot].value).append(")").toString();
                }
                TextMetrics metrics;
                if (text != null && (metrics = Browser.getFont(0)) != null) {
                    metrics.setColor(16777215);
                    metrics.drawString(text, GameCanvas.width - 5, GameCanvas.height - 16, 2, graphics);
                }
        }
        return;
    }

    // Animated dashed frame around the picked object.
    private void drawFocusDashes(Graphics graphics) {
        graphics.setColor(16711680);
        // Screen-space objects (id below idBase) get viewX and viewY added because the graphics
        // are translated by the camera when this runs.
        int x = pickTarget.getAnchorX() + pickTarget.config.boxX;
        int y = pickTarget.getAnchorY() + pickTarget.config.boxY;
        if (pickTarget.id < StringUtils.idBase) {
            x = viewX + pickTarget.getAnchorX() + pickTarget.config.boxX;
            y = viewY + pickTarget.getAnchorY() + pickTarget.config.boxY;
        }
        int w = pickTarget.config.width;
        int h = pickTarget.config.height;
        int perimeter = (w + h) * 2;
        int min;
        // The dash period starts at min(24, w, h) and grows until the perimeter leaves a remainder
        // of 5 or less. For 40×30 the perimeter is 140, and 24, 25 and 26 leave 20, 15 and 10, so
        // the loop stops at 27. Width and height must be above zero.
        for (min = Math.min(24, Math.min(w, h)); perimeter % min > 5; min++) {
        }
        int dashLen = min * 2 / 3;
        int gapLen = min / 3;
        // The phase moves one pixel every 50 ms within one period, so the dashes crawl around the
        // frame.
        int phase = (int) (System.currentTimeMillis() / 50L % (long) (dashLen + gapLen));
        int leftPos = phase;
        if (phase > gapLen) graphics.drawLine(x, y, x, y + phase - gapLen);
        for (; leftPos + dashLen + gapLen <= h; leftPos += dashLen + gapLen) graphics.drawLine(x, y + leftPos, x, y + leftPos + dashLen);
        int bottomPos;
        // The dashes run down the left edge, along the bottom, up the right and back along the
        // top. At each corner a dash cut by the edge continues round the bend, and the next edge's
        // start position keeps the leftover length.
        if (leftPos + dashLen > h) {
            graphics.drawLine(x, y + leftPos, x, y + h);
            graphics.drawLine(x, y + h, x + leftPos + dashLen - h, y + h);
            bottomPos = dashLen + leftPos - h + gapLen;
        } else {
            graphics.drawLine(x, y + leftPos, x, y + leftPos + dashLen);
            bottomPos = gapLen - (h - (leftPos + dashLen));
        }
        for (; bottomPos + dashLen + gapLen <= w; bottomPos += dashLen + gapLen) graphics.drawLine(x + bottomPos, y + h, x + bottomPos + dashLen, y + h);
        int rightPos;
        if (bottomPos + dashLen > w) {
            graphics.drawLine(x + bottomPos, y + h, x + w, y + h);
            graphics.drawLine(x + w, y + h, x + w, y + h - (bottomPos + dashLen - w));
            rightPos = dashLen + bottomPos - w + gapLen;
        } else {
            graphics.drawLine(x + bottomPos, y + h, x + w, y + h);
            rightPos = gapLen - (w - (bottomPos + dashLen));
        }
        for (; rightPos + dashLen + gapLen <= h; rightPos += dashLen + gapLen) graphics.drawLine(x + w, y + h - rightPos, x + w, y + h - rightPos - dashLen);
        int topPos;
        if (rightPos + dashLen > h) {
            graphics.drawLine(x + w, y + h - rightPos, x + w, y);
            graphics.drawLine(x + w, y, x + w - (rightPos + dashLen - h), y);
            topPos = rightPos + dashLen - h + gapLen;
        } else {
            graphics.drawLine(x + w, y + h - rightPos, x + w, y + h - rightPos - dashLen);
            topPos = gapLen - (h - rightPos - dashLen);
        }
        for (; topPos + dashLen + gapLen <= w; topPos += dashLen + gapLen) graphics.drawLine(x + w - topPos, y, x + w - topPos - dashLen, y);
        if (topPos + dashLen > w) {
            graphics.drawLine(x + w - topPos, y, x, y);
            return;
        }
        graphics.drawLine(x + w - topPos, y, x + w - topPos - dashLen, y);
    }

    private void drawScene(Graphics graphics) {
        if (renderMode == 1) {
            drawLoading(graphics);
            return;
        }
        if (renderMode == 3) {
            drawBackground(graphics);
        }
        Button hero = this.hero;
        int camX = viewX;
        int camY = viewY;
        if (hero != null) {
            int anchorX = hero.getAnchorX();
            int anchorY = hero.getAnchorY();
            // Without a scale config the hero is centred with a 10 px bias. Otherwise its anchor
            // sits at a percentage of the screen plus an offset: width 240, 50 % and offset 0 give
            // camX = anchorX - 120.
            if (hero.config == null || hero.config.scale <= 0) {
                camX = anchorX - (GameCanvas.width / 2 - 10);
                camY = anchorY - (GameCanvas.height / 2 - 10);
            } else {
                camX = anchorX - (GameCanvas.width * hero.config.anchorPercentX / 100 + hero.config.anchorOffsetX);
                camY = anchorY - (GameCanvas.height * hero.config.anchorPercentY / 100 + hero.config.anchorOffsetY);
            }
        }
        if (viewsChanged) {
            viewsChanged = false;
            updateViews();
        }
        // While an animation runs, its offsets shake the camera for this frame only. They are
        // added after the hero position is computed.
        if (GameManager.animFrameCount > 0) {
            GameManager.updateAnim();
            if (GameManager.animFrameCount > 0) {
                camX += GameManager.animOffsetX;
                camY += GameManager.animOffsetY;
            }
        }
        // Saving the final camera here makes hit tests between frames use what was last drawn.
        viewX = camX;
        viewY = camY;
        graphics.translate(-camX, -camY);
        for (int idx = 0; idx < viewCount; idx++) {
                if (views[idx] != null) {
                    views[idx].render(graphics, camX, camY, parallax[0][idx], parallax[1][idx]);
                }
        }
        if (pickTarget != null && pickTarget.config != null && pickActive)
            drawFocusDashes(graphics);
        if (SharedList.items != null) {
            graphics.setColor(16711680);
            for (int idx = 0; idx < SharedList.items.size(); idx++) {
                Marker entry;
                // Each shared marker is drawn as a 10×10 square centred on its offsets, in world
                // coordinates.
                graphics.fillRect((entry = (Marker) SharedList.items.elementAt(idx)).offsetX - 5, entry.offsetY - 5, 10, 10);
            }
        }
        if (renderMode == 2) {
            drawHud(graphics);
        }
        // Undoes the camera translation so later drawing in drawOverlay uses screen coordinates
        // again.
        graphics.translate(camX, camY);
        return;
    }

    public final int getObjectCount() {
        return objects.size();
    }

    public final int getActiveCount() {
        int count = 0;
        Enumeration enumeration = objects.elements();
        while (enumeration.hasMoreElements()) {
            if (((Button) enumeration.nextElement()).isActive()) {
                count++;
            }
        }
        return count;
    }

    /**
     * Steers the hero toward the visible target marker, less fixed offsets of 37 and 80. The
     * subtraction and division are int arithmetic before the float conversion.
     */
    private void steerTowardTarget(int scaleX, int scaleY) {
        if (targetObject != null && targetObject.displayed && hero != null) {
                float dx = (targetObject.getAnchorX() - hero.getAnchorX() - 37) / scaleX;
                float dy = (targetObject.getAnchorY() - hero.getAnchorY() - 80) / scaleY;
                float dist;
                // Farther than 10 units, each axis gets maximum speed times its share of the
                // direction: (30, 40) has length 50, so speedX = 0.6·maxSpeedX. An axis whose gap
                // is below a friction-scaled dead zone gets 0, and once within 10 the marker hides
                // and the hero stops.
                if ((dist = (float) Math.sqrt((double) (dx * dx + dy * dy))) > 10.0F) {
                    float speedX = hero.maxSpeedX * dx / dist;
                    float speedY = hero.maxSpeedY * dy / dist;
                    float ratioX = hero.getFrictionX() / hero.frictionX;
                    if (Math.abs(dx) < hero.frictionX * ratioX * ratioX)
                        speedX = 0.0F;
                    float ratioY = hero.getFrictionY() / hero.frictionY;
                    if (Math.abs(dy) < hero.frictionY * ratioY * ratioY)
                        speedY = 0.0F;
                    hero.setSpeedX(speedX, false);
                    hero.setSpeedY(speedY, false);
                } else {
                    targetObject.displayed = false;
                    hero.stop();
                }
        }
        return;
    }

    /**
     * Keeps an object's slot alive for at least 1.5 s from now, and never shortens a longer hold.
     * Returns false when no slot belongs to the object, so handleSelection creates one.
     */
    private boolean refreshTimer(Button button) {
        for (int idx = 0; idx < 20; idx++) {
            if (slots[idx] != null && slots[idx].objectId == button.id) {
                    slots[idx].holdUntil = Math.max(System.currentTimeMillis() + 1500L, slots[idx].holdUntil);
                    return true;
            }
        }
        return false;
    }

    /**
     * Slots bound to an object close once their hold time passes, and the selection moves to the
     * first remaining slot. The method returns false in every case.
     */
    private boolean removeExpired() {
        for (int idx = 0; idx < 20; idx++) {
            if (slots[idx] != null && slots[idx].objectId > 0 && slots[idx].holdUntil < System.currentTimeMillis()) {
                slots[idx].close();
                slots[idx] = null;
                selectSlot(0);
                refreshSlots();
            }
        }
        return false;
    }

    private void handleSelection() {
        // Needs the camera cursor, and does its work only while this world is the active scene.
        if (Camera.cursor == null)
            return;
        if (GameManager.activeScene == this) {
            Camera.update();
            int x = viewX + Camera.cameraX;
            int y = viewY + Camera.cameraY;
            // The cursor is placed in world coordinates, and targets are gathered at the camera
            // point in screen coordinates without force, so with a 10 px margin and no
            // top-priority objects.
            Camera.cursor.setPosition(x, y);
            Vector candidates;
            if ((candidates = collectTargets(Camera.cameraX, Camera.cameraY, false)) != null && candidates.size() != 0) {
                for (int idx = 0; idx < candidates.size(); idx++) {
                    Button button;
                    // Objects with info become slots bound to them, or refresh an existing slot's
                    // hold. The rest compete as fallbackTarget, where an equal or greater depth
                    // replaces the current one.
                    if ((button = (Button) candidates.elementAt(idx)).info != null) {
                        if (!refreshTimer(button)) {
                            MenuItem menuItem;
                            (menuItem = new MenuItem(button.info, this)).objectId = button.id;
                            addSlot(menuItem, 0);
                        }
                    } else {
                        if (fallbackTarget == null) {
                            fallbackTarget = button;
                        } else {
                            if (button != fallbackTarget && button.getDepth() >= fallbackTarget.getDepth())
                                fallbackTarget = button;
                        }
                    }
                }
                Camera.cursor.status = 2;
            } else {
                Camera.cursor.status = 1;
                fallbackTarget = null;
            }
            // Runs each frame, so a slot stays about 1.5 s after the cursor leaves its object.
            removeExpired();
        }
    }

    private void updateObjects() {
        int count;
        // startTime is static, so it is set once for all worlds.
        if (startTime == 0L) {
            startTime = System.currentTimeMillis() - 20L;
        }
        if (name.equals("game"))
            flushAndCheck();
        if (hero != null) steerTowardTarget(1, 1);
        count = 0;
        iterator = objects.elements();
        // First pass ticks every object, clears its touch count and counts the table into
        // objectTotal.
        while (iterator.hasMoreElements()) {
            Button button;
            (button = (Button) iterator.nextElement()).tick(System.currentTimeMillis());
            button.touchCount = 0;
            count++;
        }
        objectTotal = count;
        iterator = objects.elements();
        while (iterator.hasMoreElements()) {
            Button button;
            // Second pass deletes objects flagged as removed from the table. Objects not yet
            // initialised are only initialised this frame, and the others run prepare, are marked
            // idle and run finish.
            if ((button = (Button) iterator.nextElement()).removed) {
                objects.remove((new StringBuffer()).append("").append(button.id).toString());
            } else {
                if (!button.initialized)
                    button.init();
                else {
                    button.prepare();
                    if (!button.isIdle()) {
                        button.setIdle(true);
                    }
                    button.finish();
                }
            }
        }
        iterator = null;
        // Slot sprites are not in the table, so they are initialised separately here.
        for (int idx = 0; idx < slots.length; idx++) {
            if (slots[idx] != null) {
                    if (slots[idx].menuSprite != null)
                        slots[idx].menuSprite.init();
                    if (slots[idx].headerSprite != null)
                        slots[idx].headerSprite.init();
            }
        }
        if (hero != null) {
            handleSelection();
        }
        return;
    }

    // Re-applies the move while it bumps into idle objects, giving up after a few tries.
    public final void propagateShift(Button button, double dx, double dy, int depth) {
        // Depth above 3 stops the object, so at most four nested retries happen before it halts.
        if (depth > 3) {
            button.speedX = 0.0D;
            button.speedY = 0.0D;
            return;
        }
        Enumeration enumeration = objects.elements();
        while (enumeration.hasMoreElements()) {
            Button other;
            // The first idle object that reports a bump starts a retry with the button's current
            // speed, and the scan stops there.
            if ((other = (Button) enumeration.nextElement()).isIdle() && other.bumpInto(button, dx, dy)) {
                propagateShift(button, button.speedX, button.speedY, depth + 1);
                return;
            }

        }
    }

    public final void update() {
        // Order matters: the long press sets hero speed before objects tick, timers run after, and
        // slots whose icon has just loaded cause a relayout.
        if (GameManager.activeScene == this && name.equals("game"))
            checkLongPress();
        updateObjects();
        tickTimers();
        for (int idx = 0; idx < slots.length; idx++) {
            if (slots[idx] != null && slots[idx].takeIconLoaded()) {
                refreshSlots();
            }
        }
    }

    public final void keyPressed(int key) {
        // The chat overlay gets the key first and can consume it. The key time is then stamped,
        // and processKeys waits 180 ms after it before moving the hero.
        if (overlay != null && overlay.handleKey(GameCanvas.keyFlags)) return;
        lastKeyTime = System.currentTimeMillis();
        if (AnalyticsTracker.pollKeyAction()) return;
        // The 0x2000 flag goes to primaryAction, or else to altAction, and 0x1000 to
        // secondaryTarget, or else to statusTarget. Each one clears all flags and stops.
        if ((GameCanvas.keyFlags & 0x2000) != 0) {
            if (primaryAction != null)
            {
                GameCanvas.keyFlags = 0;
                GameManager.onSpriteAction(primaryAction);
                return;
            } else if (altAction != null)
            {
                GameCanvas.keyFlags = 0;
                GameManager.onSpriteAction(altAction);
                return;
            }
        }
        if ((GameCanvas.keyFlags & 0x1000) != 0) {
            if (secondaryTarget != null)
            {
                GameCanvas.keyFlags = 0;
                GameManager.onSpriteAction(secondaryTarget);
                return;
            } else if (statusTarget != null)
            {
                GameCanvas.keyFlags = 0;
                GameManager.onSpriteAction(statusTarget);
                return;
            }
        }
        // In pick mode each arrow moves the highlight to a neighbour. Flags are cleared only when
        // a neighbour was found, so unmatched arrows reach processKeys.
        if (mode == 2 && pickTarget != null) {
            if ((GameCanvas.keyFlags & GameCanvas.downMask) != 0 && pickNeighbor(0)) {
                GameCanvas.keyFlags = 0;
            }
            if ((GameCanvas.keyFlags & GameCanvas.upMask) != 0 && pickNeighbor(1)) {
                GameCanvas.keyFlags = 0;
            }
            if ((GameCanvas.keyFlags & GameCanvas.leftMask) != 0 && pickNeighbor(3)) {
                GameCanvas.keyFlags = 0;
            }
            if ((GameCanvas.keyFlags & GameCanvas.rightMask) != 0 && pickNeighbor(2)) {
                GameCanvas.keyFlags = 0;
            }
        }
    }

    public final void keyReleased(int keyCode) {
        // Only hands the release to the node behind, and otherwise ignores it.
        if (previous != null) {
            previous.keyReleased(keyCode);
            return;
        }
    }

    public final boolean isDone() {
        // Once every object is ready, the flag is cleared and later calls return true at once. An
        // empty table counts as still loading.
        if (!awaitingObjects) return true;
        if (objects.size() == 0) return false;
        int allReady = 1;
        Enumeration enumeration = objects.elements();
        while (enumeration.hasMoreElements()) {
            if (!((Button) enumeration.nextElement()).isReady()) {
                allReady = 0;
            }
        }
        if (allReady == 0) return false;
        awaitingObjects = false;
        return true;
    }

    private void checkLongPress() {
        if (!pressed) return;
        // The hero is pulled toward the last pointer position every frame for as long as the press
        // stays long and was not aborted.
        if ((System.currentTimeMillis() - pressStart) > StringUtils.longPressDelay) {
            longPressing = true;
        }
        if (longPressing && !aborted && hero != null) {
            pullToward(lastX, lastY);
        }
    }

    public final void pointerPressed(int x, int y) {
        // A second press before release is ignored, so one gesture runs at a time.
        if (pressed) return;
        pressX = x;
        pressY = y;
        lastX = x;
        lastY = y;
        pressStart = System.currentTimeMillis();
        moved = false;
        longPressing = false;
        pressed = true;
        Object hit;
        // The getClass comparisons below match only exact Button and ChatView instances and never
        // their subclasses.
        if ((hit = findObjectAt(x, y)) != null) {
            selectedObject = hit;
            if (selectedObject.getClass() == Button.class) {
                Button selected = (Button) selectedObject;
                System.out.println((new StringBuffer()).append("!!!Select object ").append(selected.typeId).append("  id = ").append(selected.id).append("  x= ").append(selected.x).append("  y= ").append(selected.y).toString());
                // Objects whose config kind starts with "ga" are handed to AnalyticsTracker. The
                // gesture is then aborted, so drag and release ignore it.
                if (selected.config != null && selected.config.kind != null && selected.config.kind.startsWith("ga")) {
                    AnalyticsTracker.onObjectTapped(selected);
                    System.out.println("set null for GA");
                    selectedObject = null;
                    aborted = true;
                    return;
                }
                System.out.println("Select true");
                selected.setSelected(true);
                // A pressed object's config may carry five link commands, and index 4 runs on
                // press.
                if (selected.config != null && selected.config.links != null)
                    runCommand(selected.config.links[4]);
                // Pressing the drag target, or empty space while a drag target exists, starts a
                // pointer drag at once.
                if (selected == dragTarget) {
                    dragging = true;
                    moved = true;
                    return;
                }
            }
            if (selectedObject.getClass() == ChatView.class) {
                ((ChatView) selectedObject).onPointerDown(x, y);
                return;
            }
        } else {
            selectedObject = null;
            if (dragTarget != null) {
                dragging = true;
                moved = true;
                return;
            }
        }
    }

    public final void pointerDragged(int x, int y) {
        if (aborted) return;
        // Moves the drag target by the pointer delta, so a move from (10,10) to (14,7) shifts it
        // by (4,-3).
        if (dragging) {
            dragTarget.moveBy(x - lastX, y - lastY);
            dragTarget.applyImpulse((double) (x - lastX), (double) (y - lastY));
            lastX = x;
            lastY = y;
            return;
        }
        // Before the threshold is passed, moving onto a different object drops the selection, so
        // releasing there triggers no tap on the original.
        if (!moved) {
                if (Math.abs(x - pressX) > StringUtils.dragThresholdX || Math.abs(y - pressY) > StringUtils.dragThresholdY)
                        moved = true;
                Object hit;
                if (selectedObject != null && ((hit = findObjectAt(x, y)) != selectedObject && hit != null)) {
                    if (selectedObject.getClass() == Button.class)
                        ((Button) selectedObject).setSelected(false);
                    selectedObject = null;
                }
        } else {
            if (selectedObject != null && selectedObject.getClass() == ChatView.class)
                ((ChatView) selectedObject).onPointerDrag(x - lastX, y - lastY);
            dragSelected(x, y);
        }
        lastX = x;
        lastY = y;
    }

    public final void pointerReleased(int x, int y) {
        if (aborted) {
            selectedObject = null;
            pressed = false;
            moved = false;
            longPressing = false;
            aborted = false;
            return;
        }
        onReleaseInternal(x, y);
        selectedObject = null;
        pressed = false;
        moved = false;
    }

    /**
     * Acts only when the release lands on the object that was pressed. A Button runs its action
     * only without a hero or when its config priority is above the given priority, and a ChatView
     * always takes the tap.
     */
    private boolean tryTapAction(int x, int y, int priority, boolean force) {
        Object hit;
        if ((hit = findObjectAt(x, y)) != null && hit == selectedObject) {
            if (hit.getClass() == Button.class) {
                if (hero == null || ((Button) selectedObject).config.priority > priority) {
                    GameManager.onSpriteAction((Button) hit);
                    return true;
                }
            } else {
                if (hit.getClass() == ChatView.class) {
                    ((ChatView) hit).handlePointer(x, y);
                    return true;
                }
            }
        }
        // Without force, a press held longer than tapTimeout plus 10 s places the move marker at
        // the release point.
        if (!force && System.currentTimeMillis() > (pressStart + (long) StringUtils.tapTimeout + 10000)) {
            tryPlace(toWorldX(x), toWorldY(y));
            return true;
        }
        return false;
    }

    // A second tap close to the previous one within 300 ms.
    private boolean checkTapRadius(int x, int y) {
        // Example: a first tap at (100,100) and a second at (104,98) within 300 ms, with both
        // radii at least 4, place the marker, and clearing lastTapTime stops a third tap from
        // matching.
        if (System.currentTimeMillis() > (lastTapTime + 300)) return false;
        if (Math.abs(x - lastTapX) <= StringUtils.tapRadiusX && Math.abs(y - lastTapY) <= StringUtils.tapRadiusY) {
            tryPlace(toWorldX(x), toWorldY(y));
            lastTapTime = 0L;
            return true;
        }
        return false;
    }

    private void onReleaseInternal(int x, int y) {
        MenuItem menuItem;
        // Ending a long press stops the hero it was pulling.
        if (longPressing && hero != null) {
            longPressing = false;
            System.out.println("stop in CWorld from pointerRelease");
            hero.setSpeedX(0.0F, false);
            hero.setSpeedY(0.0F, false);
        }
        // A drag ends by placing the target at the release point in world coordinates and sending
        // it.
        if (dragging) {
            dragTarget.setPosition(x + viewX, y + viewY);
            GameManager.sendSprite(dragId, dragTarget);
            dragging = false;
            return;
        }
        if (selectedObject != null) {
            if (selectedObject.getClass() == Button.class) {
                ((Button) selectedObject).setSelected(false);
            }
            // A chat view may veto the release, and that also ends double-tap tracking.
            if (selectedObject.getClass() == ChatView.class && (!((ChatView) selectedObject).onPointerUp(x, y))) {
                lastTapTime = 0L;
                return;
            }
        }
        if (!moved) {
            // The tap path tries in order: a high-priority tap action, a menu when at least two
            // objects with info are under the tap, a tap at any priority, a double tap, and then
            // aimed fire toward the tap point. The tap is finally stored so the next one can pair
            // with it.
            if (tryTapAction(x, y, StringUtils.maxPriority, false))
                return;
            Vector candidates;
            // showMenu runs on the world named "menuselect" and gets this world as its argument.
            // That world is pushed as the active scene only when it built a menu.
            if ((candidates = collectTargets(x, y, true)) != null && candidates.size() > 0 && GameManager.getWorld("menuselect").showMenu(candidates, this)) {
                GameManager.activeScene = push(GameManager.getWorld("menuselect"));
                return;
            }
            if (tryTapAction(x, y, -1, true))
                return;
            if (checkTapRadius(x, y))
                return;
            if (countSlots() > 0 && (menuItem = getSelectedSlot()) != null && menuItem.aim > 0 && hero != null) {
                // The camera snaps to the tap's offset from the hero before forced firing, so the
                // shot uses the tapped direction.
                Camera.snapTo(toWorldX(x) - hero.getAnchorX(), toWorldY(y) - hero.getAnchorY());
                fireAt(hero, true);
            }
            lastTapTime = System.currentTimeMillis();
            lastTapX = x;
            lastTapY = y;
            return;
        }
        // A drag release may still move the hero or run a swipe command, and it ends double-tap
        // tracking.
        dragSelected(x, y);
        lastTapTime = 0L;
    }

    // Moves the hero or runs the swipe command of the pressed object once the pointer left its slop area.
    private boolean dragSelected(int x, int y) {
        Button button;
        if (selectedObject != null && selectedObject.getClass() == Button.class) {
                // Only objects whose config has a positive dragSlop or longPressRange react.
                // Inside the slop, a non-idle object is stopped.
                if ((button = (Button) selectedObject).config != null && (button.config.dragSlop > 0 || button.config.longPressRange > 0) )
                {
                    if (Math.abs(x - pressX) > (double) button.config.dragSlop || Math.abs(y - pressY) > (double) button.config.dragSlop)
                    {
                        if (!button.isIdle()) {
                            if (button == hero) {
                                // The hero's speed is the pointer offset clamped per axis to its
                                // maximum: an offset of (50, -5) with max 8 gives (8, -5).
                                double dx = x - pressX;
                                double dy = y - pressY;
                                if (Math.abs(dx) > button.maxSpeedX)
                                    dx = (dx * button.maxSpeedX) / Math.abs(dx);
                                if (Math.abs(dy) > button.maxSpeedY)
                                    dy = (dy * button.maxSpeedY) / Math.abs(dy);
                                button.setSpeedX((float) dx, true);
                                button.setSpeedY((float) dy, true);
                            }
                        } else if (button.config.links != null) {
                            // A swipe counts only when one axis is more than three times the
                            // other. From (100,100) to (160,110), 60 > 30 picks right and runs
                            // links[1]. Left runs links[3], down links[2] and up links[0], and
                            // steeper diagonals run nothing.
                            if (Math.abs(x - pressX) > Math.abs(y - pressY) * 3) {
                                if (x < pressX)
                                    runCommand(button.config.links[3]);
                                else
                                    runCommand(button.config.links[1]);
                            } else {
                                if (Math.abs(x - pressX) * 3 < Math.abs(y - pressY)) {
                                    if (y > pressY)
                                        runCommand(button.config.links[2]);
                                    else
                                        runCommand(button.config.links[0]);
                                }
                            }
                        }
                        selectedObject = null;
                        return true;
                    } else if (!button.isIdle()) {
                        button.setSpeedX(0.0F, false);
                        button.setSpeedY(0.0F, false);
                    }
                }
        }
        return false;
    }

    private boolean showMenu(Vector candidates, World menuWorld) {
        // Runs on the menu world, which drops its own objects first even if it then returns false.
        // The caller's actionSelect must exist, because its type is used for each row.
        dispose();
        int baseX = GameCanvas.width / 2 - 25;
        int baseY = GameCanvas.height / 4;
        int withText = 0;
        for (int idx = 0; idx < candidates.size(); idx++) {
            Button candidate;
            if ((candidate = (Button) candidates.elementAt(idx)).info != null) {
                withText++;
            }
        }
        // At least two candidates must carry info, or no menu is built.
        if (withText < 2) return false;

        for (int idx = 0; idx < candidates.size(); idx++) {
            Button candidate;
            if ((candidate = (Button) candidates.elementAt(idx)).info == null) continue;
            // For each candidate, space-split field 2 is the row text and field 3 the type of the
            // second object. Both objects get fresh negative temporary ids and link back to the
            // candidate, and rows sit 70 px apart from a quarter down the screen.
            String[] parts = StringUtils.split(candidate.info, " ");
            int menuDepth = menuWorld.actionSelect.typeId;
            Button left = GameManager.createObject(this, --StringUtils.nextTempId, menuDepth, baseX, baseY, 0);
            int rightId = StringUtils.parseInt(parts[3]);
            Button right = GameManager.createObject(this, --StringUtils.nextTempId, rightId, baseX + LayoutConfig.auxDX, baseY + LayoutConfig.auxDY, 0);
            left.setText(parts[2], LayoutConfig.textX, LayoutConfig.textY, StringUtils.toAlignment(LayoutConfig.textStyle));
            left.linkedObject = candidate;
            right.linkedObject = candidate;
            left.displayed = true;
            right.displayed = true;
            registerObject(left);
            registerObject(right);
            baseY += 70;
        }
        return true;
    }

    private boolean anyObjectHit(int x, int y, int w, int h) {
        Enumeration enumeration = objects.elements();
        while (enumeration.hasMoreElements()) {
            Button button;
            // Only idle objects can block the given rectangle.
            if ((button = (Button) enumeration.nextElement()).isIdle() && button.overlaps(x, y, w, h)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Follows the hero's linked bounds points, each moved by the hero position plus (x,y). Any
     * idle object overlapping a w×h box at a point blocks placement and hides the target marker,
     * and without a hero nothing can be placed.
     */
    private boolean canPlace(int x, int y, int w, int h) {
        Button origin;
        if ((origin = hero) == null) {
            return false;
        }
        PointBounds bounds = origin.bounds;
        while (true) {
            if (bounds == null) {
                return true;
            }
            for (int idx = 0; idx < bounds.count; idx++) {
                if (anyObjectHit((int) ((double) origin.x + bounds.xs[idx] + (double) x), (int) ((double) origin.y + bounds.ys[idx] + (double) y), w, h)) {
                    targetObject.displayed = false;
                    return false;
                }
            }
            bounds = bounds.next;
        }
    }

    private boolean tryPlace(int x, int y) {
        Button origin;
        if ((origin = hero) == null) {
            return false;
        } else if (targetObject == null) {
            return false;
        } else if (!canPlace(x - origin.x, y - origin.y, 1, 1)) {
            return false;
        }
        // The marker moves only when loading is far enough along. The call still returns true when
        // the marker stays hidden.
        if (flushAndCheck()) {
            targetObject.setPosition(x, y);
            targetObject.displayed = true;
        }
        return true;
    }

    private void pullToward(int x, int y) {
        int halfW = GameCanvas.width / 2;
        int halfH = GameCanvas.height / 2;
        float dist;
        // Direction runs from the screen centre to the pointer: on a 240×320 screen a pointer at
        // (150,200) is 50 px off, so the speeds become 0.6 and 0.8 of the maxima. At the exact
        // centre nothing changes.
        if ((dist = (float) Math.sqrt((double) ((x - halfW) * (x - halfW) + (y - halfH) * (y - halfH)))) > 0.1D) {
            hero.setSpeedX(hero.maxSpeedX * (float) (x - halfW) / dist, true);
            hero.setSpeedY(hero.maxSpeedY * (float) (y - halfH) / dist, true);
        }
    }

    private int toWorldX(int x) {
        // Screen to world: remove the overlay offset, then add the camera.
        return x - offsetX + viewX;
    }

    private int toWorldY(int y) {
        return y - offsetY + viewY;
    }

    public final void onShow() {
        // While the game is not paused, every object in state 2 becomes the pick target in turn,
        // so the last one found stays highlighted.
        if (!GameCanvas.paused) {
            Enumeration enumeration = objects.elements();
            while (enumeration.hasMoreElements()) {
                Button button;
                if ((button = (Button) enumeration.nextElement()).getState() == 2) {
                    setPickTarget(button);
                }
                if (button.labelText != null && worldLabel != null) {
                    String token = "%world_label%";
                    // Only the first "%world_label%" is replaced: "Hi %world_label%!" with
                    // worldLabel "Cave" becomes "Hi Cave!".
                    if (button.labelText.indexOf(token) >= 0) {
                        String prefix = "";
                        if (button.labelText.indexOf(token) > 0) {
                            prefix = (new StringBuffer()).append(prefix).append(button.labelText.substring(0, button.labelText.indexOf(token))).toString();
                        }
                        String replaced = (new StringBuffer()).append(prefix).append(worldLabel).toString();
                        if (button.labelText.indexOf(token) + token.length() < button.labelText.length()) {
                            replaced = (new StringBuffer()).append(replaced).append(button.labelText.substring(button.labelText.indexOf(token) + token.length())).toString();
                        }
                        button.setLabel(replaced);
                    }
                }
            }
        }
        // Event command 5 is played as a sound whether or not the game is paused, and may be null.
        GameManager.playSound(getEventCommand(5));
        return;
    }

    public final void loadState(byte[] data) {
        if (data == null) {
            return;
        }
        PackedBuffer buffer;
        (buffer = new PackedBuffer()).setBuffer(data);
        // The leading string is read and skipped. A count follows, then per object a type and two
        // scaled coordinates, and ids are given in order from idBase + 1.
        buffer.readCString();
        int count = buffer.readVarInt();
        for (int idx = 0; idx < count; idx++) {
            int kind = buffer.readVarInt();
            int id = StringUtils.idBase + idx + 1;
            int x = buffer.readScaledInt();
            int y = buffer.readScaledInt();
            GameManager.createObject(name, kind, id, x, y, 0);
        }
        // Optional trailing "key=value" strings set event commands, and keys not in
        // GameManager.actionNames are ignored.
        if (buffer.hasMore()) {
            int n = buffer.readVarInt();
            for (int idx = 0; idx < n; idx++) {
                String[] kv = StringUtils.split3(buffer.readCString(), "=", 1);
                setEventCommand(kv[0], kv[1]);
            }
        }
        return;
    }

    public final void handleCommand(String command) {
        if (command.startsWith("trans")) {
            String rest;
            String[] parts;
            // substring(6) skips "trans" and one separator. The first two space-separated fields
            // are the object and sub id, and the full remainder goes to the motion script.
            int objectId = StringUtils.parseInt((parts = StringUtils.split(rest = command.substring(6), " "))[0]);
            int subId = StringUtils.parseInt(parts[1]);
            addTimer(new MotionScript(this, objectId, subId, rest));
        }
    }

    public final void runCommand(String command) {
        if (command != null && !command.equals("")) {
            // A leading '|' splits the text into commands run in turn: "|vibra 50|closeworld"
            // vibrates, then closes this world.
            if (command.indexOf("|") == 0) {
                String[] items = StringUtils.split(command.substring(1), "|");
                for (int idx = 0; idx < items.length; idx++) {
                    runCommand(items[idx]);
                }
                return;
            }
            String[] args;
            if ((args = StringUtils.split(command, " "))[0].equals("closeworld"))
            {
                // closeworld acts only while this world is active, and the scene returned by
                // unlink becomes the active one.
                if (GameManager.activeScene == this) {
                    GameManager.activeScene = unlink();
                    return;
                }
            } else {
                if (args[0].equals("showworld"))
                {
                    String worldName;
                    // showworld pushes the named world on top of the active scene when it exists.
                    if (GameManager.getWorld(worldName = args[1]) != null) GameManager.activeScene = GameManager.activeScene.push(GameManager.getWorld(worldName));
                    return;
                } else {
                    if (args[0].equals("vibra")) {
                        int duration = 100;
                        if (args.length == 2) {
                            duration = StringUtils.parseInt(args[1]);
                        }
                        Display.getDisplay(CMidlet.Instance).vibrate(duration);
                        return;
                    } else {
                        if (args[0].equals("add")) {
                            // "add" takes createObject's second argument from args[2] and the
                            // third from args[1], the places loadState gives to type and id,
                            // followed by x and y.
                            GameManager.createObject(name, StringUtils.parseInt(args[2]), StringUtils.parseInt(args[1]), StringUtils.parseInt(args[3]), StringUtils.parseInt(args[4]), 0);
                            return;
                        } else {
                            if (args[0].equals("attach")) {
                                int idA = StringUtils.parseInt(args[1]);
                                int idB = StringUtils.parseInt(args[2]);
                                int offX = StringUtils.parseInt(args[3]);
                                int offY = StringUtils.parseInt(args[4]);
                                Button first = getById(idA);
                                Button second = getById(idB);
                                if (first != null)
                                {
                                    if (second != null)
                                    {
                                        // Attaching first moves the object to the partner's anchor
                                        // plus the offset, then calls attachTo even when the
                                        // partner id is unknown.
                                        first.setPosition(second.getAnchorX() + offX, second.getAnchorY() + offY);
                                    }
                                    first.attachTo(second, offX, offY, StringUtils.parseInt(args[5]));
                                }
                                return;
                            } else {
                                if (args[0].equals("status")) {
                                    Button statusTarget = getById(StringUtils.parseInt(args[1]));
                                    if (statusTarget != null) statusTarget.status = StringUtils.parseInt(args[2]);
                                    return;
                                } else {
                                    if (args[0].equals("speed")) {
                                        int idS = StringUtils.parseInt(args[1]);
                                        double speedX = 0.0D;
                                        double speedY = 0.0D;
                                        // A non-numeric speed part becomes 0 on that axis.
                                        if (StringUtils.isNumeric(args[2])) {
                                            speedX = StringUtils.parseInt(args[2]);
                                        }
                                        if (StringUtils.isNumeric(args[3])) {
                                            speedY = StringUtils.parseInt(args[3]);
                                        }
                                        Button speedTarget = getById(idS);
                                        if (speedTarget != null) speedTarget.setSpeed(speedX, speedY);
                                        return;
                                    } else {
                                        if (args[0].equals("timer")) {
                                            // "timer key startDelay delay words..." joins the
                                            // words into a script with a leading '|', so
                                            // runCommand splits it into parts. stepStartTime is
                                            // now plus startDelay minus delay. Example: "timer t1
                                            // 1000 500 vibra 50" stores "|vibra 50".
                                            String text = args[4];
                                            for (int idx = 5; idx < args.length; idx++) {
                                                text = (new StringBuffer()).append(text).append(" ").append(args[idx]).toString();
                                            }
                                            MotionScript timer;
                                            (timer = new MotionScript((new StringBuffer()).append("|").append(text).toString())).state = MotionScript.IDLE;
                                            timer.key = args[1];
                                            timer.stepStartTime = System.currentTimeMillis() + StringUtils.parseInt(args[2]);
                                            timer.delay = StringUtils.parseInt(args[3]);
                                            timer.stepStartTime -= timer.delay;
                                            addTimer(timer);
                                            return;
                                        } else if (args[0].equals("killtimer")) {
                                            // Only the first timer with this key is removed.
                                            killTimer(args[1]);
                                            return;
                                        } else {
                                            return;
                                        }
                                    }
                                }
                            }
                        }
                    }
                }
            }
        }
    }

    private void addTimer(MotionScript timer) {
        if (timers == null) timers = new Vector(3);
        timers.addElement(timer);
    }

    private void killTimer(String key) {
        if (timers != null) {
            for (int idx = 0; idx < timers.size(); idx++) {
                MotionScript timer;
                if ((timer = (MotionScript) timers.elementAt(idx)).key.equals(key)) {
                    timers.removeElementAt(idx);
                    return;
                }
            }
        }
    }

    private void tickTimers() {
        if (timers == null) {
            return;
        } else {
            for (int idx = 0; idx < timers.size(); idx++) {
                MotionScript timer;
                // Finished timers are released and removed, and idx-- keeps the next timer from
                // being skipped. Ready timers in state IDLE run their script before updating.
                if ((timer = (MotionScript) timers.elementAt(idx)).finished) {
                    timer.release();
                    timers.removeElement(timer);
                    idx--;
                } else if (timer.isReady()) {
                    if (timer.state == MotionScript.IDLE) runCommand(timer.script);
                    timer.update();
                }
            }
        }
    }

    public final void resetInput() {
        if (hero != null) hero.stop();
        // Stops the hero and clears all key flags so no held key carries over.
        GameCanvas.keyFlags = 0;
    }

    public final void forwardResize(int width, int height) {
        Enumeration enumeration = objects.elements();
        while (enumeration.hasMoreElements()) {
            ((Button) enumeration.nextElement()).setViewport(width, height);
        }
    }

    private String getEventCommand(int index) {
        // Returns null for an index outside 0..6, or before any event command is set.
        if (index >= 0 && index < 7 && eventCommands != null) {
            return eventCommands[index];
        }
        return null;
    }

    private void setEventCommand(String key, String value) {
        // The array is created on the first key found in GameManager.actionNames, and unknown keys
        // are ignored.
        for (int idx = 0; idx < 7; idx++) {
            if (GameManager.actionNames[idx].equals(key)) {
                if (eventCommands == null) eventCommands = new String[7];
                eventCommands[idx] = value;
                return;
            }
        }
        return;
    }

    public final boolean flushAndCheck() {
        boolean result = false;
        int notReady = 0;
        Enumeration enumeration = objects.elements();
        while (enumeration.hasMoreElements()) {
            if (!((Button) enumeration.nextElement()).isReady()) {
                notReady++;
            }
        }
        int size = objects.size();
        if (notReady == 0) {
            result = true;
            GameManager.setLoadingShown(false);
        } else if (size / notReady > 8) {
            result = true;
            GameManager.setLoadingShown(false);
        } else {
            GameManager.setLoadingShown(true);
        }
        return result;
    }
}
