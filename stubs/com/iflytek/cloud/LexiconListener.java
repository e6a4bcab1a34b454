/* Stand-in for the iFlytek speech SDK's LexiconListener: told when a word list has been taken in. */
package com.iflytek.cloud;

public interface LexiconListener {
    void onLexiconUpdated(String lexiconId, SpeechError error);
}
