package com.telnero.ecard.framework.pushmanager;

import java.util.HashMap;
import java.util.Map;

/**
 * A fresh, empty parameter map for one push-token upload.
 */
public class RequestParamsHolder {

    public static Map<String, String> create() {
        return new HashMap<String, String>();
    }
}
