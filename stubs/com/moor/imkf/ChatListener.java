// Stand-in for the 7moor customer-service SDK's ChatListener (com.moor.imkf, not served); see IMChatManager.
package com.moor.imkf;

public interface ChatListener {
    void onSuccess();
    void onFailed();
    void onProgress();
}
