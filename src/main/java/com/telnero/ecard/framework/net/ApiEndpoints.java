/*
 * Builds API and web-page URLs from host fragments held in ServerConfig, and wraps the shared
 * BankInfo client in one static method per endpoint. Each URL is a scheme field, then a host
 * field, then a fixed path. They are computed once when the class is initialized, so each fragment
 * field is declared above the constants that use it. A request method picks a URL constant and an
 * HTTP verb, then forwards the caller's context, optional token, parameter map and response
 * handler to httpClient's get, post, put or delete; some pass an isAli flag through and some fix
 * it to false. Several helpers go through requestCustom or requestWithPath instead of calling the
 * client directly, and every method is void, so callers get results through the handler they pass
 * in.
 */
package com.telnero.ecard.framework.net;

import android.content.Context;

import com.loopj.android.http.FileAsyncHttpResponseHandler;
import com.loopj.android.http.JsonHttpResponseHandler;

import java.util.HashMap;
import java.util.Map;

/**
 * All members are static, so no field or method here depends on an instance of this class.
 */
public class ApiEndpoints {
    // Shared HTTP client used by all request helpers below
    public static BankInfo httpClient = BankInfo.getInstance();

    /**
     * These fragments are public and not final, but each is read from ServerConfig once, during
     * class initialization, and every URL constant below is concatenated from them at that same
     * moment in textual order. Assigning a new value to apiScheme or apiHost later changes none of
     * the URLs already built. The compiler rejects a constant whose initializer names a fragment
     * declared below it by simple name.
     */
    public static String apiScheme = ServerConfig.awsApiBase;
    public static String apiHost = ServerConfig.awsApiPort;
    /**
     * The update pair feeds only softwareVersionUrl and softwareIndexVersionUrl; every other URL
     * here uses apiScheme and apiHost, the h5 pair, or the mail pair.
     */
    public static String updateScheme = ServerConfig.devHost;
    public static String updateHost = ServerConfig.devPort;
    public static String securePrefix = ServerConfig.lanHost;
    public static String gatewayPrefix = ServerConfig.lanPort;
    public static String portalPrefix = ServerConfig.lanHostSecondary;
    public static String imagePrefix = ServerConfig.lanPortSecondary;
    public static String mediaPrefix = ServerConfig.lanHostTertiary;
    public static String staticPrefix = ServerConfig.lanPortTertiary;
    public static String h5Scheme = ServerConfig.awsWwwUrl;
    public static String h5Host = ServerConfig.awsWwwPort;
    public static String mailScheme = ServerConfig.awsPostUrl;
    public static String mailHost = ServerConfig.postPort;

