/*
 * Turns a spoken query into an app action. It looks up contact cards, function cards or the
 * signed-in user's card bag through model classes, then opens the matching screen or shows a
 * toast. Most lookup methods build a ContactCardsModel on the application context, take the first
 * result, and start a screen only while the weakly held caller context is still alive. They return
 * true whenever a match exists, even if no screen was started. buildNameList joins card-bag names,
 * messages and card-folder names into one newline-separated list, and the load methods refresh the
 * fields it reads.
 */
package com.telnero.ecard.framework.ifly.voice;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;

import com.telnero.ecard.R;
import com.telnero.ecard.framework.BaseApplication;
import com.telnero.ecard.framework.util.ActivityStack;
import com.telnero.ecard.framework.util.Logger;
import com.telnero.ecard.framework.util.PreferencesHelper;
import com.telnero.ecard.m7.imkfsdk.chat.ChatActivity;
import com.telnero.ecard.model.bean.FunctionCardBean;
import com.telnero.ecard.model.card.CardInfo;
import com.telnero.ecard.model.card.CardItem;
import com.telnero.ecard.model.card2.CardBean;
import com.telnero.ecard.model.cards.ContactCardsCache;
import com.telnero.ecard.model.cards.ContactCardsModel;
import com.telnero.ecard.model.login.LoginModel;
import com.telnero.ecard.model.dao2.MyCardDataManager;
import com.telnero.ecard.model.functioncards.FunctionCardsModel;
import com.telnero.ecard.view.cards.RelationMapActivity;
import com.telnero.ecard.view.cards.utils.CardNavigator;
import com.telnero.ecard.view.cards.utils.CardUtils;
import com.telnero.ecard.view.exchange.flow.GpsAlertHelper;
import com.telnero.ecard.view.functioncards.Utils.CardGroupBuilder;
import com.telnero.ecard.view.functioncards.activity.BankDetailActivity;
import com.telnero.ecard.view.functioncards.activity.IDCardShowActivity;
import com.telnero.ecard.view.functioncards.activity.MembershipCardShowActivity;
import com.telnero.ecard.view.scan.activity.CSMainActivity;
import com.telnero.ecard.view.scan.catchphoto.activity.AutomaticCaptureActivity;
import com.telnero.ecard.view.settings.activity.OraSettingActivity;
import com.telnero.ecard.view.settings.utils.SettingUtils;
import com.telnero.ecard.view.settings.utils.ToastUtils;
import com.telnero.ecard.view.wallets.activity.ConsumptionRecordActivity;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;
import java.util.List;

public class CardPresenter {

    /**
     * Held weakly so this presenter does not keep the caller alive; every navigation reads it
     * again and does nothing once it has been cleared.
     */
    private WeakReference<Context> contextRef;
    private List<String> cardFolders = new ArrayList<>();   //名片夹
    private MyCardDataManager cardBag;
    private List<CardBean> cards = new ArrayList<>();
    private List<String> cardBags = new ArrayList<>();  //卡包
    /**
     * Handed out as is by getMessages, so buildNameList includes exactly the entries this list
     * holds at that moment.
     */
    private ArrayList<String> messages = new ArrayList<>();
    /**
     * Application context used for models, preferences, toasts, resources and most intent targets;
     * unlike the caller context it outlives any single screen.
     */
    private Context appContext;

    private static final String TAG = CardPresenter.class.getName();

    /**
     * Rebuilt from scratch on each buildNameList call, so a returned buffer is not changed by
     * later calls.
     */
    private StringBuffer nameList;
    private List<String> nameGroup;

    public CardPresenter(Context context) {
        // The context must be non-null, because it is dereferenced here before anything is stored.
        this.appContext = context.getApplicationContext();
        contextRef = new WeakReference<Context>(context);
    }

    /**获取剩余的名片保存容量**/
    private int getAvailableCapacity(int upperLimit) {
        int cardListSize = ContactCardsCache.getInstance().getCount();
        Logger.error(TAG, "cardListSize:" + cardListSize);
        // Example: a limit of 100 with 95 cached cards gives 5, and with 30 cached cards gives 70,
        // which is capped to 20; more cards than the limit gives a negative result.
        int availableCapacity =  upperLimit - cardListSize;
        if(availableCapacity > 20) {
            availableCapacity = 20;
        }
        return availableCapacity;

    }

