/*
 * Keeps a user's function cards in step between a remote service and a local store: add, edit and
 * delete are sent through FunctionCardApi first, and only a success status makes the matching
 * change in FunctionCardDao and the card's image folder. cardDao is bound to the inherited userId
 * when the model is built, and appContext2 is the context every FunctionCardApi call here uses.
 * Add, edit, delete and the verify-code and template queries report through one callback family:
 * onResponseWithTag for success and onResponse with an ErrorInfo for failure. A separate cloud
 * login path checks the verify-code type, fetches a code, then logs in. handleLoginResponse turns
 * the login reply into questions, a certified local card or an error.
 */
package com.telnero.ecard.model.functioncards;

import android.content.Context;
import android.text.TextUtils;

import com.loopj.android.http.JsonHttpResponseHandler;
import com.loopj.android.http.RequestParams;
import com.telnero.ecard.framework.api.TokenServiceManager;
import com.telnero.ecard.framework.util.FileUtils;
import com.telnero.ecard.framework.util.FileUtils2;
import com.telnero.ecard.framework.util.JsonResponseUtil;
import com.telnero.ecard.framework.util.JsonResponseUtil.ErrorInfo;
import com.telnero.ecard.framework.util.Logger;
import com.telnero.ecard.model.BaseModel;
import com.telnero.ecard.model.bean.FunctionCardBean;
import com.telnero.ecard.model.dao2.FunctionCardDao;
import com.telnero.ecard.model.dao2.WalletTemplateDao;
import com.telnero.ecard.model.functioncards.bean.WalletTemplateBean;
import com.telnero.ecard.model.functioncards.callback.FuncCardCallback;
import com.telnero.ecard.model.functioncards.callback.FuncCardResponseCallback;
import com.telnero.ecard.model.functioncards.callback.FunctionCardApi;
import com.telnero.ecard.model.functioncards.callback.FunctionCardListCallback;
import com.telnero.ecard.model.functioncards.callback.VerifyCallback;
import com.telnero.ecard.view.functioncards.Utils.FunctionCardType;
import com.telnero.ecard.view.home.CardType;
import com.telnero.ecard.view.myself.util.DateUtils;

import java.io.File;
import java.io.FileNotFoundException;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.Header;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 功能卡 对外功能
 */
public class FunctionCardsModel extends BaseModel {
    /**
     * Log tag passed to every Logger call in this class.
     */
    private final String tag3 = "FunctionCardsModel";
    /**
     * DAO scoped to the user id held when the constructor ran. Every local lookup, insert, update
     * and delete here goes through it, so a model built for one user never touches another user's
     * rows.
     */
    private FunctionCardDao cardDao;
    /**
     * The application context rather than the caller's. It is handed to the API calls whose
     * response handlers run after the caller may be gone.
     */
    private Context appContext2 ;

    /**
     * userId is inherited and read only after super(context) returns, so the DAO gets whatever
     * value the base constructor set. The getters below also guard against cardDao being null.
     */
    public FunctionCardsModel(Context context) {
        super(context);
        this.appContext2 = context.getApplicationContext();
        cardDao = new FunctionCardDao(context.getApplicationContext(), userId);
    }

    /**
     * Insert-or-update keyed on the template's server id: a template with no stored match is
     * inserted, otherwise it is saved over the existing row. The return value is read from the
     * bean after the DAO call, so it reflects whatever id the bean holds at that point.
     */
    public static long saveWalletTemplate(Context context, WalletTemplateBean template) {
        WalletTemplateBean templateOld = getWalletTemplate(context, template.getServerId());
        if (templateOld == null) {
            WalletTemplateDao.insertTemplate(context, template);
        } else {
            WalletTemplateDao.saveTemplate(context, template);
        }
        return template.getId();
    }

    /**
     * Returns null when no template has this server id, and saveWalletTemplate relies on that null
     * to choose insert over save.
     */
    public static WalletTemplateBean getWalletTemplate(Context context, String serverId) {
        return WalletTemplateDao.getTemplateByServerId(context, serverId);
    }

    /**
     * Moves a card's front and back images into the folder for the card's local id, so images
     * follow the row's id rather than the caller's original file location. Each side is copied
     * only when its source file exists and is not already the target. This skips a missing picture
     * and avoids copying a file onto itself. The bean's path is rewritten only after its copy, and
     * the DAO image update runs every time, even when nothing was copied.
     */
    private void updateImagePaths(FunctionCardBean bean) {
        Logger.debug(tag3, " updateFunImgPath bean = " + bean);
        // The folder comes from bean.getId(), not from a value passed in, so the bean must already
        // carry its database id when this runs.
        String dir = FileUtils2.getWalletDir(bean.getId());
        // File names are appended straight onto dir with no separator added. For card id 12 the
        // front target is getWalletDir(12) followed directly by front.png.
        String filePath1 = dir + "front.png";
        if (FileUtils.pathExists(bean.getPicpatha()) && !filePath1.equals(bean.getPicpatha())) {
            FileUtils.copyFile(bean.getPicpatha(), filePath1);
            bean.setPicpatha(filePath1);
        }

        String filePath2 = dir + "back.png";
        Logger.debug(tag3, " updateFunImgPath filePath = " + filePath2);
        if (FileUtils.pathExists(bean.getPicpathb()) && !filePath2.equals(bean.getPicpathb())) {
            Logger.debug(tag3, " updateFunImgPath  copyFile2");
            FileUtils.copyFile(bean.getPicpathb(), filePath2);
            bean.setPicpathb(filePath2);
        }
        cardDao.updateImages(bean);
    }