    /**
     * The parts are joined with no separator added: with fragments S and H, detectionUrl becomes
     * "SH/detection". Any separator needed between scheme, host and path must already be inside
     * the ServerConfig values.
     */
    public static final String orangeHelpPageUrl = h5Scheme + h5Host + "/h5/imora/orangeHelp.html";
    public static final String idExchangePageUrl = h5Scheme + h5Host + "/h5/exchange/id.html";
    public static final String detectionUrl = apiScheme + apiHost + "/detection";
    public static final String accountUrl = apiScheme + apiHost + "/account";
    /**
     * accountUrl, accountRootUrl, accountBareUrl and accountPathUrl all hold the same "/account"
     * string. The helpers below tell their account calls apart only by verb: PUT in
     * requestAccount, POST in requestAccountDefault, GET in requestAccountPost.
     */
    public static final String accountRootUrl = apiScheme + apiHost + "/account";
    public static final String friendUrl = apiScheme + apiHost + "/account/friend";
    public static final String friendRequestUrl = apiScheme + apiHost + "/account/apistore/friendrequest";
    public static final String mergeCardUrl = apiScheme + apiHost + "/contact/common/mergecard";
    public static final String overlookUrl = apiScheme + apiHost + "/contact/common/overlook";
    public static final String operationUrl = apiScheme + apiHost + "/admin/apistore/operation";
    public static final String relationPermissionUrl = apiScheme + apiHost + "/contact/common/relationpermission";
    public static final String privateCardUrl = apiScheme + apiHost + "/contact/common/private";
    public static final String oauthUrl = apiScheme + apiHost + "/oauth";
    public static final String contactUrl = apiScheme + apiHost + "/contact";
    public static final String vcardUrl = apiScheme + apiHost + "/contact/vcard";
    public static final String getVcardsUrl = apiScheme + apiHost + "/contact/common/getvcards";
    public static final String vcardExchangeUrl = apiScheme + apiHost + "/contact/vcard/exchange";
    public static final String cardDynamicUrl = apiScheme + apiHost + "/contact/common/carddynamic";
    public static final String downloadCardResUrl = apiScheme + apiHost + "/contact/vcard/downloadcardres";
    public static final String relationMapUrl = apiScheme + apiHost + "/relation/map";
    public static final String vcardGroupUrl = apiScheme + apiHost + "/contact/vcard/group";
    public static final String cardPropertyUrl = apiScheme + apiHost + "/contact/cardproperty";
    public static final String smsVerificationUrl = apiScheme + apiHost + "/verification/sms";
    public static final String resetPasswdSmsUrl = apiScheme + apiHost + "/resetpasswd/sms";
    public static final String checkPassUrl = apiScheme + apiHost + "/account/apistore/checkpass";
    public static final String resetPasswdUrl = apiScheme + apiHost + "/resetpasswd";
    public static final String messageCheckUrl = apiScheme + apiHost + "/messagecheck";
    public static final String oauth2Url = apiScheme + apiHost + "/oauth2";
    public static final String bizSearchUrl = apiScheme + apiHost + "/bizsearch";
    public static final String bizCardUrl = apiScheme + apiHost + "/bizcard";
    public static final String scanCardUrl = apiScheme + apiHost + "/scancard";
    public static final String scanMarkPointUrl = apiScheme + apiHost + "/scancard/markpoint";
    public static final String relationUrl = apiScheme + apiHost + "/relation";
    public static final String calendarEventUrl = apiScheme + apiHost + "/calendar/event";
    public static final String calendarNoteUrl = apiScheme + apiHost + "/calendar/note";
    public static final String messageUrl = apiScheme + apiHost + "/message";
    public static final String introductionUrl = apiScheme + apiHost + "/introducation";
    public static final String sysUpdateUrl = apiScheme + apiHost + "/sysupdate";
    /**
     * Ends with a slash, so text concatenated after it becomes the next path segment: with update
     * fragments U and P and an appended value v the result is
     * "UP/home/software_update/app/version/v".
     */
    public static final String softwareVersionUrl = updateScheme + updateHost + "/home/software_update/app/version/";
    public static final String systemVersionsUrl = apiScheme + apiHost + "/system/versions";
    public static final String checkEditionUrl = apiScheme + apiHost + "/system/checkedition";
    public static final String documentDirectoryUrl = apiScheme + apiHost + "/document/directory";
    public static final String documentUrl = apiScheme + apiHost + "/document";
    public static final String documentDownloadUrl = apiScheme + apiHost + "/document/download";
    public static final String documentSyncUrl = apiScheme + apiHost + "/document/sync";
    public static final String vcardSyncUrl = apiScheme + apiHost + "/contact/vcard/sync";
    public static final String vcardGroupSyncUrl = apiScheme + apiHost + "/contact/vcard/group/sync";
    public static final String calendarEventSyncUrl = apiScheme + apiHost + "/calendar/event/sync";
    public static final String cityInfoUrl = apiScheme + apiHost + "/cityinfo";
    public static final String weatherUrl = apiScheme + apiHost + "/weather";
    public static final String weatherHistoryUrl = apiScheme + apiHost + "/weather/apistore/history";
    public static final String themeUrl = apiScheme + apiHost + "/admin/apistore/theme";
    public static final String smsLoginUrl = apiScheme + apiHost + "/oauth/apistore/smslogin";
    public static final String relationContactUrl = apiScheme + apiHost + "/relation/apistore/relationcontact";
    /**
     * baseUrl is the API root with no path; appending "/config" to it yields the same string as
     * configUrl.
     */
    public static final String baseUrl = apiScheme + apiHost;
    public static final String snsShowListsUrl = apiScheme + apiHost + "/sns/show/lists";
    public static final String snsShowCommentUrl = apiScheme + apiHost + "/sns/show/comment";
    public static final String privacySettingsUrl = apiScheme + apiHost + "/account/apistore/privacysettings";
    public static final String redeemCodeUseListUrl = apiScheme + apiHost + "/admin/apistore/redeemcodeuselist";
    public static final String inviteFriendUrl = apiScheme + apiHost + "/account/apistore/invitefriend";
    public static final String redeemCodeUrl = apiScheme + apiHost + "/account/apistore/redeemcode";
    public static final String profitListUrl = apiScheme + apiHost + "/account/order/profitlist";
    /**
     * Holds the same string as vcardSyncUrl, which requestVcardSync uses.
     */
    public static final String cardSyncUrl = apiScheme + apiHost + "/contact/vcard/sync";
    public static final String annualRingUrl = apiScheme + apiHost + "/relation/annualring";
    public static final String vcardRootUrl = apiScheme + apiHost + "/contact/vcard";
    public static final String vcardGroupRootUrl = apiScheme + apiHost + "/contact/vcard/group";
    public static final String calendarEventRootUrl = apiScheme + apiHost + "/calendar/event";
    public static final String vcardCardResUrl = apiScheme + apiHost + "/contact/vcard/cardres";
    public static final String oauthRootUrl = apiScheme + apiHost + "/oauth";
    public static final String avatarUrl = apiScheme + apiHost + "/account/avatar";
    public static final String phoneSmsUrl = apiScheme + apiHost + "/phonesms";
    public static final String postDeviceUrl = apiScheme + apiHost + "/common/apistore/postdevice";
    public static final String latentFriendsUrl = apiScheme + apiHost + "/sns/latentfriends";

