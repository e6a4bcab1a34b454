/*
 * Turns an edited card into JSON describing where each contact field and logo sits on the card.
 * buildMarkBase walks the text entities and routes each one to a list by the prefix of its field
 * name. It also adds image entities that carry a URL as logos. toMarkItem scales every entry's box
 * from the template's size to the fixed design size. Address entries go through splitAddress,
 * which can break them into one box per shown line, and toMarkJson wraps and serialises the result
 * with Gson.
 */
package com.telnero.ecard.view.editor.render;

import android.text.TextUtils;

import com.google.gson.Gson;
import com.telnero.ecard.framework.BaseApplication;
import com.telnero.ecard.view.editor.constant.CardJsonUtil;
import com.telnero.ecard.view.editor.entity.ControlsEntity;
import com.telnero.ecard.view.editor.entity.ECardEntity;
import com.telnero.ecard.view.editor.entity.ImageEntity;
import com.telnero.ecard.view.editor.entity.MarkBaseEntity;
import com.telnero.ecard.view.editor.entity.MarkInfoEntity;
import com.telnero.ecard.view.editor.entity.MarkItemEntity;
import com.telnero.ecard.view.editor.entity.TempEntity;
import com.telnero.ecard.view.editor.entity.TextEntity;

import java.util.ArrayList;

public class MarkConverter {

    private static final int DESIGN_WIDTH = CardJsonUtil.DESIGN_WIDTH;
    private static final int DESIGN_HEIGHT = CardJsonUtil.DESIGN_HEIGHT;

    /**
     * A template wider than it is tall maps to DESIGN_WIDTH by DESIGN_HEIGHT; a square or taller
     * template maps to the swapped pair. x and y are scaled by separate ratios, so the aspect
     * ratio changes when the two ratios differ.
     */
    private static MarkItemEntity toMarkItem(TempEntity tempEntity, ControlsEntity entitiesBase, String value) {

        double originalWidth, originalHeight, matchWidth, matchHeight;

        if (tempEntity.WIDTH > tempEntity.HEIGHT) {
            originalWidth = tempEntity.WIDTH;
            originalHeight = tempEntity.HEIGHT;
            matchWidth = DESIGN_WIDTH;
            matchHeight = DESIGN_HEIGHT;
        } else {
            originalWidth = tempEntity.WIDTH;
            originalHeight = tempEntity.HEIGHT;
            matchWidth = DESIGN_HEIGHT;
            matchHeight = DESIGN_WIDTH;
        }

        double rx = matchWidth / originalWidth;
        double ry = matchHeight / originalHeight;

        // The casts truncate toward zero. For example, with rx and ry both 2, MINX 10, MINY 15,
        // WIDTH 50 and HEIGHT 20 give x0 20, y0 30, w 100 and h 40.
        int x0 = (int) (entitiesBase.MINX * rx);
        int y0 = (int) (entitiesBase.MINY * ry);
        int w = (int) (entitiesBase.WIDTH * rx);
        int h = (int) (entitiesBase.HEIGHT * ry);

        int rotate = entitiesBase.ROTATE;

        // Boxes are stored as corner strings; the example above gives lpoint "20,30" and rpoint
        // "120,70".
        String lpoint = x0 + "," + y0;
        String rpoint = (w + x0) + "," + (h + y0);

        return new MarkItemEntity(lpoint, rpoint, rotate, value);
    }

    /**
     * Uses the same horizontal factor as rx in toMarkItem to bring a text size into design units.
     */
    private static float designScaleX(TempEntity tempEntity) {
        double matchWidth = tempEntity.WIDTH > tempEntity.HEIGHT ? DESIGN_WIDTH : DESIGN_HEIGHT;
        return (float) (matchWidth / tempEntity.WIDTH);
    }

    public static String toMarkJson(ECardEntity dataEntity) {

        MarkBaseEntity baseEntity = buildMarkBase(dataEntity);
        MarkInfoEntity root = new MarkInfoEntity(baseEntity);

        return new Gson().toJson(root);
    }

