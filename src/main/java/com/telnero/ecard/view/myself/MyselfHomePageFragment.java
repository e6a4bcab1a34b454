package com.telnero.ecard.view.myself;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.telnero.ecard.R;
import com.telnero.ecard.framework.api.TokenServiceManager;
import com.telnero.ecard.framework.messaging.fragment.BaseFragment;
import com.telnero.ecard.framework.util.Logger;
import com.telnero.ecard.model.bean.ItemEntity;
import com.telnero.ecard.model.cards.MyCardModel;
import com.telnero.ecard.model.login.LoginModel;
import com.telnero.ecard.view.cards.activity.CardGroupActivity;
import com.telnero.ecard.view.functioncards.activity.FunctionCardsActivity;
import com.telnero.ecard.view.home.QRCodeActivity;
import com.telnero.ecard.view.myself.activity.MyOrangeActivity;
import com.telnero.ecard.view.myself.activity.MyOrangeSettingActivity;
import com.telnero.ecard.view.myself.activity.UnlockGesturePasswordActivity;
import com.telnero.ecard.view.myself.util.LockPatternUtils;
import com.telnero.ecard.view.myself.util.SpUtils;
import com.telnero.ecard.view.settings.activity.OraSettingActivity;
import com.telnero.ecard.view.wallets.activity.WalletActivity;

/**
 * The "Myself" tab of MainTabActivity: the account's phone, whether a MyOrange device is bound, and the
 * ways on to my card's QR code, the card groups, the card bag, the device, VIP and the settings (where the user logs out).
 */
public class MyselfHomePageFragment extends BaseFragment implements View.OnClickListener {

    private static final String TAG = "MyselfHomePageFragment";

    /**
     * The host hears when this tab has its views.
     */
    public interface HomeTabListener {
        void onFragmentCreated();
    }

    private TextView phoneView;
    private TextView bindStatusView;

    @Override
    protected View createView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_myself_home, container, false);
        phoneView = (TextView) rootView.findViewById(R.id.myself_phone);
        bindStatusView = (TextView) rootView.findViewById(R.id.myself_bind_status);
        rootView.findViewById(R.id.myself_qr_code).setOnClickListener(this);
        rootView.findViewById(R.id.myself_group).setOnClickListener(this);
        rootView.findViewById(R.id.myself_card_bag).setOnClickListener(this);
        rootView.findViewById(R.id.myself_device).setOnClickListener(this);
        rootView.findViewById(R.id.myself_vip).setOnClickListener(this);
        rootView.findViewById(R.id.myself_settings).setOnClickListener(this);
        return rootView;
    }

    @Override
    protected void initViews(Bundle savedInstanceState) {
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        if (activity instanceof HomeTabListener) {
            ((HomeTabListener) activity).onFragmentCreated();
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        ItemEntity account = LoginModel.getAccountInfo(activity);
        phoneView.setText(account.getMPhone());
        refreshBindStatus();
    }

    @Override
    public void refresh() {
        // Back on the home screen closes it, as on the card case tab.
        activity.finish();
    }

    /**
     * True when this instance has lost its view or its host, so the host must put a new one in its
     * place.
     */
    public boolean initDispatcher() {
        return isDetached() || (isAdded() && getView() == null);
    }

    /**
     * Shows whether a MyOrange device is bound, by the serial number the binding stores.
     */
    public void refreshBindStatus() {
        if (bindStatusView == null) {
            return;
        }
        String snId = SpUtils.getConnectDeviceSnId(activity);
        Logger.debug(TAG, "refreshBindStatus bound = " + !TextUtils.isEmpty(snId));
        bindStatusView.setText(TextUtils.isEmpty(snId) ? R.string.myself_device_unbound : R.string.myself_device_bound);
    }

    /**
     * Opens the card groups, as the card case tab does.
     */
    public void onGroupClick() {
        if (!isAdded()) {
            return;
        }
        startActivity(new Intent(activity, CardGroupActivity.class));
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.myself_qr_code:
                Intent intent = new Intent(activity, QRCodeActivity.class);
                intent.putExtra("card_bean", new MyCardModel(activity).getMyCard());
                intent.putExtra("clientID_event", LoginModel.getAccountInfo(activity).getMUserName());
                startActivity(intent);
                break;
            case R.id.myself_group:
                onGroupClick();
                break;
            case R.id.myself_card_bag:
                // the card-bag lock (button status 3) asks first, as the bag itself does on resume; the unlock screen opens the bag
                LockPatternUtils lock = LockPatternUtils.getInstance(activity);
                if (lock.getButtonStatus() == LockPatternUtils.LOCK_TYPE_THREE && lock.isTypeThreeNeedLock()) {
                    startActivity(new Intent(activity, UnlockGesturePasswordActivity.class).putExtra("is_door", true));
                } else {
                    startActivity(new Intent(activity, FunctionCardsActivity.class));
                }
                break;
            case R.id.myself_device:
                if (TextUtils.isEmpty(SpUtils.getConnectDeviceSnId(activity))) {
                    startActivity(new Intent(activity, MyOrangeActivity.class));
                } else {
                    startActivity(new Intent(activity, MyOrangeSettingActivity.class));
                }
                break;
            case R.id.myself_vip:
                startActivity(new Intent(activity, WalletActivity.class)
                        .putExtra("token", TokenServiceManager.getAccessToken()).putExtra("value", 1));
                break;
            case R.id.myself_settings:
                startActivity(new Intent(activity, OraSettingActivity.class));
                break;
            default:
                break;
        }
    }
}
