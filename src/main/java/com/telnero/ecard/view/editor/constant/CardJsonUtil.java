/*
 * Converts card templates between their layout form and JSON. scaleToSize rescales a card's
 * positions and sizes from the template's own dimensions to a target size, and parseCard reads a
 * card from JSON with Gson. readFileText loads a text file as one string, and toJson2 maps the
 * card's tagged text fields into a front-side contact record and serializes it. Read and parse
 * errors are logged, not thrown, and the method returns what it has.
 */
package com.telnero.ecard.view.editor.constant;

import android.text.TextUtils;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.telnero.ecard.framework.datamanager.sync.CardEntity;
import com.telnero.ecard.framework.util.Logger;
import com.telnero.ecard.view.editor.entity.ECardEntity;
import com.telnero.ecard.view.editor.entity.GifEntity;
import com.telnero.ecard.view.editor.entity.ImageEntity;
import com.telnero.ecard.view.editor.entity.TempEntity;
import com.telnero.ecard.view.editor.entity.TextEntity;

import java.io.BufferedReader;
import java.io.FileInputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class CardJsonUtil {

    public static int DESIGN_WIDTH = 1200;// 模板设计的宽度
    public static int DESIGN_HEIGHT = 720;// 模板设计的高度

    public static String TEMPLATE_FILE_0 = "template0.dat";// 模板文件
    public static String TEMPLATE_FILE_1 = "template1.dat";
    public static String TEMPLATE_FILE_2 = "template2.dat";

    public static String DEFAULT_IMAGE_NAME = "1.png";

    /**
     * Scales in place and returns the same object: x positions and widths are multiplied by width
     * / template WIDTH, and y positions, heights and text SIZE by height / template HEIGHT. For
     * example, a 1200x720 template scaled to 600x360 gives ratios of 0.5, so a text at MINX 100
     * moves to 50 and a SIZE of 40 becomes 20. A null card or a zero target dimension returns the
     * card unchanged.
     */
    public static ECardEntity scaleToSize(ECardEntity cardEntity, int width, int height) {
        if (cardEntity == null || width == 0 || height == 0) {
            return cardEntity;
        }
        TempEntity tempEntity = cardEntity.getTEMP();
        ArrayList<TextEntity> textEntityList = cardEntity.getTEXT();
        ArrayList<ImageEntity>imageEntityList = cardEntity.getIMAGE();

        // The old size must be read before it is overwritten, because the ratios depend on the
        // template's original dimensions.
        float w = tempEntity.WIDTH;
        float h = tempEntity.HEIGHT;

        tempEntity.WIDTH = width;
        tempEntity.HEIGHT = height;

        float wRatio = width / w;
        float hRatio = height / h;

        for (TextEntity text : textEntityList) {
            text.MINX *= wRatio;
            text.MINY *= hRatio;
            text.WIDTH *= wRatio;
            text.SIZE *= hRatio;
        }

        for (ImageEntity image : imageEntityList) {
            image.MINX *= wRatio;
            image.MINY *= hRatio;
            image.WIDTH *= wRatio;
            image.HEIGHT *= hRatio;
        }

        // The GIF element is dereferenced without a null check, so a card passed here must have
        // one.
        GifEntity gifEntity = cardEntity.getGIF();
        gifEntity.MINX *= wRatio;
        gifEntity.MINY *= hRatio;
        gifEntity.WIDTH *= wRatio;
        gifEntity.HEIGHT *= hRatio;

        return cardEntity;
    }

    /**
     * Only the front side is filled; for a null card the front info is null.
     */
    public static String toJson2(ECardEntity card) {
        CardEntity cardEntity;
        CardEntity.CardInfo cardInfo = buildCardInfo(card);
        cardEntity = new CardEntity();
        cardEntity.setFront(cardInfo);
        Gson gson = new Gson();
        return gson.toJson(cardEntity);
    }

    /**
     * 通过得到的路径来读取文本文件中的内容(该文件中可以是文本文件也可以是JSON文件)
     *
     * @param filePath 文件路径
     * @return String 类型
     */
    public static String readFileText(String filePath) {
        // Blank lines are dropped and the remaining lines are joined with no separator, so line
        // breaks are lost, which JSON tolerates because they count only as whitespace. On any
        // error, the text read so far is returned, possibly empty.
        StringBuilder contentBuilder = new StringBuilder();
        try (FileInputStream fis = new FileInputStream(filePath)) {
            // InputStreamReader without a charset decodes with the platform default.
            InputStreamReader isr = new InputStreamReader(fis);
            BufferedReader br = new BufferedReader(isr);
            String line = null;
            while ((line = br.readLine()) != null) {
                if (!line.equalsIgnoreCase("")) {
                    contentBuilder.append(line);
                }
            }
            br.close();
        } catch (Exception e) {
            Logger.error("XXX", e.getMessage());
        }
        return contentBuilder.toString();
    }

    /**
     * Sorts each TEXT element by the prefix of its FIELD tag, so "Email2" counts as an email;
     * elements with an empty tag or an unknown prefix are skipped. None of the prefixes begins
     * another, so the order of the checks does not change the result. The labels are fixed Chinese
     * captions, and every value is read from text.VALUE.VALUE.
     */
    private static CardEntity.CardInfo buildCardInfo(ECardEntity card) {
        if (card == null) {
            return null;
        }
        CardEntity.CardInfo info = new CardEntity.CardInfo();

        List<CardEntity.Name> nameList = new ArrayList<>();
        List<CardEntity.Data> mobileList = new ArrayList<>();
        List<CardEntity.Company> companyList = new ArrayList<>();
        List<CardEntity.Data> departmentList = new ArrayList<>();
        List<CardEntity.Data> positionsList = new ArrayList<>();
        List<CardEntity.Data> companiesList = new ArrayList<>();
        List<CardEntity.Data> addressList = new ArrayList<>();
        List<CardEntity.Data> telephoneList = new ArrayList<>();
        List<CardEntity.Data> faxList = new ArrayList<>();
        List<CardEntity.Data> emailList = new ArrayList<>();
        List<CardEntity.Data> webList = new ArrayList<>();

        ArrayList<TextEntity> textList = card.getTEXT();
        for (TextEntity text : textList) {
            String thekey = text.VALUE.FIELD;//获取key
            if (TextUtils.isEmpty(thekey)) {
                continue;
            }
            if (thekey.startsWith("Name")) {//获取姓名
                nameList.add(new CardEntity.Name("姓名", text.VALUE.VALUE));
            } else if (thekey.startsWith("Address")) {//个人地址
                addressList.add(new CardEntity.Data("地址", text.VALUE.VALUE, false));
            } else if (thekey.startsWith("MobilePhone")) {//手机
                mobileList.add(new CardEntity.Data("手机", text.VALUE.VALUE, false));
            } else if (thekey.startsWith("Fax")) {//传真
                faxList.add(new CardEntity.Data("传真", text.VALUE.VALUE, false));
            } else if (thekey.startsWith("OfficePhone")) {//电话
                telephoneList.add(new CardEntity.Data("电话", text.VALUE.VALUE, false));
            } else if (thekey.startsWith("Company")) {//公司
                companiesList.add(new CardEntity.Data("公司", text.VALUE.VALUE, false));
            } else if (thekey.startsWith("Web")) {//网址
                webList.add(new CardEntity.Data("网址", text.VALUE.VALUE, false));
            } else if (thekey.startsWith("Email")) {//邮箱
                emailList.add(new CardEntity.Data("邮箱", text.VALUE.VALUE, false));
            } else if (thekey.startsWith("Title")) {//职位
                positionsList.add(new CardEntity.Data("职位", text.VALUE.VALUE, false));
            } else if (thekey.startsWith("Department")) {//部门
                departmentList.add(new CardEntity.Data("部门", text.VALUE.VALUE, false));
            }
        }
        info.setName(nameList);
        info.setMobile(mobileList);

        // one company entry per company name, each sharing all collected fields
        for (CardEntity.Data dat : companiesList) {
            CardEntity.Company company = new CardEntity.Company();
            // The lists are shared between companies, not copied. With no Company field the
            // company list stays empty, so address, phone, email and the other company-level data
            // do not appear in the output at all.
            company.setAddress(addressList);
            company.setCompanyName(Collections.singletonList(dat));
            company.setDepartment(departmentList);
            company.setEmail(emailList);
            company.setFax(faxList);
            company.setJob(positionsList);
            company.setTelephone(telephoneList);
            company.setWeb(webList);
            companyList.add(company);
        }

        info.setCompany(companyList);
        return info;
    }


    /**
     * Gson returns null for a null or empty string, and the catch returns null for malformed JSON,
     * so callers must check for null.
     */
    public static ECardEntity parseCard(String json) {
        ECardEntity cardEntity = null;
        try {
            Gson gson = new Gson();
            cardEntity = gson.fromJson(json, new TypeToken<ECardEntity>() {
            }.getType());
        } catch (Exception ex) {
            Logger.error("XXX", ex.getMessage());
        }
        return cardEntity;
    }
}
