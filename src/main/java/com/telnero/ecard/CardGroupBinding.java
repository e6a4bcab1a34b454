package com.telnero.ecard;

import android.databinding.DataBindingComponent;
import android.databinding.ViewDataBinding;
import android.util.SparseIntArray;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ListView;

import com.telnero.ecard.framework.view.titlebar.SimpleTitleBar;

/**
 * Binding for the card group screens' layout tagged "layout/activity_card_group_0": the title
 * bar, the group list, the add-group button and the divider under the title. It has no bound
 * variables, so a binding pass only clears the dirty flag.
 */
public class CardGroupBinding extends ViewDataBinding {

    private static final ViewDataBinding.IncludedLayouts includedLayouts = null;
    private static final SparseIntArray sViewsWithIds;

    public final SimpleTitleBar titleBar;
    public final ListView groupList;
    public final View addGroupButton;
    public final View divider;
    private final LinearLayout rootLayout;
    private long dirtyFlags = -1L;

    static {
        sViewsWithIds = new SparseIntArray();
        sViewsWithIds.put(R.id.title_bar, 1);
        sViewsWithIds.put(R.id.cards_group_list, 2);
        sViewsWithIds.put(R.id.cards_group_add_button, 3);
        sViewsWithIds.put(R.id.cards_group_divider, 4);
    }

    public CardGroupBinding(DataBindingComponent bindingComponent, View root) {
        super(bindingComponent, root, 0);
        final Object[] bindings = mapBindings(bindingComponent, root, 5, includedLayouts, sViewsWithIds);
        this.titleBar = (SimpleTitleBar) bindings[1];
        this.groupList = (ListView) bindings[2];
        this.addGroupButton = (View) bindings[3];
        this.divider = (View) bindings[4];
        this.rootLayout = (LinearLayout) bindings[0];
        this.rootLayout.setTag(null);
        setRootTag(root);
        invalidateAll();
    }

    @Override
    protected void executeBindings() {
        synchronized (this) {
            this.dirtyFlags = 0;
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
            dirtyFlags = 1;
        }
        requestRebind();
    }

    @Override
    protected boolean onFieldChange(int localFieldId, Object object, int fieldId) {
        return false;
    }

    @Override
    public boolean setVariable(int variableId, Object variable) {
        return false;
    }

    public static CardGroupBinding inflate(View view, DataBindingComponent bindingComponent) {
        if (!"layout/activity_card_group_0".equals(view.getTag())) {
            throw new RuntimeException("view tag isn't correct on view:" + view.getTag());
        }
        return new CardGroupBinding(bindingComponent, view);
    }
}
