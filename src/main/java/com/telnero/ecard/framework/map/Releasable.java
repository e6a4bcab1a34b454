package com.telnero.ecard.framework.map;

/**
 * Something held until a navigation request ends, then released once.
 */
public interface Releasable {
    void release();
}
