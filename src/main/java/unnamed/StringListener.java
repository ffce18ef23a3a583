/*
 * Callback interface that receives a single String through accept.
 */
package unnamed;

public interface StringListener {
    public void accept(String str);
}