    /**
     * Cuts the value with the same ellipsizeText call used for Address text in
     * EntityViews.bindText, then splits it on newlines. When there are several pieces, only the
     * first two become items. Each gets the whole original box height and a width equal to its
     * measured text width at textSize. With a single piece, the original item is returned, still
     * holding the uncut value.
     */
    private static ArrayList<MarkItemEntity> splitAddress(MarkItemEntity markItemEntity, String value, float textSize) {

        ArrayList<MarkItemEntity> result = new ArrayList<>();
        value = CardRenderer.ellipsizeText(value, 60, true);

        String[] values = value.split("\n");

        if (values.length > 1) {

            float tx = 0;
            float ty = 0;
            float rotate = markItemEntity.getrotate();
            String lpoint = markItemEntity.getlpoint();
            String rpoint = markItemEntity.getrpoint();
            String[] lPonts = lpoint.split(",");
            String[] rPoints = rpoint.split(",");

            tx = CardRenderer.measureTextWidth(BaseApplication.getAppContext(), values[0], textSize);

            ty = CardRenderer.measureTextWidth(BaseApplication.getAppContext(), values[1], textSize);

            //First line
            int x1 = Integer.valueOf(lPonts[0]);
            int y1 = Integer.valueOf(lPonts[1]);
            // With lpoint "20,30" and rpoint "120,70", height is 40. The first line spans 20,30 to
            // 20+tx,70, and the second spans 20,70 to 20+ty,110.
            int height = Integer.valueOf(rPoints[1]) - y1;

            lpoint = x1 + "," + y1;
            rpoint = (x1 + (int) tx) + "," + (y1 + height);

            MarkItemEntity markItemEntity1 = new MarkItemEntity(lpoint, rpoint, rotate, values[0]);
            result.add(markItemEntity1);

            //Second line
            x1 = Integer.valueOf(lPonts[0]);
            y1 = Integer.valueOf(lPonts[1]) + height;

            lpoint = x1 + "," + y1;
            rpoint = (x1 + (int) ty) + "," + (y1 + height);

            MarkItemEntity markItemEntity2 = new MarkItemEntity(lpoint, rpoint, rotate, values[1]);
            result.add(markItemEntity2);

        } else {
            result.add(markItemEntity);
        }

        return result;
    }

    private static MarkBaseEntity buildMarkBase(ECardEntity dataEntity) {

        MarkBaseEntity markBaseEntity = new MarkBaseEntity();

        // A null card gives an empty mark base.
        if (dataEntity != null) {
            //判断text字段
            ArrayList<TextEntity> textEntities = dataEntity.TEXT;
            if (textEntities != null && textEntities.size() > 0) {
                for (TextEntity textEntity : textEntities) {
                    String name = textEntity.VALUE.FIELD;
                    String value = textEntity.VALUE.VALUE;


                    // Text entries with an empty field name or an empty value produce no mark.
                    if (!TextUtils.isEmpty(value) && !TextUtils.isEmpty(name)) {


                        // Names are matched by prefix in this order, so the first match wins. A
                        // name matching none of the prefixes is dropped.
                        if (name.startsWith("Name")) {
                            MarkItemEntity fn = toMarkItem(dataEntity.getTEMP(), textEntity, value);
                            markBaseEntity.FN.add(fn);
                        } else if (name.startsWith("Address")) {
                            MarkItemEntity adr = toMarkItem(dataEntity.getTEMP(), textEntity, value);


                            // The text size is scaled by the same horizontal factor as the box, so
                            // the measured line widths are in design units.
                            ArrayList<MarkItemEntity> markItemEntities = splitAddress(adr, value, textEntity.SIZE * designScaleX(dataEntity.getTEMP()));
                            markBaseEntity.ADR.addAll(markItemEntities);

                        } else if (name.startsWith("MobilePhone")) {
                            MarkItemEntity cell = toMarkItem(dataEntity.getTEMP(), textEntity, value);
                            markBaseEntity.CELL.add(cell);
                        } else if (name.startsWith("Fax")) {
                            MarkItemEntity fax = toMarkItem(dataEntity.getTEMP(), textEntity, value);
                            markBaseEntity.FAX.add(fax);
                        } else if (name.startsWith("OfficePhone")) {
                            MarkItemEntity work = toMarkItem(dataEntity.getTEMP(), textEntity, value);
                            markBaseEntity.WORK.add(work);
                        } else if (name.startsWith("Company")) {
                            MarkItemEntity org = toMarkItem(dataEntity.getTEMP(), textEntity, value);
                            markBaseEntity.ORG.add(org);
                        } else if (name.startsWith("Web")) {
                            MarkItemEntity url = toMarkItem(dataEntity.getTEMP(), textEntity, value);
                            markBaseEntity.URL.add(url);
                        } else if (name.startsWith("Email")) {
                            MarkItemEntity email = toMarkItem(dataEntity.getTEMP(), textEntity, value);
                            markBaseEntity.EMAIL.add(email);
                        }
                    }
                }
            }


            ArrayList<ImageEntity> imageEntities = dataEntity.IMAGE;
            if (imageEntities != null && imageEntities.size() > 0) {
                for (ImageEntity imageEntity : imageEntities) {
                    //显示URL网络地址的
                    if (!TextUtils.isEmpty(imageEntity.URL)) {
                        // Only images with a URL are marked, and the logo entry carries that URL
                        // as its value.
                        MarkItemEntity logo = toMarkItem(dataEntity.getTEMP(), imageEntity, imageEntity.URL);
                        markBaseEntity.LOGO.add(logo);
                    }
                }
            }

        }
        return markBaseEntity;
    }
}
