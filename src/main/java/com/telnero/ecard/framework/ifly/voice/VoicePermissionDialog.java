/*
 * Shows a two-button dialog saying voice search needs a permission, built on a shared layout with
 * its top area shown and its image hidden. The positive button opens the system settings screen in
 * a new task. When the constructor's mode is 1, both buttons also call stopVoice on the given
 * search view, and the view is used in no other case.
 */
package com.telnero.ecard.framework.ifly.voice;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import com.telnero.ecard.R;
import com.telnero.ecard.framework.util.Logger;
import com.telnero.ecard.framework.view.dialog.OraDialog;
import com.telnero.ecard.framework.view.search.OraVoiceSearchView;

public class VoicePermissionDialog {

    private Context context;
    /**
     * Only the value 1 makes either button call stopVoice; any other mode leaves the search view
     * untouched.
     */
    private int searchMode = 0;
    private boolean voiceEnabled = true;
    private OraVoiceSearchView voiceSearchView;

    public VoicePermissionDialog(Context mContext, int mode, OraVoiceSearchView view) {
        context = mContext;
            searchMode = mode;
        voiceSearchView = view;
        Logger.debug("VoicePermissionDialog"
                , "初始化");
    }

    public void show () {
        Logger.debug("VoicePermissionDialog", "RecordingDialog   权限");
        OraDialog.Builder builder = new OraDialog.Builder(context);
        View layout = View.inflate(context, R.layout.fujitsu_scanner_err_dialog_default, null);
        TextView msgView = (TextView) layout.findViewById(R.id.dialog_message);
        View top = layout.findViewById(R.id.message_view_top);
        // The message row is shown and its image hidden, so the layout shows only the text.
        top.setVisibility(View.VISIBLE);
        View messageImg = layout.findViewById(R.id.message_img);
        messageImg.setVisibility(View.GONE);

        builder.setCustomView(layout);
        ((TextView)layout.findViewById(R.id.dialog_message)).setText(R.string.search_permission_content);
        ((TextView)layout.findViewById(R.id.dialog_message)).setMaxLines(2);


        builder.setPositiveButton(R.string.search_permission_ok, new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {
                Intent intent = new Intent();
                intent.setAction("android.settings.SETTINGS");
                // The new-task flag lets startActivity work even when the stored context is not an
                // Activity.
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                context.startActivity(intent);
                if (searchMode == 1) {
                    voiceSearchView.stopVoice();
                }
            }
        });
        builder.setNegativeButton(R.string.search_permission_no, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // Uses the same mode check as the positive button, but opens no settings screen.
                if (VoicePermissionDialog.this.searchMode == 1) {
                    voiceSearchView.stopVoice();
                }
            }
        });
        OraDialog dialog = builder.create(false);
        dialog.show();
    }
}
