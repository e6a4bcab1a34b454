/*
 * Handles taps on chat list rows by reading the ChatItemTag each row view carries. A type 2 tag
 * toggles voice playback through the shared MediaPlayerManager and the adapter's playingPosition,
 * which marks the playing row and is set back to -1 when playback is stopped or ends. A type 4 tag
 * asks the activity to resend the tagged message.
 */
package com.telnero.ecard.m7.imkfsdk.chat.listener;

import android.view.View;

import com.moor.imkf.model.entity.FromToMessage;
import com.telnero.ecard.framework.BaseApplication;
import com.telnero.ecard.framework.util.Logger;
import com.telnero.ecard.m7.imkfsdk.chat.ChatActivity;
import com.telnero.ecard.m7.imkfsdk.chat.adapter.ChatAdapter;
import com.telnero.ecard.m7.imkfsdk.chat.holder.ChatItemTag;
import com.telnero.ecard.m7.imkfsdk.util.MediaPlayerManager;

public class ChatItemClickListener implements View.OnClickListener {

    private ChatActivity activity;

    public ChatItemClickListener(ChatActivity activity, String identityId) {
        super();
        this.activity = activity;
    }

    @Override
    public void onClick(View v) {

        // Every clickable row view must carry a ChatItemTag; a view without one leaves chatItemTag
        // null and the next line throws.
        ChatItemTag chatItemTag = (ChatItemTag) v.getTag();
        final FromToMessage content = chatItemTag.message;
        switch (chatItemTag.type) {
            case 2:
                // 语音消息：点击正在播放的条目则停止，否则播放该条语音
                if (content != null ) {
                    final MediaPlayerManager manager = MediaPlayerManager.getInstance();
                    final ChatAdapter adapter = activity.getAdapter();
                    // Any clip is stopped first, so two clips never overlap, and a tap on the
                    // playing row acts purely as a stop.
                    if (manager.isPlaying()) manager.stop();
                    // Example: with row 5 playing, a tap on row 5 stops it and sets -1; a tap on
                    // row 3 stops row 5's clip, plays row 3 and marks 3.
                    if (adapter.playingPosition == chatItemTag.position) {
                        adapter.playingPosition = -1;
                        adapter.notifyDataSetChanged();
                    } else {
                        // Set before play so the mark clears and rows redraw when this clip
                        // finishes on its own.
                        manager.setPlayCompleteListener(new MediaPlayerManager.PlayCompleteListener() {
                            @Override
                            public void onPlayComplete() {
                                adapter.playingPosition = -1;
                                adapter.notifyDataSetChanged();
                            }
                        });
                        manager.play(chatItemTag.message.filePath, false);
                        adapter.setPlayingPosition(chatItemTag.position);
                        adapter.notifyDataSetChanged();
                    }
                }
                break;
            case 4:
                // 发送失败的消息：重新发送
                Logger.debug("ChatListClickListener", "onClick  resendMsg  : " + chatItemTag.position);
                // The resend happens only while BaseApplication.locationUpdated is true; otherwise
                // the tap is just logged.
                if (BaseApplication.locationUpdated){
                    activity.resendMessage(content);
                }
                break;
            default:
                break;
        }
    }
}
