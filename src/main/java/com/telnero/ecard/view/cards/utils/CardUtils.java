/*
 * Static helpers for saving, deleting and acting on cards. saveScannedCards splits scanned cards
 * by OCR type into cards saved directly and cards passed on as scan sources. openHomeCardOrAdd
 * either announces an existing card as the home card or opens the main tab to add one. callContact
 * and sendSms first reset the contact's stored state through openContactCard and
 * removeFromContacts, then fire intents checked by canHandleIntent. deleteMyCard runs a server
 * delete in a LoadingTask and updates local records in onPostExecute, and the capacity helpers
 * read max_card_capacity from preferences.
 */
package com.telnero.ecard.view.cards.utils;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.text.TextUtils;
import android.view.View;

import com.telnero.ecard.R;
import com.telnero.ecard.framework.datamanager.sync.SyncCallback;
import com.telnero.ecard.framework.datamanager.utils.CardJsonUtils;
import com.telnero.ecard.framework.datamanager.utils.VcfUtils;
import com.telnero.ecard.framework.net.NetErrorCodes;
import com.telnero.ecard.framework.util.JsonResponseUtil;
import com.telnero.ecard.framework.util.Logger;
import com.telnero.ecard.framework.util.NetworkUtils;
import com.telnero.ecard.framework.util.PreferencesHelper;
import com.telnero.ecard.framework.view.dialog.OraDialog;
import com.telnero.ecard.model.card.CardInfo;
import com.telnero.ecard.model.cards.CardModel;
import com.telnero.ecard.model.cards.ContactCardsCache;
import com.telnero.ecard.model.cards.ContactCardsModel;
import com.telnero.ecard.model.cards.MyCardModel;
import com.telnero.ecard.model.cards.callback.ResultListener;
import com.telnero.ecard.model.event.BusProvider;
import com.telnero.ecard.model.event.CardEvent;
import com.telnero.ecard.model.event.RxBus;
import com.telnero.ecard.view.cards.LoadingTask;
import com.telnero.ecard.view.home.MainTabActivity;
import com.telnero.ecard.view.settings.utils.ToastUtils;

import java.util.ArrayList;
import java.util.List;

public class CardUtils {

