/*
 * Holds the parsed reply to a query for several users' location records. Gson fills the counters
 * numfound and start, and fills the list under the "list" key with RelationMapBean elements, each
 * holding vcardid, contact name, address, latitude, longitude, client id, organization and logo.
 * RelationMapBean also has title, URL, thumbnail, friend flag, ecardId and deleted flag; these
 * carry no Gson annotations and are set through setters. The outer class has only getters, so its
 * values come from deserialization alone.
 */
package com.telnero.ecard.model.message.netservice.oracloud.bean.response;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.io.Serializable;
import java.util.ArrayList;

/**
 * 查询多个用户连续坐标信息
 */
public class GetRelationMapResponeBean {

    /**
     * Read from the "numfound" key; stays 0 if the response omits it.
     */
    @Expose
    @SerializedName("numfound")
    private int numfound;
    /**
     * Read from the "start" key; stays 0 when absent.
     */
    @Expose
    @SerializedName("start")
    private int start;

    public int getNumfound() {
        return numfound;
    }

    public int getStart() {
        return start;
    }

    @Override
    public String toString() {
        // The list is printed through each element's own toString.
        return "GetRelationMapResponeBean{" +
                "numfound=" + numfound +
                ", start=" + start +
                ", mRelationMapBeanList=" + mRelationMapBeanList +
                '}';
    }

    /**
     * Starts empty, so a response without a "list" key still yields an empty list instead of null.
     */
    @Expose
    @SerializedName("list")
    private ArrayList<RelationMapBean> mRelationMapBeanList = new ArrayList<>();

    /**
     * Returns the list itself, not a copy, so changes a caller makes show up in this response.
     */
    public ArrayList<RelationMapBean> getmRelationMapBeanList() {
        return mRelationMapBeanList;
    }

    /**
     * Serializable, so a record can be written and read back through Java serialization together
     * with its non-transient fields.
     */
    public static class RelationMapBean implements Serializable {

        @Expose
        @SerializedName("vcardid")
        private String vcardid;
        @Expose
        @SerializedName("contactname")
        private String contactname;
        @Expose
        @SerializedName("address")
        private String address;
        /**
         * Coordinates arrive and are kept as strings; callers must parse them before doing any
         * arithmetic.
         */
        @Expose
        @SerializedName("latitude")
        private String latitude;
        @Expose
        @SerializedName("longitude")
        private String longitude;
        @Expose
        @SerializedName("clientid")
        private String clientid;
        /**
         * Maps the upper-case "ORG" key to this lower-case field.
         */
        @Expose
        @SerializedName("ORG")
        private String org;
        @Expose
        @SerializedName("logo")
        private String logo;

        /**
         * This field and those below carry no Gson annotations; they are filled through the
         * setters.
         */
        private String title;
        private String mUrl;
        private String mThumbnail;

        private boolean mFriend;
        /**
         * Zero until setEcardId is called.
         */
        private long ecardId;

        private boolean deleted;

        public String getAddress() {
            return address;
        }

        public String getClientid() {
            return clientid;
        }

        public String getContactname() {
            return contactname;
        }

        public long getEcardId() {
            return ecardId;
        }

        public String getLatitude() {
            return latitude;
        }

        public String getLogo() {
            return logo;
        }

        public String getLongitude() {
            return longitude;
        }

        public String getOrg() {
            return org;
        }

        public String getThumbnail() {
            return this.mThumbnail;
        }

        public String getTitle() {
            return title;
        }

        public String getUrl() {
            return mUrl;
        }

        public String getVcardid() {
            return vcardid;
        }

        public boolean isDeleted() {
            return deleted;
        }

        public boolean isFriend() {
            return mFriend;
        }

        public void setAddress(String address) {
            this.address = address;
        }

        public void setClientid(String clientid) {
            this.clientid = clientid;
        }

        public void setContactname(String contactname) {
            this.contactname = contactname;
        }

        public void setDeleted(boolean deleted) {
            this.deleted = deleted;
        }

        public void setEcardId(long ecardId) {
            this.ecardId = ecardId;
        }

        public void setFriend(boolean mFriend) {
            this.mFriend = mFriend;
        }

        public void setLatitude(String latitude) {
            this.latitude = latitude;
        }

        public void setLogo(String logo) {
            this.logo = logo;
        }

        public void setLongitude(String longitude) {
            this.longitude = longitude;
        }

        public void setOrg(String org) {
            this.org = org;
        }

        public void setThumbnail(String thumbnail) {
            this.mThumbnail = thumbnail;
        }

        public void setTitle(String title) {
            this.title = title;
        }

        public void setUrl(String url) {
            this.mUrl = url;
        }

        public void setVcardid(String vcardid) {
            this.vcardid = vcardid;
        }

        @Override
        public String toString() {
            // Prints only the eight JSON-mapped fields; title, URL, thumbnail, friend, ecardId and
            // deleted are left out.
            return "RelationMapBean{" +
                    "vcardid='" + getVcardid() + '\'' +
                    ", contactname='" + getContactname() + '\'' +
                    ", address='" + getAddress() + '\'' +
                    ", latitude='" + getLatitude() + '\'' +
                    ", longitude='" + getLongitude() + '\'' +
                    ", clientid='" + getClientid() + '\'' +
                    ", org='" + getOrg() + '\'' +
                    ", logo='" + getLogo() + '\'' +
                    '}';
        }
    }
}
