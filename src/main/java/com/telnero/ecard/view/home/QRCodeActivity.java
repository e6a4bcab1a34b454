/*
 * Full-screen activity that shows a QR code for a card passed in the intent under "card_bean",
 * together with the client id from "clientID_event", and closes on a tap anywhere on the layout. A
 * card without a server id shows a toast and closes; with no card at all, the layout stays hidden.
 */
package com.telnero.ecard.view.home;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.telnero.ecard.R;
import com.telnero.ecard.framework.base.EventBusActivity;
import com.telnero.ecard.framework.util.AppUtil;
import com.telnero.ecard.model.card.CardInfo;
import com.telnero.ecard.model.cards.MyCardModel;
import com.telnero.ecard.view.exchange.flow.QrImageManager;
import com.telnero.ecard.view.settings.utils.ToastUtils;

public class QRCodeActivity extends EventBusActivity implements View.OnClickListener {

    private ImageView qrCodeView;
    private MyCardModel homeCardManager;
    private RelativeLayout container;
    private ImageView businessCardQrView;
    private CardInfo cardBean;
    private String clientId;
    private long startTime;
    private long validTime;
    private Bitmap qrBitmap;


    /**
     * A missing network only shows a toast; generation still goes ahead, since the bitmap is built
     * locally from the card fields and client id.
     */
    private void generateQrCode(Context context) {
        if (!AppUtil.isNetworkConnected(context)) {
            ToastUtils.showToast(this, R.string.myself_network_not_connected);
        }

        if (null != cardBean) {
            String serverId = cardBean.getServerId();
            // A card with no server id cannot be encoded, so the activity toasts and closes before
            // the layout becomes visible.
            if (TextUtils.isEmpty(serverId)) {
                ToastUtils.showToast(this, R.string.card_exchange_vcardid_invalid);
                finish();
                return;
            }
            container.setVisibility(View.VISIBLE);
            // startTime is in seconds since the epoch, and validTime is taken from the card's last
            // view time.
            startTime = System.currentTimeMillis() / 1000;
            validTime = cardBean.getLastViewTime();
            qrBitmap = QrImageManager.createQrBitmap(context, serverId, cardBean.getName(), cardBean.getCompany(), clientId);
            qrCodeView.setImageBitmap(qrBitmap);
        }
    }

    private void initViews() {
        clientId = getIntent().getStringExtra("clientID_event");
        cardBean = (CardInfo) getIntent().getSerializableExtra("card_bean");
        homeCardManager = new MyCardModel(this);
        container = (RelativeLayout) findViewById(R.id.home_qr_layout);
        qrCodeView = (ImageView) findViewById(R.id.home_qr_code);
        businessCardQrView = (ImageView) findViewById(R.id.home_qr_code_business_card);
        // Only the personal QR view is used here; the business card QR view is hidden before
        // generation.
        businessCardQrView.setVisibility(View.GONE);
        generateQrCode(this);
        // The listener goes on the whole layout, so a tap anywhere on it goes to onClick and
        // closes the screen.
        container.setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        finish();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The fullscreen flag is set before setContentView so the layout is shown without the
        // status bar.
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);

        setContentView(R.layout.activity_qrcode);
        initViews();
    }
}