    /**
     * Same update fragments and trailing-slash form as softwareVersionUrl, with "index" in place
     * of "app".
     */
    public static final String softwareIndexVersionUrl = updateScheme + updateHost + "/home/software_update/index/version/";
    public static final String avatarRootUrl = apiScheme + apiHost + "/account/avatar";
    public static final String configUrl = apiScheme + apiHost + "/config";
    public static final String feedbackUrl = apiScheme + apiHost + "/feedback";
    public static final String faqQuestionUrl = apiScheme + apiHost + "/faq/question";
    public static final String saveWordUrl = apiScheme + apiHost + "/search/saveword";
    public static final String relationMapRootUrl = apiScheme + apiHost + "/relation/map";
    public static final String errorListUrl = apiScheme + apiHost + "/common/errorlist";
    public static final String getRecordUrl = apiScheme + apiHost + "/common/apistore/getrecord";
    public static final String delRecordUrl = apiScheme + apiHost + "/common/apistore/delrecord";
    public static final String getCompanyLogoUrl = apiScheme + apiHost + "/common/apistore/getcompanylogo";
    public static final String candidateExperienceUrl = apiScheme + apiHost + "/hr/candidate/experience";
    public static final String commonSyncUrl = apiScheme + apiHost + "/common/sync";
    public static final String pushTokenUrl = apiScheme + apiHost + "/account/pushtoken";
    public static final String pushMessageUrl = apiScheme + apiHost + "/accountbiz/pushmessage";
    public static final String cardReplaceUrl = apiScheme + apiHost + "/contact/common/cardreplace";
    public static final String addExchangeBlackUrl = apiScheme + apiHost + "/contact/common/addexchangeblack";
    public static final String accountBareUrl = apiScheme + apiHost + "/account";
    public static final String getCategoryUrl = apiScheme + apiHost + "/admin/apistore/getcategory";
    public static final String shareCardSearchUrl = apiScheme + apiHost + "/sharecard/sharecard/_search";
    public static final String secFriendUrl = apiScheme + apiHost + "/relation/apistore/secfriend";
    public static final String sharecardPeerUrl = apiScheme + apiHost + "/sharecard/sharecard/_peer";
    public static final String sharecardFellowUrl = apiScheme + apiHost + "/sharecard/sharecard/_fellow";
    public static final String consumeListUrl = apiScheme + apiHost + "/account/order/consumelist";
    public static final String editLogUrl = apiScheme + apiHost + "/contact/common/geteditlog";
    /**
     * Identical to getVcardsUrl, and checkEditionRootUrl and checkEditionAltUrl below are
     * identical to checkEditionUrl, so either name of each pair reaches the same endpoint.
     */
    public static final String getVcardsAltUrl = apiScheme + apiHost + "/contact/common/getvcards";
    public static final String cardSyncMessageUrl = apiScheme + apiHost + "/contact/common/cardsyncmessage";
    public static final String editOperUrl = apiScheme + apiHost + "/admin/apistore/editoper";
    public static final String checkEditionRootUrl = apiScheme + apiHost + "/system/checkedition";
    public static final String apiStoreSyncUrl = apiScheme + apiHost + "/common/apistore/sync";
    public static final String funcCardDeleteUrl = apiScheme + apiHost + "/cardpackage/funccard/delete";
    public static final String orapayBankUrl = apiScheme + apiHost + "/admin/apistore/orapaybank";

