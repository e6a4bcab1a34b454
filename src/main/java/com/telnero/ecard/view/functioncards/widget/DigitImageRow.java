/*
 * Renders a string as a horizontal row of drawables, one image per byte of the text. getResId maps
 * each byte to a drawable looked up by name, building the name from a resources format string with
 * the color suffix, the character and the value; digits, '/', '-' and ASCII letters are
 * recognized. Bytes with no drawable, spaces included, become empty square slots of itemSize. The
 * constructor's type sets the gap and slot size, and buildViews runs once from the constructor.
 */
package com.telnero.ecard.view.functioncards.widget;

import android.content.Context;
import android.text.TextUtils;
import android.view.Gravity;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.telnero.ecard.R;
import com.telnero.ecard.framework.util.Logger;

public class DigitImageRow extends LinearLayout{
    private Context context;
    private String text;
    private String colorSuffix;
    /**
     * This value is kept when type is neither 0 nor 1, and in that case spacing stays 0.
     */
    private int itemSize=30;
    private int  value;
    private int spacing;
    private int type;

    public DigitImageRow(Context context) {
        super(context);
        this.context = context;
    }

    public DigitImageRow(Context context,String text,String color, int value,int type) {
        this(context);
        this.text = text;
        this.colorSuffix = getColorSuffix(color);
        this.value = value;
        this.type = type;
        // Type 0 gives a 14px gap and 28px slots (42 - 14); type 1 gives a 6px gap and 24px slots
        // (30 - 6).
        if (this.type == 0) {
            this.spacing = 14;
            this.itemSize = 42 - spacing;
        } else if(this.type == 1){
            this.spacing = 6;
            this.itemSize = 30 - spacing;
        } else{
            Logger.error("Farrington7BView","Farrington7BView wrong type");
        }
        buildViews();
    }

    private int getResId(byte b){
        int resId = 0;
        String resName = null;
        if(b<='9'&& b>='0') {
            byte[] bs = new byte[1];
            bs[0] = b;
            String number = new String(bs);
            resName = getResources().getString(R.string.farrington7b_number, colorSuffix, number,value);
            // getIdentifier returns 0 when no drawable has that name, and buildViews treats that
            // the same as a blank.
            resId = getResources().getIdentifier(resName,
                    "drawable", context.getPackageName());
        }else if(b==' '){
            //blank
        }else if(b=='/'){
            resName = getResources().getString(R.string.farrington7b_separator,colorSuffix,value);
            resId = getResources().getIdentifier(resName,
                    "drawable", context.getPackageName());
        }else if(b=='-'){
            resName = getResources().getString(R.string.farrington7b_dash,colorSuffix,value);
            resId = getResources().getIdentifier(resName,
                    "drawable", context.getPackageName());
        }else if(b<='z'&& b>='a') {
            resName = getResources().getString(R.string.farrington7b_year,colorSuffix, String.valueOf((char)b).toLowerCase(),value);
            resId = getResources().getIdentifier(resName,
                    "drawable", context.getPackageName());
        }else if(b<='Z'&&b>='A'){
            // Upper-case letters use their own format string but are lowered first, so 'A' and 'a'
            // differ only in which format builds the name.
            resName = getResources().getString(R.string.farrington7b_year_capital,colorSuffix, String.valueOf((char)b).toLowerCase(),value);
            resId = getResources().getIdentifier(resName,
                    "drawable", context.getPackageName());
        } else{
            Logger.error("Farrington7BView","getResId unknown byte");
        }
        Logger.debug("Farrington7BView","getResId resName=" + resName);
        return resId;
    }

    private String getColorSuffix(String color){
        // The match is exact and case-sensitive, so "#e6c248" or a null color yields the empty
        // suffix.
        if("#000000".equals(color)){
            return "_black";
        }else if("#E6C248".equals(color)){
            return  "_gold";
        }
        return "";
    }

    private void buildViews(){
        if(TextUtils.isEmpty(text)){
            Logger.error("Farrington7BView","initView mText is null!!");
        }else{
            // getBytes uses the platform charset; a non-ASCII character becomes bytes outside
            // every checked range, and each of those bytes becomes its own blank slot.
            byte[] bytes = text.getBytes();
            for(int i=0; i<bytes.length; i++){
                byte b = bytes[i];
                ImageView imageView = new ImageView(context);
                int resId = getResId(b);
                LayoutParams params;
                if(resId>0){
                    imageView.setImageResource(resId);
                    // Left padding separates a found image from the one before it; the first image
                    // and blank slots get none.
                    if(i>0) {
                        imageView.setPadding(spacing,0,0,0);
                    }
                    params = new LinearLayout.LayoutParams(
                            LinearLayout.LayoutParams.WRAP_CONTENT,
                            LinearLayout.LayoutParams.WRAP_CONTENT);
                }else{
                    params = new LinearLayout.LayoutParams(itemSize,itemSize);
                    Logger.error("Farrington7BView","initView "+b+" not found");
                }
                params.gravity = Gravity.TOP;
                addView(imageView,i,params);
            }
        }
    }
}