    /**
     * Returns the id of the card saved directly, or -1 when nothing qualifies; each input card
     * gets primary, gender 1 and, for non-primary cards, the video url changed in place.
     */
    public static long saveScannedCards(Context context,
                                        boolean isPrimary,
                                        final List<CardInfo> cards,
                                        int ocr_type) {
        long cardId = -1;
        final CardModel cardsMgr = new CardModel(context);
        // Non-primary cards are given my card's server id as their video url; it stays an empty
        // string for primary cards or when there is no my card.
        String cardVideoUUID = "";
        if (!isPrimary) {
            CardInfo myCard = new MyCardModel(context).getMyCard();
            if (null != myCard) {
                cardVideoUUID = myCard.getServerId();
            }
        }
        if (cards != null && !cards.isEmpty()) {
            if (cards.size() == 1) {
                CardInfo card = cards.get(0);
                card.setPrimary(isPrimary);
                if (!isPrimary) {
                    card.setVideoUrl(cardVideoUUID);
                }
                card.setGender(1);
                // OCR types 0 and 1 are saved as cards: an id above 0 is saved with sync,
                // otherwise the card is scanned in as new and its detail screen opened, which
                // casts context to Activity, so that path needs an Activity context; any other
                // type goes to saveScannedCards and the result stays -1.
                if (0 == card.getOcrType() || 1 == card.getOcrType()) {
                    if (card.getId() > 0) {
                        cardsMgr.saveCardWithSync(card);
                    } else {
                        card.getStatus();
                        // A new primary card copies its first company's first fax value into its
                        // note before being scanned in.
                        if (card.isPrimary() && card.getCompanies() != null && card.getCompanies().size() > 0) {
                            if (card.getCompanies().get(0).getFaxes() != null && card.getCompanies().get(0).getFaxes().size() > 0) {
                                card.setNote(card.getCompanies().get(0).getFaxes().get(0).getValue());
                            }
                        }
                        cardsMgr.scanCard(card);
                        CardNavigator.startCardDetailWithType((Activity) context, card.getId(), true, -1, ocr_type);
                    }
                    cardId = card.getId();
                } else {
                    List<CardInfo> cardsOcrSource = new ArrayList<>();
                    cardsOcrSource.add(card);
                    cardsMgr.saveScannedCards(cardsOcrSource);
                }
            } else if(cards.size() > 1) {
                List<CardInfo> cardsOcrSource = new ArrayList<>();
                List<CardInfo> cardsOcrFinish = new ArrayList<>();
                boolean isSelfMarked = false;
                for(int i = 0; i < cards.size(); i++) {
                    CardInfo card = cards.get(i);
                    card.setPrimary(isPrimary);
                    if (!isPrimary) {
                        card.setVideoUrl(cardVideoUUID);
                    }
                    card.setGender(1);
                    if(0 == card.getOcrType() || 1 == card.getOcrType()) {
                        // In a primary batch only the first card of type 0 or 1 is passed to
                        // markSelfIfNoAccount.
                        if (isPrimary && !isSelfMarked) {
                            cardsMgr.markSelfIfNoAccount(card);
                            isSelfMarked = true;
                        }
                        cardsOcrFinish.add(card);
                    } else {
                        cardsOcrSource.add(card);
                    }
                }
                cardsMgr.saveCards(cardsOcrFinish);
                cardsMgr.saveScannedCards(cardsOcrSource);
                // e.g. three cards of types 0, 2 and 1 give ready list [first, third] and source
                // list [second], and the first card's id as read after saveCards is returned.
                if (cardsOcrFinish.size() > 0) {
                    cardId = cardsOcrFinish.get(0).getId();
                }
            }
        } else {
            // A null or empty list only shows a failure toast, and -1 is returned.
            ToastUtils.showToast(context, R.string.cards_add_scan_card_fail);
        }
        return cardId;
    }

    /**
     * Keeps the raw text as the OCR address, sends text starting with "BEGIN:VCARD" to the vCard
     * parser and anything else to the JSON parser; empty input returns a CardInfo with only that
     * address set.
     */
    public static CardInfo parseVCard(Context context, String strVCard) {
        CardInfo cardInfo = new CardInfo();
        Logger.debug("CardsUtils", "parserVCard strVCard : " + strVCard);
        cardInfo.setOcrAddress(strVCard);
        if (!TextUtils.isEmpty(strVCard)) {
            if (strVCard.startsWith("BEGIN:VCARD")) {
                VcfUtils.parseVcf(context, strVCard, cardInfo);
            } else {
                CardJsonUtils.parseJsonString(strVCard, cardInfo);
            }
        } else {
            Logger.debug("CardsUtils", "parserVCard strVCard is null");
        }
        return cardInfo;
    }

