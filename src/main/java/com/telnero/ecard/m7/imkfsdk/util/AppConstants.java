package com.telnero.ecard.m7.imkfsdk.util;

/**
 * Settings of the online customer-service chat.
 */
public class AppConstants {
    /** The customer-service account's access id, given to IMChatManager.init. */
    public static String appKey = "YOUR_ACCESS_ID";
}
