package unnamed;

import java.util.Hashtable;

/**
 * Object-type descriptor (an "obj_" resource) and, in its static fields, the layout of the action slots and of the
 * entries of the "menuselect" world.
 */
public final class LayoutConfig {
    public static int shiftX = 0;
    public static int shiftY = -40;
    public static int auxDX = 60;
    public static int auxDY = 0;
    public static int textX = 30;
    public static int textY = 20;
    public static int textStyle = 0;

    public String kind;
    public String[] links;
    public int layer;
    public int width;
    public int height;
    public int boxX;
    public int boxY;
    public int scale;
    public int anchorPercentX;
    public int anchorPercentY;
    public int anchorOffsetX;
    public int anchorOffsetY;
    public int rangeX;
    public int rangeY;
    public int dragSlop;
    public int longPressRange;
    public int priority;
    public int lockCount;
    public int maxSpeedX;
    public int maxSpeedY;
    public int frictionX;
    public int frictionY;
    public int[] viewIds;
    public int[] viewX;
    public int[] viewY;
    public int[] viewStates;
    public int[] pointsX;
    public int[] pointsY;
    public Hashtable properties = new Hashtable();

    // Reads the descriptor; the buffer is left after the properties.
    public LayoutConfig(PackedBuffer buffer) {
        kind = buffer.readCString();
        if (kind.length() == 0) kind = null;
        layer = buffer.readVarInt();
        width = buffer.readScaledInt();
        height = buffer.readScaledInt();
        boxX = buffer.readScaledInt();
        boxY = buffer.readScaledInt();
        scale = buffer.readVarInt();
        anchorPercentX = buffer.readVarInt();
        anchorPercentY = buffer.readVarInt();
        anchorOffsetX = buffer.readScaledInt();
        anchorOffsetY = buffer.readScaledInt();
        rangeX = buffer.readScaledInt();
        rangeY = buffer.readScaledInt();
        dragSlop = buffer.readScaledInt();
        longPressRange = buffer.readScaledInt();
        priority = buffer.readVarInt();
        lockCount = buffer.readVarInt();
        maxSpeedX = buffer.readVarInt();
        maxSpeedY = buffer.readVarInt();
        frictionX = buffer.readVarInt();
        frictionY = buffer.readVarInt();
        int count = buffer.readVarInt();
        viewIds = new int[count];
        viewX = new int[count];
        viewY = new int[count];
        viewStates = new int[count];
        for (int i = 0; i < count; i++) {
            viewIds[i] = buffer.readVarInt();
            viewX[i] = buffer.readScaledInt();
            viewY[i] = buffer.readScaledInt();
            viewStates[i] = buffer.readVarInt();
        }
        count = buffer.readVarInt();
        if (count > 0) {
            pointsX = new int[count];
            pointsY = new int[count];
            for (int i = 0; i < count; i++) {
                pointsX[i] = buffer.readScaledInt();
                pointsY[i] = buffer.readScaledInt();
            }
        }
        count = buffer.readVarInt();
        for (int i = 0; i < count; i++) {
            String[] kv = StringUtils.split3(buffer.readCString(), "=", 1);
            if (kv[0].startsWith("Link")) {
                if (links == null) links = new String[5];
                int index = StringUtils.parseInt(kv[0].substring(4));
                if (index >= 0 && index < 5) links[index] = kv[1];
            } else {
                properties.put(kv[0], kv[1]);
            }
        }
    }
}
