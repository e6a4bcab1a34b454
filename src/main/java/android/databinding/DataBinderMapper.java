package android.databinding;

import android.view.View;

import com.telnero.ecard.CardGroupBinding;
import com.telnero.ecard.R;
import com.telnero.ecard.databinding.AlipayAccountBinding;
import com.telnero.ecard.databinding.CardGroupItemBinding;
import com.telnero.ecard.databinding.CardsGroupItemBinding;
import com.telnero.ecard.databinding.RechargeResultBinding;

/**
 * What the data binding compiler generates for this app: the map from a layout to its binding
 * class, which DataBindingUtil reads.
 */
class DataBinderMapper {
    final static int TARGET_MIN_SDK = 21;

    public DataBinderMapper() {
    }

    public ViewDataBinding getDataBinder(DataBindingComponent bindingComponent, View view, int layoutId) {
        if (layoutId == R.layout.activity_alipay_account_binding) {
            return AlipayAccountBinding.inflate(view, bindingComponent);
        } else if (layoutId == R.layout.item_cards_group_select) {
            return CardsGroupItemBinding.inflate(view, bindingComponent);
        } else if (layoutId == R.layout.activity_recharge_result) {
            return RechargeResultBinding.inflate(view, bindingComponent);
        } else if (layoutId == R.layout.activity_card_group) {
            return CardGroupBinding.inflate(view, bindingComponent);
        } else if (layoutId == R.layout.item_cards_group) {
            return CardGroupItemBinding.inflate(view, bindingComponent);
        }
        return null;
    }

    ViewDataBinding getDataBinder(DataBindingComponent bindingComponent, View[] views, int layoutId) {
        return null;
    }

    int getLayoutId(String tag) {
        if (tag == null) {
            return 0;
        }
        if ("layout/activity_alipay_account_binding_0".equals(tag)) {
            return R.layout.activity_alipay_account_binding;
        } else if ("layout/item_cards_group_select_0".equals(tag)) {
            return R.layout.item_cards_group_select;
        } else if ("layout/activity_recharge_result_0".equals(tag)) {
            return R.layout.activity_recharge_result;
        } else if ("layout/activity_card_group_0".equals(tag)) {
            return R.layout.activity_card_group;
        } else if ("layout/item_cards_group_0".equals(tag)) {
            return R.layout.item_cards_group;
        }
        return 0;
    }

    String convertBrIdToString(int id) {
        switch (id) {
            case 2: return "orderNumber";
            case 4: return "statusText";
            case 5: return "text";
            case 7: return "rechargeText";
            case 8: return "amountText";
            case 9: return "methodText";
            case 12: return "timeText";
        }
        return null;
    }
}