    /**
     * Entries appear in the order card bags, messages, card folders, each followed by "\n".
     * Example: ["Visa"], [] and ["Li"] give "Visa\nLi\n", and three empty lists give an empty
     * buffer.
     */
    public StringBuffer buildNameList() {
        nameList = new StringBuffer();
        nameGroup = new ArrayList<>();

        // The loaders also overwrite the matching fields, so other methods see the lists used for
        // this name list.
        cardBags = this.loadCardBags();         //卡包
        messages = this.getMessages();          //消息
        cardFolders = this.loadCardFolders();   //名片夹

        // Duplicate names across or within the sources are kept, not merged.
        nameGroup.addAll(cardBags);
        nameGroup.addAll(messages);
        nameGroup.addAll(cardFolders);

        for(int i = 0; i < nameGroup.size(); i++) {
            nameList.append(nameGroup.get(i)).append("\n");
        }
        Logger.debug(TAG, "nameGroup姓名列表:" + nameList.toString());
        return nameList;
    }

    /**根据列表进行查询，并跳转**/
    public boolean openCardByList(List<String> searchString, String searchKey) {
        boolean success = false;

        // Lookup goes through findContactsByServerIds; any exception is printed and handled like
        // an empty result, so the method returns false.
        ContactCardsModel mModel = new ContactCardsModel(appContext);
        List<CardInfo> cards = null;
        try {
            cards = mModel.findContactsByServerIds(searchString, searchKey);
        } catch (Exception e) {
            e.printStackTrace();
        }
        // True means a match was found; it stays true even when the caller context is gone and
        // nothing was opened.
        if (cards != null && cards.size() > 0) {
            Context context = contextRef.get();
            if (context != null)
                CardNavigator.openCardDetail(context, cards.get(0));
            success = true;
        }
        return success;
    }

    /**查询名片并打开第一张*/
    public boolean openFirstCard(String key) {
        ContactCardsModel card = new ContactCardsModel(appContext);
        List<CardInfo> cards = card.findContactsByName(key);
        // Unlike the list-based variants, this one also rejects a null first element, and
        // exceptions from findContactsByName are not caught here.
        if (cards != null && cards.size() > 0 && cards.get(0) != null) {
            Context context = contextRef.get();
            if (context != null)
                CardNavigator.openCardDetail(context, cards.get(0));
            return true;
        } else {
            return false;
        }

    }


    /**根据列表进行查询，并跳转**/
    public boolean openCardByListKey(List<String> searchString, String searchKey) {
        boolean success = false;

        ContactCardsModel mModel = new ContactCardsModel(appContext);
        List<CardInfo> cards = null;
        try {
            // Same flow as openCardByList, but the lookup uses loadContactsByIdsWithGroup with the
            // same two arguments.
            cards = mModel.loadContactsByIdsWithGroup(searchString, searchKey);
        } catch (Exception e) {
            e.printStackTrace();
        }
        if (cards != null && cards.size() > 0) {
            Context context = contextRef.get();
            if (context != null)
                CardNavigator.openCardDetail(context, cards.get(0));
            success = true;
        }
        return success;
    }

    /**根据关键字列表查询名片并跳转*/
    public boolean openCardByKeys(List<String> keys, String defVal) {
        boolean result = false;
        ContactCardsModel model = new ContactCardsModel(appContext);
        List<CardInfo> cardList = null;
        try {
            // Same flow, with loadContactsByIds; the second argument is passed through unchanged.
            cardList = model.loadContactsByIds(keys, defVal);
        } catch (Exception e) {
            e.printStackTrace();
        }
        if (cardList != null && cardList.size() > 0) {
            Context context = contextRef.get();
            if (context != null) {
                CardNavigator.openCardDetail(context, cardList.get(0));
            }
            result = true;
        }
        return result;
    }

    /**根据关键字列表和两个值查询名片并跳转*/
    public boolean openCardByKeyPair(List<String> keys, String key1, String key2) {
        boolean result = false;
        ContactCardsModel model = new ContactCardsModel(appContext);
        List<CardInfo> cardList = null;
        try {
            // Same flow, with findContactsByServerIdsAndOwner taking the key list and both values
            // in order.
            cardList = model.findContactsByServerIdsAndOwner(keys, key1, key2);
        } catch (Exception e) {
            e.printStackTrace();
        }
        if(cardList != null && cardList.size()>0) {
            Context context = contextRef.get();
            if(context != null) {
                CardNavigator.openCardDetail(context, cardList.get(0));
            }
            result = true;
        }
        return result;
    }


