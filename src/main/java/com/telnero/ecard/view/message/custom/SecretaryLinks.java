/*
 * Builds the secretary page address from the host and base path inherited from ApiClient; callers
 * append the type value.
 */
package com.telnero.ecard.view.message.custom;

import com.telnero.ecard.framework.net.ApiClient;

public class SecretaryLinks extends ApiClient {
    public static final String secretaryUrl = SecretaryLinks.baseHost + SecretaryLinks.basePath + "/h5/News/secretary?type=";
}
