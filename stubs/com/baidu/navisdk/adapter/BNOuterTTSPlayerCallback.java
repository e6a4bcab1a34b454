/* Stand-in for the Baidu navigation SDK's BNOuterTTSPlayerCallback: the app's text-to-speech hooks for guidance. The stand-in guidance speaks nothing, so it never calls them. */
package com.baidu.navisdk.adapter;

public interface BNOuterTTSPlayerCallback {
    int getTTSState();

    int playTTSText(String text, int type);

    void phoneCalling();

    void phoneHangUp();

    void initTTSPlayer();

    void releaseTTSPlayer();

    void stopTTS();

    void resumeTTS();

    void pauseTTS();
}
