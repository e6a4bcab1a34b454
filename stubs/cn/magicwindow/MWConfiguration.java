/* Stand-in for MagicWindow's MWConfiguration (the MagicWindow SDK is served by no registry here): settings that the plain stand-in does not use. */
package cn.magicwindow;

import android.content.Context;

public class MWConfiguration {
    public MWConfiguration(Context context) {
    }

    public MWConfiguration setLogEnable(boolean enable) {
        return this;
    }

    public MWConfiguration setSharePlatform(int platform) {
        return this;
    }
}
