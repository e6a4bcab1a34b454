/*
 * Converts JSON text carried in messages into plain holders for a location or a business card.
 * Each parse method makes an empty holder first, then reads the required keys one by one with
 * getString and copies them over. Any exception is logged and the partly filled holder is still
 * returned. The holders are inner classes, so they are created through a parser instance, and
 * neither parse method touches the content field built by the constructor.
 */
package com.telnero.ecard.model.message.util;

import com.telnero.ecard.framework.util.Logger;

import java.util.ArrayList;

import org.json.JSONObject;

public class SnsJsonParser {


    /**
     * Coordinates stay strings here and the caller converts them, so a missing value reaches the
     * caller as null.
     */
    public class LocationInfo {
        public String longitude;
        public String latitude;
        public String address;
        public String detailAddress;

        public LocationInfo(){
            longitude =null;
            latitude  =null;
            address   =null;
            detailAddress = null;
        }
    }

    public class BusinessCardInfo {
        public String key;
        public String vcardId;
        public String name;
        public String position;
        public String company;
        public long timestamp;

        public BusinessCardInfo() {
            key = null;
            vcardId = null;
            name = null;
            position = null;
            company = null;
            timestamp = 0;
        }
    }


    /**
     * imageUrls starts as an empty list rather than null.
     */
    public class MessageContent {
        public String url;
        public ArrayList<String> imageUrls;
        public String title;
        public String subtitle;
        public String source;
        public String footIcon;
        public String footContent;
        public String extra;

        public MessageContent() {
            url = null;
            imageUrls = new ArrayList<String>();
            title = null;
            subtitle = null;
            source = null;
            footIcon = null;
            footContent = null;
            extra = null;
        }
    }


    public MessageContent content;

    public SnsJsonParser() {
        content = new MessageContent();
    }

    /**
     *
     * 解析 location
     * @param JSONContent
     * @return LocationInfo
     */
    public LocationInfo parseLocation(String JSONContent) {
        // Created before the try so that it is returned even when parsing fails.
        LocationInfo info = new LocationInfo();
        try {
            JSONObject jsonObject = new JSONObject(JSONContent);
            // getString throws when the key is absent, which jumps to the catch. Keys are read in
            // a fixed order, so the first missing one leaves itself and every later field null.
            String longitude = jsonObject.getString("longitude");
            Logger.error("SNSJSONParser", "parseLocationJson longitude:  " + longitude);
            info.longitude = longitude;

            String latitude = jsonObject.getString("latitude");
            Logger.error("SNSJSONParser", "parseLocationJson longitude:  " + latitude);
            info.latitude = latitude;

            String address = jsonObject.getString("address");
            Logger.error("SNSJSONParser", "parseLocationJson address:  " + address);
            info.address = address;

            // The JSON key uses an underscore, detail_address, unlike the field name.
            String detailAddress = jsonObject.getString("detail_address");
            Logger.error("SNSJSONParser", "parseLocationJson address:  " + address);
            info.detailAddress = detailAddress;

        }
        catch (Exception e) {
            Logger.error("SNSJSONParser", "parseLocationJson e:" + e);
        }
        return info;
    }

    public BusinessCardInfo parseBusinessCard(String JSONContent) {
        BusinessCardInfo info = new BusinessCardInfo();
        try {
            JSONObject jsonObject = new JSONObject(JSONContent);

            String key = jsonObject.getString("key");
            Logger.error("SNSJSONParser", "parseBussinessCardJson key:  " + key);
            info.key = key;

            String vCardId = jsonObject.getString("vcardid");
            Logger.error("SNSJSONParser", "parseBussinessCardJson vcardid:  " + vCardId);
            info.vcardId = vCardId;

            String name = jsonObject.getString("name");
            Logger.error("SNSJSONParser", "parseBussinessCardJson name:  " + name);
            info.name = name;

            String position = jsonObject.getString("position");
            Logger.error("SNSJSONParser", "parseBussinessCardJson position:  " + position);
            info.position = position;

            String company = jsonObject.getString("company");
            Logger.error("SNSJSONParser", "parseBussinessCardJson company:  " + company);
            info.company = company;

            // Read as a string and then converted: a JSON value 12345 gives "12345" and then
            // 12345L. Non-numeric text throws NumberFormatException, which is caught and leaves
            // timestamp at 0.
            String timeStamp = jsonObject.getString("timestamp");
            Logger.error("SNSJSONParser", "parseBussinessCardJson timestamp:  " + timeStamp);
            info.timestamp = Long.valueOf(timeStamp);
        }
        catch (Exception e) {
            Logger.error("SNSJSONParser", "parseLocationJson e:" + e);
        }
        return info;
    }
}
