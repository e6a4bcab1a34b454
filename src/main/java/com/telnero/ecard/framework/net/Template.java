/*
 * Gson-mapped server card template, copied into a local WalletTemplateBean by toBean. Besides
 * copying fields, toBean writes the vcard layout text to a layout.json file under the template's
 * own directory and stores that file's path in the bean, not the text. persondata, personnum,
 * snapshot, tagid and createdtime are not copied.
 */
package com.telnero.ecard.framework.net;

import android.text.TextUtils;

import com.telnero.ecard.framework.util.DeviceUtil;
import com.telnero.ecard.framework.util.FileUtils;
import com.telnero.ecard.framework.util.FileUtils2;
import com.telnero.ecard.model.functioncards.bean.WalletTemplateBean;

import java.util.List;

@SuppressWarnings("unused")
public class Template {
    private String id;
    private String modifytime;
    private String persondata;
    private int cardtype;
    private String cardtypename;
    private int cardunits;
    private String cardunitsname;
    private int personnum;
    private String description;
    private String rule;
    private String vcard;
    private String snapshot;
    private String keyword;
    private List<String> bin;
    private List<Object> tagid;
    private String picpatha;
    private String picpathb;
    private String createdtime;
    private int issynch;

    public String getId() {
        return id;
    }

    public String getModifytime() {
        return modifytime;
    }

    public String getPicpatha() {
        return picpatha;
    }

    public String getPicpathb() {
        return picpathb;
    }

    public String getSnapshot() {
        return snapshot;
    }

    public String getVcard() {
        return vcard;
    }

    public void toBean(WalletTemplateBean bean) {
        bean.setServerId(id);
        // The server's time string becomes milliseconds through DeviceUtil.
        bean.setModifyTime(DeviceUtil.parseTimeToMillis(modifytime));
        bean.setCardType(cardtype);
        bean.setCardTypeName(cardtypename);
        bean.setCardUnits(cardunits);
        bean.setCardUnitsMame(cardunitsname);
        bean.setDescription(description);
        bean.setKeyWord(keyword);
        bean.setRule(rule);
        bean.setBin(bin);
        bean.setIssynch(issynch);
        bean.setPicPatha(picpatha);
        bean.setPicPathb(picpathb);
        // The directory is chosen by the server id set above, so setServerId must run before this
        // line.
        String path = FileUtils2.getFunctionSubDir(bean.getServerId()) + "layout.json";
        if (!TextUtils.isEmpty(vcard)) {
            FileUtils.writeString(path, vcard, false);
            // The bean keeps the file path, not the layout JSON itself.
            bean.setVcard(path);
        } else {
            // With no layout text, any layout.json at that path is removed and the bean's path is
            // set to an empty string.
            if (FileUtils.pathExists(path)) {
                FileUtils.deleteRecursively(path);
            }
            bean.setVcard("");
        }
    }
}