    /**
     * These private endpoints can be reached only through this class's code. weLoginUrl,
     * checkOauthUrl, webindSmsUrl, webindMobileUrl, userBindWeUrl and checkAccountUrl are used by
     * the helpers below.
     */
    private static final String exchangeUrl = apiScheme + apiHost + "/contact/vcard/exchange";
    private static final String accountBizUrl = apiScheme + apiHost + "/accountbiz";
    private static final String cardPackageUrl = apiScheme + apiHost + "/cardpackage";
    private static final String locationUrl = apiScheme + apiHost + "/account/apistore/location";
    private static final String checkOauthUrl = apiScheme + apiHost + "/oauth/apistore/checkoauth";
    private static final String weLoginUrl = apiScheme + apiHost + "/oauth/apistore/welogin";
    private static final String webindSmsUrl = apiScheme + apiHost + "/oauth/apistore/webindsms";
    private static final String webindMobileUrl = apiScheme + apiHost + "/oauth/apistore/webindmobile";
    private static final String userBindWeUrl = apiScheme + apiHost + "/oauth/apistore/userbindwe";
    private static final String unbindWeUrl = apiScheme + apiHost + "/oauth/apistore/unbindwe";

    public static final String vcardGroupAltUrl = apiScheme + apiHost + "/contact/vcard/group";
    private static final String groupSyncUrl = apiScheme + apiHost + "/contact/vcard/group/sync";
    private static final String relationPermissionAltUrl = apiScheme + apiHost + "/contact/common/relationpermission";
    private static final String checkAccountUrl = apiScheme + apiHost + "/oauth/apistore/checkaccount";
    private static final String friendAltUrl = apiScheme + apiHost + "/account/friend";
    public static final String changeCardIdUrl = apiScheme + apiHost + "/contact/common/changecardid";
    /**
     * Unlike their neighbours, searchUrl, syncRemarkUrl, haveCardUrl and seeMeUrl are not final.
     * Their initial values are still computed at class initialization from the same fragments.
     */
    private static String searchUrl = apiScheme + apiHost + "/contact/common/getsearch";
    public static final String addExtendDetailUrl = apiScheme + apiHost + "/contact/common/addextenddetail";
    public static final String editExtendDetailUrl = apiScheme + apiHost + "/contact/common/editextenddetail";
    public static final String delExtendDetailUrl = apiScheme + apiHost + "/contact/common/delextenddetail";
    public static final String getExtendDetailUrl = apiScheme + apiHost + "/contact/common/getextenddetail";
    public static final String friendExtendDetailUrl = apiScheme + apiHost + "/contact/common/friendExtendDatil";
    public static final String batchUrl = apiScheme + apiHost + "/batch";
    private static String syncRemarkUrl = apiScheme + apiHost + "/contact/common/syncremark";
    private static final String remarkUrl = apiScheme + apiHost + "/contact/remark";
    public static final String uploadUrl = apiScheme + apiHost + "/upload";

