package unnamed;

import javax.microedition.io.Connector;
import javax.microedition.io.Datagram;
import javax.microedition.io.DatagramConnection;

/**
 * The channel-3 connection: sends each framed packet as one datagram to
 * host:port.
 */
public final class ChannelSender extends OutputQueue {

    private String address;
    private DatagramConnection connection;

    public ChannelSender(int id, String host, String port) {
        connectionId = id;
        address = "datagram://" + host + ":" + port;
    }

    public final void handle(Object o) {
        PackedBuffer pb = (PackedBuffer) o;
        pb.stamp();
        byte[] data = pb.copyBody();
        try {
            if (connection == null) {
                connection = (DatagramConnection) Connector.open(address);
            }
            Datagram datagram = connection.newDatagram(data, data.length);
            connection.send(datagram);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
