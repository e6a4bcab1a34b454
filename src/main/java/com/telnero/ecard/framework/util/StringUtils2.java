/*
 * Static, stateless helpers for phone numbers, text checks and small conversions. Phone helpers
 * format through the platform's PhoneNumberUtils, strip separators and country codes, and check
 * lengths per country code or against a mobile-number pattern. Text helpers measure and cut
 * strings by GBK byte width, detect Chinese-range or emoji characters, and test digits, email
 * shape and blankness. Many helpers build on isBlank, byteLength and truncate, so a change to
 * those reaches the validators and capitalizeFirst too.
 */
package com.telnero.ecard.framework.util;

import android.content.Context;
import android.os.Build;
import android.telephony.PhoneNumberUtils;
import android.util.Base64;

import com.telnero.ecard.R;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.Locale;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class StringUtils2 {

    /**
     * Formats a phone number for the country of the default locale
     */
    public static String formatPhoneNumber(Context mContext, String phone) {
        // From API 21 the default locale's country is passed as the region, and that overload
        // returns null when the number cannot be formatted. Older releases use the single-argument
        // form.
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP){
            return PhoneNumberUtils.formatNumber(phone, Locale.getDefault().getCountry());
        }else {
            return PhoneNumberUtils.formatNumber(phone);
        }
    }

    /**
     * 把输入流的内容转化成字符串
     */
    public static String readStreamToString(InputStream inputStream) {
        // Decodes with the platform default charset. readLine drops each line terminator, so the
        // loop adds one newline after every line.
        BufferedReader in = new BufferedReader(new InputStreamReader(inputStream));
        StringBuilder sb = new StringBuilder();
        String line;
        try {
            while ((line = in.readLine()) != null) {
                sb.append(line).append("\n");
            }

            // Removes only the final newline, so an input "a\nb\n" comes back as "a\nb" and an
            // empty stream gives "". Any "\r\n" endings come back as "\n".
            if (sb.indexOf("\n") != -1 && sb.lastIndexOf("\n") == sb.length() - 1) {
                sb.delete(sb.lastIndexOf("\n"), sb.lastIndexOf("\n") + 1);
            }
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            try {
                // The caller's stream is closed on every path, so it cannot be read again after
                // this call.
                inputStream.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        return sb.toString();
    }


    /**
     * 字符串截断
     *
     * @param s         字符串
     * @param maxLength 字符串最大字节长度
     * @return 截取后的结果
     */
    public static String truncate(String s, int maxLength) {
        // Uses an empty suffix, so over-long text is cut with no marker.
        return truncate(s, maxLength, "");
    }

    /**
     * 字符串截断
     *
     * @param s          字符串
     * @param maxLength  最大字节长度
     * @param appendStr 截断后附加String
     * @return 截取后的结果
     */
    public static String truncate(String s, int maxLength, String appendStr) {
        // Text within the limit, and null (whose byte length is 0), is returned unchanged. The cut
        // counts chars above 0x100 as 2 and others as 1, and it keeps the char that reaches the
        // limit. Example: truncate("abcdef", 3) gives "abc". truncate("中文字", 3) adds 中 (count 2),
        // then 文 (count 4 ≥ 3), and gives "中文".
        if (StringUtils2.byteLength(s, "GBK") > maxLength) {
            int count = 0;
            StringBuffer sb = new StringBuffer(maxLength);
            for (char c : s.toCharArray()) {
                sb.append(c);
                if (c > 0x100) {
                    count += 2;
                } else {
                    count += 1;
                }

                if (count >= maxLength) {
                    // The suffix is added after the cut, so it lengthens the result beyond
                    // maxLength.
                    if (appendStr != null) {
                        sb.append(appendStr);
                    }
                    break;
                }
            }
            s = sb.toString();
        }
        return s;

    }

    /**
     * 格式化多个号码,按第一个号码格式显示,并返回格式后的字符串
     */
    public static String formatNumberList(String multiPhones, String[] names_single, Set<String> keySet) {
        // Only the first comma-separated number is formatted, and the rest are appended after
        // commas unchanged. Input without a comma splits into one part, so the whole string is
        // formatted.
        String[] singlePhones = multiPhones.split(",");
        String strPhone = multiPhones;
        if (singlePhones.length > 1) {
            strPhone = singlePhones[0];
        }
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            strPhone = PhoneNumberUtils.formatNumber(strPhone, Locale.getDefault().getCountry());
        }else{
            strPhone = PhoneNumberUtils.formatNumber(strPhone);
        }

        if (singlePhones.length > 1) {
            for (int i = 1; i < singlePhones.length; i++) {
                strPhone += "," + singlePhones[i];
            }
        }
        return strPhone;
    }

    /**
     * <p>
     * Checks if a String is whitespace, empty ("") or null.
     * </p>
     *
     * <pre>
     * StringUtils2.isBlank(null)      = true
     * StringUtils2.isBlank(&quot;&quot;)        = true
     * StringUtils2.isBlank(&quot; &quot;)       = true
     * StringUtils2.isBlank(&quot;bob&quot;)     = false
     * StringUtils2.isBlank(&quot;  bob  &quot;) = false
     * </pre>
     *
     * @param str the String to check, may be null
     * @return <code>true</code> if the String is null, empty or whitespace
     */
    public static boolean isBlank(String str) {
        // trim removes only chars up to U+0020, so control characters count as blank but a
        // full-width space does not.
        return (str == null || str.trim().length() == 0);
    }




    /**
     * 验证手机号的合法性,只有国家代码和号码长度匹配时才合法
     */
    public static boolean isValidPhoneNumber(String countryCode, String phone){
        boolean valid = true;

        // Length 8–11 is required first. After that, each listed code needs its exact length, and
        // any other code or length fails. Only the length of phone is checked, not its characters.
        if (isBlank(countryCode) || isBlank(phone)) {
            valid = false;
        } else if (phone.length() < 8 || phone.length() > 11) {
            valid = false;
        } else if ("86".equalsIgnoreCase(countryCode.replace("+","")) && phone.length() == 11) {
            valid = true;
        } else if ("852".equalsIgnoreCase(countryCode.replace("+", "")) && phone.length() == 8) {
            valid = true;
        } else if ("853".equalsIgnoreCase(countryCode.replace("+", "")) && phone.length() == 8) {
            valid = true;
        } else if ("886".equalsIgnoreCase(countryCode.replace("+", "")) && phone.length() == 9) {
            valid = true;
        } else if ("61".equalsIgnoreCase(countryCode.replace("+", "")) && phone.length() == 9) {
            valid = true;
        } else if ("55".equalsIgnoreCase(countryCode.replace("+", ""))  && phone.length() == 10) {//巴西
            valid = true;
        } else if ("49".equalsIgnoreCase(countryCode.replace("+", ""))  && phone.length() == 11) {//德国
            valid = true;
        } else if ("7".equalsIgnoreCase(countryCode.replace("+", ""))  && phone.length() == 10) {//俄罗斯
            valid = true;
        } else if ("33".equalsIgnoreCase(countryCode.replace("+", ""))  && phone.length() == 10) {//法国
            valid = true;
        } else if ("82".equalsIgnoreCase(countryCode.replace("+", ""))  && phone.length() == 10) {//韩国
            valid = true;
        } else if ("1".equalsIgnoreCase(countryCode.replace("+", ""))  && phone.length() == 10) {//美国
            valid = true;
        } else if ("60".equalsIgnoreCase(countryCode.replace("+", ""))  && phone.length() == 9) {//马来西亚
            valid = true;
        } else if ("81".equalsIgnoreCase(countryCode.replace("+", ""))  && phone.length() == 10) {//日本
            valid = true;
        } else if ("66".equalsIgnoreCase(countryCode.replace("+", ""))  && phone.length() == 10) {//泰国
            valid = true;
        } else if ("65".equalsIgnoreCase(countryCode.replace("+", ""))  && phone.length() == 8) {//新加坡
            valid = true;
        } else if ("91".equalsIgnoreCase(countryCode.replace("+", ""))  && phone.length() == 10) {//印度
            valid = true;
        } else if ("44".equalsIgnoreCase(countryCode.replace("+", ""))  && phone.length() == 10) {//英国
            valid = true;
        } else {
            valid = false;
        }

        return valid;
    }

    /**
     * 字符串的字节长度
     */
    public static int byteLength(String s, String charSet) {
        // Null or empty gives 0. An unknown charset name is caught and also gives 0, which
        // truncate then treats as fitting. In GBK, "中a" measures 3 bytes.
        int len = 0;
        try {
            if (s != null && s.length() != 0) {
                byte[] b = s.getBytes(charSet);
                len = b.length;
            } else {
                len = 0;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return len;
    }


    /**
     * 移除国家代码
     * @param phone 手机号码
     * @return 不包含国家代码的手机号码
     */
    public static String stripCountryCode(Context context, String phone){
        // Blank or null input is returned as given. Separators are removed first so that codes can
        // match digit runs.
        if(StringUtils2.isBlank(phone)==false){
            phone = phone.replace("-","");
            phone = phone.replace(" ","");
            phone = phone.replace(",","");
            phone = phone.replace("(","");
            phone = phone.replace(")","");

            String[] countryCodes = context.getResources().getStringArray(R.array.login_country_code);
            for(int i = 0; i < countryCodes.length; i++) {
                // Each array entry is removed wherever it appears, including inside the number,
                // and entries apply in array order, so an earlier removal changes what later
                // entries can match.
                if (phone.contains(countryCodes[i])) {
                    phone = phone.replace(countryCodes[i], "");
                }
            }
        }
        return phone;
    }



    /**
     * 验证银行卡账号
     */
    public static boolean isValidCardNumber(String number) {
        if (isBlank(number)) {
            return false;
        } else {
            // Only spaces are removed and only length is checked: 10 to 19 remaining characters
            // pass whatever they are.
            number=number.replaceAll(" ", "");
            if (number.length() < 10 || number.length() > 19) {
                return false;
            } else {
                return true;
            }
        }
    }


    /**
     * 验证手机号的合法性
     */
    public static boolean isValidMobile(String phone) {
        if (isBlank(phone)) {
            return false;
        } else {
            // "+86" is removed only when the string starts with it. Then hyphens and spaces go, so
            // "+86 138-0013-8000" becomes "13800138000".
            if (phone.startsWith("+86")) {
                phone = phone.replace("+86", "");//移除中国区号
            }
            phone = phone.replace("-", "");
            phone = phone.replace(" ", "");
            if (phone.length() < 8 || phone.length() > 11) {
                return false;
            } else {
                // With the range above, only 11 characters can pass. Lengths 8–10 fall through to
                // false here.
                if (phone.length() != 11) {
                    return false;
                } else {
                    // Example: "13800138000" matches, while "15400000000" fails because 154 is
                    // excluded.
                    String regex = "^((13[0-9])|(14[6|7])|(15[^4,\\D])|(17[0|6|7|8])|(18[0-9]))\\d{8}$";
                    Pattern pattern = Pattern.compile(regex);
                    Matcher matcher = pattern.matcher(phone);
                    return matcher.matches();
                }

            }
        }
    }

    /**
     * 验证纯数字字符串的合法性
     */
    public static boolean isNotRepetitive(String s) {
        // Builds the absolute differences between neighbouring chars. If they are all 1s or all 0s
        // and total at most 17 characters, the string counts as repetitive. "1234" (diffs "111"),
        // "1212" and "7777" ("000") return false, while "1357" ("222") returns true. A string of 0
        // or 1 chars gives empty diffs, which every string contains, so it returns false.
        char[] chs = s.toCharArray();
        StringBuilder isRepetitive = new StringBuilder();

        for (int i = 1; i < chs.length; i++) {
            char c = chs[i];
            char c2 = chs[i - 1];
            isRepetitive.append(Math.abs(c - c2));
        }

        if ("11111111111111111".contains(isRepetitive) || "00000000000000000".contains(isRepetitive)) {
            return false; // 重复
        }
        return true; // 不重复
    }


    /**
     * Needs one or more digits, '+', ',', parentheses, whitespace or '-'. A null argument makes
     * the matcher throw, which is caught and gives false.
     */
    public static Boolean isPhoneChars(String phone) {
        Boolean result = false;
        try {
            String str = "^[0-9+,()\\s-]+$";
            Pattern pattern = Pattern.compile(str);
            Matcher matcher = pattern.matcher(phone);
            result = matcher.matches();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return result;
    }

    public static Boolean isDigits(String digital) {
        Boolean result = false;

        // Only ASCII digits, at least one, pass. An empty string gives false, and null throws
        // because matches is called on it.
        if (digital.matches("^[0-9]+$")) {
            result = true;
        }
        return result;
    }

    public static Boolean isEmail(String email) {
        // The local part allows letters, digits, '_', '-' and '.'. The domain is either dotted
        // labels ending in a 2–4 letter top level, or a bracketed dotted-number form, so a top
        // level longer than four letters fails.
        String str = "^([a-zA-Z0-9_\\-\\.]+)@((\\[[0-9]{1,3}\\.[0-9]{1,3}\\.[0-9]{1,3}\\.)|(([a-zA-Z0-9\\-]+\\.)+))([a-zA-Z]{2,4}|[0-9]{1,3})(\\]?)$";
        Pattern p = Pattern.compile(str);
        Matcher m = p.matcher(email);
        return m.matches();
    }

    /**
     * The range U+0391–U+FFE5 also holds Greek, CJK punctuation, full-width forms and surrogate
     * halves, so those pass too. Blank or null input returns true.
     */
    public static Boolean isAllChinese(String content) {
        Boolean result = true;
        if (isBlank(content) == false) {
            for (int i = 0; i < content.length(); i++) {
                String chinese = content.substring(i, i + 1);
                if (chinese.matches("[\u0391-\uffe5]") == false) {
                    result = false;
                }
            }
        }
        return result;
    }

    /**
     * True when any char lies in the same wide range as isAllChinese. Blank or null input gives
     * false.
     */
    public static Boolean containsChinese(String content) {
        Boolean result = false;
        if (isBlank(content) == false) {
            for (int i = 0; i < content.length(); i++) {
                String chinese = content.substring(i, i + 1);
                if (chinese.matches("[\u0391-\uffe5]") == true) {
                    result = true;
                }
            }
        }
        return result;
    }

    /**
     * Null or non-digit input gives 0. A digit string above Long.MAX_VALUE, such as
     * "9223372036854775808", makes valueOf throw NumberFormatException.
     */
    public static Long toLongOrZero(String digital) {
        Long result = 0l;
        if (digital != null && isDigits(digital)) {
            result = Long.valueOf(digital);
        }
        return result;
    }


    /**
     * Returns true at the first match. A match is a surrogate pair whose code point lies in
     * U+1D000–U+1F77F, a single char in the listed symbol ranges, or any char followed by the
     * combining keycap U+20E3. Example: D83D DE00 gives 0x3D*0x400 + 0x200 + 0x10000 = 0x1F600,
     * which is in range.
     */
    public static boolean isEmoji(String str) {
        boolean result = false;
        int len = str.length();
        for (int i = 0; i < len; i++) {
            char hs = str.charAt(i);
            if (0xd800 <= hs && hs <= 0xdbff) {
                // A high surrogate is combined only when a next char exists, so one at the end is
                // skipped. The next char is taken as the low half without a check.
                if (str.length() > 1 && i < str.length() - 1) {
                    int uc = ((hs - 0xd800) * 0x400) + (str.charAt(i + 1) - 0xdc00) + 0x10000;
                    if (0x1d000 <= uc && uc <= 0x1f77f) {
                        return true;
                    }
                }
            } else {
                boolean temp = ((0x2100 <= hs && hs <= 0x27ff && hs != 0x263b) ||
                        (0x2b05 <= hs && hs <= 0x2b07) ||
                        (0x2934 <= hs && hs <= 0x2935) ||
                        (0x3297 <= hs && hs <= 0x3299) ||
                        hs == 0xa9 || hs == 0xae || hs == 0x303d || hs == 0x3030 ||
                        hs == 0x2b55 || hs == 0x2b1c || hs == 0x2b1b ||
                        hs == 0x2b50) || hs == 0x231a;

                // 后面紧跟组合用的键帽符号
                if (str.length() > 1 && i < str.length() - 1) {
                    char ls = str.charAt(i + 1);
                    if (ls == 0x20e3) {
                        return true;
                    }
                }
                if (temp) {
                    return true;
                }
            }
        }
        return result;
    }







    /**
     * 将文件转换成base64字符串
     *
     * @param path 文件路径
     * @return 文件base64字符串
     * @throws Exception
     */
    public static String encodeFileToBase64(String path) throws Exception {
        // Exceptions such as a missing file reach the caller. The whole file is held in memory,
        // and Base64.DEFAULT puts line breaks in the output.
        File file = new File(path);
        FileInputStream inputFile = new FileInputStream(file);
        byte[] buffer = new byte[(int) file.length()];
        inputFile.read(buffer);
        inputFile.close();
        return android.util.Base64.encodeToString(buffer, Base64.DEFAULT);
    }

    /**
     * 判断字符串是否是单个小写英文字母
     *
     * @param str 字符串
     * @return 布尔值，true表示是单个小写英文字母
     */
    public static boolean isSingleLowercaseLetter(String str) {
        // Exactly one ASCII a–z passes. Blank or null input gives false.
        if (StringUtils2.isBlank(str)) {
            return false;
        }

        String regex = "^[a-z]$";
        return str.matches(regex);
    }

    /**
     * 字符串的首字母大写
     *
     * @param str 字符串
     * @return 返回第一个字符的大写，若字符为非英文则不进行转换
     */
    public static String capitalizeFirst(String str) {
        // The limit of 1 keeps only the first char of any longer string, so "hello" becomes "h"
        // and then "H", and "中文" becomes "中". "a" is not cut and becomes "A". Null and "" come
        // back unchanged.
        String temp = StringUtils2.truncate(str, 1);
        if (StringUtils2.isSingleLowercaseLetter(temp)) {
            return temp.toUpperCase();
        }

        return temp;
    }

    public static String toChineseText(String str) {
        String trim = str;
        Boolean isAllChinese = StringUtils2.isAllChinese(trim);
        if (isAllChinese == false && containsChinese(trim)) {
            return trim.toString();

        }
        return trim;
    }


    /**
     * Every char other than ASCII 0–9 is removed, so "+86 138-0013" gives "861380013". Null input
     * throws.
     */
    public static String extractDigits(String str) {
        String regEx = "[^0-9]";
        Pattern p = Pattern.compile(regEx);
        Matcher m = p.matcher(str);
        return m.replaceAll("").trim();
    }

    /**
     * All spaces go first, then every "+86" anywhere in the text, so "+86 138 0013 8000" gives
     * "13800138000". A bare "86" is kept, and null throws.
     */
    public static String stripPlus86(String phone) {
        phone = phone.replaceAll(" ", "");
        if(phone.contains("+86")){
            phone = phone.replace("+86","");
        }
        return phone;
    }
}
