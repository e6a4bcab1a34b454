/*
 * Holds the content URIs of the messaging provider: one base authority and the table paths
 * appended to it, each built once when the interface is first used.
 */
package com.telnero.ecard.model.message.push;

import android.net.Uri;

public interface MessagingContract {
    /**
     * Every path URI below is this base with one segment appended, e.g. base plus "conversations".
     */
    Uri baseUri = Uri.parse("content://com.telnero.ecard.messaging.provider");

    interface ProviderPaths {
        Uri filesUri = Uri.withAppendedPath(baseUri, "files");
        Uri locationsUri = Uri.withAppendedPath(baseUri, "locations");

        //Conversation table
        Uri conversationsUri = Uri.withAppendedPath(baseUri, "conversations");
        //Message table
        Uri messagesUri = Uri.withAppendedPath(baseUri, "messages");
        /**
         * This URI and the two after it are further message paths, each using its own segment.
         */
        Uri messagesListUri = Uri.withAppendedPath(baseUri, "messages_list");
        Uri messagesListIdUri = Uri.withAppendedPath(baseUri, "messages_list_id");
        Uri messagesListIdentifyUri = Uri.withAppendedPath(baseUri, "messages_list_identify");
        //Attachment table
        Uri messageAttachmentsUri = Uri.withAppendedPath(baseUri, "message_attachments");
        //Contacts table
        Uri contactsMapUri = Uri.withAppendedPath(baseUri, "contacts_map");
    }
}