    /**
     * Does nothing when a my card already exists; otherwise the first sorted card, or failing that
     * the first from the flag-based list, gets its files prepared and an event with code 1 posted
     * on both buses.
     */
    public static void openHomeCardOrAdd(Context context) {
        MyCardModel cardsMgr = new MyCardModel(context);
        boolean hasMyCard = cardsMgr.hasMyCard();
        if (hasMyCard) {
            return;
        }
        CardInfo mycard = null;
        List<CardInfo> listMyCard = cardsMgr.listSortedCards();
        if (!listMyCard.isEmpty()) {
            mycard = listMyCard.get(0);
        } else {
            List<CardInfo> listMyUnhandleCard = cardsMgr.listSortedCardsByFlag();
            if (!listMyUnhandleCard.isEmpty()) {
                mycard = listMyUnhandleCard.get(0);
            }
        }
        if (mycard !=null) {
            cardsMgr.prepareCardFiles(mycard);
            BusProvider.getBus().post(new CardEvent(1, mycard.getId(), mycard.isPrimary()));
            RxBus.getInstance().post(new CardEvent(1, mycard.getId(), mycard.isPrimary()));
        } else {
            // With no candidate card, the main tab is opened with add_home_card set;
            // FLAG_ACTIVITY_NEW_TASK allows starting it from a non-Activity context.
            Intent intent = new Intent(context, MainTabActivity.class);
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);
            intent.putExtra("add_home_card", true);
            context.startActivity(intent);
        }
    }

    /**
     * Loads the contact card by id and resets its contact state through removeFromContacts, which
     * does nothing if the card is not found.
     */
    public static void openContactCard(Context context, long cardid) {
        ContactCardsModel cardsMgr = new ContactCardsModel(context);
        CardInfo av = cardsMgr.getCard(cardid);
        removeFromContacts(context, av);
    }

    /**
     * A null mobile does nothing at all, and a card id of 0 or less skips the state reset;
     * ACTION_DIAL only opens the dialer with the number filled in.
     */
    public static void callContact(Context context, long cardid, String mobile) {
        if(mobile != null) {
            if(cardid > 0) {
                CardUtils.openContactCard(context, cardid);
            }
            Uri uri = Uri.parse("tel:" + mobile);
            Intent intent = new Intent(Intent.ACTION_DIAL, uri);
            if(canHandleIntent(context, intent)) {
                context.startActivity(intent);
            } else {
                ToastUtils.showToast(context, R.string.no_intent_call);
            }
        }
    }

    /**
     * Passes isFromSync as true, which reaches removeCardRecord after a delete that reports -1.
     */
    public static void deleteCard(Context context, final CardInfo card, final ResultListener lis) {
        deleteMyCard(context, card, true, lis);

    }

    /**
     * Without network only a toast is shown and the listener is never called.
     */
    public static void deleteMyCard(final Context context, final CardInfo card, final boolean isFromSync, final ResultListener lis) {
        boolean isConnected = NetworkUtils.isNetworkAvailable(context);
        if (isConnected) {
            new LoadingTask(context, context.getResources().getString(R.string.cardcase_delete_card_loading)) {

                @Override
                protected Object doInBackground(Object[] param) {
                    // Holds whatever the sync callback set by the time deleteCard returns; -1 is
                    // set on success and also for the server error code.
                    final JsonResponseUtil.ErrorInfo errorInfo = new JsonResponseUtil.ErrorInfo();
                    MyCardModel cardsMgr = new MyCardModel(context);
                    cardsMgr.deleteCard(card.getId(), false, new SyncCallback() {
                        @Override
                        public void onFailure2(int code, String description) {
                            if(code == NetErrorCodes.ErrorCodes.serverErrorCode) {
                                errorInfo.errorCode = -1;
                            } else {
                                errorInfo.errorCode = code;
                                errorInfo.description = description;
                            }
                        }

                        @Override
                        public void onSuccess2(Object result) {
                            errorInfo.errorCode = -1;
                        }
                    });
                    return errorInfo;
                }

                @Override
                protected void onPostExecute(Object result) {
                    super.onPostExecute(result);
                    JsonResponseUtil.ErrorInfo errorInfo = (JsonResponseUtil.ErrorInfo) result;
                    // A code of -1 removes the local record and calls the listener's onError with
                    // 3; any other code is logged, shows a toast unless it equals the client error
                    // code, and calls onResult with -1.
                    if (errorInfo.errorCode == -1) {
                        MyCardModel cardsMgr = new MyCardModel(context);
                        cardsMgr.removeCardRecord(card, isFromSync);
                        if (lis != null) {
                            lis.onError(3, null);
                        }
                    } else {
                        Logger.error("CardsUtils", "deleteMyCard fail errorcode="+errorInfo.errorCode+" description="+errorInfo.description);
                        if(errorInfo.errorCode != NetErrorCodes.ErrorCodes.clientErrorCode) {
                            ToastUtils.showToast(context, context.getString(R.string.err_no_network_wait));
                        }
                        if (lis != null) {
                            lis.onResult(-1, null, null);
                        }
                    }
                }
            }.execute();
        } else {
            ToastUtils.showToast(context, context.getString(R.string.err_no_network));
        }
    }


    /**
     * True while the cached contact count is below opLimit, e.g. limit 500 with 499 cards gives 1
     * and true, while 500 cards give 0 and false.
     */
    private static boolean isOverLimit(int opLimit) {
        int availability = opLimit - ContactCardsCache.getInstance().getCount();
        return availability > 0;
    }

    /**
     * queryIntentActivities lists the activities able to take the intent; an empty list means
     * startActivity would throw ActivityNotFoundException.
     */
    private static boolean canHandleIntent(Context context, Intent intent) {
        List<ResolveInfo> list = context.getPackageManager().queryIntentActivities(intent, 0);
        return list != null && !list.isEmpty();
    }

    /**
     * Acts only on a card with gender 1: its stored state is set to 0 by local id and its gender
     * set to 0, so a second call on the same object returns false.
     */
    public static boolean removeFromContacts(Context context, CardInfo cardInfo) {
        boolean isSetContact = false;
        if (cardInfo != null && cardInfo.getGender() == 1) {
            ContactCardsModel cardsMgr = new ContactCardsModel(context);
            cardsMgr.setCardState(cardInfo.getLocalId(), 0);
            cardInfo.setGender(0);
            isSetContact = true;
        }
        return isSetContact;
    }

    /**
     * ACTION_SENDTO with a mailto: URI limits the choice to apps that handle email; a null address
     * does nothing.
     */
    public static void sendEmail(Context context, long cardid, String email) {
        if(email != null) {
            Intent intent = new Intent();
            intent.setAction(Intent.ACTION_SENDTO); // Action for sending email
            intent.setData(Uri.parse("mailto:" + email));
            if(canHandleIntent(context, intent)) {
                context.startActivity(intent);
            } else {
                ToastUtils.showToast(context, R.string.no_intent_send_email);
            }
        }
    }

    /**
     * When the preference is missing the limit is Integer.MAX_VALUE, which stays above any card
     * count, so adding is allowed.
     */
    public static boolean isAllowToAddCard(Context context) {
        int upperLimit = new PreferencesHelper(context, "help_status").getInt("max_card_capacity", Integer.MAX_VALUE);
        Logger.error("CardsUtils", "ismAllowToAddNewCard upperLimit "+upperLimit);
        return isOverLimit(upperLimit);
    }

    /**
     * Same order as callContact, but opens an smsto: URI with ACTION_VIEW.
     */
    public static void sendSms(Context context, long cardid, String mobile) {
        if(mobile != null) {
            if(cardid > 0) {
                CardUtils.openContactCard(context, cardid);
            }
            Uri uri = Uri.parse("smsto:" + mobile);
            Intent intent = new Intent(Intent.ACTION_VIEW,uri);
            if(canHandleIntent(context, intent)) {
                context.startActivity(intent);
            } else {
                ToastUtils.showToast(context, R.string.no_intent_sms);
            }
        }
    }

    /**
     * A limit of 10000 or more counts as VIP, and so does the missing-preference default of
     * Integer.MAX_VALUE.
     */
    public static boolean isVipCapacity(Context context) {
        int upperLimit = new PreferencesHelper(context, "help_status").getInt("max_card_capacity", Integer.MAX_VALUE);
        return upperLimit >= 10000;
    }

    public static void showContactServiceDialog(final Context context) {
        OraDialog.Builder builder = new OraDialog.Builder(context);
        builder.setCustomView(View.inflate(context, R.layout.dialog_contact_service, null));
        // Non-VIP users get a call button that dials the service phone resource plus a cancel
        // button; VIP users get one button that only closes the dialog.
        if(!isVipCapacity(context)) {
            builder.setMessage(context.getResources().getString(R.string.reach_normal_capacity_tip));
            builder.setPositiveButton(R.string.phone_call, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    Intent intent = new Intent(Intent.ACTION_DIAL);
                    intent.setData(Uri.parse("tel:"+ context.getResources().getString(R.string.service_phone)));
                    context.startActivity(intent);
                }
            });
            builder.setNegativeButton(R.string.ora_cancel, null);
        } else {
            builder.setMessage(context.getResources().getString(R.string.reach_vip_capacity_tip));
            builder.setNegativeButton(R.string.reach_vip_capacity_tip_button, null);
        }
        builder.create(true).show();
    }


}
