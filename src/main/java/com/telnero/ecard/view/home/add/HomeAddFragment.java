/*
 * Shows an overlay of six add-card options that slide up from the tab bar's add button and slide
 * back down when dismissed. onViewCreated reads the add button's screen positions and an open flag
 * from the arguments, binds the views and sizes each option to a third of the screen width. The
 * overlay becomes visible either through onHiddenChanged(false) or through the first onStart with
 * the open flag set; it waits for layout, then runs animateIn. Hiding, tapping the background or
 * tapping the close button runs animateOut, which ends in closeFragment. Choosing an option first
 * checks the stored card capacity against ContactCardsCache, then launches the matching screen and
 * removes the overlay 700ms later.
 */
package com.telnero.ecard.view.home.add;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.animation.ValueAnimator;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.DecelerateInterpolator;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.umeng.analytics.MobclickAgent;
import com.telnero.ecard.R;
import com.telnero.ecard.framework.selectPicture.AlbumActivity;
import com.telnero.ecard.framework.selectPicture.ImageSelector;
import com.telnero.ecard.framework.util.Logger;
import com.telnero.ecard.framework.util.NetworkUtils;
import com.telnero.ecard.framework.util.PreferencesHelper;
import com.telnero.ecard.framework.view.dialog.OraDialog;
import com.telnero.ecard.model.card.CardInfo;
import com.telnero.ecard.model.cards.ContactCardsCache;
import com.telnero.ecard.view.cards.utils.CardNavigator;
import com.telnero.ecard.view.cards.utils.CardUtils;
import com.telnero.ecard.framework.util.UnitConverter;
import com.telnero.ecard.view.home.MainTabActivity;
import com.telnero.ecard.view.home.view.CloseButton;
import com.telnero.ecard.view.scan.catchphoto.activity.AutomaticCaptureActivity;
import com.telnero.ecard.view.scan.utils.AppStateCache;
import com.telnero.ecard.view.scan.utils.cameradialog.QRScanActivity;
import com.telnero.ecard.view.settings.activity.OraSettingsH5Activity;
import com.telnero.ecard.view.settings.utils.ToastUtils;

/**
 * Requires a MainTabActivity host and an arguments bundle. Click handling for every button and the
 * background goes through onClick.
 */
public class HomeAddFragment extends Fragment implements View.OnClickListener {

    /**
     * Preferences store named "help_status", read only for the "max_card_capacity" limit.
     */
    private PreferencesHelper helpStatus;
    /**
     * Screen Y of the add button's center, taken from the arguments; the close button slides from
     * this point to its own position.
     */
    private int addButtonCenterY;
    /**
     * Screen Y of the add button's bottom edge, taken from the arguments; the option buttons start
     * and end their slides at this point.
     */
    private int addButtonBottomY;
    private TextView cameraCardView;
    private TextView scanQrView;
    private TextView manualInputView;
    private TextView importContactView;
    private TextView mailingCardsView;
    private TextView importGalleryView;
    private RelativeLayout rootLayout;
    private View maskView;
    private CloseButton closeButton;
    private CardInfo cardBean;
    private MainTabActivity activity;
    /**
     * Free card slots, capped at 20 by hasRoomFor. It is passed to the camera capture screen as
     * "max".
     */
    private int remainingSlots;
    /**
     * Set once, after the first global layout, so that animateIn runs only once view positions are
     * real.
     */
    private boolean layoutReady = false;
    /**
     * Comes from the "open_though_click" argument and is consumed by the first onStart that sees
     * it true.
     */
    private boolean openOnClick;
    private int screenWidth;

    /**
     * Animates translationY from distance to 0, so the view starts offset by distance and ends at
     * its laid-out position.
     */
    private ObjectAnimator createSlideUpAnimator(View view, float distance) {
        return ObjectAnimator.ofFloat(view, "translationY", distance, 0);
    }

