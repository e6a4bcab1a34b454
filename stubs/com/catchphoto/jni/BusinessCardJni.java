// Stand-in for the native business-card library (com.catchphoto.jni). There is no native code
// here, so no card outline is ever found and the image on disk is passed through unchanged.
package com.catchphoto.jni;

public class BusinessCardJni {

    private static final BusinessCardJni INSTANCE = new BusinessCardJni();

    public static BusinessCardJni getInstance() {
        return INSTANCE;
    }

    /** Size of the image that the next getBCardQuad call reads; no native code is here to use it. */
    public void setImageWH(int width, int height) {
    }

    /** Finds no card outline in the image: 0, where the callers take 1 as found. */
    public int getBCardQuad(String path) {
        return 0;
    }

    /**
     * Leaves the image file as it is and gives back a copy of the corners it was handed, with
     * result 0 (nothing corrected).
     */
    public CardPoint getCardImage(int width, int height, String path, CardPoint points, int degree) {
        CardPoint out = new CardPoint();
        if (points != null) {
            out.leftupX = points.leftupX;
            out.leftupY = points.leftupY;
            out.leftdownX = points.leftdownX;
            out.leftdownY = points.leftdownY;
            out.rightupX = points.rightupX;
            out.rightupY = points.rightupY;
            out.rightdownX = points.rightdownX;
            out.rightdownY = points.rightdownY;
        }
        out.result = 0;
        return out;
    }
}
