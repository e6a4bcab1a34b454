package com.telnero.ecard.view.cards.activity;

import android.os.Bundle;
import android.support.v4.app.FragmentTransaction;

import com.telnero.ecard.R;
import com.telnero.ecard.framework.base.EventBusActivity;
import com.telnero.ecard.view.cards.detail.CardSearchFragment;

/**
 * Only hosts CardSearchFragment inside R.id.linearlayout of an otherwise empty layout. A new
 * fragment instance is added only when there is no saved instance state.
 */
public class CardSearchActivity extends EventBusActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_null_view);
        if (savedInstanceState == null) {
            CardSearchFragment cardSearchFragment = new CardSearchFragment();
            FragmentTransaction fragmentTransaction = getSupportFragmentManager().beginTransaction();
            fragmentTransaction.add(R.id.linearlayout, cardSearchFragment);
            fragmentTransaction.commit();
        }
    }
}
