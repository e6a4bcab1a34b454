// Stand-in for the corner record of the native business-card library (com.catchphoto.jni):
// the four corners of a card outline and the result code of the last native call.
package com.catchphoto.jni;

public class CardPoint implements Cloneable {

    private static final CardPoint INSTANCE = new CardPoint();

    public float leftupX;
    public float leftupY;
    public float leftdownX;
    public float leftdownY;
    public float rightupX;
    public float rightupY;
    public float rightdownX;
    public float rightdownY;
    public int result;

    public static CardPoint getinstance() {
        return INSTANCE;
    }

    @Override
    public Object clone() throws CloneNotSupportedException {
        return super.clone();
    }

    @Override
    public String toString() {
        return "CardPoint[(" + leftupX + "," + leftupY + ") (" + rightupX + "," + rightupY + ") ("
                + rightdownX + "," + rightdownY + ") (" + leftdownX + "," + leftdownY + ") result=" + result + "]";
    }
}
