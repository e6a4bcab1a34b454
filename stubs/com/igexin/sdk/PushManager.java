/* Stand-in for the GeTui push SDK's PushManager (no push server here). Once initialized and given the app's
 * GTIntentService subclass, it hands that service this install's client id (made once, kept in shared preferences).
 * A test or the stand-in server pushes a message with the static deliver(context, payload): while push is on, it
 * starts the app's GTIntentService subclass, which gets it through onReceiveMessageData like a real push. */
package com.igexin.sdk;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

import java.util.UUID;
import java.util.concurrent.atomic.AtomicInteger;

public class PushManager {
    private static final PushManager INSTANCE = new PushManager();
    private static final AtomicInteger TASKS = new AtomicInteger();

    private volatile boolean initialized;
    private volatile Class<? extends GTIntentService> intentService;

    public static PushManager getInstance() {
        return INSTANCE;
    }

    public <T extends Service> void initialize(Context context, Class<T> userServiceClass) {
        initialized = true;
        sendClientId(context);
    }

    public <T extends GTIntentService> void registerPushIntentService(Context context, Class<T> userIntentService) {
        intentService = userIntentService;
        sendClientId(context);
    }

    public boolean isPushTurnedOn(Context context) {
        return initialized;
    }

    public void stopService(Context context) {
        initialized = false;
    }

    public boolean bindAlias(Context context, String alias) {
        return initialized;
    }

    public boolean unBindAlias(Context context, String alias, boolean isSelf) {
        return initialized;
    }

    public boolean sendFeedbackMessage(Context context, String taskId, String messageId, int actionId) {
        return initialized && taskId != null && messageId != null;
    }

    /** Pushes one message to the app; false when push is off or no GTIntentService subclass is registered. */
    public static boolean deliver(Context context, byte[] payload) {
        Class<? extends GTIntentService> target = INSTANCE.intentService;
        if (!INSTANCE.initialized || target == null) {
            return false;
        }
        Intent intent = new Intent(context, target);
        intent.putExtra(GTIntentService.EXTRA_PAYLOAD, payload);
        intent.putExtra(GTIntentService.EXTRA_TASK_ID, "task-" + TASKS.incrementAndGet());
        intent.putExtra(GTIntentService.EXTRA_MESSAGE_ID, UUID.randomUUID().toString().replace("-", ""));
        return context.startService(intent) != null;
    }

    private void sendClientId(Context context) {
        if (!initialized || intentService == null) {
            return;
        }
        SharedPreferences prefs = context.getSharedPreferences("getui_stub", Context.MODE_PRIVATE);
        String clientId = prefs.getString("clientid", null);
        if (clientId == null) {
            clientId = UUID.randomUUID().toString().replace("-", "");
            prefs.edit().putString("clientid", clientId).apply();
        }
        Intent intent = new Intent(context, intentService);
        intent.putExtra(GTIntentService.EXTRA_CLIENT_ID, clientId);
        context.startService(intent);
    }
}
