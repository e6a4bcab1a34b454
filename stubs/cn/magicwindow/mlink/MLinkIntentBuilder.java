/* Stand-in for MagicWindow's MLinkIntentBuilder: opens the given activity for a routed link. */
package cn.magicwindow.mlink;

import android.content.Context;
import android.content.Intent;

public class MLinkIntentBuilder {
    public static void buildIntent(Context context, Class<?> activity) {
        Intent intent = new Intent(context, activity);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(intent);
    }
}