    /**根据两个值查询名片并跳转**/
    public boolean openCardByTwoKeys(String value1, String value2) {
        boolean result = false;
        ContactCardsModel model = new ContactCardsModel(appContext);
        List<CardInfo> cardList = null;
        try {
            // Same flow, with ensureFileNamed as the lookup; a thrown exception yields false.
            cardList = model.ensureFileNamed(value1, value2);
        } catch (Exception e) {
            e.printStackTrace();
        }
        if (cardList != null && cardList.size() > 0) {
            Context context = contextRef.get();
            if(context != null) {
                CardNavigator.openCardDetail(context, cardList.get(0));
            }
            result = true;
        }
        return result;
    }

    /**加载名片夹姓名列表**/
    public List<String> loadCardFolders() {
        // The field is replaced by whatever list the cache returns, so callers and this presenter
        // share that list.
        cardFolders = ContactCardsCache.getInstance().getAllNames();         //名片夹
        Logger.debug(TAG, "名片夹" + "  ： " + cardFolders);
        return cardFolders;
    }

    /**加载卡包**/
    public List<String> loadCardBags() {
        // A new MyCardDataManager is created on every call, keyed by the current account's mobile
        // number.
        cardBag = loadCardBag();
        cardBags = cardBag.getMyCardNames(appContext);                //卡包
        Logger.debug(TAG, "卡包" + " ： " + cardBags);    //卡包
        return cardBags;
    }


    /**加载当前用户默认卡包 **/
    private MyCardDataManager loadCardBag() {
        // The account info is dereferenced directly, so this needs a logged-in account.
        String phone = LoginModel.getAccountInfo(appContext).getMobile();
        cardBag = new MyCardDataManager(appContext, phone);
        return cardBag;
    }

    /**获取消息列表**/
    public ArrayList<String> getMessages() {

        Logger.debug(TAG, "消息" + "  ： " + messages);
        return messages;

    }

    public void startCardCapture() {
        // Reads the capacity limit from the "help_status" preferences file.
        PreferencesHelper preferencesHelper = new PreferencesHelper(appContext, "help_status");

        Context context = contextRef.get();
        if (context != null) {
            // A missing key falls back to Integer.MAX_VALUE; getAvailableCapacity then caps the
            // result at 20.
            int upperLimit = preferencesHelper.getInt("max_card_capacity", Integer.MAX_VALUE);
            int availableCapacity = getAvailableCapacity(upperLimit);
            Logger.error(TAG, "upperLimit：" + upperLimit);
            // A zero or negative capacity shows the contact-service dialog instead of starting
            // capture.
            if (availableCapacity <= 0) {
                CardUtils.showContactServiceDialog(context);
            } else {
                Intent intentCard = new Intent(context, AutomaticCaptureActivity.class);
                intentCard.putExtra("is_home_page", true);
                // The capacity passed on is between 1 and 20, so capture cannot exceed the
                // remaining room.
                intentCard.putExtra("max", availableCapacity);
                intentCard.putExtra("card_show_type", 3);
                context.startActivity(intentCard);
            }
        }
    }

    public void openCapture() {
        // The intent targets the application context but is started from the caller context;
        // unlike startCardCapture it passes no capacity and skips the limit check.
        Intent intent = new Intent(appContext, AutomaticCaptureActivity.class);
        intent.putExtra("is_home_page", true);
        Context context = contextRef.get();
        if (context != null) {
            context.startActivity(intent);
        }
    }

    public void openCSMain(){
        Intent intent = new Intent();
        // The target is set by class name, and the three extras select the mode the capture screen
        // starts in.
        intent.setClassName(appContext, CSMainActivity.class.getName());
        intent.putExtra("start_mode", 2);
        intent.putExtra("is_wallet_page", true);
        intent.putExtra("is_home_page", true);
        Context context = contextRef.get();
        if (context != null) {
            context.startActivity(intent);
        }
    }

    public void openCard(String parameter) {
        Context context = contextRef.get();
        if (context != null) {
            CardNavigator.openCardByKey(context, parameter);
        }
    }

    public void openCardHome() {
        Context context = contextRef.get();
        if (context != null) {
            CardNavigator.openCardList(context);
        }
    }

    public void openSettings(){
        Intent intentSettings = new Intent();
        intentSettings.setClass(appContext, OraSettingActivity.class);
        Context context = contextRef.get();
        if (context != null) {
            context.startActivity(intentSettings);
        }
    }

    public void openChat(){
        Intent intent = new Intent();
        intent.setClass(appContext, ChatActivity.class);
        Context context = contextRef.get();
        if (context != null) {
            context.startActivity(intent);
        }
    }

