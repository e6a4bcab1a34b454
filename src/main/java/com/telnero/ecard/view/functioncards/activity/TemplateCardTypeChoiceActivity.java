/*
 * Lets the user pick one card category from buttons laid out over four radio groups, then opens
 * the matching template editor with a FunctionCardBean that collects the result. Checking a button
 * enables the next button, clears the checks in the other groups so only one category stays
 * selected, dims unchecked buttons and stores the category's type on the bean. Subscriptions
 * opened in onResume fill the bean from CardInfoEvent messages and finish the screen on
 * CardCloseEvent; onDestroy disposes them. Back and the close icon both ask for confirmation
 * before finishing.
 */
package com.telnero.ecard.view.functioncards.activity;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.RadioGroup;
import android.widget.TextView;

import com.umeng.analytics.MobclickAgent;
import com.telnero.ecard.R;
import com.telnero.ecard.framework.view.dialog.OraDialog;
import com.telnero.ecard.model.bean.FunctionCardBean;
import com.telnero.ecard.model.event.RxBus;
import com.telnero.ecard.view.functioncards.Utils.FunctionCardType;
import com.telnero.ecard.view.functioncards.bus.event.CardCloseEvent;
import com.telnero.ecard.view.functioncards.bus.event.CardInfoEvent;
import com.telnero.ecard.view.functioncards.widget.CategoryButton;

import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.Disposable;
import io.reactivex.functions.Consumer;

public class TemplateCardTypeChoiceActivity extends SwipeBackBaseActivity implements View.OnClickListener, CompoundButton.OnCheckedChangeListener {
    private RadioGroup firstRadioGroup, secondRadioGroup, thirdRadioGroup, fourthRadioGroup;
    private CategoryButton foodButton, shoppingButton, fitnessButton, medicalButton, bankButton,
                           airlineButton, hotelButton, othersButton;
    private TextView nextButton;
    private Disposable closeSubscription;
    private Disposable cardInfoSubscription;

    /**
     * Created in onCreate and filled in place: onCheckedChanged sets its module, and the
     * CardInfoEvent subscription copies card details into it. startEditor then passes it to the
     * editor as an extra.
     */
    private FunctionCardBean cardBean;


    /**
     * Called for all four groups with the newly checked button's id. In the group that holds that
     * button the checked id matches, so only its other buttons are dimmed. Every other group has
     * its check cleared and all of its buttons dimmed to alpha 0.2. A dimmed button regains full
     * alpha only when it is checked itself.
     */
    private void dimUnselectedButtons(RadioGroup group, int checkedBtnId) {
        //去除另外几个tab的check状态
        if (group.getCheckedRadioButtonId() != checkedBtnId) {
            group.clearCheck();
        }
        //非checked类型的图片变暗
        for (int i = 0; i < group.getChildCount(); i++) {
            CategoryButton cb = (CategoryButton) group.getChildAt(i);
            if (!cb.isChecked()) {
                cb.setAlpha(0.2f);
            }
        }
    }

    /**
     * Passes start mode 2 and the current bean to the editor; the bean already carries the module
     * chosen in onCheckedChanged.
     */
    private void startEditor(Class<?> editCls) {
        Intent intent = new Intent(this, editCls);
        int startMode = 2;
        intent.putExtra("function_card_edit_start_mode", startMode);
        intent.putExtra("function_card_bean", cardBean);
        startActivity(intent);
    }

    private void initViews() {
        ImageView closeButton = (ImageView) findViewById(R.id.iv_close);
        nextButton = (TextView) findViewById(R.id.tv_next);
        firstRadioGroup = (RadioGroup) findViewById(R.id.rg_first);
        secondRadioGroup = (RadioGroup) findViewById(R.id.rg_second);
        thirdRadioGroup = (RadioGroup) findViewById(R.id.rg_third);
        fourthRadioGroup = (RadioGroup) findViewById(R.id.rg_fourth);

        foodButton = (CategoryButton) findViewById(R.id.cb_food);
        shoppingButton = (CategoryButton) findViewById(R.id.cb_shopping);
        fitnessButton = (CategoryButton) findViewById(R.id.cb_fitness);
        medicalButton = (CategoryButton) findViewById(R.id.cb_medical);
        bankButton = (CategoryButton) findViewById(R.id.cb_bank);
        airlineButton = (CategoryButton) findViewById(R.id.cb_airline);
        hotelButton = (CategoryButton) findViewById(R.id.cb_hotel);
        othersButton = (CategoryButton) findViewById(R.id.cb_others);

        // Every category button reports to onCheckedChanged, and both the close and next views go
        // to onClick, so these two handlers take all input on this screen.
        closeButton.setOnClickListener(this);
        nextButton.setOnClickListener(this);
        foodButton.setOnCheckedChangeListener(this);
        shoppingButton.setOnCheckedChangeListener(this);
        fitnessButton.setOnCheckedChangeListener(this);
        medicalButton.setOnCheckedChangeListener(this);
        bankButton.setOnCheckedChangeListener(this);
        airlineButton.setOnCheckedChangeListener(this);
        hotelButton.setOnCheckedChangeListener(this);
        othersButton.setOnCheckedChangeListener(this);
    }

