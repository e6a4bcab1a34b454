/*
 * Edits one text field of a card: type 1 edits the card's note (identity) and type 2 its theme
 * (signature). The intent supplies the type and the card, the current value fills the EditText,
 * and each edit marks the text as changed and decides whether Save is enabled. Save writes the
 * value into the card, tags it, saves it with sync and returns the type and card as the result;
 * leaving with unsaved edits asks for confirmation first. On every resume the field takes focus,
 * and a Timer shows the keyboard 800 ms later unless onPause cancels it first.
 */
package com.telnero.ecard.view.cards.activity;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.InputFilter;
import android.text.TextWatcher;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.TextView;

import com.telnero.ecard.R;
import com.telnero.ecard.framework.BaseApplication;
import com.telnero.ecard.framework.base.SwipeBackActivity;
import com.telnero.ecard.framework.util.DimenUtil;
import com.telnero.ecard.framework.util.StringUtils2;
import com.telnero.ecard.framework.view.dialog.OraDialog;
import com.telnero.ecard.framework.view.titlebar.SimpleTitleBar;
import com.telnero.ecard.model.card.CardInfo;
import com.telnero.ecard.model.cards.CardModel;
import com.telnero.ecard.view.home.util.CardCacheManager;
import com.telnero.ecard.view.myself.util.InputLengthFilter;

import java.util.Timer;
import java.util.TimerTask;

public class EditIdentityAndSignatureActivity extends SwipeBackActivity {

  EditText editText;
  SimpleTitleBar titleBar;
  private CardInfo cardBean;

  // 1.identity 2.signature
  private int editType;
  /**
   * The value being edited: the note for type 1, the theme for type 2, and null if there is no
   * card or the type is neither.
   */
  private String originalText;
  /**
   * Set by any edit, even one that restores the original text. The first setText runs before the
   * watcher is added, so it does not count.
   */
  private boolean textChanged;
  private Timer keyboardTimer;

  private void readIntentData() {
    Intent intent = getIntent();
    if (intent.hasExtra("type")) {
      // Without a "type" extra, editType stays 0. A type other than 1 or 2 gets no title, filter
      // or hint, and saving then only adds the "vcard" tag without storing the card.
      editType = intent.getIntExtra("type", -1);
    }
    if (intent.hasExtra("card_bean")) {
      cardBean = (CardInfo)intent.getSerializableExtra("card_bean");
    }
    if (cardBean != null) {
      if (editType == 1) {
        originalText = cardBean.getNote();
      } else if (editType == 2) {
        originalText = cardBean.getTheme();
      }
    }
  }

