/*
 * Lets the user pick the category of a newly captured card, then opens the matching edit screen.
 * Nine radio buttons sit in three RadioGroups, and onCheckedChanged clears the other groups so the
 * three act as one choice; it then writes the chosen type into the shared functionCard bean as its
 * module. The bean comes from the intent or is built from front and back picture paths. Bus
 * subscriptions made in onResume finish the screen on a close event and keep the newest card info
 * event, which is applied to the bean only on the generic edit path.
 */
package com.telnero.ecard.view.functioncards.activity;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;

import com.telnero.ecard.R;
import com.telnero.ecard.framework.util.Logger;
import com.telnero.ecard.framework.view.dialog.OraDialog;
import com.telnero.ecard.model.bean.FunctionCardBean;
import com.telnero.ecard.model.event.RxBus;
import com.telnero.ecard.view.functioncards.Utils.FunctionCardType;
import com.telnero.ecard.view.functioncards.bus.event.CardCloseEvent;
import com.telnero.ecard.view.functioncards.bus.event.CardInfoEvent;

import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.Disposable;
import io.reactivex.functions.Consumer;

public class CameraCardTypeChoiceActivity extends SwipeBackBaseActivity implements View.OnClickListener, CompoundButton.OnCheckedChangeListener {

    private TextView nextView;
    private RadioGroup firstGroup;
    private RadioGroup secondGroup;
    private RadioGroup thirdGroup;

    private RadioButton foodButton;
    private RadioButton shoppingButton;
    private RadioButton fitnessButton;
    private RadioButton medicalButton;
    private RadioButton bankButton;
    private RadioButton airlineButton;
    private RadioButton hotelButton;
    private RadioButton credentialButton;
    private RadioButton othersButton;

    private Disposable finishSubscription;
    private Disposable updateSubscription;

    private FunctionCardBean functionCard;
    /**
     * Holds the newest CardInfoEvent from the bus, or null if none has arrived. It is read only
     * when Next leads to the generic edit screen.
     */
    CardInfoEvent latestEvent;

    /**
     * Clears a group unless its checked button is the one just checked. For example, with button A
     * checked in one group and button B then checked in another, the first group's checked id is
     * A, not B, so it is cleared while B stays. clearCheck fires onCheckedChanged with false,
     * which that method ignores.
     */
    private void uncheckOtherGroup(RadioGroup radioGroup, int id) {
        if (radioGroup.getCheckedRadioButtonId() != id) {
            radioGroup.clearCheck();
        }
    }

    /**
     * Copies the name and both picture paths from the event onto the bean, overwriting them even
     * where the event holds null. A null event leaves the bean as it is.
     */
    private void onCardUpdate(CardInfoEvent params) {
        Logger.error("CameraCardTypeChoice", "update event:" + params);
        if (params != null) {
            functionCard.setCardname(params.getCardName());
            functionCard.setPicpathb(params.getPicPathB());
            functionCard.setPicpatha(params.getPicPathA());
        }
    }

    /**
     * Passes the bean with start mode 1. It uses startActivity, not startActivityForResult, so
     * this screen gets no answer back, though a CardCloseEvent on the bus can still finish it.
     */
    private void startEditActivity(Class<?> activityClass) {
        Intent intent = new Intent(this, activityClass);
        intent.putExtra("function_card_edit_start_mode", 1);
        intent.putExtra("function_card_bean", functionCard);
        startActivity(intent);
    }

    private void initViews() {

        nextView = (TextView) findViewById(R.id.tv_next);
        ImageView backView = (ImageView) findViewById(R.id.iv_back);
        firstGroup = (RadioGroup) findViewById(R.id.first_group);
        secondGroup = (RadioGroup) findViewById(R.id.second_group);
        thirdGroup = (RadioGroup) findViewById(R.id.third_group);

        foodButton = (RadioButton) findViewById(R.id.cb_food);
        shoppingButton = (RadioButton) findViewById(R.id.cb_shopping);
        fitnessButton = (RadioButton) findViewById(R.id.cb_fitness);
        medicalButton = (RadioButton) findViewById(R.id.cb_medical);
        bankButton = (RadioButton) findViewById(R.id.cb_bank);
        airlineButton = (RadioButton) findViewById(R.id.cb_airline);
        hotelButton = (RadioButton) findViewById(R.id.cb_hotel);
        credentialButton = (RadioButton) findViewById(R.id.cb_credential);
        othersButton = (RadioButton) findViewById(R.id.cb_others);


        nextView.setOnClickListener(this);
        backView.setOnClickListener(this);

        // All nine buttons share this activity as their one check listener.
        foodButton.setOnCheckedChangeListener(this);
        shoppingButton.setOnCheckedChangeListener(this);
        fitnessButton.setOnCheckedChangeListener(this);
        medicalButton.setOnCheckedChangeListener(this);
        bankButton.setOnCheckedChangeListener(this);
        airlineButton.setOnCheckedChangeListener(this);
        hotelButton.setOnCheckedChangeListener(this);
        othersButton.setOnCheckedChangeListener(this);
        credentialButton.setOnCheckedChangeListener(this);
    }


