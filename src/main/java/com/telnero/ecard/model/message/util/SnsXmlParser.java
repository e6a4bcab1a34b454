/*
 * Reads a zipped rich message and fills a MessageBean from it. parse unzips custom.xml into the
 * file folder under a class-wide lock and walks it with a pull parser. Some tag texts go straight
 * onto the bean, while the action, image, icon and private values are kept in instance fields.
 * extractFiles then unpacks the entries those fields name from the same zip, and the inner type
 * taken from the action tag selects a business card, location or Active handler that sets the
 * content type. Fields are never reset, so a second parse on one instance starts with the values
 * left from the first.
 */
package com.telnero.ecard.model.message.util;

import android.text.TextUtils;
import android.util.Xml;

import net.lingala.zip4j.exception.ZipException;

import com.telnero.ecard.framework.util.Logger;
import com.telnero.ecard.framework.util.StringUtils2;
import com.telnero.ecard.model.message.bean.FileModel;
import com.telnero.ecard.model.message.bean.LocationModel;
import com.telnero.ecard.model.message.bean.MessageAttachment;
import com.telnero.ecard.model.message.bean.MessageBean;
import com.telnero.ecard.model.message.helper.ZipExtractor;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;

import org.xmlpull.v1.XmlPullParser;

public class SnsXmlParser {
    /**
     * Static, so every instance waits on the same lock while custom.xml is unzipped and read in
     * the one shared file folder.
     */
    private static final Object lock = new Object();

    /**
     * Holds the action text when it does not start with http; otherwise it stays null and no inner
     * handler runs.
     */
    private String innerType;
    private String contentImage;
    private String footIcon;
    private String privateString;
    /**
     * These hold entry names from the XML until extractFiles replaces privateFile and
     * privateFileBack with the full paths they were unzipped to.
     */
    private String privateFile;
    private String privateFileBack;

    private String zipPath = null;
    private String xmlName = "custom.xml";
    /**
     * Computed once per instance; FilePaths.getFileDir() also creates the folder as a side effect.
     */
    private String xmlPath = FilePaths.getFileDir() + xmlName;

    private ArrayList<String> fileNames = null;

    /**
     * Advances one event and returns its text, so it must be called right at a START_TAG. For an
     * element with no text, the next event is END_TAG and the result is null.
     */
    private String readText(XmlPullParser parser) throws Exception {
        String text = null;
        if (parser == null)
            return text;

        parser.next();
        text = parser.getText();
        Logger.error("SnsMessageXml", "getTextbyParser text:" + text);
        return text;
    }

    /**
     * Matches are exact and case-sensitive, including the capital A in Active; any other inner
     * type leaves the bean unchanged.
     */
    private void parseInnerTypes(MessageBean model) throws Exception {
        Logger.debug("SnsMessageXml", "parseInnerTypes model : " + model + " ,mInnerType : " + innerType);
        if (innerType.equals("businesscard")) {
            parseBusinessCard(model);
        } else if (innerType.equals("location")) {
            parseLocation(model);
        }else if (innerType.equals("Active")){
            parseActive(model);
        }
    }


