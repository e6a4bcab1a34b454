package com.telnero.ecard.view.cards.utils;

import android.content.ContentProviderOperation;
import android.content.Context;
import android.provider.ContactsContract;
import android.text.TextUtils;

import com.telnero.ecard.framework.util.Logger;
import com.telnero.ecard.model.card.CardInfo;
import com.telnero.ecard.model.card.CardItem;

import org.apache.poi.hssf.usermodel.HSSFRow;
import org.apache.poi.hssf.usermodel.HSSFSheet;
import org.apache.poi.hssf.usermodel.HSSFWorkbook;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

/**
 * Exports cards: into the phone's contacts, or as a table (header row plus one row per card) in
 * an Excel .xls file or an Outlook .csv file.
 */
public class ContactsExporter {
    private static final String TAG = "ContactsExporter";

    /**
     * Adds one phone contact per card (name, mobiles, e-mails, company and job, addresses,
     * websites); returns how many were saved.
     */
    public static int insertContacts(Context context, List<CardInfo> cards) {
        int count = 0;
        if (cards == null) {
            return count;
        }
        for (CardInfo card : cards) {
            ArrayList<ContentProviderOperation> ops = new ArrayList<>();
            ops.add(ContentProviderOperation.newInsert(ContactsContract.RawContacts.CONTENT_URI)
                    .withValue(ContactsContract.RawContacts.ACCOUNT_TYPE, null)
                    .withValue(ContactsContract.RawContacts.ACCOUNT_NAME, null).build());
            if (!TextUtils.isEmpty(card.getName())) {
                ops.add(data(ContactsContract.CommonDataKinds.StructuredName.CONTENT_ITEM_TYPE)
                        .withValue(ContactsContract.CommonDataKinds.StructuredName.DISPLAY_NAME, card.getName()).build());
            }
            for (String mobile : values(CardItem.toValues(card.getMobiles()))) {
                ops.add(data(ContactsContract.CommonDataKinds.Phone.CONTENT_ITEM_TYPE)
                        .withValue(ContactsContract.CommonDataKinds.Phone.NUMBER, mobile)
                        .withValue(ContactsContract.CommonDataKinds.Phone.TYPE, ContactsContract.CommonDataKinds.Phone.TYPE_MOBILE).build());
            }
            for (String phone : values(card.getCompanyPhones())) {
                ops.add(data(ContactsContract.CommonDataKinds.Phone.CONTENT_ITEM_TYPE)
                        .withValue(ContactsContract.CommonDataKinds.Phone.NUMBER, phone)
                        .withValue(ContactsContract.CommonDataKinds.Phone.TYPE, ContactsContract.CommonDataKinds.Phone.TYPE_WORK).build());
            }
            for (String email : values(card.getAllWebsites())) { // the e-mails (CardInfo keeps them in addresses and the companies' websites)
                ops.add(data(ContactsContract.CommonDataKinds.Email.CONTENT_ITEM_TYPE)
                        .withValue(ContactsContract.CommonDataKinds.Email.ADDRESS, email)
                        .withValue(ContactsContract.CommonDataKinds.Email.TYPE, ContactsContract.CommonDataKinds.Email.TYPE_WORK).build());
            }
            List<String> companies = values(card.getCompanyNames());
            List<String> jobs = values(card.getJobs());
            if (!companies.isEmpty() || !jobs.isEmpty()) {
                ops.add(data(ContactsContract.CommonDataKinds.Organization.CONTENT_ITEM_TYPE)
                        .withValue(ContactsContract.CommonDataKinds.Organization.COMPANY, companies.isEmpty() ? null : companies.get(0))
                        .withValue(ContactsContract.CommonDataKinds.Organization.TITLE, jobs.isEmpty() ? null : jobs.get(0)).build());
            }
            for (String address : values(card.getAllNames())) { // the addresses (kept in the companies' names)
                ops.add(data(ContactsContract.CommonDataKinds.StructuredPostal.CONTENT_ITEM_TYPE)
                        .withValue(ContactsContract.CommonDataKinds.StructuredPostal.FORMATTED_ADDRESS, address).build());
            }
            for (String website : values(card.getWebsites())) {
                ops.add(data(ContactsContract.CommonDataKinds.Website.CONTENT_ITEM_TYPE)
                        .withValue(ContactsContract.CommonDataKinds.Website.URL, website).build());
            }
            try {
                context.getContentResolver().applyBatch(ContactsContract.AUTHORITY, ops);
                count++;
            } catch (Exception e) {
                Logger.error(TAG, "insert contact failed: " + e.getMessage());
            }
        }
        return count;
    }

    private static ContentProviderOperation.Builder data(String mimeType) {
        return ContentProviderOperation.newInsert(ContactsContract.Data.CONTENT_URI)
                .withValueBackReference(ContactsContract.Data.RAW_CONTACT_ID, 0)
                .withValue(ContactsContract.Data.MIMETYPE, mimeType);
    }

    private static List<String> values(List<String> list) {
        List<String> result = new ArrayList<>();
        if (list != null) {
            for (String value : list) {
                if (!TextUtils.isEmpty(value)) {
                    result.add(value);
                }
            }
        }
        return result;
    }

    /**
     * Writes the titles and rows as the first sheet of an .xls workbook at path.
     */
    public static boolean writeExcel(List<String> titles, List<List<String>> rows, String path) {
        HSSFWorkbook workbook = new HSSFWorkbook();
        try {
            HSSFSheet sheet = workbook.createSheet("contacts");
            writeRow(sheet.createRow(0), titles);
            for (int i = 0; i < rows.size(); i++) {
                writeRow(sheet.createRow(i + 1), rows.get(i));
            }
            FileOutputStream out = new FileOutputStream(prepare(path));
            try {
                workbook.write(out);
            } finally {
                out.close();
            }
            return true;
        } catch (IOException e) {
            Logger.error(TAG, "write excel failed: " + e.getMessage());
            return false;
        } finally {
            try {
                workbook.close();
            } catch (IOException ignored) {
            }
        }
    }

    private static void writeRow(HSSFRow row, List<String> values) {
        for (int i = 0; i < values.size(); i++) {
            row.createCell(i).setCellValue(values.get(i) == null ? "" : values.get(i));
        }
    }

    /**
     * Writes the titles and rows as comma-separated lines in UTF-8 with a byte-order mark, so that
     * Outlook and Excel read the Chinese text.
     */
    public static boolean writeCsv(List<String> titles, List<List<String>> rows, String path) {
        try {
            Writer writer = new OutputStreamWriter(new FileOutputStream(prepare(path)), StandardCharsets.UTF_8);
            try {
                writer.write('\uFEFF');
                writeCsvLine(writer, titles);
                for (List<String> row : rows) {
                    writeCsvLine(writer, row);
                }
            } finally {
                writer.close();
            }
            return true;
        } catch (IOException e) {
            Logger.error(TAG, "write csv failed: " + e.getMessage());
            return false;
        }
    }

    private static void writeCsvLine(Writer writer, List<String> values) throws IOException {
        for (int i = 0; i < values.size(); i++) {
            if (i > 0) {
                writer.write(',');
            }
            String value = values.get(i) == null ? "" : values.get(i);
            if (value.contains(",") || value.contains("\"") || value.contains("\n")) {
                value = "\"" + value.replace("\"", "\"\"") + "\"";
            }
            writer.write(value);
        }
        writer.write("\r\n");
    }

    private static File prepare(String path) {
        File file = new File(path);
        File parent = file.getParentFile();
        if (parent != null && !parent.exists()) {
            parent.mkdirs();
        }
        return file;
    }
}
