/*
 * Reads the device's contacts through the Android ContentResolver and hands them to a callback as
 * a sorted list of CardProfile objects. loadContacts walks the Data table ordered by contact id
 * and folds the rows that share an id into one profile, choosing fields by mimetype. Each profile
 * is kept in a map under its contact id. It then walks the Contacts table in sort_key order to
 * pick profiles out of that map, and sorts them with ContactComparator by the letter that
 * sectionLetter derived from each name. All of this runs on the calling thread, and the callback
 * fires before loadContacts returns.
 */
package com.telnero.ecard.model.cards;

import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.graphics.BitmapFactory;
import android.provider.ContactsContract;
import android.text.TextUtils;

import com.telnero.ecard.R;
import com.telnero.ecard.framework.datamanager.utils.AreaCodeLoader;
import com.telnero.ecard.framework.util.PinyinConverter;
import com.telnero.ecard.framework.util.StringUtils2;
import com.telnero.ecard.model.cards.group.CardProfile;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Set;

public class ContactLoader {
    /**
     * Compares only the section letters. A non-empty letter sorts before an empty one, a letter
     * not starting with "#" sorts before one that does, and other pairs compare as strings. For
     * example "B" against "#" gives -1 and "C" against "A" gives a positive value. Profiles with
     * equal letters compare as 0, so the stable Collections.sort keeps their existing order.
     */
    public static class ContactComparator implements Comparator {
        public int compareByName(CardProfile firstProfile, CardProfile secondProfile) {
            String firstLetter = firstProfile.getSectionLetter();
            if (!TextUtils.isEmpty(firstLetter)) {
                String secondLetter = secondProfile.getSectionLetter();
                if (TextUtils.isEmpty(secondLetter))
                    return -1;
                else if (!firstLetter.startsWith("#") && secondLetter.startsWith("#"))
                    return -1;
                else if (firstLetter.startsWith("#") && !secondLetter.startsWith("#"))
                    return 1;
                else
                    return firstLetter.compareTo(secondLetter);
            } else
                return TextUtils.isEmpty(secondProfile.getSectionLetter()) ? 0 : 1;
        }

        @Override
        public int compare(Object first, Object second) {
            // This is a raw Comparator, so any argument that is not a CardProfile throws
            // ClassCastException.
            return compareByName((CardProfile) first, (CardProfile) second);
        }
    }

    /**
     * Receives null when either query returns no cursor, and otherwise the sorted list, which may
     * be empty.
     */
    public static interface LoadCallback {
        public void onLoaded(ArrayList<CardProfile> cardProfiles);
    }

    /**
     * Returns the upper-cased first character of PinyinConverter's result when it is a single A-Z
     * letter, and "#" otherwise. Null, empty or empty-after-conversion text also gives "#". For
     * example, a result starting with "w" gives "W", and one starting with a digit gives "#".
     */
    public static String sectionLetter(String text) {
        String letter = "#";
        if (!TextUtils.isEmpty(text)) {
            text = PinyinConverter.toPinyin(text);
            int length = text.length();
            if (length != 0) {
                text = text.substring(0, 1).toUpperCase();
                if (text.matches("[A-Z]"))
                    letter = text.toUpperCase();
            }
        }
        return letter;
    }