    private void parseXml(String xmlFileName, MessageBean xmlMessage) throws Exception {
        Logger.debug("SnsMessageXml", "parse xmlFileName:" + xmlFileName);
        if(xmlMessage == null || xmlFileName == null) {
            Logger.debug("SnsMessageXml", "parse xml invalid param ");
        }

        this.xmlName = xmlFileName;
        XmlPullParser parser = Xml.newPullParser();

        InputStream inputStream = new FileInputStream(this.xmlName);
        try {
            parser.setInput(inputStream, "UTF-8");
            int event = parser.getEventType();

            // readText inside a START_TAG case already consumes that element's text event, and the
            // next() at the end of the loop moves past it, so the text is never handled as a
            // separate event.
            while (event != XmlPullParser.END_DOCUMENT) {
                switch (event) {
                    case XmlPullParser.START_DOCUMENT:
                        Logger.error("SnsMessageXml", "MessageXmlParser START_DOCUMENT");
                        break;
                    case XmlPullParser.END_DOCUMENT:
                        Logger.error("SnsMessageXml", "MessageXmlParser END_DOCUMENT should not get here");
                        break;
                    case XmlPullParser.START_TAG:
                        // Tag names are case-sensitive: Content fills the bean's content, while
                        // lowercase content is only logged.
                        if (parser.getName().equals("action")) {
                            Logger.error("SnsMessageXml", "MessageXmlParser TAG_URI");
                            final String uri = readText(parser);
                            // Any value starting with http, https included, becomes the
                            // third-party URI; any other non-null text, such as location, becomes
                            // the inner type.
                            if (uri != null && uri.startsWith("http")) {
                                xmlMessage.setThirdpartyUri(uri);
                            } else if (uri != null) {
                                innerType = uri;
                            }
                        } else if (parser.getName().equals("TitleName")) {
                            Logger.error("SnsMessageXml", "MessageXmlParser TAG_TITLENAME");
                            xmlMessage.setTilteName(readText(parser));
                        }else if (parser.getName().equals("ContentImage")) {
                            Logger.error("SnsMessageXml", "MessageXmlParser TAG_CONTENTIMAGE");
                            contentImage = readText(parser);
                        }else if (parser.getName().equals("TitleContent")) {
                            Logger.error("SnsMessageXml", "MessageXmlParser TAG_TITLECONTENT");
                            xmlMessage.setTitleContent(readText(parser));
                        }else if (parser.getName().equals("Content")) {
                            Logger.error("SnsMessageXml", "MessageXmlParser TAG_CONTENT");
                            xmlMessage.setContent(readText(parser));
                        }else if (parser.getName().equals("Source")) {
                            Logger.error("SnsMessageXml", "MessageXmlParser TAG_CONTENT");
                            xmlMessage.setSource(readText(parser));
                        }else if (parser.getName().equals("FootIcon")) {
                            Logger.error("SnsMessageXml", "MessageXmlParser TAG_FOOTICON");
                            footIcon = readText(parser);
                        }else if (parser.getName().equals("FootContent")) {
                            Logger.error("SnsMessageXml", "MessageXmlParser TAG_FOOTCONTENT");
                            xmlMessage.setFootContent(readText(parser));
                        }else if (parser.getName().equals("content")) {
                            Logger.error("SnsMessageXml", "MessageXmlParser TAG_PRIVATE");
                        }else if (parser.getName().equals("privatestring")) {
                            Logger.error("SnsMessageXml", "MessageXmlParser TAG_PRIVATESTRING");
                            privateString = readText(parser);
                        }else if (parser.getName().equals("privatefile")) {
                            Logger.error("SnsMessageXml", "MessageXmlParser TAG_PRIVATEFILE");
                            privateFile = readText(parser);
                        }else if (parser.getName().equals("privatefile_back")) {
                            Logger.error("SnsMessageXml", "MessageXmlParser TAG_PRIVATEFILE");
                            privateFileBack = readText(parser);
                        }

                        break;
                }

                event = parser.next();
            }
        } finally {
            // Closed in finally so a parse error does not leave the file open.
            inputStream.close();
        }
    }

    /**
     * Canonical paths resolve .. segments and symbolic links before the comparison. With dir
     * /d/FILE, the name a.png gives /d/FILE/a.png and passes, while ../a.png gives /d/a.png and
     * throws. Appending the separator to base also rejects a sibling such as /d/FILE2.
     */
    private static void requireInsideDir(String dir, String name) {
        try {
            String base = new File(dir).getCanonicalPath();
            String target = new File(dir, name).getCanonicalPath();
            if (!target.startsWith(base + File.separator)) {
                throw new IllegalArgumentException("Entry outside target dir: " + name);
            }
        } catch (IOException e) {
            // An I/O failure while resolving the paths is also rethrown as
            // IllegalArgumentException, with the original exception kept as its cause.
            throw new IllegalArgumentException("Invalid entry name: " + name, e);
        }
    }

