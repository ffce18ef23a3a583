/*
 * Holds one static Vector, initial capacity ten, shared globally.
 */
package unnamed;

import java.util.Vector;

public final class SharedList {
    public static Vector items = new Vector(10);
}