    /**
     * Stores a card locally and returns the int row id from the DAO widened to long. Only a
     * positive id counts as a successful insert.
     */
    public long addLocalCard(FunctionCardBean bean, boolean syncApi) {
        if (syncApi) {
            // With syncApi, the card is marked state 1 and both times are stamped in milliseconds.
            // Without it, the state is 0 and the times the bean
            // already holds are kept.
            bean.setState(1);
            bean.setCreateTime(System.currentTimeMillis());
            bean.setModifyTime(System.currentTimeMillis());
        } else {
            bean.setState(0);
        }

        // The images are copied only after this insert because their folder is keyed by the card
        // id.
        int id = cardDao.insert(bean);

        // A zero or negative id means nothing was stored, so no image folder is created for it.
        if (id > 0) {
            updateImagePaths(bean);//拷贝卡片图片到 id 对应的文件夹
        }
        Logger.debug(tag3, " addFunctionCard: id " + id + ", bean = " + bean);
        return id;
    }

    /**
     * Writes the bean over its stored row. The image move runs only when the caller uploaded at
     * least one side, and it then handles both sides, not just the uploaded one. With both flags
     * false, as in the login path, only the database row changes. A failed update is only logged
     * and is not reported to callers.
     */
    private void updateLocalCard(FunctionCardBean bean, boolean uploadFront, boolean uploadBack) {
        int result = cardDao.update(bean);

        if (result > 0) {
            Logger.info(tag3, "editFunctionCard : needUpdateBackImage = " + uploadBack);
            if (uploadFront || uploadBack) {
                updateImagePaths(bean);

            }
            Logger.info(tag3, "editFunctionCard : update DB success ");
        } else {
            Logger.info(tag3, "editFunctionCard : update DB failure ");
        }
    }

    /**
     * The card's image folder is removed before the row delete is attempted, so the folder is gone
     * even if the database delete then fails and only logs.
     */
    private void deleteLocalCard(FunctionCardBean bean) {
        FileUtils.deleteRecursively(FileUtils2.getWalletDir(bean.getId()));
        int result = cardDao.delete(bean);
        if (result > 0) {
            Logger.info(tag3, "deleteFunctionCard : delete DB success ");
        } else {
            Logger.info(tag3, "deleteFunctionCard : delete DB failure ");
        }
    }

    /**
     * A null or empty id, or a missing DAO, returns null without querying. Otherwise the lookup
     * goes through getByCardId.
     */
    public FunctionCardBean getCardById(String cardId) {
        if (cardId == null || TextUtils.isEmpty(cardId) || cardDao == null) {
            return null;
        }
        return cardDao.getByCardId(cardId);
    }

    /**
     * Same guard as getCardById. The given string is looked up through getByCardNum, and null is
     * returned when it is empty.
     */
    public FunctionCardBean getCardByServerId(String cardNum) {
        if (cardNum == null || TextUtils.isEmpty(cardNum) || cardDao == null) {
            return null;
        }
        return cardDao.getByCardNum(cardNum);
    }

    /**
     * Same guard as getCardById. The module string is queried through getByCardName, and the
     * result may be a list or null.
     */
    public List<FunctionCardBean> getCardsByModule(String module) {
        if (module == null || TextUtils.isEmpty(module) || cardDao == null) {
            return null;
        }
        return cardDao.getByCardName(module);
    }

    /**
     * Each entry is looked up as a server card id (the card_id column) through getCardById.
     * Entries with no match are dropped. A null list returns null and an empty list returns an
     * empty list.
     */
    public List<FunctionCardBean> getCardsByIds(List<String> cardIdList) {
        if (cardIdList == null) {
            return null;
        }
        List<FunctionCardBean> listFunCard = new ArrayList<>();
        for (String cardId : cardIdList) {
            FunctionCardBean functionCard = getCardById(cardId);
            if (functionCard != null) {
                listFunCard.add(functionCard);
            }
        }
        return listFunCard;
    }

