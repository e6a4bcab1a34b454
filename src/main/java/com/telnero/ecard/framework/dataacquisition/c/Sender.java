/*
 * Uploads stored user actions to one URL built once from host, port and path by UrlHelper.
 * doBatchSend takes rows per client id in fixed-size batches from UserActionDao, posts each as
 * JSON through HttpHelper, reads body.result with ResponseParser and on "0" deletes those rows
 * with ResourceManager; doSend does the same for a single row. Subclasses decide when to call
 * them. Both are synchronized and share the sending flag, so a call finding a send in progress
 * returns at once without sending.
 */
package com.telnero.ecard.framework.dataacquisition.c;

import android.content.Context;

import com.telnero.ecard.framework.dataacquisition.ConfigStore;
import com.telnero.ecard.framework.dataacquisition.a.ResourceManager;
import com.telnero.ecard.framework.dataacquisition.database.UserAction;
import com.telnero.ecard.framework.dataacquisition.database.UserActionDao;
import com.telnero.ecard.framework.util.Logger;

import java.util.ArrayList;
import java.util.Iterator;

public abstract class Sender {
    private static String tag = "Sender";

    private boolean sending = false;
    private String url;

    /**
     *
     * @param sendType 发送类型
     * @param host
     * @param port
     * @param path
     */
    public Sender(String sendType, String host, String port, String path) {
        Logger.info(tag, "[sendType:" + sendType + "]" + "[sendPeriod:" + "[host:" + host + "][port:" + port + "][webPath:" + path + "]");
        UrlHelper urlHelper = new UrlHelper(host, port, path);
        url = urlHelper.buildUrl();
    }

    /**
     * 批量发送数据
     * @param context
     * @return int 0
     */
    public abstract int sendBatch(Context context);

    /**
     * 单条发送数据
     * @param context
     * @param data
     * @return
     */
    public abstract String sendOne(Context context, UserAction data) ;

    /**
     * 批量发送数据
     * @param context
     * @return int 始终返回0
     */
    protected synchronized int doBatchSend(Context context) {
        Logger.verbose(tag, "doBatchSend   sending:" + sending);
        if (!sending) {
            sending = true;
            String jsonString = null;
            // The batch size comes from the stored config and is compared with the row count
            // across all client ids: with a size of 20, 45 rows go ahead, while 19 rows return 0
            // with nothing posted.
            int avgLogCount = new ConfigStore().load(context).getCount();
            UserActionDao uaDao = new UserActionDao(context);

            int totalCount = uaDao.countUserActions();
            Logger.verbose(tag, "doBatchSend   totalCount:" + totalCount);
            if (totalCount < avgLogCount) {
                sending = false;
                return 0;
            }

            Iterator<String> clientIds = uaDao.queryClientIds().iterator();
            try {
                while (clientIds.hasNext()) {
                    String userId = clientIds.next();
                    // The same query is repeated for one client id; the loop advances only because
                    // each accepted batch is deleted before the next query. A result smaller than
                    // the batch size, e.g. 5 rows when the size is 20, ends the loop and stays
                    // stored for a later call.
                    while (true) {
                        Logger.info(tag, "doBatchSend  userId: " + userId);
                        ArrayList<UserAction> userActionList = uaDao.queryUserActions(userId, 0, avgLogCount);
                        if (userActionList == null || userActionList.isEmpty() || userActionList.size() < avgLogCount) {
                            break;
                        }
                        Logger.info(tag,"doBatchSend  list size: "+userActionList.size());
                        jsonString = UrlHelper.buildBatchJson(context, userActionList);
                        String data = HttpHelper.doHttpsPost(url, jsonString);
                        Logger.info(tag, " return send data is " + data);
                        String status = ResponseParser.parseResult(data);
                        // A reply other than "0" stops only this client id; the outer loop still
                        // moves on to the next id.
                        if (status.equals("0")) {
                            Logger.info(tag, " send data success");
                            int count = ResourceManager.removeBatch(context, userActionList);
                            if (0 < count) {
                                Logger.info(tag, " clear success ");
                            } else {
                                Logger.info(tag, " clear fail " + count);
                                // 数据未删除，继续循环只会重复发送同一批
                                break;
                            }
                        } else {
                            Logger.info(tag, " send data failed");
                            break;
                        }
                    }
                }
            } catch (Exception e) {

                // Any exception from a post or parse ends the whole run, skipping the remaining
                // client ids; batches already deleted stay deleted and the rest wait for the next
                // call.
                Logger.info(tag, "the exception is " + e);
                e.printStackTrace();
            } finally {
                // Clearing the flag in finally keeps a failed run from blocking every later send.
                sending = false;
            }
            sending = false;
        }

        // Every path returns 0, so callers cannot tell a skipped, partial or complete run apart.
        return 0;
    }

    /**
     * 单条发送数据
     * @param context
     * @param data
     * @return null公用null,无实际意义
     */
    protected synchronized String doSend(Context context, UserAction data) {

        // A row with null data is posted with an empty string body. After a "0" reply the row is
        // deleted by its id; any other reply or an exception leaves it stored, and null is
        // returned on every path.
        UserAction da = data;
        if (da != null) {
            if (!sending) {
                sending = true;
                Logger.info(tag, "send called and the id is: " + da.getId());
                String saveData = da.getData();
                String jsonString = "";
                if (null != saveData) {
                    jsonString = UrlHelper.buildSingleJson(context, da);
                }

                try {
                String data1 = HttpHelper.doHttpsPost(url, jsonString);
                Logger.info(tag, " return send url is " + url);
                Logger.info(tag, " return send json is " + jsonString);
                Logger.info(tag, " return send data is " + data1);
                String status = ResponseParser.parseResult(data1);
                if (status.equals("0")) {
                    Logger.info(tag, " send data success");
                    int count = ResourceManager.removeById(context, da.getId());
                    if (0 < count) {
                        Logger.info(tag, " clear success ");

                    } else {
                        Logger.info(tag, " clear fail " + String.valueOf(count));
                    }

                } else {
                    Logger.info(tag, " send data failed");
                }

                } catch (Exception e) {

                    Logger.info(tag, "the exception is " + e);
                    e.printStackTrace();
                }

                // Reached after the catch as well, since every Exception from the post or parse is
                // caught above.
                sending = false;
            }
        }
        return null;
    }
}
