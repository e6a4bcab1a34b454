// Stand-in for the 7moor customer-service SDK's InitListener (com.moor.imkf, not served); see IMChatManager.
package com.moor.imkf;

public interface InitListener {
    void oninitSuccess();
    void onInitFailed();
}
