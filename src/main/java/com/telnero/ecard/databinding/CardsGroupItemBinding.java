/*
 * Binds one string variable to the title view of a list row layout and exposes the row's other
 * views as fields. setText, or setVariable with id 5, stores the string, marks bit 0x1 dirty and
 * schedules a rebind; executeBindings then copies the string into the title view. invalidateAll
 * marks bit 0x4 instead, so the next pass rewrites the title from whatever string is held, null
 * included.
 */
package com.telnero.ecard.databinding;

import android.databinding.DataBindingComponent;
import android.databinding.ViewDataBinding;
import android.databinding.adapters.TextViewBindingAdapter;
import android.util.SparseIntArray;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.telnero.ecard.R;

public class CardsGroupItemBinding extends ViewDataBinding {
    
    private static final ViewDataBinding.IncludedLayouts includedLayouts = null;
    private static final SparseIntArray sViewsWithIds;
    
    public final View divider;
    public final TextView titleView;
    public final LinearLayout itemLayout;
    public final ImageView selectedIcon;
    private final LinearLayout rootLayout;
    /**
     * Bit 0x1 means the text changed and bit 0x4 means everything is invalid; the constructor's
     * invalidateAll call replaces the initial -1 with 0x4.
     */
    private long dirtyFlags = -1L;
    private String text;
    
    static {
        sViewsWithIds = new SparseIntArray();
        sViewsWithIds.put(R.id.cards_group_item_linearlayout, 2);
        sViewsWithIds.put(R.id.cards_group_item_selected, 3);
        sViewsWithIds.put(R.id.cards_group_item_divider, 4);
    }
    
    public CardsGroupItemBinding(DataBindingComponent bindingComponent, View root) {
        super(bindingComponent, root, 0);
        // Five slots: the root at 0, the title (found through its binding tag) at 1, and the three
        // id-mapped views at 2 to 4 from the static table.
        final Object[] bindings = mapBindings(bindingComponent, root, 5, includedLayouts, sViewsWithIds);
        this.divider = (View) bindings[4];
        this.titleView = (TextView) bindings[1];
        this.titleView.setTag(null);
        this.itemLayout = (LinearLayout) bindings[2];
        this.selectedIcon = (ImageView) bindings[3];
        this.rootLayout = (LinearLayout) bindings[0];
        this.rootLayout.setTag(null);
        setRootTag(root);
        invalidateAll();
    }
    
    public void setText(String Text) {
        this.text = Text;
        synchronized (this) {
            dirtyFlags |= 0x1L;
        }
        notifyPropertyChanged(5);
        super.requestRebind();
    }
    
    @Override
    protected void executeBindings() {
        long dirtyFlags = 0;
        String text = null;
        synchronized (this) {
            // Copying and clearing the flags in one locked step means a setText that arrives
            // during the pass sets its bit afresh for the next pass instead of being wiped.
            dirtyFlags = this.dirtyFlags;
            this.dirtyFlags = 0;
        }
        // Mask 0x5 covers both bits: after setText the flags are 0x1, after invalidateAll 0x4, and
        // either 0x1 & 0x5 or 0x4 & 0x5 is non-zero, so the title is written.
        if ((dirtyFlags & 0x5L) != 0) {

                text = this.text;
        }
        if ((dirtyFlags & 0x5L) != 0) {

            TextViewBindingAdapter.setText(this.titleView, text);
        }
    }
    
    @Override
    public boolean hasPendingBindings() {
        synchronized (this) {
            return dirtyFlags != 0;
        }
    }
    
    public void invalidateAll() {
        synchronized (this) {
            dirtyFlags = 0x4L;
        }
        requestRebind();
    }
    
    /** No observable objects are bound here, so no field change needs a rebind. */
    @Override
    protected boolean onFieldChange(int localFieldId, Object object, int fieldId) {
        return false;
    }

    @Override
    public boolean setVariable(int variableId, Object variable) {
        if (variableId == 5) {
            setText((String) variable);
            return true;
        }
        return false;
    }

    public static CardsGroupItemBinding inflate(View view, DataBindingComponent bindingComponent) {
        if (!"layout/item_cards_group_select_0".equals(view.getTag())) {
            throw new RuntimeException("view tag isn't correct on view:" + view.getTag());
        }
        return new CardsGroupItemBinding(bindingComponent, view);
    }
}
