/*
 * A frame holding a RecyclerView that shows template pages in a single row scrolling sideways.
 * Callers fill the public templates list and call refresh to push it to the adapter. A tap scrolls
 * to the item and, only when a listener is set, marks it selected and reports its index.
 * setOnSelectItem selects an item from code without notifying the listener.
 */
package com.telnero.ecard.view.editor.view;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.StaggeredGridLayoutManager;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;

import com.telnero.ecard.R;
import com.telnero.ecard.view.editor.adapter.TemplateAdapter;
import com.telnero.ecard.view.editor.bean.PageItem;
import com.telnero.ecard.view.editor.entity.ECardEntity;

import java.util.ArrayList;
import java.util.List;

public class TemplateView extends FrameLayout {

    public RecyclerView recyclerView;
    public List<PageItem> templates = new ArrayList<PageItem>();
    private TemplateAdapter adapter;
    private RecyclerView.LayoutManager layoutManager;

    private OnTemplateSelectedListener listener;
    public Context context;

    public TemplateView(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.context = context;
        init(context);
    }

    public TemplateView(Context context) {
        // Does not call init, so adapter and layoutManager stay null; refresh, setEcard and
        // setOnSelectItem only work on views built with the attribute constructor.
        super(context);
    }

    private void init(Context context) {
        View v = LayoutInflater.from(context).inflate(
                R.layout.editor_card_template, null);
        recyclerView = (RecyclerView) v.findViewById(R.id.recycler_view);
        recyclerView.setHasFixedSize(true);
        // A span count of 1 with HORIZONTAL orientation gives one row that scrolls sideways.
        layoutManager = new StaggeredGridLayoutManager(1, StaggeredGridLayoutManager.HORIZONTAL);
        adapter = new TemplateAdapter(context, templates);
        adapter.setOnItemClickListener(new TemplateAdapter.OnItemClickListener() {
            @Override
            public void onItemClick(int position) {
                layoutManager.scrollToPosition(position);
                // Without a listener, a tap only scrolls, and the highlighted item does not
                // change.
                if (null != listener) {
                    adapter.setSelectedPosition(position);
                    listener.onTemplateSelected(position);
                }
            }
        });
        recyclerView.setLayoutManager(layoutManager);
        recyclerView.setAdapter(adapter);
        addView(v);
    }

    public void refresh() {
        // Hands the adapter the same list object, then redraws every item.
        this.adapter.setTemplates(templates);
        this.adapter.notifyDataSetChanged();
    }

    public void setEcard(ECardEntity ecard) {
        this.adapter.setEcard(ecard);
    }

    public void setOnChangeTemplate(OnTemplateSelectedListener l) {
        listener = l;
    }

    public void setOnSelectItem(int index){
        // Scrolls to and highlights the item without calling the listener.
        layoutManager.scrollToPosition(index);
        adapter.setSelectedPosition(index);
    }
}
