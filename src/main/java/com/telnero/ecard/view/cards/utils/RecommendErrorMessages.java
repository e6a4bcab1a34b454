/*
 * Picks the user-facing failure text for a recommend-related result code, with where selecting
 * variants for some codes. The message starts as send_fail, so an unlisted code, or 999017 and
 * 300012 when where is not 103, returns send_fail. The switch on where runs only if the text
 * chosen from the code is empty.
 */
package com.telnero.ecard.view.cards.utils;

import android.content.Context;
import android.text.TextUtils;

import com.telnero.ecard.R;

public class RecommendErrorMessages {
    /**
     * Every branch reads a string resource, so the result is never null; e.g. 300014 with where
     * 101 gives card_recommend_is_friend_recommend, and with any other where
     * card_recommend_is_friend.
     */
    public static String getRecommendErrorMessage(Context context, int resultCode, final int where) {
        String recommendFailMessage = context.getString(R.string.send_fail);
        switch (resultCode) {
            case 999003:
                recommendFailMessage = context.getString(R.string.send_fail);
                break;
            case 999002:
                recommendFailMessage = context.getString(R.string.card_recommend_errorcode_nofriend);
                break;
            case 999001:
                recommendFailMessage = context.getString(R.string.card_recommend_errorcode_nocard);
                break;
            case 999031:
                recommendFailMessage = context.getString(R.string.card_recommend_errorcode_finish);
                break;
            case 999032:
                recommendFailMessage = context.getString(R.string.card_recommend_errorcode_timeout);
                break;
            case 999017:
                if (where == 103) {
                    recommendFailMessage = context.getString(R.string.card_recommend_errorcode_mobile);
                }
                break;
            case 300013:
                recommendFailMessage = context.getString(R.string.card_recommend_errorcode_invalid);
                break;
            case 300012:
                if (where == 103) {
                    recommendFailMessage = context.getString(R.string.card_recommend_is_myself);
                }
                break;
            case 300014:
                if (where == 101) {
                    recommendFailMessage = context.getString(R.string.card_recommend_is_friend_recommend);
                } else {
                    recommendFailMessage = context.getString(R.string.card_recommend_is_friend);
                }
                break;
            default:
                break;
        }
        // Reached only when the chosen resource string is itself empty; where 100, 101 or 102 then
        // picks a replacement, and any other where keeps the empty text.
        if (TextUtils.isEmpty(recommendFailMessage)) {
            switch (where) {
                case 100:
                    recommendFailMessage = context.getString(R.string.send_fail);
                    break;
                case 101:
                    recommendFailMessage = context.getString(R.string.recommend_fail);
                    break;
                case 102:
                    recommendFailMessage = context.getString(R.string.accept_recommend_fail);
                    break;
                default:
            }
        }
        return recommendFailMessage;
    }
}
