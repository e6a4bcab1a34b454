/*
 * Opens the radar card-exchange screen for a card after a fixed chain of checks: the card must
 * exist, it must have a server id, GPS must be on and the network must be connected. The first
 * failing check stops the launch with a toast or the GPS dialog, and a missing card does nothing
 * at all. The class also carries hint, label and note properties with plain accessors, which the
 * static launcher never uses.
 */
package com.telnero.ecard.view.exchange.flow;

import android.content.Context;
import android.content.Intent;

import com.telnero.ecard.R;
import com.telnero.ecard.framework.datamanager.sync.SyncUtils;
import com.telnero.ecard.framework.util.Logger;
import com.telnero.ecard.model.card.CardInfo;
import com.telnero.ecard.model.cards.MyCardModel;
import com.telnero.ecard.view.exchange.activity.RadarExchangeCard;
import com.telnero.ecard.view.settings.utils.ToastUtils;

public class RadarCardLauncher {

    public static void startRadarExchangeCard(Context context, long vCardId, boolean bStartFromHome) {
        Logger.info("dev_RadarCard", "startRadarExchangeCard");
        MyCardModel mycard_model = new MyCardModel(context);
        CardInfo cardBean = null;
        // A positive vCardId selects that card; zero or a negative value falls back to the user's
        // own card.
        if(vCardId > 0)
            cardBean = mycard_model.getCard(vCardId);
        else
            cardBean = mycard_model.getMyCard();

        if(cardBean != null) {
            Logger.info("dev_RadarCard", "cardBean != null");
            if(cardBean.getServerId() == null) {
                Logger.info("dev_RadarCard", "Error getServerId null");
                ToastUtils.showToast(context, context.getResources().getString(R.string.card_exchange_vcardid_invalid));
            }
            else if(!GpsAlertHelper.isGpsEnabled(context)) {
                GpsAlertHelper.showGpsAlert(context);
            }
            else if(!SyncUtils.isNetworkConnected(context)) {
                ToastUtils.showToast(context, context.getResources().getString(R.string.myself_network_not_connected));
            }
            else {
                Logger.info("dev_RadarCard", "getServerId " + cardBean.getServerId());
                Logger.info("dev_RadarCard", "picture " + cardBean.getLastName());
                Intent radar = new Intent(context, RadarExchangeCard.class);
                // The screen receives the local id from getId(); the server id is only required to
                // be non-null.
                radar.putExtra("card_id", cardBean.getId());
                radar.putExtra("fromHomeCardActivity", bStartFromHome);
                context.startActivity(radar);
            }
        }
    }

    /**
     * Per-instance state, independent of the static launch method above.
     */
    private String hint;
    private String label;
    private String note;

    public String getHint() {
        return hint;
    }

    public void setHint(String hint) {
        this.hint = hint;
    }

    public String getLabel() {
        return label;
    }

    public void setLabel(String label) {
        this.label = label;
    }

    public String getNote() {
        return note;
    }

    public void setNote(String note) {
        this.note = note;
    }
}