  private void initViews() {
    titleBar = (SimpleTitleBar)findViewById(R.id.title_bar);
    editText = (EditText)findViewById(R.id.edittext);

    titleBar.setLeftImage(R.drawable.icon_back_default);
    titleBar.setLeftClickListener(new View.OnClickListener() {

      @Override
      public void onClick(View v) {
        if (textChanged) {
          hideKeyboard();
          showDiscardDialog();
        } else {
          hideKeyboard();
          // Closing is delayed 200 ms after the keyboard is hidden; the timer cancels itself once
          // finish has run.
          final Timer timer = new Timer();
          timer.schedule(new TimerTask() {

            @Override
            public void run() {
              finish();
              timer.cancel();
            }
          }, 200);
        }
      }
    });

    titleBar.setRightText1(R.string.save);
    // Save starts disabled; the first edit decides whether it becomes enabled.
    titleBar.setRight1Enable(false);
    titleBar.setRightText1Color(getResources().getColor(R.color.myself_textview_title_disable));
    titleBar.setRight1ClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        if (!DimenUtil.isFastClick(v)) {
          hideKeyboard();
          saveValue();
          Intent intent = new Intent();
          intent.putExtra("type", editType);
          intent.putExtra("card_bean", cardBean);
          setResult(RESULT_OK, intent);
          finish();
          if (editType == 1) {
            com.umeng.analytics.MobclickAgent.onEvent(EditIdentityAndSignatureActivity.this, "MP01_503");
          } else if (editType == 2) {
            com.umeng.analytics.MobclickAgent.onEvent(EditIdentityAndSignatureActivity.this, "MP01_403");
          }
        }
      }
    });

    if (editType == 1) {
      titleBar.setTitleText(R.string.home_card_identity);
      editText.setFilters(new InputFilter[] {new InputLengthFilter(64, this, true)});
      editText.setHint(getResources().getString(R.string.home_card_edit_identity_hint));
    } else if (editType == 2) {
      titleBar.setTitleText(R.string.myself_signature_txt);
      editText.setFilters(new InputFilter[] {new InputLengthFilter(64, this, true)});
      editText.setHint(getResources().getString(R.string.myself_signature_txt));
    }

    if (!StringUtils2.isBlank(originalText)) {
      editText.setText(originalText);
    } else {
      editText.setText("");
    }

    editText.addTextChangedListener(new TextWatcher() {

      @Override
      public void onTextChanged(CharSequence s, int start, int before, int count) {
        textChanged = true;
        // An identity cannot be saved blank, so Save is disabled while the text is blank; a
        // signature may be saved empty.
        if (editType == 1 && StringUtils2.isBlank(s.toString())) {
          titleBar.setRight1Enable(false);
          titleBar.setRightText1Color(getResources().getColor(R.color.myself_textview_title_disable));
        } else {
          titleBar.setRight1Enable(true);
          titleBar.setRightText1Color(getResources().getColor(R.color.myself_textview_title_normal));
        }
      }

      @Override
      public void beforeTextChanged(CharSequence s, int start, int count, int after) {}

      @Override
      public void afterTextChanged(Editable s) {}
    });
  }

  private void hideKeyboard() {
    InputMethodManager imm =
        (InputMethodManager)BaseApplication.getAppContext().getSystemService(
            Context.INPUT_METHOD_SERVICE);
    imm.hideSoftInputFromWindow(editText.getWindowToken(), 0);
  }

  private void saveValue() {
    // The "vcard" tag is added for every type, before the type-specific field, tag and save.
    cardBean.addTag("vcard");
    if (editType == 1) {
      cardBean.setNote(editText.getText().toString());
      cardBean.addTag("identity_name");
      CardModel cardModel = new CardModel(this);
      cardModel.saveCardWithSync(cardBean);
    } else if (editType == 2) {
      cardBean.setTheme(editText.getText().toString());
      cardBean.addTag("signature");
      CardModel cardModel = new CardModel(this);
      cardModel.saveCardWithSync(cardBean);
    }
  }

  private void showDiscardDialog() {
    OraDialog.Builder builder = new OraDialog.Builder(this);
    View vDialog = View.inflate(this, R.layout.card_delete_dialog, null);
    builder.setCustomView(vDialog);
    TextView dialogMessage = (TextView)vDialog.findViewById(R.id.dialog_message);
    dialogMessage.setText(getString(R.string.card_info_save_cancel_text));
    builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {

      @Override
      public void onClick(DialogInterface dialog, int which) {
        finish();
      }
    });
    builder.setNegativeButton(R.string.cancel, null);
    OraDialog dialog = builder.create(true);
    dialog.show();
  }

  @Override
  public void onBackPressed() {
    hideKeyboard();
    if (textChanged) {
      showDiscardDialog();
    } else {
      finish();
    }
  }

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setContentView(R.layout.activity_edit_identity_signature);
    readIntentData();
    initViews();
  }

  @Override
  protected void onDestroy() {
    CardCacheManager.clearCache(getApplication());
    super.onDestroy();
  }

  @Override
  protected void onPause() {
    super.onPause();
    // Cancelling here stops a pending keyboard task from running after the screen has gone to the
    // background.
    if (keyboardTimer != null) {
      keyboardTimer.cancel();
      keyboardTimer = null;
    }
  }

  @Override
  protected void onResume() {
    super.onResume();
    editText.setFocusable(true);
    editText.setFocusableInTouchMode(true);
    editText.requestFocus();
    // The keyboard is forced open 800 ms after focus is requested, from the Timer's own thread.
    // The timer cancels itself after one run and is kept in keyboardTimer so onPause can cancel it
    // before then.
    final Timer timer = new Timer();
    keyboardTimer = timer;
    timer.schedule(new TimerTask() {

      @Override
      public void run() {
        InputMethodManager imm =
            (InputMethodManager)BaseApplication.getAppContext().getSystemService(
                Context.INPUT_METHOD_SERVICE);
        imm.showSoftInput(editText, InputMethodManager.SHOW_FORCED);
        timer.cancel();
      }
    }, 800);
  }
}
