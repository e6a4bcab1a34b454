// Stand-in for the 7moor customer-service SDK's OnConvertManualListener (com.moor.imkf, not served); see IMChatManager.
package com.moor.imkf;

public interface OnConvertManualListener {
    void onLine();
    void offLine();
}
