// Stand-in for the 7moor customer-service SDK's MessageDao (com.moor.imkf, not served): the
// chat's message store, kept in memory for the life of the process. See IMChatManager.
package com.moor.imkf.db.dao;

import com.moor.imkf.model.entity.FromToMessage;

import java.util.ArrayList;
import java.util.List;

public class MessageDao {

    /** Messages per page of getMessages. */
    public static final int PAGE_SIZE = 15;

    private static final MessageDao INSTANCE = new MessageDao();

    /** Oldest first. */
    private final List<FromToMessage> messages = new ArrayList<>();

    public static MessageDao getInstance() {
        return INSTANCE;
    }

    /** The newest page * PAGE_SIZE messages, newest first. */
    public synchronized List<FromToMessage> getMessages(int page) {
        List<FromToMessage> result = new ArrayList<>();
        for (int i = messages.size() - 1; i >= 0 && result.size() < page * PAGE_SIZE; i--) {
            result.add(messages.get(i));
        }
        return result;
    }

    public synchronized void insertMessage(FromToMessage message) {
        if (!messages.contains(message)) {
            messages.add(message);
        }
    }

    public synchronized int getCount() {
        return messages.size();
    }
}
