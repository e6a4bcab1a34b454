/*
 * Describes the drawing layout of a wallet card template as a tree of plain holder objects. The
 * root holds a FRONT and a BACK side. Each side has a TEMP (background image URL, id and size) and
 * a list of TEXT items (position, size, font, style and a VALUE naming the field or label to
 * show). Apart from setFONT and setMINX on TEXT, everything is read-only once filled in. ALIGN and
 * FunctionCardTemplateField supply the string values those fields are compared against.
 */
package com.telnero.ecard.model.functioncards.bean;

import java.util.List;

public class WalletTemplateLayoutBean {
    /**
     * The upper-case field names are kept as they are, so the key names of whatever populates this
     * object must match them exactly.
     */
    private Items FRONT;
    private Items BACK;

    public Items getBACK() {
        return BACK;
    }

    public Items getFRONT() {
        return FRONT;
    }

    @Override
    public String toString() {
        return "WalletTemplateLayoutBean{" +
                "FRONT=" + FRONT +
                ", BACK=" + BACK +
                '}';
    }

    /**
     * One card side: the background template plus the text elements drawn on it. Like the other
     * nested holders, this class is non-static, so creating one with new needs an enclosing
     * WalletTemplateLayoutBean.
     */
    public class Items {

        private List<TEXT> TEXT;
        private TEMP TEMP;

        public Items() {
        }

        public TEMP getTEMP() {
            return TEMP;
        }

        /**
         * The return type is qualified to name the nested TEXT class, because this class also has
         * a field named TEXT.
         */
        public List<WalletTemplateLayoutBean.TEXT> getTEXT() {
            return TEXT;
        }
    }

    /**
     * Background of a side. WIDTH and HEIGHT are plain ints with no unit recorded here.
     */
    public class TEMP {
        private int HEIGHT;
        private String ID;
        private String BGURL;
        private int WIDTH;

        public TEMP() {
        }

        public String getBGURL() {
            return BGURL;
        }

        public int getHEIGHT() {
            return HEIGHT;
        }

        public String getID() {
            return ID;
        }

        public int getWIDTH() {
            return WIDTH;
        }

        @Override
        public String toString() {
            return "TEMP{" +
                    "BGURL='" + BGURL + '\'' +
                    ", ID='" + ID + '\'' +
                    ", WIDTH=" + WIDTH +
                    ", HEIGHT=" + HEIGHT +
                    '}';
        }
    }

    /**
     * A single text element. MINX and MINY give its position. BOLD and UNDERLINE are ints rather
     * than booleans. ALIGN is a free string meant to be matched against the ALIGN constants.
     */
    public class TEXT {
        private String ALIGN;
        private int BOLD;
        private String COLOR;
        private String FONT;
        private int HEIGHT;
        private String ID;
        private int MINX;
        private int MINY;
        private int SIZE;
        private int UNDERLINE;
        /**
         * Field named after its own type. The getter below qualifies the type for the same reason
         * as getTEXT.
         */
        private VALUE VALUE;
        private int WIDTH;

        public TEXT() {
        }

        public String getALIGN() {
            return ALIGN;
        }

        public int getBOLD() {
            return BOLD;
        }

        public String getCOLOR() {
            return COLOR;
        }

        public String getFONT() {
            return FONT;
        }

        public int getHEIGHT() {
            return HEIGHT;
        }

        public String getID() {
            return ID;
        }

        public int getMINX() {
            return MINX;
        }

        public int getMINY() {
            return MINY;
        }

        public int getSIZE() {
            return SIZE;
        }

        public int getUNDERLINE() {
            return UNDERLINE;
        }

        public WalletTemplateLayoutBean.VALUE getVALUE() {
            return VALUE;
        }

        public int getWIDTH() {
            return WIDTH;
        }

        /**
         * setFONT and setMINX are the only mutators in the layout tree, letting a caller override
         * the font and shift the horizontal position after the layout has been filled in.
         */
        public void setFONT(String font) {
            FONT = font;
        }

        public void setMINX(int MINX) {
            this.MINX = MINX;
        }

        @Override
        public String toString() {
            return "TEXT{" +
                    "ID='" + ID + '\'' +
                    ", ALIGN='" + ALIGN + '\'' +
                    ", WIDTH=" + WIDTH +
                    ", HEIGHT=" + HEIGHT +
                    ", MINX=" + MINX +
                    ", MINY=" + MINY +
                    ", COLOR='" + COLOR + '\'' +
                    ", SIZE=" + SIZE +
                    ", BOLD=" + BOLD +
                    ", UNDERLINE=" + UNDERLINE +
                    ", FONT='" + FONT + '\'' +
                    ", VALUE=" + VALUE +
                    '}';
        }
    }

    /**
     * What a text element shows. FIELD holds a key such as the FunctionCardTemplateField values,
     * and LABEL, FORMAT, VALUE and CONTACT carry extra text for that element.
     */
    public class VALUE {
        private String FIELD;
        private String LABEL;
        private String FORMAT;
        private String VALUE;
        private String CONTACT;

        public VALUE() {
        }

        public String getCONTACT() {
            return CONTACT;
        }

        public String getFIELD() {
            return FIELD;
        }

        public String getFORMAT() {
            return FORMAT;
        }

        public String getLABEL() {
            return LABEL;
        }

        public String getVALUE() {
            return VALUE;
        }

        @Override
        public String toString() {
            // Prints only FIELD and LABEL, under the heading VALUES, so FORMAT, VALUE and CONTACT
            // never appear in log output.
            return "VALUES{" +
                    "FIELD='" + FIELD + '\'' +
                    ", LABEL='" + LABEL + '\'' +
                    '}';
        }
    }

    /**
     * Accepted ALIGN strings. These are compile-time constants, so they can be read as ALIGN.LEFT
     * without an instance even though the class is inner.
     */
    public class ALIGN {
        public static final String RIGHT = "RIGHT";
        public static final String LEFT = "LEFT";
        public static final String CENTER = "CENTER";
        public static final String LAYOUT_CENTER = "LAYOUT_CENTER";

        public ALIGN() {
        }
    }

    /**
     * Field keys a template can reference. Comparisons must use the string values, not the
     * constant names, and a few values differ from their names: for example, CARD_ID is card_lable
     * and BARCODE is barcord.
     */
    public static class FunctionCardTemplateField {
        public static final String CARD_NAME = "card_name";
        public static final String SERVICE_NUMBER = "service_number";
        public static final String CARD_NUMBER = "card_number";
        public static final String VALID = "valid";
        public static final String CVV = "cvv";
        public static final String CARD_ID = "card_lable";
        public static final String TELEPHONE = "telephone";
        public static final String BARCODE = "barcord";
    }
}
