package com.telnero.ecard.model.device.type;

/**
 * Kinds of device an account can be logged in on (the login check's "login_device_type").
 */
public class Constants {
    public static final int DEVICE_TYPE_ANDROID = 1;
    public static final int DEVICE_TYPE_IOS = 2;
    public static final int DEVICE_TYPE_PC = 3;
}
