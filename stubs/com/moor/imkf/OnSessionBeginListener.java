// Stand-in for the 7moor customer-service SDK's OnSessionBeginListener (com.moor.imkf, not served); see IMChatManager.
package com.moor.imkf;

public interface OnSessionBeginListener {
    void onSuccess();
    void onFailed();
}
