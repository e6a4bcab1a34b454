/*
 * Builds a single-choice dialog that lists friend cards, where at most one row is checked and the
 * confirm button works only while a row is checked. Builder.create inflates the layout, wraps the
 * list given to setFriends in FriendListAdapter, and wires up the clicks. setFriends and
 * setListener must come before create, because create reads both and the click handlers call the
 * listener directly. The selection is held twice, in the builder and in the adapter. Each list
 * click copies the builder's value into the adapter and rebinds every row from it.
 */
package com.telnero.ecard.view.cards.widget;

import android.app.Dialog;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.umeng.analytics.MobclickAgent;
import com.telnero.ecard.R;
import com.telnero.ecard.framework.BaseApplication;
import com.telnero.ecard.framework.util.StringUtils2;
import com.telnero.ecard.model.card.CardInfo;

import java.util.List;

public class MoveFriendDialog extends Dialog {

    public MoveFriendDialog(Context context, boolean cancelable, int themeResId) {
        super(context, themeResId);
        setCancelable(cancelable);
    }

    @Override
    public Window getWindow() {
        return super.getWindow();
    }

    @Override
    public void show() {
        super.show();
    }

    /**
     * Checks only the row whose position equals selectedPosition; -1 means no row is checked.
     */
    static class FriendListAdapter extends BaseAdapter {

        private Context context;
        private List<CardInfo> items;

        private int selectedPosition = -1;

        public FriendListAdapter(Context context, List<CardInfo> items) {
            this.context = context;
            this.items = items;
        }

        // 修改checkbox的状态
        public void setSelectedPosition(int position) {
            selectedPosition = position;
        }

        @Override
        public int getCount() {
            return items == null ? 0 : items.size();
        }

        @Override
        public Object getItem(int i) {
            return items.get(i);
        }

        @Override
        public long getItemId(int i) {
            return 0;
        }

        @Override
        public View getView(int position, View view, ViewGroup viewGroup) {

            // A fresh row is inflated on every call, so each rebind rebuilds the checkbox state
            // from selectedPosition alone.
            View item = LayoutInflater.from(context).inflate(R.layout.dialog_delete_card_move_friend_item, viewGroup, false);
            CheckBox checkBox = (CheckBox) item.findViewById(R.id.checkbox);
            ImageView imageView = (ImageView) item.findViewById(R.id.imageview);
            TextView textView = (TextView) item.findViewById(R.id.textview);
            CardInfo friendItem = items.get(position);

            // Any value other than this row's position, including -1, leaves the box unchecked.
            // For example, with selectedPosition 2 only row 2 shows checked.
            if (-1 == selectedPosition) {
                checkBox.setChecked(false);
            } else {
                if (selectedPosition == position) {
                    checkBox.setChecked(true);
                } else {
                    checkBox.setChecked(false);
                }
            }

            checkBox.setTag(position);

            String thumbnailPath = friendItem.getThumbImageLocalPath();
            if (StringUtils2.isBlank(thumbnailPath)) {
                thumbnailPath = friendItem.getNickname();
            }
            Glide.with(BaseApplication.getAppContext()).load("file://" + thumbnailPath).into(imageView);

            // Shows the note when it has text, otherwise the localized identity label, a space and
            // the card name.
            if (!StringUtils2.isBlank(friendItem.getNote())) {
                textView.setText(friendItem.getNote());
            }   else {
                textView.setText(context.getResources().getString(R.string.cards_move_friend_identity) + " " + friendItem.getName());
            }

            return item;
        }
    }

    public static class Builder {

        private MoveFriendDialog dialog;
        private Context context;
        private LinearLayout contentLayout;
        private Button confirmButton;
        private Button cancelButton;

        private ListView listView;
        private FriendListAdapter adapter;

        private List<CardInfo> friends;
        /**
         * Mirrors the adapter's selection and is -1 when nothing is checked. The click handler
         * owns it and pushes it to the adapter.
         */
        private int selectedPosition = -1;
        private SelectionListener listener;

        private int themeResId = R.style.CustomDialogFullscreen;

        public Builder(Context context) {
            this.context = context;
        }

        public Builder setListener(SelectionListener listener) {
            this.listener = listener;
            return this;
        }

        public Builder setFriends(List<CardInfo> friends) {
            this.friends = friends;
            return this;
        }

        public MoveFriendDialog create(boolean cancelable) {
            LayoutInflater inflater = (LayoutInflater) context.getApplicationContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            dialog = new MoveFriendDialog(context, cancelable, themeResId);
            View layout = inflater.inflate(R.layout.dialog_delete_card_move_friend, null);
            dialog.addContentView(layout, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));

            contentLayout = (LinearLayout) layout.findViewById(R.id.linearlayout_dialog);
            confirmButton = (Button) layout.findViewById(R.id.button_positive);
            cancelButton = (Button) layout.findViewById(R.id.button_negative);

            // Starts disabled because nothing is selected yet; only a row click enables it.
            confirmButton.setEnabled(false);

            listView = (ListView) layout.findViewById(R.id.listview);
            adapter = new FriendListAdapter(context, friends);
            listView.setAdapter(adapter);

            listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                    // Toggles based on the clicked row's current check state: an unchecked row
                    // becomes the selection, and a checked one clears it. For example, with row 2
                    // selected, tapping row 4 selects 4 and the rebind unchecks 2. Tapping row 2
                    // instead sends -1 and disables confirm.
                    CheckBox checkBox = (CheckBox) view.findViewById(R.id.checkbox);
                    boolean checkBoxValue = checkBox.isChecked();
                    checkBox.setChecked(!checkBoxValue);
                    if (!checkBoxValue) {
                        selectedPosition = position;
                        confirmButton.setEnabled(true);
                        confirmButton.setBackgroundResource(R.drawable.mo_btn_blue_default);
                        listener.onItemSelected(position);
                    }   else {
                        selectedPosition = -1;
                        confirmButton.setEnabled(false);
                        confirmButton.setBackgroundResource(R.drawable.button_move_friend_gray_radius);
                        listener.onItemSelected(-1);
                    }
                    // The adapter must get the new value before the notify, or the rebind would
                    // redraw the old selection.
                    adapter.setSelectedPosition(selectedPosition);
                    adapter.notifyDataSetChanged();
                }
            });

            // Tapping the outer container closes the dialog without telling the listener.
            contentLayout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    dialog.dismiss();
                }
            });

            confirmButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // onConfirmed carries no position, so the listener must keep the last value it
                    // got from onItemSelected.
                    listener.onConfirmed();
                    dialog.dismiss();
                }
            });

            cancelButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    dialog.dismiss();

                    // Only the cancel button records an analytics event, after dismissing.
                    MobclickAgent.onEvent(context, "MP01_1_n02");
                }
            });

            dialog.setCanceledOnTouchOutside(true);
            dialog.setContentView(layout);

            return dialog;
        }
    }

    /**
     * onItemSelected gets the row position, or -1 when the row is unchecked. onConfirmed fires
     * just before the dialog closes.
     */
    public interface SelectionListener {
        void onConfirmed();

        void onItemSelected(final int position);
    }
}