    public static final String funcCardAddUrl = apiScheme + apiHost + "/cardpackage/funccard/add";
    public static final String funcCardEditUrl = apiScheme + apiHost + "/cardpackage/funccard/edit";
    public static final String funcCardDeleteAltUrl = apiScheme + apiHost + "/cardpackage/funccard/delete";
    public static final String funcCardGetUrl = apiScheme + apiHost + "/cardpackage/funccard/get";
    public static final String cueWordUrl = apiScheme + apiHost + "/cardpackage/funccard/cueword";
    public static final String fastSearchWordUrl = apiScheme + apiHost + "/cardpackage/funccard/fastsearchword";
    public static final String associativeWordUrl = apiScheme + apiHost + "/cardpackage/funccard/associativeword";
    public static final String cloudVerifyUrl = apiScheme + apiHost + "/xa-apistore/card/cloud/verify";
    public static final String cloudLoginUrl = apiScheme + apiHost + "/xa-apistore/card/cloud/login";
    public static final String cloudGatherInfoUrl = apiScheme + apiHost + "/xa-apistore/card/cloud/gatherinfo";
    public static final String cloudCompanyUrl = apiScheme + apiHost + "/xa-apistore/card/cloud/company";
    public static final String membershipCardUrl = apiScheme + apiHost + "/admin/orange/getmembershipcard";
    public static final String billMailAddUrl = apiScheme + apiHost + "/xa-apistore/billmail/add_mail";
    /**
     * Three constants hold the identical "/contact/schedule" path. requestSchedule and
     * requestScheduleDirect use scheduleUrl, requestScheduleAlt uses scheduleAltUrl and
     * requestSchedule2 uses schedule2Url. Among the four calls only the verb differs: GET, POST,
     * PUT, DELETE.
     */
    public static final String scheduleUrl = apiScheme + apiHost + "/contact/schedule";
    public static final String scheduleAltUrl = apiScheme + apiHost + "/contact/schedule";
    public static final String schedule2Url = apiScheme + apiHost + "/contact/schedule";
    public static final String scheduleInitUrl = apiScheme + apiHost + "/contact/schedule/init";

    public static final String downloadPageUrl = h5Scheme + h5Host + "/h5/imora/download.html";
    public static final String newIntroPageUrl = h5Scheme + h5Host + "/h5/imora/newIntro.html";
    /**
     * The agreement, manual and FAQ page URLs end with an empty query value, so whatever text is
     * concatenated after them becomes that value: appending "2" to agreementPageUrl gives a string
     * ending in "agreement.html?type=2".
     */
    public static final String agreementPageUrl = h5Scheme + h5Host + "/h5/imora/agreement.html?type=";
    public static final String manualPageUrl = h5Scheme + h5Host + "/h5/imora/manual.html?id=";
    public static final String faqPageUrl = h5Scheme + h5Host + "/h5/imora/faq.html?id=";
    public static final String introPageUrl = h5Scheme + h5Host + "/h5/imora/intro.html";

    /**
     * Likewise ends with "accesstoken=", so text concatenated after it becomes that query value.
     * The scheme and host come from the separate mail fragment pair.
     */
    public static final String mailServiceUrl = mailScheme + mailHost + "/appservice/service/mailService.action?accesstoken=";
    public static final String privacySettingsAltUrl = apiScheme + apiHost + "/account/apistore/privacysettings";
    public static final String cardTypeUnUrl = apiScheme + apiHost + "/admin/orange/getcardtypeun";
    private static final String orderAddUrl = apiScheme + apiHost + "/account/order/add";
    private static final String alipayUrl = apiScheme + apiHost + "/account/trading/getalipay";
    private static final String wxPayUrl = apiScheme + apiHost + "/account/trading/getwxpay";
    private static final String rechargeRulesUrl = apiScheme + apiHost + "/admin/apistore/rechargerules";
    private static final String payBindingUrl = apiScheme + apiHost + "/account/apistore/paybinding";
    private static final String alipayAuthUrl = apiScheme + apiHost + "/account/trading/alipayauth";
    public static final String orderHandleUrl = apiScheme + apiHost + "/account/order/handle";
    public static final String profitListAltUrl = apiScheme + apiHost + "/account/order/profitlist";
    public static final String orderAddEvalUrl = apiScheme + apiHost + "/account/order/addeval";
    public static final String orderLogFlowsUrl = apiScheme + apiHost + "/account/order/logflows";
    public static final String orderGetEvalUrl = apiScheme + apiHost + "/account/order/geteval";

