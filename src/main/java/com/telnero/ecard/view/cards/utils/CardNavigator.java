/*
 * Static helpers that open screens by building intents, either for custom actions or for explicit
 * activity classes, with string-keyed extras that the receiving screens read. Methods taking an
 * Activity use startActivityForResult, so the caller's onActivityResult gets the chosen request
 * code. The capture helpers catch ActivityNotFoundException and only print it, so in that case the
 * caller gets no result. moveFriendIdentity and moveFriendCards cast their Context to Activity and
 * throw ClassCastException for any other context.
 */
package com.telnero.ecard.view.cards.utils;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;

import com.telnero.ecard.model.card.CardInfo;
import com.telnero.ecard.model.cards.ContactCardsCache;
import com.telnero.ecard.model.cards.group.CardGroup;
import com.telnero.ecard.view.cards.activity.CardSearchActivity;
import com.telnero.ecard.view.cards.activity.CardGroupSelectCardActivity;
import com.telnero.ecard.view.scan.catchphoto.activity.AutomaticCaptureActivity;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public class CardNavigator {

    /**
     * Brings an existing home screen to the front, with tab index "0" passed as a String. Unlike
     * openCardList, it adds no new-task flag, so it needs an Activity context.
     */
    public static void openHome(Context context) {
        Intent intent = new Intent("com.telnero.ecard.HOME");
        intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
        intent.putExtra("index", "0");
        context.startActivity(intent);
    }

    public static void showCard(Context context, CardInfo cardInfo) {
        // Shows both faces by passing onlyShowBack as false.
        showCardFullscreen(context, cardInfo, false);
    }

    public static void showCardFullscreen(Context context, CardInfo cardInfo, boolean onlyShowBack) {
        Intent intent = new Intent("com.telnero.ecard.action.CARD_FULLSCREEN");
        // Identifies the card by getId(), while openCardDetail sends getLocalId() and the server
        // id.
        intent.putExtra("card_id", cardInfo.getId());
        intent.putExtra("only_show_back", onlyShowBack);
        context.startActivity(intent);
    }

    public static void openGroupSelect(Context context, String groupName) {
        Intent intent = new Intent(context, CardGroupSelectCardActivity.class);
        // A fresh CardGroup with only its name set is sent, with type 1, to the group
        // card-selection screen.
        CardGroup cardGroup = new CardGroup();
        cardGroup.setName(groupName);
        intent.putExtra("group_bean", cardGroup);
        intent.putExtra("type", 1);
        context.startActivity(intent);
    }

    public static void moveFriendIdentity(Context context, String serverId, List<CardInfo> list) {
        Intent intent = new Intent("com.telnero.ecard.action.MOVE_FRIEND_IDENTITY");
        intent.putExtra("card_server_id", serverId);
        if (list != null) {
            // Sends local ids as Long values in an ArrayList; the Serializable cast picks the
            // Serializable putExtra overload. A null list leaves the extra out, and an empty list
            // sends an empty one.
            List arrayList = new ArrayList();
            for (CardInfo cardInfo : list) {
                arrayList.add(Long.valueOf(cardInfo.getLocalId()));
            }
            intent.putExtra("card_beans", (Serializable) arrayList);
        }
        ((Activity) context).startActivityForResult(intent, 102);
    }

    public static void moveFriendCards(Context context, String serverId) {
        Intent intent = new Intent("com.telnero.ecard.action.MOVE_FRIEND_CARDS");
        // Like moveFriendIdentity but without card ids, and with the same request code, 102.
        intent.putExtra("card_server_id", serverId);
        ((Activity) context).startActivityForResult(intent, 102);
    }

    /**
     * Uses the same detail action as the other startCardDetail helpers. Each helper differs only
     * in which extras it sets, and an absent extra leaves the receiver's default.
     */
    public static void startCardDetailCreate(Activity activity, long cardId, boolean createNewCard, int requestCode) {
        Intent intent = new Intent("com.telnero.ecard.action.NEW_DETAIL_CARD_INFO");
        intent.putExtra("card_id", cardId);
        intent.putExtra("create_new_card", createNewCard);
        activity.startActivityForResult(intent, requestCode);
    }

    /**
     * Adds card_show_type to what startCardDetailCreate sends.
     */
    public static void startCardDetailWithType(Activity activity, long cardId, boolean createNewCard, int requestCode, int showType) {
        Intent intent = new Intent("com.telnero.ecard.action.NEW_DETAIL_CARD_INFO");
        intent.putExtra("card_id", cardId);
        intent.putExtra("create_new_card", createNewCard);
        intent.putExtra("card_show_type", showType);
        activity.startActivityForResult(intent, requestCode);
    }

    /**
     * Looks the card up by server id instead of by local id.
     */
    public static void startCardDetailByServerId(Activity activity, String serverId, int showType, int requestCode) {
        Intent intent = new Intent("com.telnero.ecard.action.NEW_DETAIL_CARD_INFO");
        intent.putExtra("card_server_id", serverId);
        intent.putExtra("card_show_type", showType);
        activity.startActivityForResult(intent, requestCode);
    }

    public static void startCardDetail(Activity activity, long cardId, int requestCode) {
        Intent intent = new Intent("com.telnero.ecard.action.NEW_DETAIL_CARD_INFO");
        intent.putExtra("card_id", cardId);
        activity.startActivityForResult(intent, requestCode);
    }

    public static void startCardCall(Activity activity, long cardId, int requestCode) {
        Intent intent = new Intent("com.telnero.ecard.action.NEW_DETAIL_CARD_INFO");
        intent.putExtra("card_id", cardId);
        intent.putExtra("operation", "call");
        intent.putExtra("card_show_type", 3);
        activity.startActivityForResult(intent, requestCode);
    }

    public static void startEditCard(Activity activity, CardInfo cardInfo, int requestCode) {
        Intent intent = new Intent("com.telnero.ecard.action.EDIT_CARD_BASIC_INFO");
        // Edits an existing card with create_card false, whereas startCreateCard sends true with a
        // new CardInfo.
        intent.putExtra("create_card", false);
        intent.putExtra("card_bean", cardInfo);
        activity.startActivityForResult(intent, requestCode);
    }

    public static void startCreateCard(Activity activity, int level, boolean primary, int requestCode) {
        CardInfo cardInfo = new CardInfo();
        cardInfo.setPrimary(primary);
        // A level of -1 or lower leaves the new card's default level; department is always
        // "custom".
        if (level > -1) {
            cardInfo.setLevel(level);
        }
        cardInfo.setDepartment("custom");
        Intent intent = new Intent("com.telnero.ecard.action.EDIT_CARD_BASIC_INFO");
        intent.putExtra("create_card", true);
        intent.putExtra("card_bean", cardInfo);
        activity.startActivityForResult(intent, requestCode);
    }

    public static void startCaptureForCard(Activity activity, CardInfo cardInfo, int customMode, int requestCode) {
        Intent intent = new Intent(activity, AutomaticCaptureActivity.class);
        // start_mode is 0 in all three capture helpers, and is_mycard and card_bean are sent only
        // for a non-null card.
        intent.putExtra("start_mode", 0);
        if (cardInfo != null) {
            intent.putExtra("is_mycard", cardInfo.isPrimary());
            intent.putExtra("card_bean", cardInfo);
        }
        intent.putExtra("take_custom_mode", customMode);
        try {
            activity.startActivityForResult(intent, requestCode);
        } catch (ActivityNotFoundException e) {
            e.printStackTrace();
        }
    }

    public static void startMyCardCapture(Activity activity, int max, int sorting, int requestCode) {
        Intent intent = new Intent(activity, AutomaticCaptureActivity.class);
        intent.putExtra("is_mycard", true);
        intent.putExtra("start_mode", 0);
        // max is sent only when positive and sorting only when 0 or more, so passing 0 and -1
        // leaves both to the capture screen's defaults.
        if (max > 0) {
            intent.putExtra("max", max);
        }
        if (sorting > -1) {
            intent.putExtra("card_bean_sorting", sorting);
        }
        try {
            activity.startActivityForResult(intent, requestCode);
        } catch (ActivityNotFoundException e) {
            e.printStackTrace();
        }
    }

    public static void startCaptureWithBack(Activity activity, CardInfo cardInfo, boolean startBack, int requestCode) {
        Intent intent = new Intent(activity, AutomaticCaptureActivity.class);
        intent.putExtra("start_mode", 0);
        if (cardInfo != null) {
            intent.putExtra("is_mycard", cardInfo.isPrimary());
            intent.putExtra("card_bean", cardInfo);
        }
        intent.putExtra("start_mode_back", startBack);
        try {
            activity.startActivityForResult(intent, requestCode);
        } catch (ActivityNotFoundException e) {
            e.printStackTrace();
        }
    }

    public static void startEditBackInfo(Activity activity, CardInfo cardInfo, boolean frontInfo, boolean backInfo) {
        Intent intent = new Intent("com.telnero.ecard.action.EDIT_CARD_BASIC_BACK_INFO");
        intent.putExtra("card_front_info", frontInfo);
        intent.putExtra("isEditBackInfo", backInfo);
        intent.putExtra("card_bean", cardInfo);
        // The request code is fixed at 5, so callers must match on 5 in onActivityResult.
        activity.startActivityForResult(intent, 5);
    }

    /**
     * Opens the detail of a card from any context (the voice assistant's); outside an activity it
     * starts a new task.
     */
    public static void openCardDetail(Context context, CardInfo cardInfo) {
        Intent intent = new Intent("com.telnero.ecard.action.NEW_DETAIL_CARD_INFO");
        intent.putExtra("card_id", cardInfo.getLocalId());
        intent.putExtra("card_server_id", cardInfo.getServerId());
        // A context that is not an Activity has no task to start into, so FLAG_ACTIVITY_NEW_TASK
        // is added.
        if (!(context instanceof Activity)) {
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        context.startActivity(intent);
    }

    /**
     * Opens the detail of the first saved card that the key finds; with no match it opens the card
     * search screen.
     */
    public static void openCardByKey(Context context, String key) {
        List<CardInfo> cards = ContactCardsCache.getInstance().searchCards(key);
        // A null result and an empty result both fall through to the search screen, which gets no
        // key.
        if (cards != null && cards.size() > 0) {
            openCardDetail(context, cards.get(0));
            return;
        }
        Intent intent = new Intent(context, CardSearchActivity.class);
        if (!(context instanceof Activity)) {
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        context.startActivity(intent);
    }

    /**
     * Opens the card case, the home screen's first tab.
     */
    public static void openCardList(Context context) {
        Intent intent = new Intent("com.telnero.ecard.HOME");
        // REORDER_TO_FRONT moves an existing home activity to the top of its task instead of
        // creating another instance.
        intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
        if (!(context instanceof Activity)) {
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        intent.putExtra("index", "0");
        context.startActivity(intent);
    }
}