    /**
     * Asks before leaving: the positive button finishes this activity, while the negative button
     * has no listener and does not finish it.
     */
    private void showExitConfirm() {
        OraDialog.Builder builder = new OraDialog.Builder(this);
        View dialogView = View.inflate(this, R.layout.ora_dialog_content_layout, null);
        builder.setCustomView(dialogView);
        TextView messageView = (TextView) dialogView.findViewById(R.id.dialog_message);
        messageView.setText(getString(R.string.card_info_save_cancel_text));

        builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                finish();
            }
        });
        builder.setNegativeButton(R.string.cancel, null);
        builder.create(true).show();
    }

    /**
     * Checks the buttons in a fixed order and returns the type of the first checked one, so the
     * order matters only if more than one is checked. Returns 0 when none is checked. Note the
     * mapping: food gives CATE_CARD and others gives MEMBERSHIP_CARD.
     */
    private int getSelectedCardType() {
        int type = 0;

        if (foodButton.isChecked()) {
            type = FunctionCardType.CATE_CARD.toInt();
        } else if (fitnessButton.isChecked()) {
            type = FunctionCardType.GYM_CARD.toInt();
        } else if (shoppingButton.isChecked()) {
            type = FunctionCardType.SHOPPING_CARD.toInt();
        } else if (airlineButton.isChecked()) {
            type = FunctionCardType.FLIGHT_CARD.toInt();
        } else if (medicalButton.isChecked()) {
            type = FunctionCardType.HEALTH_CARD.toInt();
        } else if (bankButton.isChecked()) {
            type = FunctionCardType.CREDIT_CARD.toInt();
        } else if (hotelButton.isChecked()) {
            type = FunctionCardType.HOTEL_CARD.toInt();
        } else if (othersButton.isChecked()) {
            type = FunctionCardType.MEMBERSHIP_CARD.toInt();
        }

        return type;
    }

    @Override
    public void onBackPressed() {
        // Back never finishes directly; it goes through the same confirmation as the close icon.
        showExitConfirm();
    }

    @Override
    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        // Unchecks also arrive here when dimUnselectedButtons clears another group, and they are
        // ignored; only the newly checked button drives the update.
        if (isChecked) {
            nextButton.setEnabled(true);
            buttonView.setAlpha(1.0f);
            dimUnselectedButtons(firstRadioGroup, buttonView.getId());
            dimUnselectedButtons(secondRadioGroup, buttonView.getId());
            dimUnselectedButtons(thirdRadioGroup, buttonView.getId());
            dimUnselectedButtons(fourthRadioGroup, buttonView.getId());

            // Example: checking bank sets the module to the value of CREDIT_CARD.
            cardBean.setModule(getSelectedCardType());
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.iv_close:
                showExitConfirm();
                break;
            case R.id.tv_next:
                MobclickAgent.onEvent(this, "MM0401");

                // Bank uses its own template editor; every other category, including others, uses
                // the shared hotel-and-flight editor.
                if (bankButton.isChecked()) {
                    startEditor(BankTemplateActivity.class);
                } else {
                    startEditor(HotelAndAirTravelEditActivity.class);
                }
                break;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_category_choice);
        initViews();

        //存放模板编辑结果
        cardBean = new FunctionCardBean();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Disposed only here and not in onPause, so the subscriptions keep receiving events while
        // an editor started from this screen is in front.
        if (closeSubscription != null && !closeSubscription.isDisposed()) {
            closeSubscription.dispose();
        }
        if (cardInfoSubscription != null && !cardInfoSubscription.isDisposed()) {
            cardInfoSubscription.dispose();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Subscribes only when there is no live subscription, so repeated resumes do not stack
        // duplicate handlers. Events are delivered on the main thread, with errors not delayed and
        // a buffer of 128.
        if (closeSubscription == null || closeSubscription.isDisposed()) {
        closeSubscription = RxBus.getInstance().ofType(CardCloseEvent.class)
                                              .subscribeOn(AndroidSchedulers.mainThread())
                                              .observeOn(AndroidSchedulers.mainThread(),
                                                      false,
                                                      128)
                                              .subscribe(new Consumer<CardCloseEvent>() {
                                                  @Override
                                                  public void accept(CardCloseEvent closeEvent)
                                                      throws Exception {
                                                      // A close event from elsewhere finishes this screen
                                                      // without the confirmation dialog.
                                                      finish();
                                                  }
                                              });
        }

        if (cardInfoSubscription == null || cardInfoSubscription.isDisposed()) {
        cardInfoSubscription = RxBus.getInstance().ofType(CardInfoEvent.class)
                                                  .subscribeOn(AndroidSchedulers.mainThread())
                                                  .observeOn(AndroidSchedulers.mainThread(),
                                                          false,
                                                          128)
                                                  .subscribe(new Consumer<CardInfoEvent>() {
                                                      @Override
                                                      public void accept(
                                                          CardInfoEvent cardInfoEvent)
                                                          throws Exception {
                                                          // Copies the card details carried by the event into
                                                          // the shared bean and leaves the module as set by
                                                          // the category choice.
                                                          cardBean.setCardname(cardInfoEvent.getCardName());
                                                          cardBean.setCardno(cardInfoEvent.getCardNo());
                                                          cardBean.setValiddate(
                                                              cardInfoEvent.getValidDate());
                                                          cardBean.setPicpathb(
                                                              cardInfoEvent.getPicPathB());
                                                          cardBean.setPicpatha(
                                                              cardInfoEvent.getPicPathA());
                                                          cardBean.setCardCreatedMode(
                                                              cardInfoEvent.getCardCreatedMode());
                                                      }
                                                  });
        }
    }
}
