/* Stand-in for MagicWindow's MagicWindowSDK: there is no MagicWindow service to set up. */
package cn.magicwindow;

public class MagicWindowSDK {
    public static void initSDK(MWConfiguration configuration) {
    }
}
