/*
 * Saves card details for the current user through a CardExchangeProvider, stamping each detail
 * with the current time in milliseconds as its key.
 */
package com.telnero.ecard.model.cards;

import android.content.Context;

import com.telnero.ecard.model.BaseModel;
import com.telnero.ecard.model.cardstore.CardExchangeProvider;
import com.telnero.ecard.model.cards.group.CardDetail;

/**
 * 带有收藏时间的名片数据模型
 */
public class TimestampedCardModel extends BaseModel {

    /*package*/ CardExchangeProvider remoteModel;

    public TimestampedCardModel(final Context context) {
        super(context);
        // The provider is bound to the userId inherited from BaseModel.
        remoteModel = new CardExchangeProvider(context, userId);
    }

    /**
     * 保存名片
     */
    public void saveCard(CardDetail detail) {
        // 每次保存名片都更新时间戳
        detail.setKey(System.currentTimeMillis());
        remoteModel.saveCardExchange(detail);
    }
}
