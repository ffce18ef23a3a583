/*
 * Keeps cached resource data in MIDP record stores, with an in-memory index of five parallel
 * arrays that map a key's type and number to a list store, a record ID and an int value. open must
 * run first: it loads the index from record 1 of the "Store" store and opens the list stores, or
 * on any failure deletes them all and starts empty. addEntry and getEntry use findEntry, which
 * reports a hit through the shared currentEntry. Every index change sets dirty so that save writes
 * the index back. Record store work is synchronized on the "Store" literal, which the language
 * interns, so all such blocks share one lock.
 */
package unnamed;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;

import javax.microedition.rms.RecordStore;

public final class RecordStoreManager {

    /**
     * Number of list stores, named "StoreList_0" onward; a key's store is its number modulo this
     * count.
     */
    public static int storeCount = 10;
    public static RecordStore mainStore;
    public static RecordStore[] listStores;
    /**
     * Set on any index change and cleared by save; a failed save sets it again so the next save
     * retries.
     */
    public static boolean dirty = false;

    // number of entries in the index
    public static int recordCount = 0;
    /**
     * Parallel arrays: slot i of each describes the same entry, and only the first recordCount
     * slots are live.
     */
    private static byte[] keyTypes;
    private static int[] keyIds;
    private static byte[] storeIndexes;
    private static int[] recordIds;
    private static int[] values;

    /**
     * Single shared result object. Each successful lookup overwrites it, so callers must use its
     * fields before the next lookup.
     */
    public static CacheEntry currentEntry = new CacheEntry();

