package com.telnero.ecard.view.functioncards.Utils;

import android.text.TextUtils;

import com.telnero.ecard.framework.BaseApplication;
import com.telnero.ecard.model.dao2.WalletTemplateDao;
import com.telnero.ecard.model.functioncards.bean.WalletTemplateBean;

/**
 * Names a card from its number: the bank of the card template whose BIN list holds the
 * number's leading digits (the longest prefix that matches wins).
 */
public class CardNameUtils {

    private static final int MAX_BIN_LENGTH = 10;
    private static final int MIN_BIN_LENGTH = 4;

    /**
     * @param cardNo the card number, spaces allowed
     * @param type   the card kind; 0 is a bank card, named after its bank
     * @return the name, or "" when no template knows the number
     */
    public static String buildCardName(String cardNo, int type) {
        if (TextUtils.isEmpty(cardNo)) {
            return "";
        }
        String digits = cardNo.replace(" ", "");
        for (int len = Math.min(MAX_BIN_LENGTH, digits.length()); len >= MIN_BIN_LENGTH; len--) {
            WalletTemplateBean template = WalletTemplateDao.getTemplateByBin(
                    BaseApplication.getAppContext(), digits.substring(0, len));
            if (template != null && !TextUtils.isEmpty(template.getBankName())) {
                return template.getBankName();
            }
        }
        return "";
    }
}
