/* Stand-in for the iFlytek speech SDK's ContactManager: reads the names of the phone's contacts (none without the
 * READ_CONTACTS permission) and reports them, one a line, to the listener on the main Looper. */
package com.iflytek.cloud.util;

import android.content.Context;
import android.database.Cursor;
import android.os.Handler;
import android.os.Looper;
import android.provider.ContactsContract;

public class ContactManager {
    public interface ContactListener {
        void onContactQueryFinish(String contactInfos, boolean changeFlag);
    }

    private final Context context;
    private final ContactListener listener;

    private ContactManager(Context context, ContactListener listener) {
        this.context = context.getApplicationContext();
        this.listener = listener;
    }

    public static ContactManager createManager(Context context, ContactListener listener) {
        return new ContactManager(context, listener);
    }

    public void asyncQueryAllContactsName() {
        new Handler(Looper.getMainLooper()).post(() -> {
            StringBuilder names = new StringBuilder();
            try (Cursor c = context.getContentResolver().query(ContactsContract.Contacts.CONTENT_URI,
                    new String[] {ContactsContract.Contacts.DISPLAY_NAME}, null, null, null)) {
                while (c != null && c.moveToNext()) {
                    names.append(c.getString(0)).append('\n');
                }
            } catch (RuntimeException e) {
                names.setLength(0);
            }
            listener.onContactQueryFinish(names.toString(), true);
        });
    }
}
