package geometry;

public class Rect2 {
    public final int left;
    public final int top;
    /**
     * Only right and bottom can change after construction; left and top keep their constructor
     * values.
     */
    public int right;
    public int bottom;

    /**
     * Stores the given corner coordinates as they are, without reordering them.
     *
     * @param x1 The X point of the first corner of the rectangle
     * @param y1 The Y point of the first corner of the rectangle
     * @param x2 The X point of the second corner of the rectangle
     * @param y2 The Y point of the second corner of the rectangle
     */
    public Rect2(int x1, int y1, int x2, int y2) {
        left = x1;
        top = y1;
        right = x2;
        bottom = y2;
    }

}
