package unnamed;

import javax.microedition.io.Connector;
import javax.wireless.messaging.MessageConnection;
import javax.wireless.messaging.TextMessage;

/**
 * Sends the SMS of a page's "sms" link (its sms_num and sms_text) and, once
 * it went out, submits the link's form to its action so the server learns
 * of it. If the SMS could not be sent, nothing further happens.
 */
public final class QueueWorker extends Thread {

    public Document document;
    private String number;
    private String text;

    public QueueWorker(String number, String text) {
        this.number = number;
        this.text = text;
    }

    public final void run() {
        MessageConnection connection = null;
        boolean sent = false;
        try {
            connection = (MessageConnection) Connector.open("sms://" + number);
            TextMessage message = (TextMessage) connection.newMessage(MessageConnection.TEXT_MESSAGE);
            message.setPayloadText(text);
            connection.send(message);
            sent = true;
        } catch (Exception e) {
            e.printStackTrace();
        }
        if (connection != null) {
            try {
                connection.close();
            } catch (Exception e) {
            }
        }
        if (sent) {
            document.browser.submit(document);
        }
    }
}
