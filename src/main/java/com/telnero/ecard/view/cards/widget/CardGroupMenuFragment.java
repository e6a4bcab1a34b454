/*
 * Bottom menu for one card group, offering rename, moving contacts into the group, delete and
 * cancel. newInstance stores the group in the arguments under "GroupBean", and onCreateView reads
 * it back, wires the items to onClick and adjusts them to the group's state. Each choice pops the
 * fragment off the back stack, reports an action code to MenuListener when one is set, and logs an
 * analytics event. While resumed, the fragment is registered on the Otto bus, where a Marker2
 * event also closes the menu.
 */
package com.telnero.ecard.view.cards.widget;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.TextView;

import com.umeng.analytics.MobclickAgent;
import com.telnero.ecard.R;
import com.telnero.ecard.model.cards.ContactCardsModel;
import com.telnero.ecard.model.cards.group.CardGroup;
import com.telnero.ecard.model.event.BusProvider;
import com.telnero.ecard.model.event.Marker2;
import com.squareup.otto.Subscribe;

public class CardGroupMenuFragment extends Fragment implements View.OnClickListener {

	private View menuView;
	
	private ContactCardsModel cardsModel;

	private MenuListener listener;

	private CardGroup group = null;
	
	public static CardGroupMenuFragment newInstance(CardGroup group) {
		CardGroupMenuFragment fragment = new CardGroupMenuFragment();
		Bundle arguments = new Bundle();
		arguments.putSerializable("GroupBean", group);
		fragment.setArguments(arguments);
		return fragment;
	}
	
	public static interface MenuListener {
		/**
		 * 用户重命名分组回调<br>
		 * 用户移动好友到当前分组回调<br>
		 * 用户删除当前分组回调<br>
		 * @param action
		 * 1,用户重命名分组
		 * 2,用户移动好友到当前分组
		 * 3,用户删除当前分组
		 */
		void onMenuAction(int action);
	}
	
	/**
	 * Attaches the exit animation to the menu panel and pops the back stack, so the menu only
	 * closes if it was added with addToBackStack.
	 */
	private void dismissMenu() {
		Animation animation = AnimationUtils.loadAnimation(getActivity(), R.anim.menu_from_bottom_out);
		menuView.setAnimation(animation);
		getFragmentManager().popBackStack();
	}
	
	public void setListener(MenuListener listener) {
		this.listener = listener;
	}
	
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		// Taps on the outer parent area close the menu just like the cancel item.
		case R.id.card_menu_parent:
		case R.id.card_list_menu_cancel:
			// 用户取消操作或者点击
			dismissMenu();
			break;
		case R.id.card_list_menu_edit_name:
			// 用户重命名分组
			dismissMenu();
			// The menu is dismissed before the listener call; with no listener set, it still
			// closes but reports nothing.
			if (listener != null) {
				listener.onMenuAction(1);
			}
			// Group type 0 logs a different event id than other types; the move item uses the same
			// split.
			if (group.getType() == 0) {
				MobclickAgent.onEvent(getActivity(), "GP07-103");
			} else {
				MobclickAgent.onEvent(getActivity(), "GP0304");
			}

			break;
		case R.id.card_list_menu_move_people:
			// 用户移动好友到当前分组
			dismissMenu();
			if (listener != null) {
				listener.onMenuAction(2);
			}
			if (group.getType() == 0) {
				MobclickAgent.onEvent(getActivity(), "GP07-104");
			} else {
				MobclickAgent.onEvent(getActivity(), "GP0305");
			}
			
			break;
		case R.id.card_list_menu_delete_group:
			// 用户删除当前分组
			dismissMenu();
			if (listener != null) {
				listener.onMenuAction(3);
			}
			MobclickAgent.onEvent(getActivity(), "GP0306");
			break;
		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.fragment_card_group_detail_menu, container, false);
		view.findViewById(R.id.card_menu_parent).setOnClickListener(this);
		view.findViewById(R.id.card_list_menu_edit_name).setOnClickListener(this);
		View addView = view.findViewById(R.id.card_list_menu_move_people);
		addView.setOnClickListener(this);
		View deleteView = view.findViewById(R.id.card_list_menu_delete_group);
		deleteView.setOnClickListener(this);
		view.findViewById(R.id.card_list_menu_cancel).setOnClickListener(this);
		menuView = view.findViewById(R.id.card_menu);
		
		cardsModel = new ContactCardsModel(getActivity().getApplicationContext());
		
		if (getArguments() != null) {
			group = (CardGroup) getArguments().getSerializable("GroupBean");
		}
		// When the group holds no cards, the move item is greyed out and its listener removed, so
		// tapping it no longer reaches onClick.
		if (group != null && group.getCount() == 0) {
			((TextView) view.findViewById(R.id.card_list_menu_move_people_text)).setTextColor(getResources().getColor(R.color.gray));
			addView.setOnClickListener(null);
		}
		// For groups of type 0 the delete item is hidden, so this menu offers no delete for them.
		if (group.getType() == 0) {
			deleteView.setVisibility(View.GONE);
		}
		return view;
	}

	@Subscribe
	public void onMainMenuEvent(Marker2 event) {
		dismissMenu();
	}

	@Override
	public void onPause() {
		super.onPause();
		// Unregistering here and registering in onResume keeps the Otto calls paired; Otto rejects
		// unregistering an object that is not registered.
		BusProvider.getBus().unregister(this);
		MobclickAgent.onPause(getActivity());
	}
	
	@Override
	public void onResume() {
		super.onResume();
		BusProvider.getBus().register(this);
		MobclickAgent.onResume(getActivity());
	}
}
