/*
 * send calls the listener's onSent at once, on the caller's thread.
 */
package ble.core.message;

public class MessageSender {
    public interface SendListener {
        default void onSent() {
        }
    }

    public void send(SendListener listener) {
        listener.onSent();
    }
}
