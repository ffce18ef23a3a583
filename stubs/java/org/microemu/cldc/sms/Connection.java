/*
 * Stand-in for the phone's SMS sending (JSR-120's sms: protocol), which MicroEmulator 2.0.4 lacks. MicroEmulator's
 * Connector looks a protocol up by the name org.microemu.cldc.<protocol>.Connection, on its own class path.
 * Sending logs the number and the text. Called members only.
 */
package org.microemu.cldc.sms;

import javax.wireless.messaging.Message;
import javax.wireless.messaging.MessageConnection;
import javax.wireless.messaging.TextMessage;

import org.microemu.cldc.ClosedConnection;

public class Connection implements ClosedConnection, MessageConnection {

    private String number;

    public javax.microedition.io.Connection open(String name) {
        number = name.substring(name.indexOf("//") + 2);
        return this;
    }

    public Message newMessage(String type) {
        return new Text();
    }

    public void send(Message message) {
        System.out.println("SMS to " + number + ": " + ((Text) message).text);
    }

    public void close() {
    }

    static final class Text implements TextMessage {
        String text;

        public void setPayloadText(String data) {
            text = data;
        }
    }
}
