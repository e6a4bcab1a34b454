/*
 * Shows a panel of card kinds to add and turns a tap into the matching screen launch. onAttach
 * keeps the host activity, which must be a FunctionCardsActivity, and onDetach clears it.
 * onViewCreated routes every clickable view to onClick. onClick starts a camera, a card template
 * search, a bank card screen or a QR scanner, records an analytics event for the choice, and then
 * pops the back stack so the panel closes. Tapping the background or the close icon only closes
 * it.
 */
package com.telnero.ecard.view.functioncards.addcard;

import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.umeng.analytics.MobclickAgent;
import com.telnero.ecard.R;
import com.telnero.ecard.view.functioncards.activity.BankCardActivity;
import com.telnero.ecard.view.functioncards.activity.FunctionCardsActivity;
import com.telnero.ecard.view.functioncards.activity.SearchCardTemplateActivity;
import com.telnero.ecard.view.home.CardType;
import com.telnero.ecard.view.scan.catchphoto.activity.FunctionCardCameraActivity;
import com.telnero.ecard.view.scan.catchphoto.activity.IDCardCameraActivity;
import com.telnero.ecard.view.scan.utils.cameradialog.QRScanActivity;

public class AddFunctionCardFragment extends Fragment implements View.OnClickListener {
    /**
     * Host activity, set in onAttach and nulled in onDetach; the click handlers use it as the
     * Intent context, so they rely on the fragment being attached.
     */
    private FunctionCardsActivity activity;
    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // The cast throws ClassCastException if the fragment is added to any other activity type.
        activity = (FunctionCardsActivity)context;
    }

    private void startFunctionCardCamera(){
        // Opens the generic card camera with start mode 0 and the membership card type code as
        // extras.
        Intent intent = new Intent(activity, FunctionCardCameraActivity.class);
        intent.putExtra("function_card_start_mode", 0);
        intent.putExtra("function_card_type", CardType.MEMBERSHIP_CARD.getCode());
        startActivity(intent);
    }
    /**
     * Starts className with the card type code in the "function_card_bean_type" extra; the bank
     * option and the three template options share this path.
     */
    private void startCardActivity(Class<?> className,int type){
        Intent intent = new Intent(activity,className);
        intent.putExtra("function_card_bean_type", type);
        activity.startActivity(intent);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.activity_add_function_card, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        ImageView ivClose = (ImageView) view.findViewById(R.id.iv_close);
        TextView tvBank = (TextView) view.findViewById(R.id.tv_bank);
        TextView tvIdcard = (TextView) view.findViewById(R.id.tv_idcard);
        TextView tvOthers = (TextView) view.findViewById(R.id.tv_others);
        TextView tvHotel = (TextView) view.findViewById(R.id.tv_hotel);
        TextView tvAirplane = (TextView) view.findViewById(R.id.tv_airplane);
        TextView tvVip = (TextView) view.findViewById(R.id.tv_vip);
        TextView tvAddFromScanning = (TextView) view.findViewById(R.id.tv_add_from_scanning);
        View rootView = view.findViewById(R.id.root_view);
        Drawable drawable = getResources().getDrawable(R.drawable.add_icon_scanning_default);
        // setCompoundDrawables draws with the drawable's own bounds, so they are set here to two
        // thirds of the intrinsic size; e.g. a 60 x 60 icon is shown at 40 x 40.
        drawable.setBounds(0, 0, drawable.getIntrinsicWidth() * 2 / 3, drawable.getIntrinsicHeight() * 2 / 3);
        tvAddFromScanning.setCompoundDrawables(drawable, null, null, null);
        tvBank.setOnClickListener(this);
        tvIdcard.setOnClickListener(this);
        tvOthers.setOnClickListener(this);
        tvHotel.setOnClickListener(this);
        tvAirplane.setOnClickListener(this);
        tvVip.setOnClickListener(this);
        tvAddFromScanning.setOnClickListener(this);
        ivClose.setOnClickListener(this);
        // The root view also listens, so a tap outside the options closes the panel.
        rootView.setOnClickListener(this);
    }

    /**
     * Closes the panel by popping the back stack; popBackStack can throw IllegalStateException,
     * which is caught and logged so the click does not crash.
     */
    private void dismiss() {
    	if (getFragmentManager() != null){
    		try {
				getFragmentManager().popBackStack();
			} catch (IllegalStateException e) {
				e.printStackTrace();
			}
		}
	}
	@Override
    public void onClick(View v) {
    	// Each option launches its screen first and then records its analytics event, with the
    	// host activity as context.
    	switch (v.getId()) {
		case R.id.root_view:
			dismiss();
			break;
		case R.id.iv_close:
			dismiss();
			break;
		case R.id.tv_bank:
			startCardActivity(BankCardActivity.class,CardType.CREDIT_CARD.getCode());
			MobclickAgent.onEvent(activity,"WL0106");
			break;
		case R.id.tv_idcard:
			// ID cards go straight to the ID card camera with no extras.
			startActivity(new Intent(activity, IDCardCameraActivity.class));
			MobclickAgent.onEvent(activity,"WL0107");
			break;
		case R.id.tv_others:
			startFunctionCardCamera();
			MobclickAgent.onEvent(activity,"WL0108");
			break;
		case R.id.tv_hotel:
			startCardActivity(SearchCardTemplateActivity.class,CardType.HOTEL_CARD.getCode());
			MobclickAgent.onEvent(activity,"WL0103");
			break;
		case R.id.tv_airplane:
			startCardActivity(SearchCardTemplateActivity.class,CardType.FLIGHT_CARD.getCode());
			MobclickAgent.onEvent(activity,"WL0104");
			break;
		case R.id.tv_vip:
			startCardActivity(SearchCardTemplateActivity.class,CardType.MEMBERSHIP_CARD.getCode());
			MobclickAgent.onEvent(activity,"WL0105");
			break;
		case R.id.tv_add_from_scanning:
			// The QR scanner gets fixed start_mode and scanner_scan_type values.
			Intent intent = new Intent(activity, QRScanActivity.class);
			intent.putExtra("start_mode",1);
            intent.putExtra("scanner_scan_type",2);
            activity.startActivity(intent);
			MobclickAgent.onEvent(activity,"WL0109");
			break;
		default:
			break;
		}
    	// Runs after every case, so any tap, including one on an option, ends by closing the
    	// panel.
    	dismiss();
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // Drops the activity reference so the fragment keeps none after detaching.
        activity = null;
    }
}