    public static final String delBingUrl = apiScheme + apiHost + "/account/orange/delbing";
    public static final String bingUrl = apiScheme + apiHost + "/account/orange/bing";
    public static final String editBingUrl = apiScheme + apiHost + "/account/orange/editbing";
    public static final String accountPathUrl = apiScheme + apiHost + "/account";
    public static final String checkEditionAltUrl = apiScheme + apiHost + "/system/checkedition";

    private static final String resMeterUrl = apiScheme + apiHost + "/common/apistore/getresmeter";
    /**
     * The final modifier fixes only the array reference; its six elements can still be replaced by
     * code in this class.
     */
    private static final String[] statEvents = { "mycard_add", "mycard_modify", "contacts_add", "contacts_modify",
            "wallet_add", "wallet_modify" };
    private static String haveCardUrl = apiScheme + apiHost + "/contact/common/havecard";
    private static String seeMeUrl = apiScheme + apiHost + "/contact/common/seeme";
    public static final String userConfigUrl = apiScheme + apiHost + "/account/apistore/userconfig";

    /**
     * Uses the get overload that takes a FileAsyncHttpResponseHandler. The token argument is the
     * only String passed; no URL constant from this class is supplied. Parameters are a freshly
     * created, empty raw HashMap, and isAli is fixed to false.
     */
    public static void requestNoParams(Context context, String token, FileAsyncHttpResponseHandler listener) {
        httpClient.get(context, token, new HashMap(), listener,false);
    }

    /**
     * Sends a POST with the caller's URL, token, parameters and isAli flag forwarded unchanged.
     * requestFriend, requestFriendRequest and requestOverlook delegate here, so changing this
     * method changes all three.
     */
    public static void requestCustom(Context context, String token, String url, Map<String,
            String> data, JsonHttpResponseHandler listener,boolean isAli) {
        httpClient.post(context, token, url, data, listener,isAli);
    }

    /**
     * PUT to accountUrl, using the put overload that takes a token but no isAli argument.
     */
    public static void requestAccount(Context context, String token, Map<String, String> data,
                                      JsonHttpResponseHandler listener) {
        httpClient.put(context, token, accountUrl, data, listener);
    }

    /**
     * Delegates to requestCustom, so this becomes a POST to friendUrl with isAli passed through.
     */
    public static void requestFriend(Context context, String token, Map<String, String> data,
                                     JsonHttpResponseHandler listener,boolean isAli) {
        requestCustom(context, token, friendUrl, data, listener,isAli);
    }

    /**
     * The only helper here that takes a JsonResponseHandler instead of JsonHttpResponseHandler. It
     * issues a GET with isAli fixed to false.
     */
    public static void requestVcardSync(Context context, String token,
                                        Map<String, String> data, JsonResponseHandler listener) {
        httpClient.get(context, token, vcardSyncUrl, data, listener,false);
    }

    /**
     * POST with no token, through the four-argument post overload. requestSms,
     * requestResetPasswdSms, requestOauth, requestWeLogin, requestWebindMobile and
     * requestAccountDefault use the same overload.
     */
    public static void requestDetection(Context context, Map<String, String> data,
                                        JsonHttpResponseHandler listener) {
        httpClient.post(context, detectionUrl, data, listener);
    }

    /**
     * GET with no token, but with the caller's isAli flag passed through to the client.
     */
    public static void requestCheckAccount(Context context, Map<String, String> data,
                                           JsonHttpResponseHandler listener,boolean isAli) {
        httpClient.get(context, checkAccountUrl, data, listener,isAli);
    }

    /**
     * GET counterpart of requestCustom: the caller supplies the full URL, which is forwarded with
     * the token, parameters and isAli unchanged. requestOperation delegates here.
     */
    public static void requestWithPath(Context context, String token, String url, Map<String, String> data,
                                       JsonHttpResponseHandler listener,boolean isAli) {
        httpClient.get(context, token, url, data, listener,isAli);
    }

    /**
     * POST with the token and isAli fixed to false.
     */
    public static void requestPushToken(Context context, String token,
                                        Map<String, String> data, JsonHttpResponseHandler listener) {
        httpClient.post(context, token, pushTokenUrl, data, listener,false);
    }

    /**
     * Delegates to requestCustom, giving a POST to friendRequestUrl.
     */
    public static void requestFriendRequest(Context context, String token,
                                            Map<String, String> data, JsonHttpResponseHandler listener,boolean isAli) {
        requestCustom(context, token, friendRequestUrl, data, listener,isAli);
    }