    /**
     * Creates a card on the server and, only after a success status with a body, stores it locally
     * with the server's id and modify time. A null bean is answered at once with code -2 and a
     * null ErrorInfo. That path calls the callback without a null check, so a callback is required
     * there.
     */
    public void addFunctionCard(final FunctionCardBean bean, final FuncCardResponseCallback callback) {
        if (bean == null) {
            callback.onResponse(-2, (ErrorInfo) null, null);
            return;
        }
        Logger.debug(tag3, "addFunctionCard bean : " + bean.toString());
        final RequestParams params = new RequestParams();

        // Stamped in milliseconds before the request. The later addLocalCard(bean, false) keeps
        // times the bean already holds, so this is the create time that gets stored.
        bean.setCreateTime(System.currentTimeMillis());


        // Only the add request sends module. Edit identifies the card by cardid instead.
        params.put("module", bean.getModule());//创建功能卡模板的moudule
        // Both upload flags are true, so any non-empty front or back path is attached as a file on
        // creation.
        putCardParams(bean, params, true, true);//设置功能卡的其他参数
        String token = TokenServiceManager.fetchAccessToken(true);
        Logger.info(tag3, "addFunctionCard : params prepared");

        FunctionCardApi.addFuncCard(appContext2, token, params, new JsonHttpResponseHandler() {
            // Reads head.status from the JSON reply. A missing head or status raises
            // JSONException, which is caught below and reported as an error carrying the whole
            // response text.
            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                super.onSuccess(statusCode, headers, response);
                Logger.info(tag3, "addFunctionCard requestLose : response = " + response);
                try {
                    JSONObject head = (JSONObject) response.get("head");
                    int status = head.getInt("status");

                    if (callback != null) {
                        if (status == 0) {
                            if (response.has("body")) {
                                final JSONObject body = (JSONObject) response.get("body");
                                if (body.has("modifytime")) {
                                    // The server sends seconds and the bean stores milliseconds,
                                    // so 1500 becomes 1500000.
                                    long modifyTime = body.getLong("modifytime");//s
                                    bean.setModifyTime(modifyTime * 1000);//ms
                                }
                                if (body.has("cardid")) {
                                    // The server's cardid becomes the bean's server id before the
                                    // local insert, so the stored row carries it.
                                    String cardId = body.getString("cardid");
                                    bean.setServerId(cardId);
                                }
                                // Saved with state 0 and the times already on the bean. If status
                                // is 0 but there is no body, the callback still reports success
                                // and no local row is created.
                                addLocalCard(bean, false);
                            }
                            // On success the callback gets the head object and the updated bean,
                            // not the full response.
                            callback.onResponseWithTag(statusCode, head, bean);
                        } else {
                            // A non-zero status is reported as an error built from the full
                            // response text, and no local change is made.
                            callback.onResponse(statusCode, new ErrorInfo(statusCode, response.toString()), response);
                        }
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                    if (callback != null) {
                        callback.onResponse(statusCode, new ErrorInfo(statusCode, response.toString()), response);
                    }
                }
            }

            // Failure with a text body: the status code and raw text go into the ErrorInfo, and no
            // JSON is passed on.
            @Override
            public void onFailure(int statusCode, Header[] headers, String errResponse, Throwable e) {
                super.onFailure(statusCode, headers, errResponse, e);
                Logger.info(tag3, "addFunctionCard : status = " + statusCode + ", responseString = " + errResponse);
                if (callback != null) {
                    callback.onResponse(statusCode, new ErrorInfo(statusCode, errResponse), null);
                }
            }

            // Failure with a JSON body or none. The ErrorInfo starts empty and is replaced by the
            // parsed error when a JSON body exists, or else by the throwable's text. If both are
            // null, the empty one is sent.
            @Override
            public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
                super.onFailure(statusCode, headers, throwable, errorResponse);
                Logger.info(tag3, "addFunctionCard : status = " + statusCode + ", errorResponse = " + errorResponse);
                if (callback != null) {
                    ErrorInfo errorInfo = new ErrorInfo();
                    if (errorResponse != null) {
                        errorInfo = JsonResponseUtil.parseError(errorResponse);
                    } else if (throwable != null) {
                        errorInfo = new ErrorInfo(statusCode, throwable.toString());
                    }

                    callback.onResponse(statusCode, errorInfo, errorResponse);
                }
            }

        });
    }


    /**
     * Sends the card's current fields to the server under its cardid. The flags decide which image
     * files are uploaded and whether the local image move runs afterwards. A null bean returns -2
     * at once, and the callback is called there without a null check.
     */
    public void editFunctionCard(final FunctionCardBean bean, final boolean uploadFront, final boolean uploadBack, final FuncCardResponseCallback callback) {

        if (bean == null) {
            callback.onResponse(-2, (ErrorInfo) null, null);
            return;
        }
        RequestParams params = new RequestParams();
        params.put("cardid", bean.getCardId());
        putCardParams(bean, params, uploadFront, uploadBack);
        String token = TokenServiceManager.fetchAccessToken(true);
        Logger.info(tag3, "editFunctionCard : params prepared");

        FunctionCardApi.editFuncCard(appContext2, token, params, new JsonHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                super.onSuccess(statusCode, headers, response);
                Logger.info(tag3, "editFunctionCard : response = " + response);
                try {
                    JSONObject head = (JSONObject) response.get("head");
                    int status = head.getInt("status");

                    if (callback != null) {
                        if (status == 0) {
                            // The local row is updated only when the success body carries
                            // modifytime. A success without it still reaches the callback with the
                            // bean, but the local copy is left unchanged.
                            if (response.has("body")) {
                                JSONObject body = (JSONObject) response.get("body");
                                if (body.has("modifytime")) {
                                    long modifyTime = body.getLong("modifytime");//s
                                    bean.setModifyTime(modifyTime * 1000);//ms
                                    // The modify time is set before updateLocalCard, so the stored
                                    // row gets the server's time in milliseconds.
                                    updateLocalCard(bean, uploadFront, uploadBack);
                                }

                            }
                            callback.onResponseWithTag(statusCode, head, bean);
                        } else {
                            callback.onResponse(statusCode, new ErrorInfo(statusCode, response.toString()), response);
                        }
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                    if (callback != null) {
                        callback.onResponse(statusCode, new ErrorInfo(statusCode, response.toString()), response);
                    }
                }
            }

            // Text-body failure: the ErrorInfo takes the status and raw text, and no local change
            // is made.
            @Override
            public void onFailure(int statusCode, Header[] headers, String errResponse, Throwable e) {
                super.onFailure(statusCode, headers, errResponse, e);
                Logger.info(tag3, "editFunctionCard : status = " + statusCode + ", responseString = " + errResponse);
                if (callback != null) {
                    callback.onResponse(statusCode, new ErrorInfo(statusCode, errResponse), null);
                }

            }

            // Same ErrorInfo selection as the add request: the parsed JSON error if a JSON body
            // exists, else the throwable text, else an empty ErrorInfo.
            @Override
            public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
                super.onFailure(statusCode, headers, throwable, errorResponse);
                Logger.debug(tag3, "editFunctionCard : status = " + statusCode + ", errorResponse = " + errorResponse);
                if (callback != null) {
                    ErrorInfo errorInfo = new ErrorInfo();
                    if (errorResponse != null) {
                        errorInfo = JsonResponseUtil.parseError(errorResponse);
                    } else if (throwable != null) {
                        errorInfo = new ErrorInfo(statusCode, throwable.toString());
                    }

                    callback.onResponse(statusCode, errorInfo, errorResponse);
                }
            }
        });
    }

    /**
     * 参数的初始化
     *
     * @param params
     */
    private void putCardParams(FunctionCardBean bean, RequestParams params, boolean uploadFront, boolean uploadBack) {
        // Copies the bean's fields into the form params shared by add and edit. Every field is put
        // on each call except the image files and the bank-only fields.
        params.put("localcardid", bean.getLocalcardid());
        params.put("cardno", bean.getCardno());
        params.put("username", bean.getUsername());
        params.put("passwd", bean.getPasswd());
        params.put("cardname", bean.getCardname());
        params.put("tempid", bean.getTempId());
        // Both files share one try, so if the front file cannot be opened the back file is not
        // attached either. The exception is only printed, and the remaining fields are still
        // added.
        try {
            if (!TextUtils.isEmpty(bean.getPicpatha()) && uploadFront) {
                params.put("picpatha", new File(bean.getPicpatha()));
            }
            if (!TextUtils.isEmpty(bean.getPicpathb()) && uploadBack) {
                params.put("picpathb", new File(bean.getPicpathb()));
            }
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        }
        // The valid date is converted by DateUtils.toSeconds and not sent as stored.
        params.put("validdate", DateUtils.toSeconds(bean.getValiddate()));
        params.put("certification", bean.getCertification());
        params.put("commonused", bean.getCommonused());
        // Integer division converts milliseconds to whole seconds and truncates, so 2500 is sent
        // as 2. lastusetime, by contrast, is sent unconverted.
        params.put("commonusetime", bean.getCommonusetime() / 1000L);
        params.put("lastusetime", bean.getLastusetime());
        params.put("location", bean.getLocation());
        params.put("cardtype", bean.getCardType());
        params.put("isdefault", bean.getIsdefault());
        params.put("cardbalance", bean.getCardbalance());
        params.put("cardscore", bean.getCardscore());
        params.put("cardlever", bean.getCardlevel());
        params.put("sorting", bean.getSorting());
        params.put("phone", bean.getPhone());
        params.put("consumfee", bean.getConsumfee());
        // Only modules whose FunctionCardType reports isBankCard also send safecode, email and
        // emailpwd. The module string must be one that FunctionCardType.valueOf accepts.
        if (FunctionCardType.valueOf(bean.getModule()).isBankCard()) {
            params.put("safecode", bean.getSafecode());
            params.put("email", bean.getEmail());
            params.put("emailpwd", bean.getEmailpwd());
        }
        params.put("cardcreatedmode", bean.getCardCreatedMode());
        params.put("mileage", bean.getMileage());
        params.put("leg", bean.getLeg());
        params.put("upleg", bean.getUpleg());
        params.put("monthexpiredeile", bean.getMonthexpiredeile());
        params.put("yearexpiredmile", bean.getYearexpiredmile());
        params.put("upmile", bean.getUpmile());
        params.put("uptotalmile", bean.getUptotalmile());
        params.put("uptotalleg", bean.getUptotalleg());

        params.put("integral", bean.getIntegral());
        params.put("monthexpiredintegral", bean.getMonthexpiredintegral());
        params.put("thmonexpiredintegral", bean.getThmonexpiredintegral());
        params.put("yearexpiredintegral", bean.getYearexpiredintegral());
        params.put("thmonexpiredmile", bean.getThmonexpiredmile());
        params.put("upintegral", bean.getUpintegral());
        params.put("uptotalintegral", bean.getUptotalintegral());

        params.put("validswipecard", bean.getValidswipecard());
        params.put("ruleid", bean.getRuleId());
        params.put("tempupdatehints", bean.getTempupdatehints());
        params.put("hasedit", bean.getHasedit());


    }

    /**
     * Deletes on the server first and removes the local folder and row only after a zero status. A
     * network or server failure leaves the local card in place. A null bean or empty cardId gets
     * -2 immediately, and the callback is called there without a null check.
     */
    public void deleteFunctionCard(final FunctionCardBean bean, final FuncCardResponseCallback callback) {

        if (bean == null || TextUtils.isEmpty(bean.getCardId())) {
            callback.onResponse(-2, (ErrorInfo) null, null);
            return;
        }
        RequestParams params = new RequestParams();
        params.put("cardid", bean.getCardId());
        String token = TokenServiceManager.fetchAccessToken(true);
        Logger.info(tag3, "deleteFunctionCard : params = " + params.toString());

        FunctionCardApi.deleteFuncCard(appContext2, token, params, new JsonHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                super.onSuccess(statusCode, headers, response);
                Logger.info(tag3, "deleteFunctionCard : response = " + response);
                try {
                    JSONObject head = (JSONObject) response.get("head");
                    int status = head.getInt("status");

                    if (callback != null) {
                        if (status == 0) {
                            // The local delete runs before the callback, so a callback that
                            // reloads from the DAO no longer sees the card.
                            deleteLocalCard(bean);
                            callback.onResponseWithTag(statusCode, head, bean);
                        } else {
                            callback.onResponse(statusCode, new ErrorInfo(statusCode, response.toString()), response);
                        }
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                    if (callback != null) {
                        callback.onResponse(statusCode, new ErrorInfo(statusCode, response.toString()), response);
                    }
                }
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, String errResponse, Throwable e) {
                super.onFailure(statusCode, headers, errResponse, e);
                Logger.info(tag3, "deleteFunctionCard : status = " + statusCode + ", responseString = " + errResponse);
                if (callback != null) {
                    callback.onResponse(statusCode, new ErrorInfo(statusCode, errResponse), null);
                }
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
                super.onFailure(statusCode, headers, throwable, errorResponse);
                Logger.debug(tag3, "deleteFunctionCard : status = " + statusCode + ", errorResponse = " + errorResponse);
                if (callback != null) {
                    ErrorInfo errorInfo = new ErrorInfo();
                    if (errorResponse != null) {
                        errorInfo = JsonResponseUtil.parseError(errorResponse);
                    } else if (throwable != null) {
                        errorInfo = new ErrorInfo(statusCode, throwable.toString());
                    }
                    callback.onResponse(statusCode, errorInfo, errorResponse);
                }
            }
        });
    }


    /**
     * Asks the cached verify endpoint for a code. Status 0 with a body gives onResult with the
     * image url and a token. Status -1 with body info 0 gives onVerified with the same VerifyInfo.
     * Every other reply, including malformed JSON, falls through to onResponse with the whole
     * response.
     */
    public void getFunctionCardVerifyCode(VerifyInfo verifyInfo, final VerifyCallback callback) {
        RequestParams requestParams = new RequestParams();
        requestParams.put("userid", verifyInfo.userId);
        requestParams.put("companyid", verifyInfo.companyId);
        requestParams.put("type", verifyInfo.type);
        requestParams.put("username", verifyInfo.username);

        String token = TokenServiceManager.fetchAccessToken(true);

        FunctionCardApi.verifyCloudCached(appContext2, token, requestParams, new JsonHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                super.onSuccess(statusCode, headers, response);
                Logger.debug(tag3, " getFunctionCardVerifyCode  response " + response);
                try {
                    JSONObject head = (JSONObject) response.get("head");
                    int status = head.getInt("status");
                    if (callback != null) {
                        if (status == 0) {
                            JSONObject body = (JSONObject) response.get("body");
                            if (body != null) {
                                String verifyCodeUrl = body.getString("img");
                                // This local token is the one from the reply body, not the access
                                // token used for the request, and it is what onResult receives.
                                String token = body.getString("token");
                                Logger.debug(tag3, " getFunctionCardVerifyCode verifyCodeUrl=" + verifyCodeUrl + ", token=" + token);

                                callback.onResult(verifyCodeUrl, token);
                                // The return keeps a handled reply from reaching the generic error
                                // report at the end of onSuccess.
                                return;
                            }
                        } else if (status == -1) {
                            JSONObject body = (JSONObject) response.get("body");
                            if (body != null) {
                                // info is read as an int, so a body whose info is missing or not
                                // numeric throws and is reported as an error.
                                int code = body.getInt("info");
                                if (code == 0) {
                                    callback.onVerified(verifyInfo);
                                    return;
                                }
                            }
                        }
                    }

                } catch (JSONException e) {
                    e.printStackTrace();
                    Logger.info(tag3, " getFunctionCardVerifyCode exception ", e);
                }

                // Reached for any status other than 0 or -1, for -1 with a non-zero info, and
                // after a JSONException.
                if (callback != null) {
                    callback.onResponse(statusCode, new ErrorInfo(statusCode, response.toString()), response);
                }
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, String errResponse, Throwable e) {
                super.onFailure(statusCode, headers, errResponse, e);
                Logger.error(tag3, " getFunctionCardVerifyCode : status = " + statusCode + ", responseString = " + errResponse);
                if (callback != null) {
                    callback.onResponse(statusCode, new ErrorInfo(statusCode, errResponse), null);
                }
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
                super.onFailure(statusCode, headers, throwable, errorResponse);
                Logger.error(tag3, " getFunctionCardVerifyCode : status = " + statusCode + ", errorResponse = " + errorResponse);
                if (callback != null) {
                    ErrorInfo errorInfo = new ErrorInfo();
                    if (errorResponse != null) {
                        errorInfo = JsonResponseUtil.parseError(errorResponse);
                    } else if (throwable != null) {
                        errorInfo = new ErrorInfo(statusCode, throwable.toString());
                    }
                    callback.onResponse(statusCode, errorInfo, errorResponse);
                }
            }
        });
    }

    /**
     * Uses the non-cached verify endpoint with the same four fields as getFunctionCardVerifyCode.
     * On HTTP success the full response goes to onResponseWithTag without any status check, so the
     * caller must read head.status itself.
     */
    public void getFunctionCardMessageVerifyCode(final VerifyInfo verifyInfo, final FuncCardResponseCallback callback) {
        RequestParams requestParams = new RequestParams();
        requestParams.put("userid", verifyInfo.userId);
        requestParams.put("companyid", verifyInfo.companyId);
        requestParams.put("type", verifyInfo.type);
        requestParams.put("username", verifyInfo.username);

        String token = TokenServiceManager.fetchAccessToken(true);

        FunctionCardApi.verifyCloud(appContext2, token, requestParams, new JsonHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                super.onSuccess(statusCode, headers, response);
                Logger.debug(tag3, " getFunctionCardMessageVerifyCode : response" + response);
                if (callback != null) {
                    callback.onResponseWithTag(statusCode, response, null);
                }
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, String errResponse, Throwable e) {
                super.onFailure(statusCode, headers, errResponse, e);
                Logger.error(tag3, "getFunctionCardMessageVerifyCode : status = " + statusCode + ", responseString = " + errResponse + ", throwable=" + e);
                if (callback != null) {
                    callback.onResponse(statusCode, new ErrorInfo(statusCode, errResponse), null);
                }
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
                super.onFailure(statusCode, headers, throwable, errorResponse);
                Logger.error(tag3, "getFunctionCardMessageVerifyCode : status = " + statusCode + ", errorResponse = " + errorResponse);
                if (callback != null) {
                    ErrorInfo errorInfo = new ErrorInfo();
                    if (errorResponse != null) {
                        errorInfo = JsonResponseUtil.parseError(errorResponse);
                    } else if (throwable != null) {
                        errorInfo = new ErrorInfo(statusCode, throwable.toString());
                    }
                    callback.onResponse(statusCode, errorInfo, errorResponse);
                }
            }
        });
    }

    /**
     * Sends rows 1 and company_id to the verify endpoint to learn the verify-code type for a
     * company. The key here is company_id, while the other requests use companyid.
     */
    public void checkVerifyCodeType(final VerifyInfo verifyInfo, final FuncCardCallback callback) {
        RequestParams requestParams = new RequestParams();
        requestParams.put("rows", 1);
        requestParams.put("company_id", verifyInfo.companyId);
        String token = TokenServiceManager.fetchAccessToken(true);
        FunctionCardApi.verifyCloud(appContext2, token, requestParams, new JsonHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                super.onSuccess(statusCode, headers, response);
                Logger.debug(tag3, " checkVerifyCodeType response = " + response);

                try {
                    JSONObject head = (JSONObject) response.get("head");
                    int status = head.getInt("status");
                    if (callback != null && status == 0) {
                        JSONObject body = (JSONObject) response.get("body");
                        if (body != null) {
                            // Only the first list entry is read. An empty list, a non-zero status
                            // or a null callback falls through to the error report below.
                            JSONArray list = body.getJSONArray("list");
                            if (list != null && list.length() > 0) {
                                JSONObject jsonObject = list.getJSONObject(0);
                                int yzm_type = jsonObject.getInt("yzm_type");
                                // Types 1 and 6 are handed back through onCountResult with their
                                // value, so yzm_type 6 gives onCountResult(6). Any other value,
                                // such as 3, calls onStart with no argument.
                                switch (yzm_type) {
                                    case 1:
                                    case 6:
                                        callback.onCountResult(yzm_type);
                                        break;
                                    default:
                                        callback.onStart();
                                        break;
                                }
                                // Returning here also skips the error report when onStart was
                                // chosen.
                                return;
                            }
                        }
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                    Logger.info(tag3, " checkVerifyCodeType exception ", e);
                }
                if (callback != null) {
                    callback.onResponse(statusCode, new ErrorInfo(statusCode, response.toString()), response);
                }
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, String errResponse, Throwable e) {
                super.onFailure(statusCode, headers, errResponse, e);
                Logger.error(tag3, " checkVerifyCodeType : status = " + statusCode + ", responseString = " + errResponse + ", throwable=" + e);
                if (callback != null) {
                    callback.onResponse(statusCode, new ErrorInfo(statusCode, errResponse), null);
                }
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
                super.onFailure(statusCode, headers, throwable, errorResponse);
                Logger.error(tag3, " checkVerifyCodeType : status = " + statusCode + ", errorResponse = " + errorResponse);
                if (callback != null) {
                    ErrorInfo errorInfo = new ErrorInfo();
                    if (errorResponse != null) {
                        errorInfo = JsonResponseUtil.parseError(errorResponse);
                    } else if (throwable != null) {
                        errorInfo = new ErrorInfo(statusCode, throwable.toString());
                    }
                    callback.onResponse(statusCode, errorInfo, errorResponse);
                }
            }
        });
    }

    /**
     * 云端功能卡登陆 需要携带上 获取到的验证码
     *
     * @param functionCard
     * @param verifyInfo
     * @param callback
     */
    public void loginFunctionCard(final FunctionCardBean functionCard, final VerifyInfo verifyInfo, final FunctionCardListCallback callback) {
        // Sends the login credentials, the token from the verify step and the typed code. The bean
        // is passed through untouched so that handleLoginResponse can fill it in and save it on
        // success.
        RequestParams requestParams = new RequestParams();
        requestParams.put("userid", verifyInfo.userId);
        requestParams.put("companyid", verifyInfo.companyId);
        requestParams.put("type", verifyInfo.type);
        requestParams.put("username", verifyInfo.username);
        requestParams.put("password", verifyInfo.password);
        // This token field is the verify token held in VerifyInfo, separate from the access token
        // fetched below.
        requestParams.put("token", verifyInfo.token);
        requestParams.put("yzm", verifyInfo.verifyCode);//验证码

        String token = TokenServiceManager.fetchAccessToken(true);
        FunctionCardApi.cloudLogin(appContext2, token, requestParams, new JsonHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                super.onSuccess(statusCode, headers, response);
                Logger.debug(tag3, " functionCardLogin response = " + response);
                // All success-body parsing, including the error fallback, is delegated so that the
                // login reply rules live in one method.
                handleLoginResponse(functionCard, statusCode, response, callback, verifyInfo);
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, String errResponse, Throwable e) {
                super.onFailure(statusCode, headers, errResponse, e);
                Logger.error(tag3, " functionCardLogin : status = " + statusCode + ", responseString = " + errResponse);
                if (callback != null) {
                    callback.onResponse(statusCode, new ErrorInfo(statusCode, errResponse), null);
                }
            }

            // Same ErrorInfo selection as the other requests: the parsed JSON error, else the
            // throwable text, else an empty ErrorInfo.
            @Override
            public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
                super.onFailure(statusCode, headers, throwable, errorResponse);
                Logger.error(tag3, " functionCardLogin : status = " + statusCode + ", errorResponse = " + errorResponse);
                if (callback != null) {
                    ErrorInfo errorInfo = new ErrorInfo();
                    if (errorResponse != null) {
                        errorInfo = JsonResponseUtil.parseError(errorResponse);
                    } else if (throwable != null) {
                        errorInfo = new ErrorInfo(statusCode, throwable.toString());
                    }
                    callback.onResponse(statusCode, errorInfo, errorResponse);
                }
            }
        });
    }

    /**
     * Queries templates using the caller's context and getAccessToken, not appContext2 and
     * fetchAccessToken. The search criteria are passed through as given. A zero status hands the
     * full response, not just the head, to onResponseWithTag.
     */
    public void searchTemplate(Context context, RequestParams requestParams, final FuncCardResponseCallback callback) {
        FunctionCardApi.fetchMembershipCardWithHeaders(context, TokenServiceManager.getAccessToken(), null, requestParams, new JsonHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                super.onSuccess(statusCode, headers, response);
                Logger.debug(tag3, "getSearchTemplate onSuccess: ");
                try {
                    JSONObject head = (JSONObject) response.get("head");
                    int status = head.getInt("status");

                    if (callback != null) {
                        if (status == 0) {
                            callback.onResponseWithTag(statusCode, response, null);
                        } else {
                            callback.onResponse(statusCode, new ErrorInfo(statusCode, response.toString()), response);
                        }
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                    if (callback != null) {
                        callback.onResponse(statusCode, new ErrorInfo(statusCode, response.toString()), response);
                    }
                }
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, String errResponse, Throwable e) {
                super.onFailure(statusCode, headers, errResponse, e);
                Logger.info(tag3, "deleteFunctionCard : status = " + statusCode + ", responseString = " + errResponse);
                if (callback != null) {
                    callback.onResponse(statusCode, new ErrorInfo(statusCode, errResponse), null);
                }
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
                super.onFailure(statusCode, headers, throwable, errorResponse);
                Logger.debug(tag3, "deleteFunctionCard : status = " + statusCode + ", errorResponse = " + errorResponse);
                if (callback != null) {
                    ErrorInfo errorInfo = new ErrorInfo();
                    if (errorResponse != null) {
                        errorInfo = JsonResponseUtil.parseError(errorResponse);
                    } else if (throwable != null) {
                        errorInfo = new ErrorInfo(statusCode, throwable.toString());
                    }
                    callback.onResponse(statusCode, errorInfo, errorResponse);
                }
            }
        });
    }

    /**
     * Fetches search hint words with fetchAccessToken(false) and no params. The same status
     * handling as searchTemplate passes the full response on success.
     */
    public void getSearchTemplatePrompt(Context context, final FuncCardResponseCallback callback) {
        String token = TokenServiceManager.fetchAccessToken(false);
        Logger.debug(tag3, "getSearchTemplePrompt token : " + token);
        FunctionCardApi.fetchCueWords(context, token, null, null, new JsonHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                super.onSuccess(statusCode, headers, response);
                Logger.debug(tag3, "getSearchTemplePrompt onSuccess: " + response);
                try {
                    JSONObject head = (JSONObject) response.get("head");
                    int status = head.getInt("status");

                    if (callback != null) {
                        if (status == 0) {
                            callback.onResponseWithTag(statusCode, response, null);
                        } else {
                            callback.onResponse(statusCode, new ErrorInfo(statusCode, response.toString()), response);
                        }
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                    if (callback != null) {
                        callback.onResponse(statusCode, new ErrorInfo(statusCode, response.toString()), response);
                    }
                }
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, String errResponse, Throwable e) {
                super.onFailure(statusCode, headers, errResponse, e);
                Logger.info(tag3, "deleteFunctionCard : status = " + statusCode + ", responseString = " + errResponse);
                if (callback != null) {
                    callback.onResponse(statusCode, new ErrorInfo(statusCode, errResponse), null);
                }
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
                super.onFailure(statusCode, headers, throwable, errorResponse);
                Logger.debug(tag3, "deleteFunctionCard : status = " + statusCode + ", errorResponse = " + errorResponse);
                if (callback != null) {
                    ErrorInfo errorInfo = new ErrorInfo();
                    if (errorResponse != null) {
                        errorInfo = JsonResponseUtil.parseError(errorResponse);
                    } else if (throwable != null) {
                        errorInfo = new ErrorInfo(statusCode, throwable.toString());
                    }
                    callback.onResponse(statusCode, errorInfo, errorResponse);
                }
            }
        });
    }


    /**
     * 登陆结果处理
     */
    private void handleLoginResponse(FunctionCardBean functionCardBean, int statusCode, JSONObject response, FunctionCardListCallback callback, VerifyInfo verifyInfo) {
        // Decision tree for the login reply. Status 0 with info 100001 or 200001 either yields a
        // question list or certifies and saves the card. Other status-0 bodies with data yield a
        // single question. Status -1 with info 100004 or 200004 restarts through onStart unless
        // loginMode is 0. For example, status 0 with info 200001 and no question field calls
        // onCardLoaded. Any other case, and any JSON error, ends in onResponse with the whole
        // response.
        try {
            JSONObject head = (JSONObject) response.get("head");
            int status = head.getInt("status");

            if (callback != null) {
                if (status == 0) {// 成功

                    JSONObject body = (JSONObject) response.get("body");
                    if (body != null) {
                        int info = body.getInt("info");
                        // Both info codes lead to the same handling. Each branch inside returns,
                        // so the data check below is only reached for other info values.
                        if (100001 == info || 200001 == info) {
                            if (body.has("question")) {// 需要回答验证问题
                                JSONArray jsonArray = body.getJSONArray("question");//问题列表
                                ArrayList<VerifyInfo.Question> questionList = new ArrayList<>();
                                // Every question must carry token, questionid, questiontext and
                                // answer. A missing field throws, the partly built list is dropped
                                // and the error report runs instead.
                                for (int i = 0; i < jsonArray.length(); i++) {
                                    JSONObject question = (JSONObject) jsonArray.get(i);
                                    VerifyInfo.Question queInfo = new VerifyInfo.Question();
                                    queInfo.token = question.getString("token");
                                    queInfo.questionId = question.getString("questionid");
                                    queInfo.questionText = question.getString("questiontext");
                                    queInfo.answer = question.getString("answer");
                                    questionList.add(queInfo);
                                }

                                callback.onQuestionsLoaded(questionList);
                                return;
                            } else {
                                // Certification, rule id, module and username are set on the bean
                                // before it is saved, so the stored row and the bean given to
                                // onCardLoaded agree.
                                functionCardBean.setCertification(1);

                                functionCardBean.setRuleId(verifyInfo.companyId);
                                // Type 2 maps to the hotel card code and type 1 to the flight card
                                // code. Any other type leaves the bean's module as it was.
                                if (verifyInfo.type == 2) {
                                    functionCardBean.setModule(CardType.HOTEL_CARD.getCode());
                                } else if (verifyInfo.type == 1) {
                                    functionCardBean.setModule(CardType.FLIGHT_CARD.getCode());
                                }

                                functionCardBean.setUsername(verifyInfo.username);

                                // Both upload flags are false, so only the row changes and no
                                // image files move. A failed update is only logged, and
                                // onCardLoaded still runs.
                                updateLocalCard(functionCardBean, false, false);
                                callback.onCardLoaded(functionCardBean);
                                return;
                            }
                        }

                        // A single question arrives as one data object, not an array, and goes to
                        // onQuestionLoaded.
                        if (body.has("data")) {// 单个验证问题
                            JSONObject data = body.getJSONObject("data");
                            VerifyInfo.Question queInfo = new VerifyInfo.Question();
                            queInfo.token = data.getString("token");
                            queInfo.questionId = data.getString("questionid");
                            queInfo.questionText = data.getString("questiontext");
                            queInfo.answer = data.getString("answer");
                            callback.onQuestionLoaded(queInfo);
                            return;
                        }
                    }
                } else if (status == -1) {
                    JSONObject body = (JSONObject) response.get("body");
                    if (body != null) {
                        int info = body.getInt("info");
                        // A loginMode of 0 excludes these codes from the restart path, so they
                        // fall through to the error report.
                        if ((100004 == info || 200004 == info) && verifyInfo.loginMode != 0) {
                            callback.onStart();
                            return;
                        }
                    }
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
            Logger.info(tag3, " processLogin exception ", e);
        }

        // Shared fallback for every unhandled status, info value or parse failure. Each successful
        // branch above returns before this point.
        if (callback != null) {
            callback.onResponse(statusCode, new ErrorInfo(statusCode, response.toString()), response);

        }
    }

}
