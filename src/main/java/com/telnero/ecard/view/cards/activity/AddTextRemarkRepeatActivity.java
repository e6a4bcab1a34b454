/*
 * Lets the user pick a repeat option for a remark from a fixed list of rows, and returns the
 * chosen label to the caller. onCreate reads the current label from the "repeat" extra and wires
 * the title bar. It then gives every row a click handler and marks the row whose text matches the
 * label. Each row holds its text at child 0 and a mark image at child 1. The field v tracks the
 * marked row and is shared by the initial marking and every click handler. Picking a different row
 * returns its text under "repeat" with RESULT_OK and closes the screen.
 */
package com.telnero.ecard.view.cards.activity;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.telnero.ecard.R;
import com.telnero.ecard.framework.base.EventBusActivity;
import com.telnero.ecard.framework.view.titlebar.SimpleTitleBar;
import com.telnero.ecard.model.cards.RemarkModel;
import com.telnero.ecard.model.cards.group.CardRemark;

public class AddTextRemarkRepeatActivity extends EventBusActivity implements View.OnClickListener {

    private CardRemark cardLoader;
    private SimpleTitleBar titleBar;
    private Context context;
    private RemarkModel cardManager;

    private TextView repeatText;
    private LinearLayout repeatList;
    /**
     * Row whose mark image is currently showing. Each row's click handler reads it to hide the old
     * mark and then replaces it, so only one mark shows at a time.
     */
    private ViewGroup v;
    private Bundle extras; // 接受的extras
    private String repeatValue;
    private String tag = "AddTextRemarkRepeatActivity";

    private void readExtras() {
        extras = this.getIntent().getExtras();
        // Bundle.getString with a default returns that default when the key is missing or maps to
        // null, so repeatValue is non-null after this call.
        repeatValue = extras.getString("repeat", "不重复");
    }

    private void initViews() {
        titleBar = (SimpleTitleBar) findViewById(R.id.title_bar);
        repeatList = (LinearLayout) findViewById(R.id.remark_repeat_list);
        repeatList.setOnClickListener(this);
        repeatList.setVisibility(View.VISIBLE);
        // repeatText is never added to the layout; it only holds the incoming label so
        // refreshRepeatSelection can compare each row's text against it.
        repeatText = new TextView(this);
    }

    private void initTitleBar() {
        titleBar.setLeftImage(R.drawable.icon_back_default);
        titleBar.setLeftClickListener(
                new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        onBackPressed();
                    }
                }
        );
        titleBar.setTitleText("重复");
    }

    /**
     * Recomputes the marks from the incoming label and overrides the row 0 mark that
     * bindItemClicks set. Example: with rows A, B, C and label B, A and C hide their marks, B
     * shows its mark and v becomes B.
     */
    private void refreshRepeatSelection() {
        if (repeatValue != null) {
            repeatText.setText("" + repeatValue);
        }

        int childs = repeatList.getChildCount();
        v = null;
        for (int i = 0; i < childs; i++) {
            // The casts require every child of the list to be a RelativeLayout, with a TextView at
            // index 0 and an ImageView at index 1.
            RelativeLayout child = (RelativeLayout) repeatList.getChildAt(i);
            TextView t = (TextView) child.getChildAt(0); //第一个设置text
            ImageView iv = (ImageView) child.getChildAt(1); //第二个设置显示或隐藏
            // Only an exact text match shows the mark. v ends on the last matching row, so the
            // click handler can hide its mark later. If nothing matches, every mark is hidden and
            // v is left null.
            if (t.getText().toString().equals(repeatText.getText().toString())) {
                iv.setVisibility(View.VISIBLE);
                v = child;
            } else {
                iv.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Attaches a click handler to each ViewGroup row and marks row 0 as selected by default,
     * pointing v at it.
     */
    private void bindItemClicks() {
        try {
            for (int i = 0; i < repeatList.getChildCount(); i++) {
                View view = repeatList.getChildAt(i);
                if (view instanceof ViewGroup) {
                    if (i == 0) {
                        ((ViewGroup) view).getChildAt(1).setVisibility(View.VISIBLE);
                        v = (ViewGroup) view;
                    }
                    view.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View clicked) {
                            // Tapping the row that is already marked does nothing and keeps the
                            // screen open; only a change of row produces a result.
                            if (v != view) {
                                if (v != null) {
                                    v.getChildAt(1).setVisibility(View.GONE);
                                }
                                // 更新v对象
                                v = (ViewGroup)view;
                                v.getChildAt(1).setVisibility(View.VISIBLE);
                                TextView text = (TextView)v.getChildAt(0);
                                Bundle bundle = new Bundle();
                                Intent it = new Intent();
                                // The result carries the tapped row's text; the freshly created
                                // bundle added next has nothing in it, so it contributes no
                                // extras.
                                it.putExtra("repeat", text.getText().toString());
                                it.putExtras(bundle);
                                setResult(RESULT_OK, it);
                                finish();
                            }
                        }
                    });
                }
            }
        } catch(IndexOutOfBoundsException e) {
            e.printStackTrace();
        } catch(ClassCastException e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onClick(View v) {

    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_add_text_remark_repeat);
        context = this;
        cardManager =  new RemarkModel(this);
        cardLoader = cardManager.getRemarkById(0L);

        readExtras();
        initViews();
        initTitleBar();
        bindItemClicks();

        // Must come after bindItemClicks, so the mark chosen from the incoming label replaces the
        // default mark on row 0.
        refreshRepeatSelection();
    }
}
