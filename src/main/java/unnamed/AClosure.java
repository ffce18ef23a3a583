package unnamed;

public final class AClosure {

    public int offsetX;
    public int offsetY;


    public AClosure() {
    }
}
