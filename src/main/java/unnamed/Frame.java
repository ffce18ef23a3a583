package unnamed;

public final class Frame {

    public byte[] pixels;
    public int width;
    public int height;
    public byte flags;
    
    public Frame() {
    }
}
