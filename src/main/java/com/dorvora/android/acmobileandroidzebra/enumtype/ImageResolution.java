/*
 * Two constants each report a fixed width and height: 640 by 480 and 1024 by 768, both at a 4:3
 * ratio. Each constant must override both abstract getters.
 */
package com.dorvora.android.acmobileandroidzebra.enumtype;

public enum ImageResolution {
    SIZE_640x480 {
        @Override
        public int getWidth() {
            return 640;
        }

        @Override
        public int getHeight() {
            return 480;
        }
    },
    SIZE_1024x768 {
        @Override
        public int getWidth() {
            return 1024;
        }

        @Override
        public int getHeight() {
            return 768;
        }
    }

    ;

    public abstract int getWidth();

    public abstract int getHeight();

}
