/*
 * Holds static host and port strings for several server environments. When the "ecard.server"
 * system property is set, it replaces the hosted addresses, and the default API and post ports
 * become empty strings.
 */
package com.telnero.ecard.framework.net;

import com.telnero.ecard.framework.util.Logger;

/**ServerNetConfigure
 *
 */
public class ServerConfig {

    /**
     * The default ends in a colon, so a port string can follow it directly.
     */
    public static String awsApiBase = System.getProperty("ecard.server", "https://api.server.example:");
    /**
     * With the property set, this is empty and the override must hold the full address; otherwise
     * it is "443".
     */
    public static String awsApiPort = System.getProperty("ecard.server") == null ? "443" : "";

    public static String devHost = System.getProperty("ecard.server", "dev.server.example");
    public static String devPort = "";

    public static String lanHost = "192.168.30.191";
    public static String lanPort = "";

    public static String lanHostSecondary = "192.168.30.17";
    public static String lanPortSecondary = "5123";


    public static String lanHostTertiary = "192.168.30.191";
    public static String lanPortTertiary = "";

    public static String awsWwwUrl = System.getProperty("ecard.server", "https://www.server.example");
    public static String awsWwwPort = "";
    public static String awsPostUrl = System.getProperty("ecard.server", "http://post.server.example");
    /**
     * Unlike awsApiPort, this value includes its own leading colon.
     */
    public static String postPort = System.getProperty("ecard.server") == null ? ":8080" : "";

    static {
        // Runs once, when the class is first initialised.
        Logger.info("ServerNetConfigure", "aws server");
    }
}
