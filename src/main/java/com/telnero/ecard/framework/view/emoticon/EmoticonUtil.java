/*
 * Turns bracketed tokens in plain text into inline images. The insert methods walk the text one
 * character at a time and collect each run from "[" to the next "]". Each run's inner text is
 * looked up by reflection as a field name on R.drawable, and an ImageSpan is laid over the whole
 * run, brackets included. The build methods wrap this for callers: empty input gives an empty
 * builder, "textml" content goes to Html.fromHtml instead, and any exception from the insert step
 * is logged.
 */
package com.telnero.ecard.framework.view.emoticon;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.Drawable;
import android.text.Html;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.SpannableStringBuilder;
import android.text.TextUtils;
import android.text.style.ImageSpan;

import com.telnero.ecard.R;
import com.telnero.ecard.framework.util.Logger;

/**
 * @description 表情插入   <br>
 * 
 *
 *********************************************************************************/

public class EmoticonUtil {

	private static String TAG = "EmoticonsUtil";
	/**
	 * Both markers are compared against one-character substrings, so each must stay a single
	 * character.
	 */
	private static String PREFIX = "[";
	private static String SUFFIX = "]";

    /**
     * Mutates and returns the given SpannableString, or returns null when it is empty. Example: in
     * "ok[abc]" the token opens at index 2 and collects five characters, so the span covers 2 to
     * 7. A "[" inside an open token becomes part of the name, and a token never closed gets no
     * span.
     */
    public static SpannableString insertEmoticons(Context ctx,
			SpannableString spannableString) {
		int length = spannableString.length();
		StringBuilder stringBuilder = new StringBuilder();
		int startIndex = 0;
		int matchCount = 0;
		boolean isEmoticons = false;

		if (length <= 0) {
			return null;
		}

		for (int indexCount = 0; indexCount < length; indexCount++) {

			String singleString = spannableString.subSequence(indexCount,
					indexCount + 1).toString();

			if (!isEmoticons && singleString.equals(PREFIX)) {
				isEmoticons = true;
				stringBuilder = new StringBuilder();
				startIndex = indexCount;
				matchCount = 0;
			}

			if (isEmoticons) {
				stringBuilder.append(singleString);
				++matchCount;
			} else {
				continue;
			}

			// A name with no matching field, including an empty "[]", throws inside the try. The
			// exception is swallowed and those characters stay as plain text.
			if (isEmoticons && singleString.equals(SUFFIX)) {
				int endIndex = startIndex + matchCount;
				String string = stringBuilder.toString();
				String hexStr = string.substring(1, string.length() - 1);
				isEmoticons = false;

				try {
					Logger.debug(TAG, "hexStr:" + hexStr);
					with: {
						// the text between the brackets names a field holding the drawable id
						int resID = Integer.parseInt(R.drawable.class
								.getDeclaredField(hexStr).get(null).toString());
						// The field value is read as a string and parsed back to an int; a zero id
						// adds no span.
						if (resID != 0) {
							Bitmap bitmap = BitmapFactory.decodeResource(
									ctx.getResources(), resID);
							// This ImageSpan constructor uses the default bottom alignment with
							// the decoded bitmap.
							ImageSpan imageSpan = new ImageSpan(ctx, bitmap);
							spannableString.setSpan(imageSpan, startIndex,
									endIndex,
									Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
						}
						isEmoticons = false;
					}
				} catch (Exception e) {
				}
			}
		}
		return spannableString;
	}
    
    /**
     * Uses the same scan and lookup as insertEmoticons, but the image is a Drawable aligned to the
     * text baseline. It is sized to width by height when both are positive, otherwise to its
     * intrinsic size.
     */
    public static SpannableString insertEmoticonsScaled(Context ctx,
			SpannableString spannableString, int width, int height) {
		int length = spannableString.length();
		StringBuilder stringBuilder = new StringBuilder();
		int startIndex = 0;
		int matchCount = 0;
		boolean isEmoticons = false;

		if (length <= 0) {
			return null;
		}

		for (int indexCount = 0; indexCount < length; indexCount++) {

			String singleString = spannableString.subSequence(indexCount,
					indexCount + 1).toString();

			if (!isEmoticons && singleString.equals(PREFIX)) {
				isEmoticons = true;
				stringBuilder = new StringBuilder();
				startIndex = indexCount;
				matchCount = 0;
			}

			if (isEmoticons) {
				stringBuilder.append(singleString);
				++matchCount;
			} else {
				continue;
			}

			if (isEmoticons && singleString.equals(SUFFIX)) {
				int endIndex = startIndex + matchCount;
				String string = stringBuilder.toString();
				String hexStr = string.substring(1, string.length() - 1);
				isEmoticons = false;

				try {
					Logger.debug(TAG, "hexStr:" + hexStr);
					with: {
						int resID = Integer.parseInt(R.drawable.class
								.getDeclaredField(hexStr).get(null).toString());
						if (resID != 0) {
							Drawable drawable = ctx.getResources().getDrawable(resID);
							if(width>0 && height>0)
								drawable.setBounds(0, 0, width, height);
							else
								drawable.setBounds(0, 0, drawable.getIntrinsicWidth(), drawable.getIntrinsicHeight());
							ImageSpan imageSpan = new ImageSpan(drawable, ImageSpan.ALIGN_BASELINE);
							spannableString.setSpan(imageSpan, startIndex,
									endIndex,
									Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
						}
						isEmoticons = false;
					}
				} catch (Exception e) {
				}
			}
		}
		return spannableString;
	}
    
    /**
     * Returns an empty builder for a null or empty brief. If insertEmoticons throws, the error is
     * logged and the original SpannableString is appended, keeping any spans set before the
     * failure.
     */
    public static CharSequence buildEmoticonText(Context context, String brief, String contentType){
    	
    	SpannableStringBuilder result = new SpannableStringBuilder();
    	if (!TextUtils.isEmpty(brief)) {
           
            if(contentType != null && "textml".equals(contentType)){
                result.append(Html.fromHtml(brief));
            } else{
                SpannableString spannableString = new SpannableString(brief);
                
                try {
                	spannableString = EmoticonUtil.insertEmoticons(context, spannableString);
               } catch (Exception e) {
                   Logger.error("dealExpression", e.getMessage());
               }
               result.append(spannableString);
            }
        }
    	return result;
    }
    
    /**
     * Works like buildEmoticonText, but passes width and height unchanged to
     * insertEmoticonsScaled.
     */
    public static CharSequence buildEmoticonTextScaled(Context context, String brief, String contentType, int width, int height){
    	
    	SpannableStringBuilder result = new SpannableStringBuilder();
    	if (!TextUtils.isEmpty(brief)) {
           
            if(contentType != null && "textml".equals(contentType)){
                result.append(Html.fromHtml(brief));
            } else{
                SpannableString spannableString = new SpannableString(brief);
                
                try {
                	spannableString = EmoticonUtil.insertEmoticonsScaled(context, spannableString, width, height);
               } catch (Exception e) {
                   Logger.error("dealExpression", e.getMessage());
               }
               result.append(spannableString);
            }
        }
    	return result;
    }
}