    public static void open() {
        try {
            synchronized ("Store") {
                mainStore = RecordStore.openRecordStore("Store", true);
                if (mainStore != null) {
                    int numRecords = mainStore.getNumRecords();
                    if (numRecords > 0) {
                        // Record 1 holds the index: an entry count, then for each entry a type
                        // byte, key int, store byte, record ID int and value int. This is the
                        // layout save writes.
                        byte[] data = mainStore.getRecord(1);
                        ByteArrayInputStream s1 = new ByteArrayInputStream(data);
                        DataInputStream s2 = new DataInputStream(s1);
                        recordCount = s2.readInt();
                        // Leaves 100 spare slots beyond the loaded entries.
                        growArrays(recordCount + 100);
                        for (int i = 0; i < recordCount; i++) {
                            keyTypes[i] = s2.readByte();
                            keyIds[i] = s2.readInt();
                            storeIndexes[i] = s2.readByte();
                            recordIds[i] = s2.readInt();
                            values[i] = s2.readInt();
                        }
                        s2.close();
                        s1.close();
                    }
                    // Only the list stores stay open; save reopens the main store.
                    mainStore.closeRecordStore();
                }
                listStores = new RecordStore[storeCount];
                for (int i = 0; i < listStores.length; i++) {
                    listStores[i] = RecordStore.openRecordStore("StoreList_" + i, true);
                }
                System.out.println("TOTAL LOAD " + recordCount + " template");
            }
        } catch (Exception e) {
            e.printStackTrace();
            // -1 marks the failure for the recovery step below.
            recordCount = -1;
        }
        if (recordCount == -1) {
            // Recovery discards everything. The index is emptied and the main and list stores are
            // deleted, with errors ignored, and then empty list stores are created again.
            recordCount = 0;

            try {
                if (mainStore != null) {
                    try {
                        mainStore.closeRecordStore();
                    } catch (Exception notOpen) {
                    }
                    mainStore = null;
                    RecordStore.deleteRecordStore("Store");
                }
                if (listStores != null) {
                    for (int i = 0; i < listStores.length; i++) {
                        if (listStores[i] != null) {
                            listStores[i].closeRecordStore();
                            listStores[i] = null;
                            RecordStore.deleteRecordStore("StoreList_" + i);
                        }
                    }
                }
            } catch (Exception e) {
            }

            listStores = new RecordStore[storeCount];
            for (int i = 0; i < listStores.length; i++) {
                try {
                    listStores[i] = RecordStore.openRecordStore("StoreList_" + i, true);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
    }

    private static boolean findEntry(String key) {
        byte typeId = CachedResource.typeFromPrefix(key);
        int keyId = CachedResource.indexFromName(key);
        // A key whose number is not positive never matches.
        if (keyId > 0) {
            for (int i = 0; i < recordCount; i++) {
                if (keyTypes[i] == typeId && keyIds[i] == keyId) {
                    currentEntry.storeIndex = storeIndexes[i];
                    currentEntry.recordId = recordIds[i];
                    currentEntry.value = values[i];
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Copies the first recordCount entries into new arrays of newLen slots, so newLen must be at
     * least recordCount.
     */
    private static void growArrays(int newLen) {
        byte[] newKeyTypes = new byte[newLen];
        if (keyTypes != null) {
            for (int i = 0; i < recordCount; i++) {
                newKeyTypes[i] = keyTypes[i];
            }

        }
        keyTypes = newKeyTypes;

        int[] newKeyIds = new int[newLen];
        if (keyIds != null) {
            for (int i = 0; i < recordCount; i++) {
                newKeyIds[i] = keyIds[i];
            }

        }
        keyIds = newKeyIds;

        byte[] newStoreIndexes = new byte[newLen];
        if (storeIndexes != null) {
            for (int i = 0; i < recordCount; i++) {
                newStoreIndexes[i] = storeIndexes[i];
            }

        }
        storeIndexes = newStoreIndexes;

        int[] newRecordIds = new int[newLen];
        if (recordIds != null) {
            for (int i = 0; i < recordCount; i++) {
                newRecordIds[i] = recordIds[i];
            }

        }
        recordIds = newRecordIds;

        int[] newValues = new int[newLen];
        if (values != null) {
            for (int i = 0; i < recordCount; i++) {
                newValues[i] = values[i];
            }

        }
        values = newValues;


    }

    public static void addEntry(String key, int value, byte[] data) {
        if (keyIds == null) {
            growArrays(100);
        }
        // Grows when fewer than ten slots remain free; for example, 91 entries in 100 slots grow
        // the arrays to 116.
        if (recordCount > keyIds.length - 10) {
            growArrays(recordCount + 25);
        }
        // An existing key is replaced: its index entry is removed and its old record deleted. The
        // deletion uses the location findEntry left in currentEntry, which removeEntry does not
        // touch. Failures here are ignored.
        if (findEntry(key)) {
            try {
                removeEntry(key);
                synchronized ("Store") {
                    listStores[currentEntry.storeIndex].deleteRecord(currentEntry.recordId);
                }
            } catch (Exception e) {
            }
        }
        // The store comes from the number after the first underscore; for example, "x_23" goes to
        // store 23 % 10 = 3.
        byte storeIndex = (byte) (StringUtils.parseInt(key.substring(key.indexOf("_") + 1)) % storeCount);
        try {
            synchronized ("Store") {
                // The slot is filled before addRecord, but recordCount only grows after it
                // succeeds, so a failed add leaves the slot outside the live range.
                keyTypes[recordCount] = CachedResource.typeFromPrefix(key);
                keyIds[recordCount] = CachedResource.indexFromName(key);
                storeIndexes[recordCount] = storeIndex;
                values[recordCount] = value;
                recordIds[recordCount] = listStores[storeIndex].addRecord(data, 0, data.length);
                recordCount++;
                dirty = true;
            }
        } catch (Exception e) {
            System.out.println("ERROR ON ADD data in RMS " + storeIndex);
            e.printStackTrace();
        }
    }

    /**
     * Moves the last entry into the matched slot, so entry order is not kept. Only the first match
     * is removed, and the record data itself stays in its list store.
     */
    private static void removeEntry(String key) {
        byte typeId = CachedResource.typeFromPrefix(key);
        int keyId = CachedResource.indexFromName(key);

        for (int i = 0; i < recordCount; i++) {
            if (keyTypes[i] == typeId && keyIds[i] == keyId) {
                keyIds[i] = keyIds[recordCount - 1];
                keyTypes[i] = keyTypes[recordCount - 1];
                storeIndexes[i] = storeIndexes[recordCount - 1];
                recordIds[i] = recordIds[recordCount - 1];
                values[i] = values[recordCount - 1];
                recordCount--;
                dirty = true;
                return;
            }
        }
    }

    public static CacheEntry getEntry(String key) {
        if (findEntry(key)) {
            try {
                synchronized ("Store") {
                    // A store index outside the list store array gives null.
                    if (listStores.length > currentEntry.storeIndex && currentEntry.storeIndex >= 0) {
                        currentEntry.data = listStores[currentEntry.storeIndex].getRecord(currentEntry.recordId);
                        return currentEntry;
                    }
                }
            } catch (Exception e) {
                try {
                    synchronized ("Store") {
                    }
                } catch (Exception notClose) {
                    System.out.println("Error delete record store");
                }
                // A record that cannot be read is dropped from the index so later lookups miss it.
                removeEntry(key);
            }
        }
        return null;
    }

    public static void save() {
        if (!dirty) {
            return;
        } else {
            try {
                // Cleared before writing; the catch sets it back if the write fails.
                dirty = false;
                synchronized ("Store") {
                    mainStore = RecordStore.openRecordStore("Store", true);
                    // An existing index is replaced by deleting and recreating the store. The new
                    // index record is then again the first one, record ID 1, which open reads.
                    if (mainStore != null && mainStore.getNumRecords() > 0) {
                        mainStore.closeRecordStore();
                        RecordStore.deleteRecordStore("Store");
                        mainStore = RecordStore.openRecordStore("Store", true);
                    }
                    ByteArrayOutputStream byteStream = new ByteArrayOutputStream();
                    DataOutputStream recordStream = new DataOutputStream(byteStream);
                    System.out.println("SAVE all = " + recordCount);
                    recordStream.writeInt(recordCount);
                    for (int i = 0; i < recordCount; i++) {
                        recordStream.writeByte(keyTypes[i]);
                        recordStream.writeInt(keyIds[i]);
                        recordStream.writeByte(storeIndexes[i]);
                        recordStream.writeInt(recordIds[i]);
                        recordStream.writeInt(values[i]);
                    }
                    recordStream.flush();
                    byte[] data = byteStream.toByteArray();
                    mainStore.addRecord(data, 0, data.length);
                    recordStream.close();
                    byteStream.close();
                    mainStore.closeRecordStore();
                }
            } catch (Exception e) {
                e.printStackTrace();
                dirty = true;
                try {
                    mainStore.closeRecordStore();
                } catch (Exception notOpen) {
                }
            }
        }
    }
}
