package com.telnero.ecard.view.cards;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.provider.ContactsContract;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.telnero.ecard.R;
import com.telnero.ecard.model.cards.ContactCardsCache;
import com.telnero.ecard.start.Accounts;
import com.telnero.ecard.start.AppDriver;
import com.telnero.ecard.view.myself.util.SpUtils;
import com.unionpay.tsmservice.model.FunctionCardModel;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * Card search that finds a card-bag card and a contact card: the bag shows on top and a footer counts the contact
 * cards; the footer opens CardSearchResultActivity, where a tap selects the card and a second tap opens its detail.
 */
@RunWith(RobolectricTestRunner.class)
public class CardSearchJobsTest {
    @BeforeClass
    public static void server() throws Exception {
        AppDriver.server();
    }

    @Test
    public void footerListsTheContactCardsAndOpensOne() throws Exception {
        String mobile = Accounts.newMobile();
        Robolectric.setupContentProvider(ContactsJobsTest.PhoneContacts.class, ContactsContract.AUTHORITY);
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_CONTACTS);
        ContactsJobsTest.addContact(1, "Alice Wang", "13800001111", "Acme", null);
        ContactsJobsTest.importAll(Accounts.register(mobile));
        // another phone of this account puts an "Acme Gym" card into the card bag; the next login syncs it here
        String other = Accounts.otherPhone(mobile);
        Accounts.http("POST", "/cardpackage/funccard/add", other, "module=17&cardname=Acme+Gym&cardno=556677&localcardid=other-1&cardcreatedmode=2&validdate=-1");
        AppDriver phone = Accounts.login(mobile);
        Accounts.until(phone, 20, () -> !ContactCardsCache.getInstance().searchCards("Alice").isEmpty() && !new FunctionCardModel(phone.top()).getAllFunctionCards().isEmpty());
        SpUtils.setConnectDeviceState(phone.top(), 2); // the user's device is connected (as DeviceJobsTest links one): search then shows the bag too

        CardDetailJobsTest.swipeToSearch(phone);
        ((EditText) phone.top().findViewById(R.id.card_search_edit)).setText("Acme");
        Accounts.until(phone, 20, () -> phone.find("list_footer_container") != null);
        String oneCard = phone.top().getString(R.string.search_result_card, "1");
        assertTrue(phone.describe(), phone.find("functioncard_list_parent").isShown());
        assertEquals(oneCard, ((TextView) phone.find("list_footer")).getText().toString());

        phone.click("list_footer_container").waitSeconds(1);
        assertEquals("CardSearchResultActivity", phone.top().getClass().getSimpleName());
        assertEquals(oneCard, ((TextView) phone.find("title")).getText().toString());
        View list = phone.find("result_list");
        assertTrue(list.findViewById(R.id.cardcase_card_item).isShown()); // the card shows as its picture
        CardsJobsTest.tap(phone, list, list.findViewById(R.id.cardcase_card_item)); // selects the card
        assertEquals("CardSearchResultActivity", phone.top().getClass().getSimpleName());
        CardsJobsTest.tap(phone, list, list.findViewById(R.id.cardcase_card_item)); // opens it
        if (phone.find("button") != null) phone.click("button");
        assertEquals("NewCardDetailActivity", phone.top().getClass().getSimpleName());
        assertEquals("Alice Wang", ((TextView) phone.find("textview_name")).getText().toString());
    }
}
