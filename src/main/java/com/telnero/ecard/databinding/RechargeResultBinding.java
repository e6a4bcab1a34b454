/*
 * Binds six string variables, one to each of six text views on a result screen, and exposes the
 * title bar as a field. Each setter stores its string, ORs in its own dirty bit, reports its
 * variable id and schedules a rebind; setVariable routes ids 2, 4, 7, 8, 9 and 12 to those same
 * setters. executeBindings takes and clears the flags under the lock, then writes only the views
 * whose own bit or the invalidate-all bit 0x40 is set.
 */
package com.telnero.ecard.databinding;

import android.databinding.DataBindingComponent;
import android.databinding.ViewDataBinding;
import android.databinding.adapters.TextViewBindingAdapter;
import android.util.SparseIntArray;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.telnero.ecard.R;
import com.telnero.ecard.framework.view.titlebar.SimpleTitleBar;

public class RechargeResultBinding extends ViewDataBinding {
    
    private static final ViewDataBinding.IncludedLayouts includedLayouts = null;
    private static final SparseIntArray sViewsWithIds;
    
    public final SimpleTitleBar titleBar;
    private final LinearLayout rootLayout;
    private final TextView rechargeView;
    private final TextView orderNumberView;
    private final TextView amountView;
    private final TextView methodView;
    private final TextView timeView;
    private final TextView statusView;
    /**
     * Bits: 0x1 status, 0x2 order number, 0x4 time, 0x8 amount, 0x10 recharge, 0x20 method, 0x40
     * invalidate all; a new variable needs its own unused bit and matching masks in
     * executeBindings.
     */
    private long dirtyFlags = -1L;
    private String statusText;
    private String orderNumber;
    private String timeText;
    private String amountText;
    private String rechargeText;
    private String methodText;
    
    static {
        sViewsWithIds = new SparseIntArray();
        // Only the title bar is found by id, at slot 7 of the 8-slot array; the six text views
        // fill slots 1 to 6 through their binding tags, which the constructor then clears with
        // setTag(null).
        sViewsWithIds.put(R.id.title_bar, 7);
    }
    
    public RechargeResultBinding(DataBindingComponent bindingComponent, View root) {
        super(bindingComponent, root, 0);
        final Object[] bindings = mapBindings(bindingComponent, root, 8, includedLayouts, sViewsWithIds);
        this.rootLayout = (LinearLayout) bindings[0];
        this.rootLayout.setTag(null);
        this.rechargeView = (TextView) bindings[1];
        this.rechargeView.setTag(null);
        this.orderNumberView = (TextView) bindings[2];
        this.orderNumberView.setTag(null);
        this.amountView = (TextView) bindings[3];
        this.amountView.setTag(null);
        this.methodView = (TextView) bindings[4];
        this.methodView.setTag(null);
        this.timeView = (TextView) bindings[5];
        this.timeView.setTag(null);
        this.statusView = (TextView) bindings[6];
        this.statusView.setTag(null);
        this.titleBar = (SimpleTitleBar) bindings[7];
        setRootTag(root);
        invalidateAll();
    }
    
    public void setStatusText(String StatusText) {
        this.statusText = StatusText;
        synchronized (this) {
            dirtyFlags |= 0x1L;
        }
        // The id reported here matches this setter's case in setVariable, so listeners and
        // setVariable callers share one numbering.
        notifyPropertyChanged(4);
        super.requestRebind();
    }
    
