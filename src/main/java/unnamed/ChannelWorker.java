package unnamed;

/**
 * The thread of the channel-3 connection: sends what is queued in its
 * ChannelSender.
 */
public final class ChannelWorker extends Thread {

    private ChannelSender sender;

    public ChannelWorker(ChannelSender sender) {
        this.sender = sender;
    }

    public final void run() {
        while (true) {
            sender.flush();
            DeviceInfo.sleep(ConnectionThread.intervalMs);
        }
    }
}
