package com.telnero.ecard.m7.imkfsdk.chat.adapter;

import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.moor.imkf.model.entity.FromToMessage;
import com.telnero.ecard.R;
import com.telnero.ecard.m7.imkfsdk.chat.ChatActivity;
import com.telnero.ecard.m7.imkfsdk.chat.holder.ChatItemTag;
import com.telnero.ecard.m7.imkfsdk.chat.listener.ChatItemClickListener;
import com.telnero.ecard.m7.imkfsdk.util.MediaPlayerManager;
import com.telnero.ecard.m7.imkfsdk.view.VoiceAnimImageView;

import java.util.List;

/**
 * The chat list: the user's messages on the right, the agent's on the left. A voice message plays
 * on click (its animation runs while it plays), and a failed message is resent on a click of its
 * warning icon. The list is the activity's own and changes in place.
 */
public class ChatAdapter extends BaseAdapter {
    private final ChatActivity activity;
    private final List<FromToMessage> messages;
    private final ChatItemClickListener clickListener;
    /** The position of the voice message that is playing, or -1. */
    public int playingPosition = -1;

    public ChatAdapter(ChatActivity activity, List<FromToMessage> messages) {
        this.activity = activity;
        this.messages = messages;
        this.clickListener = new ChatItemClickListener(activity, "default_online_service_identity_id");
    }

    public void setPlayingPosition(int position) {
        playingPosition = position;
    }

    public void stopVoicePlaying() {
        MediaPlayerManager.getInstance().stop();
        playingPosition = -1;
    }

    @Override
    public int getCount() {
        return messages.size();
    }

    @Override
    public Object getItem(int position) {
        return messages.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View row = convertView != null ? convertView
                : LayoutInflater.from(activity).inflate(R.layout.kf_chat_row, parent, false);
        FromToMessage message = messages.get(position);
        boolean fromAgent = "1".equals(message.userType);
        ((LinearLayout) row).setGravity(fromAgent ? Gravity.START : Gravity.END);

        TextView content = (TextView) row.findViewById(R.id.chat_row_content);
        VoiceAnimImageView voice = (VoiceAnimImageView) row.findViewById(R.id.chat_row_voice);
        ImageView failed = (ImageView) row.findViewById(R.id.chat_row_failed);
        ProgressBar sending = (ProgressBar) row.findViewById(R.id.chat_row_sending);

        if ("2".equals(message.msgType)) {
            content.setVisibility(View.GONE);
            voice.setVisibility(View.VISIBLE);
            voice.setText(message.voiceSecond + "\"");
            voice.setVoiceFrom(fromAgent);
            voice.setTag(new ChatItemTag(message, position, 2));
            voice.setOnClickListener(clickListener);
            if (position == playingPosition) {
                voice.startVoicePlay();
            } else {
                voice.stopVoicePlay();
            }
        } else {
            voice.setVisibility(View.GONE);
            content.setVisibility(View.VISIBLE);
            content.setText(message.message);
        }

        boolean mine = !fromAgent;
        failed.setVisibility(mine && "false".equals(message.sendState) ? View.VISIBLE : View.GONE);
        failed.setTag(new ChatItemTag(message, position, 4));
        failed.setOnClickListener(clickListener);
        sending.setVisibility(mine && "sending".equals(message.sendState) ? View.VISIBLE : View.GONE);
        return row;
    }
}
