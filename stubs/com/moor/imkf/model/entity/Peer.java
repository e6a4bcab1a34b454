// Stand-in for the 7moor customer-service SDK's Peer (com.moor.imkf, not served): an agent
// group that a session can be opened with. See IMChatManager.
package com.moor.imkf.model.entity;

import java.io.Serializable;

public class Peer implements Serializable {
    private final String id;

    public Peer(String id) {
        this.id = id;
    }

    public String getId() {
        return id;
    }
}
