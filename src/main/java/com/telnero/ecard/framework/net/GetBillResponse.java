/*
 * Gson-mapped reply listing card bills: each BillInfo holds bank, card number, deadline and a list
 * of per-currency Bill amounts kept as strings, and paging counts come from PagedResponse. A
 * BillInfo can round-trip through a string, since its toString writes it back to JSON with Gson
 * and getBills parses such a string. The response's own toString gives only the first record's
 * JSON.
 */
package com.telnero.ecard.framework.net;

import android.text.TextUtils;

import com.google.gson.Gson;

import java.util.List;

@SuppressWarnings("unused")
public class GetBillResponse extends PagedResponse {

    private List<BillInfo> list;

    public class Currency {
        public static final String CNY = "CNY";
        public static final String USD = "USD";
    }

    public class Bill {
        private String balance;
        private String bill;
        private String credit;
        private String currency;
        private String min_pay;

        public String getBalance() {
            return balance;
        }

        public String getBill() {
            return bill;
        }

        public String getCredit() {
            return credit;
        }

        public String getCurrency() {
            return currency;
        }

        public String getMin_pay() {
            return min_pay;
        }

    }

    public class BillInfo {
        private String bank;
        private List<Bill> bills;
        private String cardnumber;
        private String deadline;
        private String email;
        private boolean hasCalendar;
        private String id;

        /**
         * Matches records by id alone; it takes a BillInfo, so it is picked only when the
         * argument's static type is BillInfo, and this record's id must be non-null.
         */
        public boolean equals(BillInfo billInfo) {
            return (billInfo != null && id.equals(billInfo.id));
        }

        public String getBank() {
            return bank;
        }

        public List<Bill> getBills() {
            return bills;
        }

        public String getCardnumber() {
            return cardnumber;
        }

        public String getDeadline() {
            return deadline;
        }

        public String getEmail() {
            return email;
        }

        public String getId() {
            return id;
        }

        public boolean hasCalendar() {
            return hasCalendar;
        }

        public void setHasCalendar(boolean hasCalendar) {
            this.hasCalendar = hasCalendar;
        }

        @Override
        public String toString() {
            List<Bill> bills = getBills();
            // A record with no bills serializes to null instead of JSON, so such records cannot be
            // rebuilt through getBills.
            if (bills == null || bills.isEmpty()) {
                return null;
            }
            Gson gson = new Gson();
            // Serializes the whole record, including the locally set hasCalendar flag.
            return gson.toJson(this);
        }

    }

    /**
     * Reverses BillInfo.toString; a null or empty string gives null without calling Gson.
     */
    public static BillInfo getBills(String jsonStr) {
        Gson gson = new Gson();
        if (!TextUtils.isEmpty(jsonStr)) {
            return gson.fromJson(jsonStr, BillInfo.class);
        }
        return null;
    }

    @Override
    public List<BillInfo> getList() {
        return list;
    }

    @Override
    public String toString() {
        if ((list == null) || (list.isEmpty())) {
            return null;
        }
        // Only the first record is turned into a string; later records are ignored, and a first
        // record without bills gives null.
        return list.get(0).toString();
    }

}