    /**
     * Returns without any callback when context or callback is null. The finally block closes both
     * cursors on every path, including the early null return.
     */
    public static void loadContacts(Context context, LoadCallback callback) {
        if ((context == null) || (callback == null))
            return;

        // The generic dataN columns hold different fields for each mimetype, so each branch below
        // reads its own columns. contact_id is read by position as column 0.
        String[] dataProjection = {
                "contact_id", "mimetype", "data1", "data2", "data3", "data4", "data5", "data6", "display_name", "data15"
        };
        ContentResolver contentResolver = context.getContentResolver();
        String[] contactProjection = {
                "_id"
        };
        Cursor contactsCursor = null;
        Cursor dataCursor = null;
        try {
            // The sort_key order of this query sets the collection order, which the final stable
            // sort keeps within each section letter.
            contactsCursor = contentResolver.query(ContactsContract.Contacts.CONTENT_URI, contactProjection, null, null, "sort_key");
            // Ordering by contact_id keeps each contact's rows together, and the id-change check
            // below relies on that grouping.
            dataCursor = contentResolver.query(ContactsContract.Data.CONTENT_URI, dataProjection, null, null, "contact_id");
            // Either null cursor makes the callback receive null.
            if ((dataCursor == null) || (contactsCursor == null)) {
                callback.onLoaded(null);
                return;
            }

            ArrayList<CardProfile> cardProfiles = new ArrayList<CardProfile>();
            // Maps a contact id to its profile. It is filled from the data rows and then read
            // while walking the contacts cursor.
            HashMap<Long,  CardProfile> CardProfiles_ = new HashMap<Long,  CardProfile>();
            long lastContactId = -1L;
            CardProfile profile = null;
            // Area codes and country codes are loaded once and reused for every phone number
            // below.
            final Set<String> areaCodes = new AreaCodeLoader().loadAreaCodes();
            String[] countryCodes = context.getResources().getStringArray(R.array.login_country_code);
            while (dataCursor.moveToNext()) {
                // Data rows are ordered by contact id; a new id starts a new profile.
                long contactId = dataCursor.getLong(0);
                if (contactId != lastContactId) {
                    // Stores the finished profile under its id before starting the next one. On
                    // the first row this puts null under -1.
                    CardProfiles_.put(lastContactId, profile);
                    lastContactId = contactId;
                    profile = new CardProfile();
                }
                // data1 is read as the value and data3 as its label. data5 and data6 are read only
                // by the IM branch.
                int number_index = dataCursor.getColumnIndex("data1");
                int pharse_index = dataCursor.getColumnIndex("data3");
                int index_ext = dataCursor.getColumnIndex("data5");
                int index_label = dataCursor.getColumnIndex("data6");

                String type = dataCursor.getString(dataCursor.getColumnIndex("mimetype"));
                if ((!TextUtils.isEmpty(type))) {
                    if (type.equals("vnd.android.cursor.item/phone_v2")) {
                        int phoneType = dataCursor.getInt(dataCursor.getColumnIndex("data2"));
                        // Phone rows are split by their data2 type: 2, 17, 7 and 0 become mobile
                        // numbers, 1, 3, 10 and 12 become work numbers, and 5, 4 and 13 become fax
                        // numbers. Any other type is dropped. A number and its label are added
                        // together, using data3 or a localized default, and blank numbers are
                        // skipped, so each label list stays index-aligned with its number list.
                        if ((phoneType == 2) || (phoneType == 17) || (phoneType == 7) || (phoneType == 0)) {
                            String phone = dataCursor.getString(number_index);
                            if (!TextUtils.isEmpty(phone)) {
                                if (!TextUtils.isEmpty(phone.trim())) {
                                    // The number is stored as StringUtils2.formatNumberList
                                    // returns it.
                                    profile.addMobileNumber(StringUtils2.formatNumberList(phone, countryCodes, areaCodes));
                                    if (!dataCursor.isNull(pharse_index)) {
                                        profile.addMobileLabel(dataCursor.getString(pharse_index));
                                    } else {
                                        profile.addMobileLabel(context.getResources().getString(R.string.card_edit_bottom_menu_mobilephone));
                                    }
                                }
                            }
                        } else if ((phoneType == 1) || (phoneType == 3) || (phoneType == 10) || (phoneType == 12)) {
                            String phone = dataCursor.getString(number_index);
                            if (!TextUtils.isEmpty(phone)) {
                                if (!TextUtils.isEmpty(phone.trim())) {
                                    profile.addWorkNumber(StringUtils2.formatNumberList(phone, countryCodes, areaCodes));
                                    if (!dataCursor.isNull(pharse_index)) {
                                        profile.addWorkLabel(dataCursor.getString(pharse_index));
                                    } else {
                                        profile.addWorkLabel(context.getResources().getString(R.string.card_edit_bottom_menu_telephone));
                                    }
                                }
                            }
                        } else if ((phoneType == 5) || (phoneType == 4) || (phoneType == 13)) {
                            String phone = dataCursor.getString(number_index);
                            if (!TextUtils.isEmpty(phone)) {
                                if (!TextUtils.isEmpty(phone.trim())) {
                                    profile.addFaxNumber(StringUtils2.formatNumberList(phone, countryCodes, areaCodes));
                                    if (!dataCursor.isNull(pharse_index)) {
                                        profile.addFaxLabel(dataCursor.getString(pharse_index));
                                    } else {
                                        profile.addFaxLabel(context.getResources().getString(R.string.card_edit_bottom_menu_fax));
                                    }
                                }
                            }
                        }
                    } else if (type.equals("vnd.android.cursor.item/email_v2")) {
                        String email = dataCursor.getString(number_index);
                        if (!TextUtils.isEmpty(email)) {
                            if (!TextUtils.isEmpty(email.trim())) {
                                profile.addEmail(email);
                                if (!dataCursor.isNull(pharse_index)) {
                                    profile.addEmailLabel(dataCursor.getString(pharse_index));
                                } else {
                                    profile.addEmailLabel(context.getResources().getString(R.string.card_edit_bottom_menu_email));
                                }
                            }
                        }
                    } else if (type.equals("vnd.android.cursor.item/im")) {
                        String im_nickname = dataCursor.getString(number_index);
                        if (!TextUtils.isEmpty(im_nickname)) {
                            if (!TextUtils.isEmpty(im_nickname.trim())) {
                                profile.addImAccount(im_nickname);
                                // A null data5 gives the default IM label. data5 equal to "-1"
                                // takes the label from data6, and any other data5 value becomes
                                // the label itself. For example, data5 "-1" with data6 "Work"
                                // gives "Work", while data5 "4" gives "4".
                                if (!dataCursor.isNull(index_ext)) {
                                    String customLabel = dataCursor.getString(index_ext);
                                    if (customLabel.equals("-1")) {
                                        profile.addImLabel(dataCursor.getString(index_label));
                                    } else if (!customLabel.equals("-1")) {
                                        profile.addImLabel(dataCursor.getString(index_ext));
                                    } else {
                                        profile.addImLabel(context.getResources().getString(R.string.card_edit_bottom_menu_im));
                                    }
                                } else {
                                    profile.addImLabel(context.getResources().getString(R.string.card_edit_bottom_menu_im));
                                }
                            }
                        }
                    } else if (type.equals("vnd.android.cursor.item/name")) {
                        // The name comes from display_name and also sets the section letter. A
                        // later name row for the same contact replaces both.
                        String name = dataCursor.getString(dataCursor.getColumnIndex("display_name"));
                        if (!TextUtils.isEmpty(name)) {
                            if (!TextUtils.isEmpty(name.trim())) {
                                profile.setName(name);
                                profile.setSectionLetter(sectionLetter(name));
                            }
                        }
                    } else if (type.equals("vnd.android.cursor.item/organization")) {
                        // data1 is added even when empty or null, but data4 goes into departments
                        // only when it has non-blank text.
                        profile.addOrganization(dataCursor.getString(number_index));
                        String department = dataCursor.getString(dataCursor.getColumnIndex("data4"));
                        if (!TextUtils.isEmpty(department)) {
                            if (!TextUtils.isEmpty(department.trim()))
                                profile.addDepartment(department);
                        }
                    } else if (type.equals("vnd.android.cursor.item/photo")) {
                        byte[] bytes = dataCursor.getBlob(dataCursor.getColumnIndex("data15"));
                        if ((bytes != null) && (bytes.length > 0))
                            profile.setPhoto(BitmapFactory.decodeByteArray(bytes, 0, bytes.length));
                    } else if (type.equals("vnd.android.cursor.item/website")) {
                        String web = dataCursor.getString(number_index);
                        if (!TextUtils.isEmpty(web)) {
                            if (!TextUtils.isEmpty(web.trim()))
                                profile.addWebsite(web);
                        }
                    } else if (type.equals("vnd.android.cursor.item/postal-address_v2")) {
                        String location = dataCursor.getString(number_index);
                        if (!TextUtils.isEmpty(location)) {
                            if (!TextUtils.isEmpty(location.trim()))
                                profile.addAddress(location);
                        }
                    }
                }
            }
            // The last profile is still unstored after the loop. It is stored only if it has a
            // mobile or work number, name, organization, department, address, email, fax, extra,
            // website or photo.
            if ((profile != null) && ((profile.getMobileNumbers().size() > 0) || (!TextUtils.isEmpty(profile.getName())) || (profile.getWorkNumbers().size() > 0) || (profile.getOrganizations().size() > 0) || (profile.getDepartments().size() > 0) || (profile.getAddresses().size() > 0) || (profile.getEmails().size() > 0) || (profile.getFaxNumbers().size() > 0) || (profile.getExtras().size() > 0) || (profile.getWebsites().size() > 0) || (profile.getPhoto() != null)))
                CardProfiles_.put(lastContactId, profile);
            // Only ids present in both tables reach the result, in sort_key order.
            while (contactsCursor.moveToNext()) {
                CardProfile cardProfile = CardProfiles_.get(contactsCursor.getLong(0));
                if (cardProfile != null)
                    cardProfiles.add(cardProfile);
            }

            areaCodes.clear();
            CardProfiles_.clear();
            // Sorts letters A-Z alphabetically first, then "#", keeping sort_key order within each
            // letter.
            Collections.sort(cardProfiles, new ContactComparator());
            callback.onLoaded(cardProfiles);

            return;
        } finally {
            if (dataCursor != null)
                dataCursor.close();
            if (contactsCursor != null)
                contactsCursor.close();
        }
    }
}