    /**
     * POST to accountUrl with no token, whereas requestAccount and requestAccountPost both pass
     * one.
     */
    public static void requestAccountDefault(Context context, Map<String, String> data, JsonHttpResponseHandler listener) {
        httpClient.post(context,accountUrl, data, listener);
    }
    /**
     * Targets the same pushMessageUrl as requestPushMessageDirect. This one passes isAli as false
     * explicitly, while the other uses the post overload with no flag, so the two reach different
     * client overloads.
     */
    public static void requestPushMessage(Context context, String token,
                                          Map<String, String> data, JsonHttpResponseHandler listener) {
        httpClient.post(context, token, pushMessageUrl, data, listener,false);
    }

    /**
     * Calls httpClient.post directly rather than through requestCustom, with the same argument
     * shape requestCustom would forward.
     */
    public static void requestMergeCard(Context context, String token, Map<String, String> data,
                                        JsonHttpResponseHandler listener,boolean isAli) {
        httpClient.post(context, token, mergeCardUrl, data, listener,isAli);
    }
    /**
     * POST to smsVerificationUrl with no token; requestSmsGet sends a GET to the same URL.
     */
    public static void requestSms(Context context, Map<String, String> data, JsonHttpResponseHandler listener) {
        httpClient.post(context, smsVerificationUrl, data, listener);
    }

    /**
     * Uses the five-argument post overload, with a token but no isAli value.
     */
    public static void requestPushMessageDirect(Context context, String token,
                                                Map<String, String> data, JsonHttpResponseHandler listener) {
        httpClient.post(context, token, pushMessageUrl, data, listener);
    }

    /**
     * Delegates to requestCustom: a POST to overlookUrl with isAli passed through.
     */
    public static void requestOverlook(Context context, String token,
                                       Map<String, String> data, JsonHttpResponseHandler listener,boolean isAli) {
        requestCustom(context, token, overlookUrl, data, listener,isAli);
    }
    /**
     * GET on smsVerificationUrl, also without a token.
     */
    public static void requestSmsGet(Context context, Map<String, String> data, JsonHttpResponseHandler listener) {
        httpClient.get(context, smsVerificationUrl, data, listener);
    }

    /**
     * POST with a token through the overload that takes no isAli flag. requestCheckEdition,
     * requestUserBindWe and requestPushMessageDirect use the same overload.
     */
    public static void requestCardReplace(Context context, String token,
                                          Map<String, String> data, JsonHttpResponseHandler listener) {
        httpClient.post(context, token, cardReplaceUrl, data, listener);
    }
    /**
     * Delegates to requestWithPath, so this is a GET to operationUrl with isAli passed through.
     */
    public static void requestOperation(Context context, String token,
                                        Map<String, String> data, JsonHttpResponseHandler listener,boolean isAli) {
        requestWithPath(context, token, operationUrl, data, listener,isAli);
    }
    /**
     * resetPasswdSmsUrl is called with three verbs and never with a token: POST here, PUT in
     * requestResetPasswdSmsAlt and GET in requestResetPasswdSmsGet.
     */
    public static void requestResetPasswdSms(Context context, Map<String, String> data,
                                             JsonHttpResponseHandler listener) {
        httpClient.post(context, resetPasswdSmsUrl, data, listener);
    }
    /**
     * Issues a GET, not a POST, to accountUrl with the token, through the get overload that has no
     * isAli flag.
     */
    public static void requestAccountPost(Context context, String token, Map<String, String> data,
                                          JsonHttpResponseHandler listener) {
        httpClient.get(context,token, accountUrl, data, listener);
    }

    /**
     * PUT to resetPasswdSmsUrl with no token.
     */
    public static void requestResetPasswdSmsAlt(Context context, Map<String, String> data,
                                                JsonHttpResponseHandler listener) {
        httpClient.put(context, resetPasswdSmsUrl, data, listener);
    }
    /**
     * POST with the token to checkEditionUrl, without an isAli flag.
     */
    public static void requestCheckEdition(Context context, String token,
                                           Map<String, String> data, JsonHttpResponseHandler listener) {
        httpClient.post(context, token,checkEditionUrl, data, listener);
    }