    /**
     * Every name is checked by requireInsideDir before it is unzipped, so a rejected name throws
     * IllegalArgumentException and stops the remaining extractions and the rest of parse.
     */
    private void extractFiles(MessageBean messageBean) throws ZipException {
        if (contentImage != null){
            requireInsideDir(FilePaths.getFileDir(), contentImage);
            ZipExtractor.unzip(zipPath, contentImage, FilePaths.getFileDir(), "");
            // The bean gets the folder path plus the entry name, which is where extractFile placed
            // the file.
            messageBean.setContentImage(FilePaths.getFileDir() + contentImage);
        }
        if (footIcon != null){
            requireInsideDir(FilePaths.getFileDir(), footIcon);
            ZipExtractor.unzip(zipPath, footIcon, FilePaths.getFileDir(), "");
            messageBean.setFootIcon(FilePaths.getFileDir() + footIcon);
        }
        if (privateFile != null) {
            String saveFilePath = FilePaths.getFileDir();
            // Business card images go into a subfolder named after the server message ID, created
            // if missing, so cards from different messages get separate folders.
            if ("businesscard".equals(innerType)){
               saveFilePath += "/" + messageBean.getServerMessageId() +"/";
                File dir = new File(saveFilePath);
                if(!dir.exists()){
                    dir.mkdirs();
                }
            }
            requireInsideDir(saveFilePath, privateFile);
            ZipExtractor.unzip(zipPath, privateFile, saveFilePath, "");
            // Replaced here by the full path. parse calls the inner handlers only after this, so
            // they read the extracted file rather than the entry name.
            privateFile = saveFilePath + privateFile;

            // Only a third-party message with no inner type gets an attachment. file.length() is
            // read after extraction, so the size is that of the unpacked file.
            if (innerType == null && messageBean.getThirdpartyUri() != null) {
                MessageAttachment attachment = new MessageAttachment();
                File file = new File(privateFile);
                attachment.setAttachment(new FileModel(0L, file.getName(), privateFile, "", null, "",
                        SnsUtils.getMimeType(privateFile), -1, file.length(), 0L, 0));
                messageBean.setAttachment(attachment);
            }
        }

        if (privateFileBack != null) {
            String saveFilePath = FilePaths.getFileDir();
            if ("businesscard".equals(innerType)){
                saveFilePath += "/" + messageBean.getServerMessageId() +"/";
                File dir = new File(saveFilePath);
                if(!dir.exists()){
                    dir.mkdirs();
                }
            }
            requireInsideDir(saveFilePath, privateFileBack);
            ZipExtractor.unzip(zipPath, privateFileBack, saveFilePath, "");
            privateFileBack = saveFilePath + privateFileBack;

            // When both private files are present, this attachment replaces the one built from
            // privateFile.
            if (innerType == null && messageBean.getThirdpartyUri() != null) {
                MessageAttachment attachment = new MessageAttachment();
                File file = new File(privateFileBack);
                attachment.setAttachment(new FileModel(0L, file.getName(), privateFileBack, "", null, "",
                        SnsUtils.getMimeType(privateFileBack), -1, file.length(), 0L, 0));
                messageBean.setAttachment(attachment);
            }
        }
    }

    /**
     * The card fields come from the JSON in privateString, while the front and back image paths
     * are the extracted privateFile and privateFileBack.
     */
    private void parseBusinessCard( MessageBean messageBean) throws Exception{
        Logger.error("SnsMessageXml", "parseBusinessCard mPrivateFilePath:" + privateFile);

        messageBean.setThirdpartyString(privateString);
        messageBean.setContentType(5);
        // Proceeds when either value is present. If only privateFile is set, the JSON parser gets
        // null, logs the failure and returns empty fields, so the timestamp is stored as 0.
        if (TextUtils.isEmpty(privateFile) && TextUtils.isEmpty(privateString)) {
            Logger.error("SnsMessageXml", "parseBusinessCard invalid mPrivateFilePath");
        } else {
            SnsJsonParser.BusinessCardInfo info = new SnsJsonParser().parseBusinessCard(privateString);

            messageBean.setVcardId(info.vcardId);
            messageBean.setVcardName(info.name);
            messageBean.setVcardCompany(info.company);
            messageBean.setVcardPosition(info.position);
            messageBean.setVcardKey(info.key);
            messageBean.setVcardTimStamp(String.valueOf(info.timestamp));
            messageBean.setVcardFrontImagePath(privateFile);
            messageBean.setVcardBackImagePath(privateFileBack);
            // Clears any attachment; the card images are reached through the two vcard image paths
            // instead.
            messageBean.setAttachment((MessageAttachment) null);
        }
    }

