/*
 * Holds a pair of integer x and y offsets and nothing else.
 */
package unnamed;

public final class Marker {

    public int offsetX;
    public int offsetY;


    public Marker() {
    }
}
