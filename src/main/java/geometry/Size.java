/*
 * Immutable width and height pair with value equality, a hash that mixes both fields, text such as
 * 1920x1080, and ordering by area.
 */
package geometry;

import kotlin.jvm.internal.Intrinsics;

public final class Size implements Comparable {

    public final int width;
    public final int height;

    // Orders sizes by their area
    @Override
    public int compareTo(Object other) {
        Size another = (Size) other;
        Intrinsics.checkNotNullParameter(another, "another");
        // The sign of the area difference gives the order: 4x5 against 2x8 returns 20 - 16 = 4.
        // Sizes of different shape but equal area compare as 0.
        return this.width * this.height - another.width * another.height;
    }

    public Size(int width, int height) {
        this.width = width;
        this.height = height;
    }

    @Override
    public boolean equals(Object obj) {
        if (obj != null) {
            if (this == obj) {
                return true;
            } else {
                return obj instanceof Size && this.width == ((Size) obj).width && this.height == ((Size) obj).height;
            }
        }
        return false;
    }

    @Override
    public int hashCode() {
        // Swaps the 16-bit halves of width, then XORs in height: width 1 becomes 65536, so 1x2
        // hashes to 65538.
        return (this.width << 16 | this.width >>> 16) ^ this.height;
    }

    @Override
    public String toString() {
        return "" + this.width + 'x' + this.height;
    }
}
