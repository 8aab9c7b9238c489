/*
 * Immutable width and height pair with value equality, so two instances of equal size compare
 * equal and hash alike.
 */
package com.dorvora.android.acmobileandroidzebra.exoplayer;

/**
 * Represents the resolution (width and height) of the media content.
 */
final class Resolution {

    //==============================================================================================
    // Constructors
    //==============================================================================================

    Resolution(int width, int height) {
        this.width = width;
        this.height = height;
    }

    //==============================================================================================
    // Getters & Setters
    //==============================================================================================

    private final int width;
    private final int height;

    public int getHeight() {
        return height;
    }

    public int getWidth() {
        return width;
    }

    //==============================================================================================
    // Public Methods
    //==============================================================================================

    @Override
    public boolean equals(Object object) {
        if (object == null) {
            return false;
        }

        if (this == object) {
            return true;
        }

        if (!(object instanceof Resolution)) {
            return false;
        }

        Resolution that = (Resolution)object;

        // Equal only when both dimensions match, which keeps equals consistent with hashCode.
        return this.width == that.width && this.height == that.height;
    }

    @Override
    public int hashCode() {
        // Rotates width by 16 bits and XORs in height. For 1920x1080, 1920<<16 is 125829120 and
        // 1920>>>16 is 0, so XOR with 1080 gives 125830200.
        return (this.width << 16 | this.width >>> 16) ^ this.height;
    }

    @Override
    public String toString() {
        // Gives, for example, "1920x1080".
        return width + "x" + height;
    }

}
