/*
 * Builds path strings for the app's storage tree and creates its folders. Per-user paths sit under
 * the app's external files directory, in a folder named by the current user id, with Card,
 * Wallets, QrImage and SNS inside. Shared paths sit under a common folder, whose function
 * subfolder holds templates grouped by card type. Directory paths end with the file separator, so
 * callers append a file name or id directly. The create methods make each missing level with
 * mkdirs and catch and print failures instead of throwing. Most getters only build strings;
 * getSdCardSaveDir also creates its folders.
 */
package com.telnero.ecard.framework.util;

import android.os.Environment;
import android.text.TextUtils;
import android.util.Log;

import com.telnero.ecard.framework.BaseApplication;
import com.telnero.ecard.framework.datamanager.lock.UserInfoHelper;
import com.telnero.ecard.view.functioncards.Utils.FunctionCardType;

import java.io.File;

public class FileUtils2 {

    /**
     * Example: card id 42 gives <external files>/<user id>/Card/42/, and getWalletDir builds the
     * same shape under Wallets.
     */
    public static String getCardDir(long cardId) {
        return getCardRootDir() + cardId + File.separator;
    }

    /**
     * * 按照功能卡一级目录区分
     *
     * @param type
     * @return
     */
    public static String getCardTypeDir(FunctionCardType type) {

        // Debit and credit cards share the bank folder. A type with no case here leaves dirName
        // empty, which turns into a null return, so callers must handle null. A null type throws
        // NullPointerException at the switch.
        String dirName = "";
        switch (type) {
            // 银行卡
            case DEBIT_CARD:
            case CREDIT_CARD:
                dirName = "bank";
                break;
            // 里程卡
            case FLIGHT_CARD:
                dirName = "miles";
                break;
            // 酒店会员
            case HOTEL_CARD:
                dirName = "hotel";
                break;
            // 美食会员
            case CATE_CARD:
                dirName = "food";
                break;
            // 健身房
            case GYM_CARD:
                dirName = "gym";
                break;
            // 购物
            case SHOPPING_CARD:
                dirName = "shopping";
                break;
            // 健康
            case HEALTH_CARD:
                dirName = "health";
                break;
            // 其他
            case MEMBERSHIP_CARD:
                dirName = "other";
                break;

            default:
                Logger.error("OraFileUtils", "no dir " + type.toString());

        }

        if (TextUtils.isEmpty(dirName)) {
            return null;
        }
        // Example: CREDIT_CARD gives <external files>/common/function/bank/.
        return getFunctionTemplateDir() + dirName + File.separator;
    }

    /**
     * Each call also creates the current user's folder if it is missing. SNS is listed before its
     * imsdk child, though mkdirs would create the parent in any case.
     */
    public static void createDefaultDirs() {
        createClientIdChildDir("Card");
        createClientIdChildDir("Wallets");
        createClientIdChildDir("QrImage");
        createClientIdChildDir("SNS");
        createClientIdChildDir("SNS" + File.separator + "imsdk");
    }

    /**
     * dirname is appended directly because getCommonDir already ends with the separator. The
     * common folder is created first, then the child. Any exception is caught and printed, so
     * callers get no sign of failure.
     */
    public static void createCommonChildDir(String dirname) {
        try {
            String commondir2 = getCommonDir();

            Logger.debug("OraFileUtils", "createSDCardCommonChildDir commondir = " + commondir2);
            File abpath = new File(commondir2);
            if (!abpath.exists()) {
                abpath.mkdirs();
            }

            commondir2 += dirname;

            abpath = new File(commondir2);
            if (!abpath.exists()) {
                abpath.mkdirs();
            }

        } catch (Exception e) {
            Logger.error("OraFileUtils", "createSDCardCommonChildDir error: " + e.getMessage());
            e.printStackTrace();
        }

    }

    public static String getWalletDir(long walletId) {
        return getWalletRootDir() + walletId + File.separator;
    }

    /**
     * dirName names a folder under common/function; for example, bank gives
     * .../common/function/bank/. The front, back and layout.json helpers append their file names
     * to this path.
     */
    public static String getFunctionSubDir(String dirName) {

        return getFunctionTemplateDir() + dirName + File.separator;
    }

    /**
     * These folders sit under common, not under a user id, so every user of the app shares them.
     */
    public static void createTemplateDirs() {
        // 模版目录
        createCommonChildDir("Template");
        // 字体目录
        createCommonChildDir("Font");
        // 功能卡根目录
        createCommonChildDir("function");
    }

