/*
 * Holder for a list of friends located in one city, each with card, picture and coordinate data;
 * all fields are private and exposed through getters only.
 */
package com.telnero.ecard.model.message.netservice.oracloud.bean;

import java.util.ArrayList;

public class MyFriendInCityBean {

    private String city;
    /**
     * Starts as an empty list, so getFriends returns an empty list rather than null when nothing
     * is assigned.
     */
    private ArrayList<userItem> friends = new ArrayList<>();;

    public String getCity() {
        return city;
    }

    public ArrayList<userItem> getFriends() {
        return friends;
    }

    /**
     * userItem is an inner, non-static class, so creating one needs an enclosing
     * MyFriendInCityBean instance.
     */
    public class userItem {
        private String clientid;
        private String realname;
        private String cardid;
        private String vcard;
        private String picture;
        /**
         * Latitude and longitude are kept as text; parse them before any numeric use.
         */
        private String latitude;
        private String longitude;

        public String getCardid() {
            return cardid;
        }

        public String getClientid() {
            return clientid;
        }

        public String getLatitude() {
            return latitude;
        }

        public String getLongitude() {
            return longitude;
        }

        public String getPicture() {
            return picture;
        }

        public String getRealname() {
            return realname;
        }

        public String getVcard() {
            return vcard;
        }

        @Override
        public String toString() {
            return "userItem{" +
                    "clientid='" + clientid + '\'' +
                    ", realname='" + realname + '\'' +
                    ", cardid='" + cardid + '\'' +
                    ", vcard='" + vcard + '\'' +
                    ", picture='" + picture + '\'' +
                    ", latitude='" + latitude + '\'' +
                    ", longitude='" + longitude + '\'' +
                    '}';
        }
    }

    /**
     * Prints the friends list through each userItem's toString, then the city.
     */
    @Override
    public String toString() {
        return "MyFriendInCityBean{" +
                "friends=" + friends +
                ", city='" + city + '\'' +
                '}';
    }
}
