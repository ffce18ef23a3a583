package unnamed;

public final class CacheEntry {

    public byte[] data;
    public int value;
    public int recordId;
    public byte storeIndex;
    
    public CacheEntry() {
    }
}
