/*
 * Lets the user draw a new lock pattern and then draw it again to confirm it. A Stage value drives
 * the screen: updateStage sets the message, enables or disables input and sets the pattern view's
 * look, while the pattern listener moves between stages as patterns arrive. The first valid
 * pattern is kept in chosenPattern until a matching second draw saves it through LockPatternUtils
 * and ends the activity with RESULT_OK. The stage and the first pattern survive recreation through
 * the saved instance state.
 */
package com.telnero.ecard.view.myself.activity;

import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.widget.TextView;

import com.telnero.ecard.R;
import com.telnero.ecard.framework.base.EventBusActivity;
import com.telnero.ecard.framework.util.Logger;
import com.telnero.ecard.framework.view.titlebar.SimpleTitleBar;
import com.telnero.ecard.view.myself.util.LockPatternUtils;
import com.telnero.ecard.view.myself.widget.LockPatternView;

import java.util.ArrayList;
import java.util.List;

public class CreateGesturePasswordActivity extends EventBusActivity implements View.OnClickListener {

    private LockPatternView lockPatternView;
    /**
     * Set from the first pattern of at least four cells; null until then, and compared against the
     * confirming draw.
     */
    protected List<LockPatternView.PatternCell> chosenPattern = null;
    private final int confirmedState = 100;
    private Stage stage = Stage.Introduction;
    /**
     * Holds confirmedState once a first pattern is accepted, which makes back and the title bar's
     * left button restart instead of cancel.
     */
    private int resultState = 0;
    private SimpleTitleBar titleBar;

    private final List<LockPatternView.PatternCell> helpPattern = new ArrayList<LockPatternView.PatternCell>();
    private String logTag = "CreateGesturePasswordActivity";