    // create a float animator that swings the view up and down along a sine curve
    private ValueAnimator createBounceAnimator(final View view) {
        // A detached fragment has no context for the dip conversion, so the overlay removes itself
        // instead of animating.
        if (activity == null) {
            closeFragment();
            return null;
        }
        if (view == null) {
            return null;
        }

        // The amplitude is 1dp in pixels. The animated value runs 0 to 2π over 300ms, so
        // translationY traces one full sine period: +1dp at π/2, 0 at π, −1dp at 3π/2, and back to
        // 0 at the end.
        final float amplitude = UnitConverter.dipToPx(activity, 1);
        ValueAnimator bounceAnimator = ValueAnimator.ofFloat(0, (float) Math.PI * 2);
        bounceAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                view.setTranslationY((float) (amplitude * Math.sin((Float) animation.getAnimatedValue())));
            }
        });
        bounceAnimator.setDuration(300);
        return bounceAnimator;
    }

    private void onOptionSelected(int id) {
        // judge whether you can add card according to the capacity stored in help_status
        if (activity == null) {
            return;
        }
        // With no stored limit, the default Integer.MAX_VALUE leaves hasRoomFor far above its cap
        // of 20, so remainingSlots becomes 20.
        int upperLimit = helpStatus.getInt("max_card_capacity", Integer.MAX_VALUE);
        // This call also sets remainingSlots, which handleOption later reads for the camera
        // option.
        boolean hasRoom = hasRoomFor(upperLimit);
        Logger.error("HomeAddFragment", "upperLimit：" + upperLimit);
        if(!hasRoom) {
            showCapacityDialog();
        } else {
            handleOption(id);
        }
    }

    private void setViewWidth(View view, int width) {
        ViewGroup.LayoutParams layoutParams = view.getLayoutParams();
        layoutParams.width = width;
        view.setLayoutParams(layoutParams);
    }

    /**
     * Plays the bounce on both views when both animators exist, and on the first alone when the
     * second is missing. If the first is null, nothing is added and the set starts empty.
     */
    private void animateViews(View firstView, View secondView) {
        AnimatorSet animatorSet = new AnimatorSet();
        ValueAnimator firstAnimator = createBounceAnimator(firstView);
        ValueAnimator secondAnimator = createBounceAnimator(secondView);
        if (firstAnimator != null && secondAnimator != null) {
            animatorSet.playTogether(firstAnimator, secondAnimator);
        } else if(firstAnimator != null) {
            animatorSet.playTogether(firstAnimator);
        }
        animatorSet.start();
    }

    /**
     * Both views are made visible before the animation starts; because each begins offset by
     * distance, it appears at the add button and rises. secondView may be null, in which case only
     * the first view slides.
     */
    private void slideInViews(final View firstView, final View secondView, float distance) {
        // slide in two views
        firstView.setVisibility(View.VISIBLE);
        ObjectAnimator firstAnimator = createSlideUpAnimator(firstView, distance);
        AnimatorSet animatorSet = new AnimatorSet();
        // play the two animators together
        if (secondView != null) {
            secondView.setVisibility(View.VISIBLE);
            ObjectAnimator secondAnimator = createSlideUpAnimator(secondView, distance);
            animatorSet.playTogether(firstAnimator, secondAnimator);
        } else {
            animatorSet.play(firstAnimator);
        }
        animatorSet.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                super.onAnimationEnd(animation);
                // The bounce and the re-enabling of clicks wait until the 200ms slide finishes.
                // The buttons are therefore not enabled by this method while they are still
                // moving.
                animateViews(firstView, secondView);
                firstView.setEnabled(true);
                if (secondView != null) {
                    secondView.setEnabled(true);
                }
            }
        });
        animatorSet.setDuration(200);
        animatorSet.setInterpolator(new DecelerateInterpolator());
        animatorSet.start();
    }

    private void rotateCloseButton(final CloseButton closeButton, final float distance) {

        // The animated value goes from distance to 0 and drives both the translation and the
        // rotation of the close button.
        ValueAnimator animator = ValueAnimator.ofFloat(distance, 0);
        animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                // rotate the "x" sign
                float value = (Float) animation.getAnimatedValue();
                // The rotation goes from 0 at the start to 45 at the end. For example, with
                // distance 120 and value 60, the rotation is 45 − 22.5 = 22.5.
                closeButton.setButtonRotation(45 - (45 * (value - 0) / (distance - 0)));
                closeButton.setTranslationY(value);
            }
        });
        animator.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationStart(Animator animation) {
                super.onAnimationStart(animation);
                closeButton.setVisibility(View.VISIBLE);
            }

            @Override
            public void onAnimationEnd(Animator animation) {
                // The spin starts only after the button has reached its resting place.
                closeButton.startSpinAnimation();
            }
        });
        animator.setDuration(200);
        animator.start();
        // fade in
        closeButton.animateCrossAlpha(200, true);
    }

    private ObjectAnimator createSlideDownAnimator(View view, float distance) {
        // Starts from the view's current translationY rather than 0, so a view still offset by a
        // bounce slides down from wherever it is.
        ObjectAnimator animator = ObjectAnimator.ofFloat(view, "translationY", view.getTranslationY(), distance);
        animator.setDuration(250);
        return animator;
    }

    private void fadeInMask() {
        // Raises the mask background's alpha from 0 to 251 over 200ms. animateOut lowers it from
        // 251 back toward 0.
        ValueAnimator maskAnimator = ValueAnimator.ofInt(0, 251);
        maskAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                maskView.getBackground().setAlpha((Integer) animation.getAnimatedValue());
            }
        });
        maskAnimator.setDuration(200);
        maskAnimator.start();
    }

    /**
     * Returns true while the card count is below upperLimit. remainingSlots is set to the
     * difference, capped at 20. For example, a limit of 100 with 95 cards gives 5 and true; 100
     * cards gives 0 and false; a limit of 500 with 10 cards gives a difference of 490, so 20 and
     * true.
     */
    private boolean hasRoomFor(int upperLimit) {
        int cardListSize = ContactCardsCache.getInstance().getCount();
        Logger.error("HomeAddFragment", "cardListSize:" + cardListSize);
        int difference = upperLimit - cardListSize;
        if (difference <= 20) {
            remainingSlots = difference;
        } else {
            remainingSlots = 20;
        }
        return difference > 0;
    }

    private void layoutButtons() {
        // Integer division, so 1080px gives each option a width of 360px.
        int buttonWidth = screenWidth / 3;
        setViewWidth(cameraCardView, buttonWidth);
        setViewWidth(scanQrView, buttonWidth);
        setViewWidth(manualInputView, buttonWidth);
        setViewWidth(mailingCardsView, buttonWidth);
        setViewWidth(importContactView, buttonWidth);
        setViewWidth(importGalleryView, buttonWidth);
    }

    /**
     * Each option launches its own screen through the host activity. Results from
     * startActivityForResult therefore arrive at MainTabActivity, not at this fragment.
     */
    private void handleOption(int id) {
        if (activity == null) {
            closeFragment();
            return;
        }
        Intent intent;
        switch(id) {
            case R.id.tv_manual_input:
                // Logs a per-option analytics event right after each launch.
                CardNavigator.startCreateCard(activity, -1, false, 3);
                MobclickAgent.onEvent(activity, "ADD0101");
                break;
            case R.id.tv_import_contact:
                intent = new Intent("com.telnero.ecard.action.IMPORT_CONTACT");
                activity.startActivityForResult(intent, 3);
                MobclickAgent.onEvent(activity, "ADD0102");
                break;
            case R.id.tv_camera_card:
                intent = new Intent(activity, AutomaticCaptureActivity.class);
                intent.putExtra("is_home_page", true);
                // Limits the capture screen to the slot count computed in hasRoomFor.
                intent.putExtra("max", remainingSlots);
                activity.startActivityForResult(intent, 3);
                MobclickAgent.onEvent(activity, "ADD0104");
                break;
            case R.id.tv_scanning_QRCode:
                // go to qr scan activity
                intent = new Intent(activity, QRScanActivity.class);
                intent.putExtra("start_mode", 1);
                // The card id is attached only when a card bean has been supplied.
                if (cardBean != null) {
                    intent.putExtra("card_id", cardBean.getId());
                }
                activity.startActivity(intent);
                MobclickAgent.onEvent(activity, "ADD0105");
                break;
            case R.id.tv_import_gallery:
                // go to album
                intent = new Intent(activity, AlbumActivity.class);
                intent.putExtra("isScan", true);
                intent.putExtra("ShowVideo", false);
                // Sets a home-page start flag in AppStateCache before opening the album in scan
                // mode.
                AppStateCache.getInstance(getContext()).setStartFromHomepage(true);
                ImageSelector.setMaxCount(20);
                activity.startActivityForResult(intent, 2);
                MobclickAgent.onEvent(activity, "ADD0106");
                break;
        }

        // close the fragment after 700ms
        rootLayout.postDelayed(new Runnable() {
            @Override
            public void run() {
                closeFragment();
            }
        }, 700);
    }

    private void showCapacityDialog() {
        // The wording depends on the user's capacity level. Non-VIP users get a button that dials
        // the service number; VIP users get only a dismiss button.
        boolean isVip = CardUtils.isVipCapacity(activity);
        OraDialog.Builder mOraDialogBuilder = new OraDialog.Builder(activity);
        // set the content view of the custom dialog
        View childView = View.inflate(activity, R.layout.dialog_contact_service, null);
        mOraDialogBuilder.setCustomView(childView);

        if (!isVip) {
            mOraDialogBuilder.setMessage(getResources().getString(R.string.reach_normal_capacity_tip));
            mOraDialogBuilder.setPositiveButton(R.string.phone_call, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialogInterface, int i) {
                    Intent intent = new Intent(Intent.ACTION_DIAL);
                    intent.setData(Uri.parse("tel:" + getString(R.string.service_phone)));
                    startActivity(intent);
                    // Only the dial path closes the overlay. Cancel and the VIP button leave it
                    // open.
                    closeFragment();
                }
            });
            mOraDialogBuilder.setNegativeButton(R.string.ora_cancel, null);
        } else {
            mOraDialogBuilder.setMessage(getResources().getString(R.string.reach_vip_capacity_tip));
            mOraDialogBuilder.setNegativeButton(R.string.reach_vip_capacity_tip_button, null);
        }

        mOraDialogBuilder.create(true).show();
    }

    private void animateIn() {
        // animate the buttons and the cross
        Logger.error("HomeAddFragment", "mTabContainerLayout:" + (cameraCardView == null));
        // camera card button 1st, because the translation is depend on its position
        float translationY = addButtonBottomY - cameraCardView.getTop();
        slideInViews(cameraCardView, importGalleryView, translationY);

        // fade in the mask layer
        fadeInMask();
        // rotate the close button
        float closeButtonTranslationY = addButtonCenterY - closeButton.getTop() - closeButton.getHeight() / 2;
        rotateCloseButton(closeButton, closeButtonTranslationY);

        final float finalDistance = translationY;
        // Staggers the three pairs of buttons: camera and gallery now, QR and contact at 50ms,
        // manual input and mailing at 100ms.
        rootLayout.postDelayed(new Runnable() {
            @Override
            public void run() {
                slideInViews(scanQrView, importContactView, finalDistance);
            }
        }, 50);
        final float finalDistance1 = translationY;
        rootLayout.postDelayed(new Runnable() {
            @Override
            public void run() {
                slideInViews(manualInputView, mailingCardsView, finalDistance1);
            }
        }, 100);
    }

    private void restoreTabBar() {
        // Makes the host's add button visible again. It is skipped when the fragment is already
        // detached.
        if (activity != null) {
            activity.setAddButtonVisible(true);
        }
    }

    private void closeFragment() {
        restoreTabBar();
        // close the fragment
        FragmentManager manager = getFragmentManager();
        if (manager != null) {
            try {
                // commitAllowingStateLoss lets removal proceed even after the host has saved its
                // state. Any IllegalStateException is printed and the fragment stays.
                manager.beginTransaction().remove(HomeAddFragment.this).commitAllowingStateLoss();
            } catch (IllegalStateException e) {
                e.printStackTrace();
            }
        }
    }

    public void animateOut() {
        Logger.error("HomeAddFragment", "mTabContainerLayout:" + (cameraCardView == null));
        // camera card button 1st, because the translation is depend on its position
        final float translationY = addButtonBottomY - cameraCardView.getTop();
        // play animator set
        AnimatorSet animatorSet = new AnimatorSet();
        ObjectAnimator animator1 = createSlideDownAnimator(cameraCardView, translationY);
        ObjectAnimator animator2 = createSlideDownAnimator(importContactView, translationY);
        ObjectAnimator animator3 = createSlideDownAnimator(mailingCardsView, translationY);
        ObjectAnimator animator4 = createSlideDownAnimator(manualInputView, translationY);
        ObjectAnimator animator5 = createSlideDownAnimator(scanQrView, translationY);
        ObjectAnimator animator6 = createSlideDownAnimator(importGalleryView, translationY);

        final float closeButtonTranslationY = addButtonCenterY - closeButton.getTop() - closeButton.getHeight() / 2;
        // Slides the close button back to the add button's center.
        ObjectAnimator animator7 = createSlideDownAnimator(closeButton, closeButtonTranslationY);
        animator7.setDuration(250);
        // The camera button's offset when the exit starts, normally 0 once the slide-in has
        // finished.
        final float startY = cameraCardView.getTranslationY();
        animator1.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                // fade out the mask and rotate the cross along with the camera card button
                float fractioin = ((Float) animation.getAnimatedValue() - startY) / (translationY - startY);
                maskView.getBackground().setAlpha((int) (251.f * (1.f - fractioin)));
                float value = (Float) animation.getAnimatedValue();
                int rotation = (int)(45 - (45 * value / translationY));
                closeButton.setButtonRotation(rotation);
            }
        });

        // All seven slides run for 250ms together; the AccelerateInterpolator makes them speed up
        // toward the end.
        animatorSet.playTogether(animator1, animator2, animator3, animator4, animator5, animator6, animator7);
        // use accelerate interpolator, let the animation accelerate
        animatorSet.setInterpolator(new AccelerateInterpolator());

        animatorSet.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                super.onAnimationEnd(animation);
                // close the fragment
                closeFragment();
            }
        });
        animatorSet.start();
        // fade out the plus arc
        closeButton.fadeOutArc(250);
        // the cross fade out
        closeButton.animateCrossAlpha(250, false);
    }

    /**
     * onViewCreated reassigns cardBean from the "card_bean" argument. A value set here before the
     * view is created is therefore replaced.
     */
    public void setCardBean(CardInfo bean) {
        cardBean = bean;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // The cast throws ClassCastException when the fragment is attached to any other host.
        activity = (MainTabActivity) context;
    }

    @Override
    public void onClick(View view) {
        switch(view.getId()) {
            // Tapping either the background or the close button dismisses the overlay with the
            // exit animation.
            case R.id.root_layout:
            case R.id.btn_close:
                animateOut();
                break;
            case R.id.tv_manual_input:
            case R.id.tv_import_contact:
            case R.id.tv_camera_card:
            case R.id.tv_scanning_QRCode:
            case R.id.tv_import_gallery:
                // open the relative panel after judging upper limit
                if (activity == null) {
                    closeFragment();
                    break;
                }
                // These five options pass through the capacity check before handleOption runs.
                onOptionSelected(view.getId());
                break;
            case R.id.tv_mailling_cards:
                // Mailing cards skips the capacity check but needs a network connection. It opens
                // the H5 settings page for "mailing_cards" and closes the overlay after 700ms.
                if (activity != null && NetworkUtils.isNetworkAvailable(activity)) {
                    Intent intent = new Intent(activity, OraSettingsH5Activity.class);
                    intent.putExtra("AboutHtmlType", "mailing_cards");
                    startActivity(intent);
                    MobclickAgent.onEvent(activity, "ADD0103");
                    rootLayout.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            closeFragment();
                        }
                    }, 700);
                } else {
                    if(activity != null) {
                        // Without a network, a toast is shown and the overlay stays open.
                        ToastUtils.showToast(activity, getResources().getString(R.string.ora_on_network));
                    }
                }
                break;
        }


    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_home_add, container, false);
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // Cleared so that callbacks running later take the null-activity paths and close the
        // overlay instead of using a stale host.
        activity = null;
    }

    @Override
    public void onHiddenChanged(boolean hidden) {
        super.onHiddenChanged(hidden);
        if (hidden) {
            // Hiding plays the exit animation, and that animation removes the fragment.
            animateOut();
        } else {
            if (layoutReady) {
                animateIn();
            } else {
                // animate in once the layout has finished
                ViewTreeObserver viewTreeObserver = rootLayout.getViewTreeObserver();
                if (viewTreeObserver != null && viewTreeObserver.isAlive()) {
                    viewTreeObserver.addOnGlobalLayoutListener(
                            new ViewTreeObserver.OnGlobalLayoutListener() {
                                @Override
                                public void onGlobalLayout() {
                                    // removeOnGlobalLayoutListener needs API 16 or later. On older
                                    // devices the listener stays registered, and only the
                                    // layoutReady flag stops a second animateIn.
                                    if (Build.VERSION.SDK_INT >= 16) {
                                        if (viewTreeObserver.isAlive()) {
                                            viewTreeObserver.removeOnGlobalLayoutListener(this);
                                        }
                                    }

                                    if (!layoutReady) {
                                        layoutReady = true;
                                        animateIn();
                                    }
                                }
                            }
                    );
                }
            }
        }

    }

    @Override
    public void onPause() {
        super.onPause();
        // Ends the "ADD01" page timing that onResume starts.
        MobclickAgent.onPageEnd("ADD01");
    }

    @Override
    public void onResume() {
        super.onResume();
        // Starts the "ADD01" page timing; onPause closes it.
        MobclickAgent.onPageStart("ADD01");
    }

    @Override
    public void onStart() {
        super.onStart();
        // Clearing the flag first means later starts, such as returning from a launched screen, do
        // not replay the entry animation.
        if (openOnClick) {
            openOnClick = false;
            onHiddenChanged(false);
        }
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // Needs activity, so it relies on onAttach having run first.
        helpStatus = new PreferencesHelper(activity, "help_status");

        // getArguments must be non-null here; these four keys are the fragment's inputs.
        addButtonCenterY = getArguments().getInt("add_button_center_position");
        addButtonBottomY = getArguments().getInt("add_button_bottom_position");
        openOnClick = getArguments().getBoolean("open_though_click");
        cardBean = (CardInfo) getArguments().getSerializable("card_bean");
        rootLayout = (RelativeLayout) view.findViewById(R.id.root_layout);
        closeButton = (CloseButton) view.findViewById(R.id.btn_close);
        cameraCardView = (TextView) view.findViewById(R.id.tv_camera_card);
        scanQrView = (TextView) view.findViewById(R.id.tv_scanning_QRCode);
        manualInputView = (TextView) view.findViewById(R.id.tv_manual_input);
        importContactView = (TextView) view.findViewById(R.id.tv_import_contact);
        mailingCardsView = (TextView) view.findViewById(R.id.tv_mailling_cards);
        importGalleryView = (TextView) view.findViewById(R.id.tv_import_gallery);
        // add listeners to all the buttons
        closeButton.setOnClickListener(this);
        cameraCardView.setOnClickListener(this);
        scanQrView.setOnClickListener(this);
        manualInputView.setOnClickListener(this);
        importContactView.setOnClickListener(this);
        mailingCardsView.setOnClickListener(this);
        importGalleryView.setOnClickListener(this);
        rootLayout.setOnClickListener(this);

        DisplayMetrics metrics = new DisplayMetrics();
        // The screen width in pixels feeds layoutButtons.
        activity.getWindowManager().getDefaultDisplay().getMetrics(metrics);
        screenWidth = metrics.widthPixels;
        maskView = view.findViewById(R.id.layout_mask);

        layoutButtons();
    }

}