    public void openRelationMap() {
        // GPS is checked first; when it is off, only the alert appears, shown with the application
        // context.
        boolean isGpsOpen = GpsAlertHelper.isGpsEnabled(appContext);
        if (!isGpsOpen) {
            GpsAlertHelper.showGpsAlert(appContext);
        } else {
            Intent intentRelationMap = new Intent();
            intentRelationMap.setClass(appContext, RelationMapActivity.class);
            Context context = contextRef.get();
            if(context != null) {
                context.startActivity(intentRelationMap);
            }
        }
    }

    /**
     * Returns true once a first contact is found, whether the email was sent or the "no email"
     * toast was shown; it returns false for an empty key or no match. Only the first address of
     * the first card is used.
     */
    public boolean sendEmailTo(String searchKey) {
        boolean result = false;
        ContactCardsModel model = new ContactCardsModel(appContext);
        String email = "";
        List<CardInfo> cardList = null;
        if (!TextUtils.isEmpty(searchKey)) {
            cardList = model.findContactsByName(searchKey);
            if (cardList != null && cardList.size() > 0 && cardList.get(0) != null) {
                List<String> emails = cardList.get(0).getAllEmails();
                if (emails != null && emails.size() > 0)
                    email = emails.get(0);
                if (!TextUtils.isEmpty(email)){
                    Context context = contextRef.get();
                    if(context != null) {
                        CardUtils.sendEmail(context, cardList.get(0).getId(), email);
                    }
                } else {
                    //发送邮件出错：联系人没有邮箱地址
                    showToast(cardList.get(0)
                            .getName() + appContext.getResources()
                            .getString(R.string.no_email_add));
                }
                result = true;
            } else {
                // Reached only when no usable contact was found, so this logs the empty default
                // address.
                Logger.debug(TAG, "email    :" + email);
            }
        }
        return result;
    }

    /**
     * Picks the first card that has a non-empty phone or mobile, which need not be the first
     * search result. The caller context is cast to Activity, so it must be one.
     */
    public void callContact(String searchKey) {
        ContactCardsModel model = new ContactCardsModel(appContext);
        List<CardInfo> cardList = null;
        if(!TextUtils.isEmpty(searchKey)) {
            cardList = model.findContactsByName(searchKey);
        }

        CardInfo dailCard = findFirstWithPhone(cardList);
        if(dailCard != null) {
            Context context = contextRef.get();
            if(context != null) {
                CardNavigator.startCardCall((Activity)context, dailCard.getCardId(), 4);
            }
        } else if (cardList != null && cardList.size() > 0 && cardList.get(0) != null) {
            showToast(cardList.get(0)
                    .getName() + appContext.getResources()
                    .getString(R.string.no_phone_add));
        } else {
            showToast(appContext.getResources()
                    .getString(R.string.no_phone_num));
        }
    }



    /**
     * For each card, office phones are checked before mobiles. Null cards, null item lists, null
     * items and empty values are skipped, and null is returned when no card has a number.
     */
    private CardInfo findFirstWithPhone(List<CardInfo> cardList) {
        CardInfo rs = null;
        if(cardList != null) {
            Iterator<CardInfo> it = cardList.iterator();
            while (it.hasNext()) {
                CardInfo card = it.next();
                if(card == null) {
                    continue;
                }

                List<CardItem> cardItems = card.getPhones();
                if(cardItems != null) {
                    Iterator<CardItem> cardItemIt = cardItems.iterator();
                    while (cardItemIt.hasNext()) {
                        CardItem cardItem = cardItemIt.next();
                        if(cardItem != null && !TextUtils.isEmpty(cardItem.getValue())) {
                            return card;
                        }
                    }
                }

                cardItems = card.getMobiles();
                if(cardItems != null) {
                    Iterator<CardItem> cardItemIt = cardItems.iterator();
                    while (cardItemIt.hasNext()) {
                        CardItem cardItem = cardItemIt.next();
                        if(cardItem != null && !TextUtils.isEmpty(cardItem.getValue())) {
                            return card;
                        }
                    }
                }
            }
        }

        return rs;
    }


    public void showToast(String content) {
        ToastUtils.showToast(appContext, content);
    }

    public void openSettingsDialog() {
        Context context = contextRef.get();
        if (context != null) {
            // A null ActivityStack is passed, so the logout dialog gets no stack to work with from
            // here.
            SettingUtils.showLogoutDialog(context, (ActivityStack) null);
        }
    }

    public void openSettingsPage() {
        Context context = contextRef.get();
        if (context != null) {
            // A null CleanCallback is passed, so the caller is not told when cleaning finishes.
            SettingUtils.showCleanMemoryDialog(context, (SettingUtils.CleanCallback) null);
        }
    }

