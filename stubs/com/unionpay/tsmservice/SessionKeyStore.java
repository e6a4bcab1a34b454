// Stand-in for the UnionPay TSM add-on SDK's internal key holder (obfuscated in the app as
// com.unionpay.tsmservice.b.a_2): keeps the public key and the session key that the TSM answers
// hand to the app.
package com.unionpay.tsmservice;

public class SessionKeyStore {
    private static final SessionKeyStore INSTANCE = new SessionKeyStore();

    private String pubKey;
    private String sessionKey;

    public static SessionKeyStore getInstance() {
        return INSTANCE;
    }

    public synchronized void setPublicKey(String pubKey) {
        this.pubKey = pubKey;
    }

    public synchronized void setSessionKey(String sessionKey) {
        this.sessionKey = sessionKey;
    }
}
