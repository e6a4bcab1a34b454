/*
 * Holds a card image's path and size together with the positioned text fields found on it;
 * CardDataParser creates it and appends fields through addField. Field boxes are stored exactly as
 * given, so they are in whatever units the source data used. getFields returns the live list, so
 * callers read and can change the same list the detail holds.
 */
package com.telnero.ecard.view.cards.utils;

import java.util.ArrayList;

/**
 * card info, its width/height and description about each field
 */
public class CardDetail {
    private String path;
    private float width;
    private float height;
    /**
     * Starts empty, so a detail built without matching JSON data still returns a usable empty
     * list.
     */
    private ArrayList<CardField> fields = new ArrayList<>();

    public float getWidth() {
        return width;
    }

    public float getHeight() {
        return height;
    }

    public CardDetail(String path, float width, float height) {
        this.width = width;
        this.height = height;
        this.path = path;
    }

    public void addField(CardField field) {
        fields.add(field);
    }

    public ArrayList<CardField> getFields() {
        return fields;
    }

    public String getPath() {
        return path;
    }

    /**
     * One text region: its box is fixed at construction, while type, value and rotation can be set
     * afterwards.
     */
    public static class CardField {

        private final float left;
        private final float top;
        private final float right;
        private final float bottom;
        private CardFieldType type;
        private String value;
        /**
         * Stays 0 unless set, which is the case for fields parsed without the prompt option.
         */
        private float rotation;


        /**
         * Defaults the type to FN; callers such as the parser replace it through setType.
         */
        public CardField(float left, float top, float right, float bottom) {
            this(left, top, right, bottom, CardFieldType.FN);
        }

        public CardField(float left, float top, float right, float bottom, CardFieldType type) {
            this.left = left;
            this.top = top;
            this.right = right;
            this.bottom = bottom;
            this.type = type;
        }

        public float getRight() {
            return right;
        }
        public void setRotation(float rotation) {
                this.rotation = rotation;
        }

        public void setType(CardFieldType type) {
            this.type = type;
        }

        public void setValue(String value) {
            this.value = value;
        }

        public float getBottom() {
            return bottom;
        }

        public float getTop() {
            return top;
        }

        public float getLeft() {
            return left;
        }

        public String getValue() {
            return value;
        }

        public CardFieldType getType() {
            return type;
        }

        public float getRotation() {
            return rotation;
        }

        /**
         * Declaration order here differs from the key order in CardDataParser, so ordinal values
         * follow this list.
         */
        public static enum CardFieldType {
            FN,
            ORG,
            LOGO,
            CELL,
            FAX,
            WORK,
            TITLE,
            EMAIL,
            ADR,
            URL,
        }
    }
}
