/*
 * Tracks whether contacts have been imported, using an integer in local storage and a flag on the
 * server. markSent stores state 1 and then calls syncToServer, which pushes the flag. When the
 * stored state is anything else, syncToServer fetches the flag from the server instead. Replies
 * are handled on the main thread and written back to the store. Once the field holds 2, it
 * short-circuits all later reads, and failures are only logged, so the stored state is left for
 * the next sync.
 */
package com.telnero.ecard.framework.g;

import com.telnero.ecard.framework.util.Logger;
import com.telnero.ecard.framework.net.response.BodyResponse;
import com.telnero.ecard.framework.net.response.HeadResponse;
import com.telnero.ecard.framework.net.response.ListBody;
import com.telnero.ecard.framework.net.response.UserConfigListItem;

import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.functions.Consumer;
import io.reactivex.schedulers.Schedulers;

import java.util.List;

// Keeps the contact import state in sync between local storage and the server.
public class ContactImportManager {

    private static final String TAG = "ContactImportManager";

    private ContactImportStore store ;
    /**
     * Starts at -1, which falls into the default branch; once it is 2, currentState and
     * syncToServer stop reading the store.
     */
    private int state;//0:doing nothing; 1:markSent 2: synced

    public ContactImportManager() {
        state = -1;
        this.store = new ContactImportStore();
    }

    /**
     * Writes only the store; the field picks the value up in the next syncToServer.
     */
    private void setState(int state) {
        Logger.verbose(TAG, "setState:" + state);
        store.setContactState(state);
    }

    public void markSent() {
        Logger.verbose(TAG, "enter setSent");

        // Returning here keeps a synced state from being lowered back to 1.
        if (currentState() == 2) {
            Logger.verbose(TAG, "already sync");
            return;
        }

        // Has to be stored before syncToServer, which reads it back and takes the save branch.
        setState(1);
        syncToServer();
    }

    public void syncToServer() {
        Logger.verbose(TAG, "syncToServer");

        if(state != 2) {
            state = currentState();
        }

        switch (state) {
            // Covers 0, -1 and any unexpected stored value by asking the server whether contacts
            // were imported.
            default:
                getStateFromServer();
                break;

            // A failed save leaves 1 in the store, so the next call tries the save again.
            case 1:
                saveStateToServer();
                break;

            case 2:
                break;
        }
    }

    private void saveStateToServer() {
        Logger.verbose(TAG, "saveStateToServer");

        store.saveImportedFlag()
            .observeOn(AndroidSchedulers.mainThread())
            .subscribeOn(Schedulers.io())
            .subscribe(new Consumer<HeadResponse>() {
                @Override
                public void accept(HeadResponse response) throws Exception {
                    if (HeadResponse.isSuccessful(response)) {
                        Logger.verbose(TAG, "saveStateToServer succeeded");
                        // Only a successful response moves the state to 2, both in memory and in
                        // the store.
                        state = 2;
                        store.setContactState(state);
                    }
                }
            }, new Consumer<Throwable>() {
                @Override
                public void accept(Throwable throwable) throws Exception {
                    Logger.verbose(TAG, "saveStateToServer failed");
                    throwable.printStackTrace();
                }
            });
    }

    private void getStateFromServer() {
        Logger.verbose(TAG, "getStateFromServer");

        store.fetchImportedFlag()
            .observeOn(AndroidSchedulers.mainThread())
            .subscribeOn(Schedulers.io())
            .subscribe(new Consumer<BodyResponse<ListBody<UserConfigListItem>>>() {
                @Override
                public void accept(BodyResponse<ListBody<UserConfigListItem>> response) throws Exception {
                    // Replies with a nonzero head status, zero numfound, or an empty list change
                    // nothing.
                    if (response.getHead() != null && response.getHead().getStatus() == 0) {
                        ListBody<UserConfigListItem> listData = response.getBody();
                        if (listData != null && listData.getNumfound() > 0 && listData.getList() != null) {
                            List<UserConfigListItem> listItems = listData.getList();
                            if (listItems.size() > 0) {
                                UserConfigListItem item = listItems.get(0);
                                String value = item.getOptvalue();
                                // Only the first item's value counts: "1" maps to 2, anything else
                                // to 0.
                                if ("1".equals(value)) {
                                    state = 2;
                                } else {
                                    state = 0;
                                }

                                Logger.verbose(TAG, "getStateFromServer succeeded. value:" + value);
                                store.setContactState(state);
                            }
                        }
                    }
                }
            }, new Consumer<Throwable>() {
                @Override
                public void accept(Throwable throwable) throws Exception {
                    Logger.verbose(TAG, "getStateFromServer failed.");
                    throwable.printStackTrace();
                }
            });
    }

    /**
     * The in-memory 2 takes priority over the store; otherwise the stored value, or 0 if unset, is
     * returned.
     */
    private int currentState() {
        if(state == 2) {
            return 2;
        }

        return store.getContactState();
    }
}