    protected TextView messageText;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_gesture_password_create);

        // Sample path animated on the help screen, which the menu key opens from the introduction
        // stage.
        helpPattern.add(LockPatternView.PatternCell.of(0, 0));
        helpPattern.add(LockPatternView.PatternCell.of(0, 1));
        helpPattern.add(LockPatternView.PatternCell.of(1, 1));
        helpPattern.add(LockPatternView.PatternCell.of(2, 1));
        helpPattern.add(LockPatternView.PatternCell.of(2, 2));

        initTitleBar();

        lockPatternView = (LockPatternView)findViewById(R.id.gesturepwd_create_lockview);
        messageText = (TextView)findViewById(R.id.gesturepwd_create_text);

        lockPatternView.setOnPatternListener(patternListener);
        lockPatternView.setTactileFeedbackEnabled(true);

        if (savedInstanceState == null) {
            updateStage(Stage.Introduction);
        } else {
            final String retrievedChosenPattern = savedInstanceState.getString("chosenPattern");
            if (retrievedChosenPattern != null) {
                chosenPattern = LockPatternUtils.stringToPattern(retrievedChosenPattern);
            }
            // The stage is stored by ordinal, so this relies on the enum keeping the same order
            // between save and restore.
            updateStage(Stage.values()[savedInstanceState.getInt("uiStage")]);
        }
    }

    private void updateStage(Stage stage) {
        this.stage = stage;
        if (stage == Stage.ChoiceTooShort) {
            // The too-short message takes the minimum cell count, 4, the same limit checked when a
            // pattern is detected.
            messageText.setText(getResources().getString(
                    stage.titleResId, 4));
        } else {
            messageText.setText(stage.titleResId);
        }

        if(stage.inputEnabled) {
            lockPatternView.enableInput();
        } else {
            lockPatternView.disableInput();
        }
        // Reset to Correct first; the error stages below switch it back to Wrong.
        lockPatternView.setDisplayMode(LockPatternView.DisplayMode.Correct);

        switch (this.stage) {
            case Introduction:
                lockPatternView.clearPattern();
                break;
            case HelpScreen:
                lockPatternView.setPattern(LockPatternView.DisplayMode.Animate, helpPattern);
                break;
            case ChoiceTooShort:
                lockPatternView.setDisplayMode(LockPatternView.DisplayMode.Wrong);
                scheduleClear();
                break;
            case NeedToConfirm:
                lockPatternView.clearPattern();
                logChosenPattern();
                break;
            case ConfirmWrong:
                lockPatternView.setDisplayMode(LockPatternView.DisplayMode.Wrong);
                scheduleClear();
                break;
        }
    }

    private void initTitleBar(){
        titleBar = (SimpleTitleBar)findViewById(R.id.title_bar);
        titleBar.hideRightLayout2();
        titleBar.hideRightLayout1();
        titleBar.setLeftClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // After the first valid draw, leaving goes back to a fresh introduction rather
                // than closing the screen.
                if (resultState == confirmedState){
                    restart();
                } else {
                    CreateGesturePasswordActivity.this.setResult(RESULT_CANCELED);
                    CreateGesturePasswordActivity.this.finish();
                }
            }
        });
    }

    private void restart() {
        resultState = 0;
        updateStage(Stage.Introduction);
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        boolean handled = false;
        switch(keyCode) {
            case KeyEvent.KEYCODE_BACK:
                // Repeated events from a held key are ignored, so one press acts once.
                if (event.getRepeatCount() == 0) {
                    if (resultState == confirmedState) {
                        restart();
                    } else {
                        setResult(RESULT_CANCELED);
                        finish();
                    }
                }
                break;
            case KeyEvent.KEYCODE_MENU:
                if (stage == Stage.Introduction) {
                    updateStage(Stage.HelpScreen);
                    handled = true;
                }
                break;
        }

        // Only the menu key that opens help reports the event as handled; back returns false even
        // after acting.
        return handled;
    }

    private void logChosenPattern() {
        if (chosenPattern != null) {
            Logger.info("tester", "first pattern chosen");
        }
    }

    /**
     * Clears a wrong pattern one second after an error; kept in a field so it can be cancelled.
     */
    private Runnable clearPatternRunnable = new Runnable() {
        public void run() {
            lockPatternView.clearPattern();
        }
    };

    private void scheduleClear() {
        // Cancels any pending clear first, so errors in quick succession leave only the latest
        // one-second timer.
        lockPatternView.removeCallbacks(clearPatternRunnable);
        lockPatternView.postDelayed(clearPatternRunnable, 1000);
    }

    /**
     * The pattern listener that responds according to a user choosing a new
     * lock pattern.
     */
    protected LockPatternView.PatternListener patternListener = new LockPatternView.PatternListener() {

        @Override
        public void onPatternStart() {
            // clear the wrong pattern unless they have started a new one
            // already
            lockPatternView.removeCallbacks(clearPatternRunnable);
        }

        @Override
        public void onPatternDetected(List<LockPatternView.PatternCell> pattern) {
            if (pattern != null) {
                Logger.info("tester", "pattern detected");
                if (stage == Stage.NeedToConfirm || stage == Stage.ConfirmWrong) {
                    // Reaching a confirm stage without a stored first pattern is treated as a
                    // broken state and crashes rather than comparing against null.
                    if (chosenPattern == null) throw new IllegalStateException("null chosen pattern in stage 'need to confirm");
                    // List equality compares the cells pairwise in order, so the same cells drawn
                    // in another order count as wrong.
                    if (chosenPattern.equals(pattern)) {
                        updateStage(Stage.ChoiceConfirmed);
                        saveChosenPatternAndFinish();
                    } else {
                        updateStage(Stage.ConfirmWrong);
                    }
                } else if (stage == Stage.Introduction || stage == Stage.ChoiceTooShort){
                    // Fewer than four cells, for example a three-cell line, shows the too-short
                    // stage, whose input stays enabled for another try.
                    if (pattern.size() < 4) {
                        updateStage(Stage.ChoiceTooShort);
                    } else {
                        // Stores its own copy of the cells rather than the list passed in.
                        chosenPattern = new ArrayList<LockPatternView.PatternCell>(pattern);
                        updateStage(Stage.FirstChoiceValid);
                        // FirstChoiceValid is replaced at once by NeedToConfirm, which clears the
                        // drawing for the second attempt.
                        updateStage(Stage.NeedToConfirm);
                        resultState = confirmedState;
                    }
                } else {
                    // The help, first-choice-valid and confirmed stages disable input, so a
                    // pattern arriving in them is unexpected.
                    throw new IllegalStateException("Unexpected stage " + stage + " when "
                            + "entering the pattern.");
                }
            }
        }

        @Override
        public void onPatternCellAdded(List<LockPatternView.PatternCell> pattern) {

        }

        private void onCleared() {

        }

        @Override
        public void onPatternCleared() {
            // A manual clear also cancels the scheduled one.
            lockPatternView.removeCallbacks(clearPatternRunnable);
            onCleared();
        }
    };

    @Override
    public void onClick(View v) {

    }

    /**
     * Keep all UI states on rotation/screen off
     */
    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // The ordinal is turned back into a stage through Stage.values() in onCreate.
        outState.putInt("uiStage", stage.ordinal());
        if (chosenPattern != null) {
            String patternToString = LockPatternUtils.patternToString(chosenPattern);
            outState.putString("chosenPattern", patternToString);
        }
    }

    /**
     * The stages of recording and confirming a new pattern.
     */
    protected enum Stage {

        /**
         * Each constant gives the message resource, a second resource value of -1 and whether
         * drawing is allowed; the ordinal is what gets saved, so reordering constants changes
         * which stage a saved state restores.
         */
        Introduction(R.string.lockpattern_recording_intro_header,
                -1, true),
        HelpScreen(R.string.lockpattern_settings_help_how_to_record, -1, false),
        ChoiceTooShort(R.string.lockpattern_recording_incorrect_too_short, -1, true),
        FirstChoiceValid(R.string.lockpattern_pattern_entered_header, -1, false),
        NeedToConfirm(R.string.lockpattern_need_to_confirm, -1, true),
        ConfirmWrong(R.string.lockpattern_need_to_unlock_wrong, -1, true),
        ChoiceConfirmed(R.string.lockpattern_pattern_confirmed_header, -1, false);

        /**
         * @param headerMessage           The message displayed at the top.
         * @param footerMessage           The footer message.
         * @param patternEnabled          Whether the pattern widget is enabled.
         */
        Stage(int headerMessage, int footerMessage, boolean patternEnabled) {
            this.titleResId = headerMessage;
            this.iconResId = footerMessage;
            this.inputEnabled = patternEnabled;
        }

        /**
         * Text resource shown by updateStage; for ChoiceTooShort it is a format string filled with
         * 4.
         */
        final int titleResId;

        final int iconResId;

        /**
         * Decides whether updateStage enables or disables drawing on the pattern view.
         */
        final boolean inputEnabled;
    }


    /**
     * Persists the confirmed pattern and the related switches, then closes with RESULT_OK.
     */
    private void saveChosenPatternAndFinish() {
        LockPatternUtils utils = LockPatternUtils.getInstance(this);
        Logger.debug(logTag, "saveChosenPatternAndFinish:"+utils.getButtonStatus());

        // Button status 2 turns both type flags on and records the current time in milliseconds;
        // status 3 turns both off; any other status leaves them unchanged.
        if(utils.getButtonStatus() == 2){
            utils.setTypeTwoUnlock(true);
            utils.setTypeThreeNeedLock(true);
            utils.setCardbagTime(System.currentTimeMillis());
        }else if(utils.getButtonStatus() == 3){
            utils.setTypeTwoUnlock(false);
            utils.setTypeThreeNeedLock(false);
        }

        LockPatternUtils.getInstance(this).savePattern(null);
        LockPatternUtils.getInstance(this).savePattern(chosenPattern);
        // Enables the gesture setting and disables the PIN and Cardbag gesture settings.
        LockPatternUtils.getInstance(this).setOpenGesture(true);
        LockPatternUtils.getInstance(this).setOpenPin(false);
        LockPatternUtils.getInstance(this).setCardbagOpenGesture(false);
        setResult(RESULT_OK);
        finish();
    }
}