    private void parseLocation(MessageBean xmlMessage) throws Exception {
        Logger.error("SnsMessageXml", "parseLocation");
        // A null private string is only logged. The parser then returns null coordinates, and
        // Double.valueOf(null) throws NullPointerException, which leaves parse.
        if (privateString == null) {
            Logger.error("SnsMessageXml", "parseLocation invalid mPrivateString");
        }

        SnsJsonParser.LocationInfo info = new SnsJsonParser().parseLocation(privateString);

        LocationModel locationInfo = xmlMessage.getLocation();
        // An existing LocationModel on the bean is reused and updated in place.
        if(locationInfo == null){
            locationInfo = new LocationModel();
            xmlMessage.setLocation(locationInfo);
        }

        locationInfo.setImagePath(privateFile);
        // The image path moves into the LocationModel, and the bean's content image is cleared.
        xmlMessage.setContentImage(null);
        // Coordinate text such as 116.39 becomes the double 116.39; non-numeric text throws
        // NumberFormatException out of parse.
        locationInfo.setLongitude(Double.valueOf(info.longitude));
        locationInfo.setLatitude(Double.valueOf(info.latitude));
        locationInfo.setAddress(info.address);
        locationInfo.setDetailAddress(info.detailAddress);

        xmlMessage.setLocation(locationInfo);
        xmlMessage.setContentType(12);
    }

    private void parseActive(MessageBean xmlMessage) throws Exception {
        Logger.error("SnsMessageXml", "parseActive");
        // privateFile already holds the extracted path. If it is null, new File throws
        // NullPointerException, so an Active message without privatefile fails here.
        File scheduleJSONFile = new File(privateFile);
        if(scheduleJSONFile == null){
            Logger.error("SnsMessageXml", "parseActive scheduleJSONFile null");
        } else {
            InputStream inputStream = new FileInputStream(scheduleJSONFile);
            String scheduleJSON;
            try {
                // The whole file is read as text and stored as the content, with type 11, only
                // when it is non-empty.
                scheduleJSON = StringUtils2.readStreamToString(inputStream);
            } finally {
                inputStream.close();
            }
            Logger.error("SnsMessageXml", "parseActive scheduleJSON : " + scheduleJSON);
            if(xmlMessage != null && scheduleJSON != null && scheduleJSON.length() > 0) {
                xmlMessage.setContent(scheduleJSON);
                xmlMessage.setContentType(11);
            }
        }
    }


    /**
     * Order matters: the XML is read first to learn the names, extractFiles then unpacks those
     * entries, and the inner handler runs last on the full paths. Null arguments are only logged,
     * and nothing is parsed.
     */
    public void parse(String zipFilePath, MessageBean xmlMessage, String innerType) throws Exception{
        Logger.error("SnsMessageXml", "parse xml");

        if(xmlMessage == null || zipFilePath == null) {
            Logger.error("SnsMessageXml", "parseZip xml invalid param ");
        } else {
            zipPath = zipFilePath;

            String newXMLPath = FilePaths.getFileDir() + "custom.xml";
            Logger.debug("SnsMessageXml", "parseZip newXMLPath : " + newXMLPath);
            Logger.debug("SnsMessageXml", "parseZip file.exists() : " + new File(zipPath).exists());

            // Extraction, rename and reading are serialized so that parsers do not clash on the
            // shared custom.xml.
            synchronized (lock) {
                // On a fresh instance, xmlName is the bare entry name custom.xml, so this extracts
                // it into the file folder at the path xmlPath already holds.
                ZipExtractor.unzip(zipPath, xmlName, FilePaths.getFileDir(), "");
                Logger.debug("SnsMessageXml", "parseZip mCustomZipPath : " + zipPath + " , mCustomXMLName : " + xmlName);
                File file = new File(xmlPath);
                File nFile = new File(newXMLPath);
                file.renameTo(nFile);
                xmlPath = newXMLPath;

                Logger.debug("SnsMessageXml", "parseZip mCustomXMLPath : " + xmlPath);
                parseXml(xmlPath, xmlMessage);
            }

            // For a third-party message with no inner type, the private string text is stored as
            // the bean's third-party file path.
            if (this.innerType == null && xmlMessage.getThirdpartyUri() != null && privateString != null)
                xmlMessage.setThirdpartyFilePath(privateString);

            extractFiles(xmlMessage);

            Logger.debug("SnsMessageXml", "parseZip mInnerType : " + this.innerType);

            if (this.innerType != null) {
                parseInnerTypes(xmlMessage);
            }

            Logger.error("SnsMessageXml", "parseZip after model: " + xmlMessage);
        }
    }
}
