/*
 * Wraps an inflated layout holding two text input fields and exposes them as public fields; it
 * binds no data, so a binding pass only clears its pending flag. The static table maps the two
 * input view ids to slots 1 and 2 of the array the constructor fills, with the root in slot 0, and
 * inflate checks the root's tag before building anything.
 */
package com.telnero.ecard.databinding;

import android.databinding.DataBindingComponent;
import android.databinding.ViewDataBinding;
import android.util.SparseIntArray;
import android.view.View;
import android.widget.EditText;
import android.widget.RelativeLayout;

import com.telnero.ecard.R;

public class AlipayAccountBinding extends ViewDataBinding {
    
    private static final ViewDataBinding.IncludedLayouts includedLayouts = null;
    private static final SparseIntArray sViewsWithIds;
    
    public final EditText accountInput;
    public final EditText usernameInput;
    private final RelativeLayout rootLayout;
    private long dirtyFlags = -1L;
    
    static {
        sViewsWithIds = new SparseIntArray();
        sViewsWithIds.put(R.id.alipay_account, 1);
        sViewsWithIds.put(R.id.alipay_username, 2);
    }
    
    public AlipayAccountBinding(DataBindingComponent bindingComponent, View root) {
        super(bindingComponent, root, 0);
        // The count of 3 is the array size: the root at slot 0 plus the two id-mapped inputs, so
        // the casts below read exactly those slots.
        final Object[] bindings = mapBindings(bindingComponent, root, 3, includedLayouts, sViewsWithIds);
        this.accountInput = (EditText) bindings[1];
        this.usernameInput = (EditText) bindings[2];
        this.rootLayout = (RelativeLayout) bindings[0];
        this.rootLayout.setTag(null);
        setRootTag(root);
        invalidateAll();
    }
    
    @Override
    protected void executeBindings() {
        synchronized (this) {
            // Nothing is bound, so a pass only resets the flag that invalidateAll sets to 1, after
            // which hasPendingBindings reports false.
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
    
    /** No observable objects are bound here, so no field change needs a rebind. */
    @Override
    protected boolean onFieldChange(int localFieldId, Object object, int fieldId) {
        return false;
    }

    /** This layout declares no variables. */
    @Override
    public boolean setVariable(int variableId, Object variable) {
        return false;
    }

    public static AlipayAccountBinding inflate(View view, DataBindingComponent bindingComponent) {
        // The root must carry this exact layout tag; any other tag, null included, throws before
        // any view is read.
        if (!"layout/activity_alipay_account_binding_0".equals(view.getTag())) {
            throw new RuntimeException("view tag isn't correct on view:" + view.getTag());
        }
        return new AlipayAccountBinding(bindingComponent, view);
    }
}
