package unnamed;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;

import javax.microedition.rms.RecordStore;

/**
 * The player's account: user id, password and sound settings, kept in the
 * record store "Account" and read back at the next start.
 */
public final class Account {

    public int userId = 0;
    public String password = "";
    public boolean musicOn = true;
    public boolean soundOn = true;
    public String session;

    public Account() {
        try {
            RecordStore store = RecordStore.openRecordStore("Account", true);
            if (store.getNumRecords() > 0) {
                DataInputStream in = new DataInputStream(new ByteArrayInputStream(store.getRecord(1)));
                userId = in.readInt();
                password = in.readUTF();
                musicOn = in.readBoolean();
                soundOn = in.readBoolean();
                in.close();
            }
            store.closeRecordStore();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public final void save() {
        try {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            DataOutputStream out = new DataOutputStream(bytes);
            out.writeInt(userId);
            out.writeUTF(getPassword());
            out.writeBoolean(musicOn);
            out.writeBoolean(soundOn);
            out.close();
            byte[] data = bytes.toByteArray();
            RecordStore store = RecordStore.openRecordStore("Account", true);
            try {
                if (store.getNumRecords() > 0) {
                    store.setRecord(1, data, 0, data.length);
                } else {
                    store.addRecord(data, 0, data.length);
                }
            } finally {
                store.closeRecordStore();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public final String getPassword() {
        return password == null ? "" : password;
    }

    public final void setSession(String session) {
        this.session = session;
    }
}
