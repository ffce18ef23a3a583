/*
 * Stand-in interface for the JSR-120 Wireless Messaging API, an API no
 * registry serves: called members only.
 */
package javax.wireless.messaging;

public interface Message {
}