    /**
     * The user id is read from UserInfoHelper on every call, so the path follows whichever user is
     * current at call time rather than being fixed once.
     */
    public static String getClientDir() {
        return BaseApplication.getAppContext().getExternalFilesDir(null)
                + File.separator + UserInfoHelper.getUserId(BaseApplication.getAppContext())
                + File.separator;
    }

    /**
     * 获取正面图
     *
     * @param dirName
     * @return
     */
    public static String getFrontImagePath(String dirName) {
        return getFunctionSubDir(dirName) + "front.png";
    }

    public static String getCommonDir() {

        return BaseApplication.getAppContext().getExternalFilesDir(null)
                + File.separator + "common"
                + File.separator;
    }

    /**
     * 获取背面图
     *
     * @param dirName
     * @return
     */
    public static String getBackImagePath(String dirName) {
        return getFunctionSubDir(dirName) + "back.png";
    }

    public static String getCardRootDir() {
        return getClientDir() + "Card" + File.separator;
    }

    /**
     * 获取layout.json 路径
     *
     * @param dirName
     * @return
     */
    public static String getLayoutJsonPath(String dirName) {
        return getFunctionSubDir(dirName) + "layout.json";
    }

    public static String getWalletRootDir() {
        return getClientDir() + "Wallets" + File.separator;
    }

    /**
     * Unlike getClientDir, this builds the user folder without a trailing separator and adds one
     * before dirname. The user folder is created before its child.
     */
    private static void createClientIdChildDir(String dirname) {

        try {
            String clientiddir2 = BaseApplication.getAppContext().getExternalFilesDir(null)
                    + File.separator + UserInfoHelper.getUserId(BaseApplication.getAppContext());

            Logger.debug("OraFileUtils", "createSDCardClientidChildDir clientiddir = " + clientiddir2);
            File abpath = new File(clientiddir2);
            if (!abpath.exists()) {
                abpath.mkdirs();
            }

            clientiddir2 += File.separator + dirname;
            abpath = new File(clientiddir2);
            if (!abpath.exists()) {
                abpath.mkdirs();
            }

        } catch (Exception e) {
            Logger.error("OraFileUtils", "createSDCardClientidChildDir error: " + e.getMessage());
            e.printStackTrace();
        }

    }

    public static String getImageCompressDir() {
        return getClientDir() + "OraImgCompressor" + File.separator;

    }

    /**
     * Only the function root is created here. Per-type folders such as bank are not created by
     * this method.
     */
    public static void createDefaultFunctionTemplateDir() {

        try {

            String dirPath = getFunctionTemplateDir();

            File abpath = new File(dirPath);
            Logger.debug("OraFileUtils", "createDefaultFunctionTemplateDir commondir1 = " + dirPath);
            if (!abpath.exists()) {
                abpath.mkdirs();
            }

        } catch (Exception e) {
            Log.e("OraFileUtils", "createDefaultFunctionTemplateDir error: " + e.getMessage());
            e.printStackTrace();
        }

    }

    public static void copyDefaultFunctionTemplates() {
        FileUtils.copyAssets(BaseApplication.getAppContext(), "function",
                getFunctionTemplateDir());
    }

    public static String getFunctionTemplateDir() {

        return getCommonDir() + "function" + File.separator;
    }

    public static String getSnsDir() {
        return getClientDir() + "SNS" + File.separator;
    }

    public static String getExternalCacheDir2() {
        return BaseApplication.getAppContext().getExternalCacheDir() +File.separator;
    }

    public static String getInternalCacheDir() {
        return BaseApplication.getAppContext().getCacheDir() +File.separator;
    }

    public static String getVideoDir() {
        return getExternalCacheDir2() + "video" + File.separator;
    }

    /**
     * This path is in shared external storage under Ora/Card, not in the app-specific folder the
     * other methods use. Ora is made with mkdir and Card with mkdirs. Any exception returns null,
     * so callers must check for null.
     */
    public static String getSdCardSaveDir() {

        try {
            String commondir2 = Environment.getExternalStorageDirectory()
                    .getAbsolutePath() + File.separator + "Ora";

            File abpath = new File(commondir2);
            if (!abpath.exists()) {
                abpath.mkdir();
            }

            commondir2 += File.separator + "Card";

            Logger.debug("OraFileUtils", "getSDCardSaveDir  = " + commondir2);
            abpath = new File(commondir2);
            if (!abpath.exists()) {
                abpath.mkdirs();
            }
            return abpath.getAbsolutePath() + File.separator;

        } catch (Exception e) {
            Logger.error("OraFileUtils", "getSDCardSaveDir error: " + e.getMessage());
            e.printStackTrace();
            return null;
        }

    }
}