    @Override
    protected void executeBindings() {
        long dirtyFlags = 0;
        String statusText = null;
        String orderNumber = null;
        String timeText = null;
        String amountText = null;
        String rechargeText = null;
        String methodText = null;
        // Reading and zeroing the flags in one locked step means a setter called mid-pass sets its
        // bit again for the following pass rather than having it wiped.
        synchronized (this) {
            dirtyFlags = this.dirtyFlags;
            this.dirtyFlags = 0;
        }
        // Each mask pairs one variable's bit with 0x40: after only setAmountText the flags are
        // 0x8, so 0x8 & 0x48 is non-zero while every other mask gives zero, and only the amount
        // view is rewritten; after invalidateAll (0x40) all six views are rewritten from the held
        // strings.
        if ((dirtyFlags & 0x41L) != 0) {

                statusText = this.statusText;
        }
        if ((dirtyFlags & 0x42L) != 0) {

                orderNumber = this.orderNumber;
        }
        if ((dirtyFlags & 0x44L) != 0) {

                timeText = this.timeText;
        }
        if ((dirtyFlags & 0x48L) != 0) {

                amountText = this.amountText;
        }
        if ((dirtyFlags & 0x50L) != 0) {

                rechargeText = this.rechargeText;
        }
        if ((dirtyFlags & 0x60L) != 0) {

                methodText = this.methodText;
        }
        // A variable never set is still null here, so an invalidate-all pass passes null to its
        // view.
        if ((dirtyFlags & 0x50L) != 0) {

            TextViewBindingAdapter.setText(this.rechargeView, rechargeText);
        }
        if ((dirtyFlags & 0x42L) != 0) {

            TextViewBindingAdapter.setText(this.orderNumberView, orderNumber);
        }
        if ((dirtyFlags & 0x48L) != 0) {

            TextViewBindingAdapter.setText(this.amountView, amountText);
        }
        if ((dirtyFlags & 0x60L) != 0) {

            TextViewBindingAdapter.setText(this.methodView, methodText);
        }
        if ((dirtyFlags & 0x44L) != 0) {

            TextViewBindingAdapter.setText(this.timeView, timeText);
        }
        if ((dirtyFlags & 0x41L) != 0) {

            TextViewBindingAdapter.setText(this.statusView, statusText);
        }
    }
    
    public void setOrderNumber(String OrderNumber) {
        this.orderNumber = OrderNumber;
        synchronized (this) {
            dirtyFlags |= 0x2L;
        }
        notifyPropertyChanged(2);
        super.requestRebind();
    }
    
    public void setTimeText(String TimeText) {
        this.timeText = TimeText;
        synchronized (this) {
            dirtyFlags |= 0x4L;
        }
        notifyPropertyChanged(12);
        super.requestRebind();
    }
    
    @Override
    public boolean hasPendingBindings() {
        synchronized (this) {
            return dirtyFlags != 0;
        }
    }
    
    public void invalidateAll() {
        synchronized (this) {
            // Assigning 0x40 rather than OR-ing it drops the individual bits, which changes
            // nothing since 0x40 is part of every mask.
            dirtyFlags = 0x40L;
        }
        requestRebind();
    }
    
    public void setAmountText(String AmountText) {
        this.amountText = AmountText;
        synchronized (this) {
            dirtyFlags |= 0x8L;
        }
        notifyPropertyChanged(8);
        super.requestRebind();
    }
    
    public void setRechargeText(String RechargeText) {
        this.rechargeText = RechargeText;
        synchronized (this) {
            dirtyFlags |= 0x10L;
        }
        notifyPropertyChanged(7);
        super.requestRebind();
    }
    
    public void setMethodText(String MethodText) {
        this.methodText = MethodText;
        synchronized (this) {
            dirtyFlags |= 0x20L;
        }
        notifyPropertyChanged(9);
        super.requestRebind();
    }
    
    /** No observable objects are bound here, so no field change needs a rebind. */
    @Override
    protected boolean onFieldChange(int localFieldId, Object object, int fieldId) {
        return false;
    }

    @Override
    public boolean setVariable(int variableId, Object variable) {
        // Any other id returns false so the caller can tell the variable is not part of this
        // layout; a non-String value for a known id fails at the cast.
        switch (variableId) {
            case 2:
                setOrderNumber((String) variable);
                return true;
            case 4:
                setStatusText((String) variable);
                return true;
            case 7:
                setRechargeText((String) variable);
                return true;
            case 8:
                setAmountText((String) variable);
                return true;
            case 9:
                setMethodText((String) variable);
                return true;
            case 12:
                setTimeText((String) variable);
                return true;
        }
        return false;
    }

    public static RechargeResultBinding inflate(View view, DataBindingComponent bindingComponent) {
        // Any tag other than this exact layout tag, null included, throws before the constructor
        // runs.
        if (!"layout/activity_recharge_result_0".equals(view.getTag())) {
            throw new RuntimeException("view tag isn't correct on view:" + view.getTag());
        }
        return new RechargeResultBinding(bindingComponent, view);
    }
}