    /**
     * POST to oauthUrl with no token; oauthRootUrl holds the same string.
     */
    public static void requestOauth(Context context, Map<String, String> data, JsonHttpResponseHandler listener) {
        httpClient.post(context,oauthUrl, data, listener);
    }


    /**
     * GET to vcardUrl with the token and isAli fixed to false. requestVcardDirect sends a DELETE
     * to the same URL with the same arguments.
     */
    public static void requestVcard(Context context, String token, Map<String, String> data,
                                    JsonHttpResponseHandler listener) {
        httpClient.get(context, token, vcardUrl, data, listener,false);
    }
    /**
     * GET to resetPasswdSmsUrl with no token.
     */
    public static void requestResetPasswdSmsGet(Context context, Map<String, String> data,
                                                JsonHttpResponseHandler listener) {
        httpClient.get(context,resetPasswdSmsUrl, data, listener);
    }

    /**
     * Despite the name, this deletes rather than reads: it calls httpClient.delete on vcardUrl
     * with isAli false.
     */
    public static void requestVcardDirect(Context context, String token, Map<String, String> data,
                                          JsonHttpResponseHandler listener) {
        httpClient.delete(context, token, vcardUrl, data, listener,false);
    }
    /**
     * POST to the private weLoginUrl with no token.
     */
    public static void requestWeLogin(Context context, Map<String, String> data,
                                      JsonHttpResponseHandler listener) {
        httpClient.post(context, weLoginUrl, data, listener);
    }

    /**
     * POST with the token to cardSyncMessageUrl and isAli fixed to false.
     */
    public static void requestCardSyncMessage(Context context, String token,
                                              Map<String, String> data, JsonHttpResponseHandler listener) {
        httpClient.post(context, token, cardSyncMessageUrl, data, listener,false);
    }



    /**
     * GET to webindSmsUrl with no token. The following binding helpers use webindMobileUrl with no
     * token and userBindWeUrl with a token.
     */
    public static void requestWebindSms(Context context, Map<String, String> data,
                                        JsonHttpResponseHandler listener) {
        httpClient.get(context,webindSmsUrl, data, listener);
    }

    /**
     * POST with the token to checkOauthUrl, with isAli fixed to false.
     */
    public static void requestCheckOauth(Context context, String token,
                                         Map<String, String> data, JsonHttpResponseHandler listener) {
        httpClient.post(context, token,checkOauthUrl, data, listener,false);
    }
    /**
     * POST to webindMobileUrl, through the four-argument overload with no token.
     */
    public static void requestWebindMobile(Context context, Map<String, String> data,
                                           JsonHttpResponseHandler listener) {
        httpClient.post(context,webindMobileUrl, data, listener);
    }
    /**
     * POST with the token to userBindWeUrl, without an isAli flag.
     */
    public static void requestUserBindWe(Context context, String token,
                                         Map<String, String> data, JsonHttpResponseHandler listener) {
        httpClient.post(context, token, userBindWeUrl, data, listener);
    }
    /**
     * GET on the schedule path with the token and isAli false.
     */
    public static void requestSchedule(Context context, String token, Map<String, String> data,
                                       JsonHttpResponseHandler listener) {
        httpClient.get(context, token, scheduleUrl, data, listener,false);
    }

    /**
     * POST on the same scheduleUrl used by requestSchedule, with isAli false.
     */
    public static void requestScheduleDirect(Context context, String token, Map<String, String> data,
                                             JsonHttpResponseHandler listener) {
        httpClient.post(context, token, scheduleUrl, data, listener,false);
    }

    /**
     * PUT on the schedule path through the put overload that takes isAli, fixed to false here.
     */
    public static void requestScheduleAlt(Context context, String token, Map<String, String> data,
                                          JsonHttpResponseHandler listener) {
        httpClient.put(context, token, scheduleAltUrl, data, listener,false);
    }

    /**
     * DELETE on the schedule path with the token and isAli false.
     */
    public static void requestSchedule2(Context context, String token, Map<String, String> data,
                                        JsonHttpResponseHandler listener) {
        httpClient.delete(context, token, schedule2Url, data, listener,false);
    }

}