    private void showExitDialog() {
        OraDialog.Builder builder = new OraDialog.Builder(this);

        View view = View.inflate(this, R.layout.ora_dialog_content_layout, null);
        builder.setCustomView(view);
        TextView textView = (TextView) view.findViewById(R.id.dialog_message);
        textView.setText(getString(R.string.card_info_save_cancel_text));
        builder.setPositiveButton(R.string.ok,
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        finish();
                    }
                });

        builder.setNegativeButton(R.string.cancel, null);
        builder.create(true).show();
    }

    /**
     * Returns the type of the first checked button in a fixed order, or 0 when none is checked.
     * The bank button maps to the credit card type, and the others button to the membership type.
     */
    private int getSelectedCardType() {
        int module = 0;

        if (foodButton.isChecked()) {
            module = FunctionCardType.CATE_CARD.toInt();
        } else if (fitnessButton.isChecked()) {
            module = FunctionCardType.GYM_CARD.toInt();
        } else if (shoppingButton.isChecked()) {
            module = FunctionCardType.SHOPPING_CARD.toInt();
        } else if(airlineButton.isChecked()) {
            module = FunctionCardType.FLIGHT_CARD.toInt();
        } else if (medicalButton.isChecked()) {
            module = FunctionCardType.HEALTH_CARD.toInt();
        } else if (bankButton.isChecked()) {
            module = FunctionCardType.CREDIT_CARD.toInt();
        } else if (hotelButton.isChecked()) {
            module = FunctionCardType.HOTEL_CARD.toInt();
        } else if (othersButton.isChecked()) {
            module = FunctionCardType.MEMBERSHIP_CARD.toInt();
        }else if (credentialButton.isChecked()) {
            module = FunctionCardType.IDENTIFICATION_CARD.toInt();
        }
        return module;
    }

    /**
     * Back asks for confirmation instead of leaving at once.
     */
    @Override
    public void onBackPressed() {

        showExitDialog();
    }

    @Override
    public void onCheckedChanged(CompoundButton compoundButton, boolean b) {
        // Only checks matter here; the unchecks caused by clearCheck pass b as false and are
        // skipped. Next is enabled on the first check, and nothing here disables it again.
        if (b) {
            if(!nextView.isEnabled()) {
                nextView.setEnabled(true);
            }
            uncheckOtherGroup(firstGroup,  compoundButton.getId());
            uncheckOtherGroup(secondGroup, compoundButton.getId());
            uncheckOtherGroup(thirdGroup, compoundButton.getId());
            functionCard.setModule(getSelectedCardType());
        }
    }

    @Override
    public void onClick(View view) {
        // Bank and credential choices have their own edit screens. Every other category goes to
        // the shared screen, after the latest card info event is applied to the bean.
        if (view.getId() == R.id.tv_next) {
            com.umeng.analytics.MobclickAgent.onEvent(this, "MM03_201");
            if (bankButton.isChecked()) {
                startEditActivity(BankTemplateActivity.class);
            } else if (credentialButton.isChecked()) {
                startEditActivity(IDCardEditActivity.class);
            } else {
                onCardUpdate(latestEvent);
                startEditActivity(HotelAndAirTravelEditActivity.class);
            }
        } else if (view.getId() == R.id.iv_back) {

            showExitDialog();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_camera_card_type);
        initViews();
        // A bean in the extras wins. Otherwise a new bean holds only the front and back paths, and
        // the user's choice sets its module later.
        FunctionCardBean cardBean =
                (FunctionCardBean) getIntent().getSerializableExtra("function_card_bean");
        if (cardBean != null) {
            functionCard = cardBean;
        } else {
            String pathA = getIntent().getStringExtra("function_card_front");

            String pathB = getIntent().getStringExtra("function_card_back");
            Logger.error("CameraCardTypeChoice", "pathA:" + pathA + " pathB:" + pathB);
            functionCard = new FunctionCardBean();
            functionCard.setPicpatha(pathA);
            functionCard.setPicpathb(pathB);
        }
    }

    /**
     * Subscriptions are kept through onPause and disposed only here.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (finishSubscription != null && !finishSubscription.isDisposed()) {
            finishSubscription.dispose();
        }
        if (updateSubscription != null && !updateSubscription.isDisposed()) {
            updateSubscription.dispose();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Disposing before each resubscribe keeps at most one subscription per event type across
        // repeated resumes.
        if (finishSubscription != null && !finishSubscription.isDisposed()) {
            finishSubscription.dispose();
        }
        // Events are delivered on the main thread, with errors not delayed and a buffer of 128.
        // Any CardCloseEvent finishes this screen.
        finishSubscription = RxBus.getInstance().ofType(CardCloseEvent.class)
                .subscribeOn(AndroidSchedulers.mainThread())
                .observeOn(AndroidSchedulers.mainThread(), false, 128)
                .subscribe(new Consumer<CardCloseEvent>() {
                               @Override
                               public void accept(CardCloseEvent cardCloseEvent) throws Exception {
                                   CameraCardTypeChoiceActivity.this.finish();
                               }
                           });

        if (updateSubscription != null && !updateSubscription.isDisposed()) {
            updateSubscription.dispose();
        }
        // Only stores the newest info event; onCardUpdate applies it to the bean when Next is
        // pressed.
        updateSubscription = RxBus.getInstance().ofType(CardInfoEvent.class)
                .subscribeOn(AndroidSchedulers.mainThread())
                .observeOn(AndroidSchedulers.mainThread(), false, 128)
                .subscribe(new Consumer<CardInfoEvent>() {
                               @Override
                               public void accept(CardInfoEvent event) throws Exception {
                                   latestEvent = event;
                                   Logger.error("CameraCardTypeChoice", "receive post data:" + latestEvent);
                               }
                           });
    }
}
