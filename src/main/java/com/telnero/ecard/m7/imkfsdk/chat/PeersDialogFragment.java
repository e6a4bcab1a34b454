package com.telnero.ecard.m7.imkfsdk.chat;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.DialogInterface;
import android.os.Bundle;

import com.moor.imkf.IMChatManager;
import com.moor.imkf.OnSessionBeginListener;
import com.moor.imkf.model.entity.Peer;
import com.telnero.ecard.R;
import com.telnero.ecard.framework.util.Logger;

import java.util.List;

/**
 * Lets the user pick an agent group ("Peers" argument) and begins a session with it.
 */
public class PeersDialogFragment extends DialogFragment {

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        @SuppressWarnings("unchecked")
        final List<Peer> peers = (List<Peer>) getArguments().getSerializable("Peers");
        String[] names = new String[peers == null ? 0 : peers.size()];
        for (int i = 0; i < names.length; i++) {
            names[i] = peers.get(i).getId();
        }
        return new AlertDialog.Builder(getActivity())
                .setTitle(R.string.m7_choose_peer)
                .setItems(names, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        IMChatManager.getInstance().beginSession(peers.get(which).getId(), new OnSessionBeginListener() {
                            @Override
                            public void onSuccess() {
                                Logger.debug("PeersDialogFragment", "beginSession onSuccess");
                            }

                            @Override
                            public void onFailed() {
                                Logger.warning("PeersDialogFragment", "beginSession onFailed");
                            }
                        });
                    }
                })
                .create();
    }
}