    //消费记录页面
    public void openConsumptionRecord() {
        Intent intentRecord = new Intent();
        intentRecord.setClass(appContext, ConsumptionRecordActivity.class);
        Context context = contextRef.get();
        if (context != null) {
            context.startActivity(intentRecord);
        }
    }


    /**根据关键字跳转功能卡**/
    public void openFunctionCard(String searchKey) {

        List<FunctionCardBean> cardBeen = queryFunctionCards(searchKey);
        Logger.debug(TAG,"mListCardBean:"+(cardBeen==null));
        if(cardBeen!=null&&cardBeen.size()>0) {
            // Only the first grouped item is used: type 5 opens the bank detail screen, types 0,
            // 2, 3 and 4 open the membership screen, and type 6 opens the ID card screen. Any
            // other type opens nothing and shows no toast.
            List<CardGroupBuilder.CardGroupItem> functionCardItems = CardGroupBuilder.build(cardBeen);
            switch (functionCardItems.get(0).getType()) {
                case 5:   //银行卡
                    startCardActivity(BankDetailActivity.class, functionCardItems.get(0).getCard());
                    break;
                case 0:
                case 2:
                case 3:
                case 4:
                    startCardActivity(MembershipCardShowActivity.class, functionCardItems.get(0).getCard());
                    break;
                case 6:             //证件
                    startCardActivity(IDCardShowActivity.class, functionCardItems.get(0).getCard());
                    break;
            }
        } else {
            showToast(appContext.getResources().getString(R.string.no_card_add));
        }
    }

    public List<FunctionCardBean> queryFunctionCards(String key) {
        // Uses BaseApplication's context rather than this presenter's stored application context.
        FunctionCardsModel model = new FunctionCardsModel(BaseApplication.getAppContext());
        return model.getCardsByModule(key);
    }

    /**根据功能卡Type跳转相应Type的卡片*/
    private void startCardActivity(Class<?> t,FunctionCardBean bean) {
        Context context = contextRef.get();
        if (context != null) {
            Intent intent = new Intent(context, t);
            // The selected bean goes in under "function_card_bean" for the target screen to read.
            intent.putExtra("function_card_bean", bean);
            context.startActivity(intent);
        }
    }


    /**
     * Returns true whenever a contact matches, even if the no-location toast is shown or GPS is
     * off; it returns false only when there are no matches.
     */
    public boolean showLocation(String cardName) {
        boolean result = false;
        Logger.debug(TAG, "parameter_name  : " + cardName);
        ContactCardsModel model = new ContactCardsModel(appContext);
        List<CardInfo> cardList = model.findContactsByName(cardName);
        if (cardList != null && cardList.size() != 0) {
            Collections.sort(cardList, new Comparator() {
                public int compareSortTime(CardInfo card1, CardInfo card2) {
                    long time1 = card1.getSortTime();
                    long time2 = card2.getSortTime();
                    // Sorts newest first. Example: sort times 5 and 9 give -1 when card1 has 9, so
                    // the card with time 9 comes first.
                    return time2 < time1 ? -1 : (time2 == time1 ? 0 : 1);
                }

                @Override
                public int compare(Object object1, Object object2) {
                    return compareSortTime((CardInfo) object1, (CardInfo) object2);
                }

            });
            CardInfo card = cardList.get(0);
            // Empty coordinates, or both parsing to 0, count as no location. Non-numeric strings
            // make Double.valueOf throw NumberFormatException, which is not caught here.
            if (TextUtils.isEmpty(card.getLatitude()) || TextUtils.isEmpty(card.getLongitude())
                    || (Double.valueOf(card.getLatitude()) == 0 && Double.valueOf(card.getLongitude()) == 0)) {
                showToast(appContext.getResources().getString(R.string.no_location));
            } else {
                boolean isGpsOpen = GpsAlertHelper.isGpsEnabled(appContext);
                if (!isGpsOpen) {
                    GpsAlertHelper.showGpsAlert(appContext);
                } else {
                    Intent intentMap = new Intent(appContext, RelationMapActivity.class);
                    // The card id tells the map screen which contact to show.
                    intentMap.putExtra("card_id", card.getId());
                    Context context = contextRef.get();
                    if(context != null) {
                        context.startActivity(intentMap);
                    }
                }
            }
            result = true;
        } else {
            showToast(appContext.getResources().getString(R.string.no_location));
        }
        return result;
    }

}
