/*
 * Turns a map of string pairs into a flat JSON object text and stores it as a new user-action row,
 * stamped with the current time, a priority and a client id. log picks the client id, mapToJson
 * and escapeJson render the data, and saveRecord inserts the row and returns the UserAction
 * carrying its new database id. Nothing is kept between calls.
 */
package com.telnero.ecard.framework.dataacquisition.b;

import android.content.Context;
import android.text.TextUtils;

import com.telnero.ecard.framework.dataacquisition.database.CommonInfoPrefs;
import com.telnero.ecard.framework.dataacquisition.database.UserAction;
import com.telnero.ecard.framework.dataacquisition.database.UserActionDao;

import java.util.Date;
import java.util.LinkedHashMap;
import java.util.Map;

public class Logger {
    private final String tag = "Logger";

    private UserAction saveRecord(Context context, String saveData, int priority, String clientid) {
        com.telnero.ecard.framework.util.Logger.verbose(tag, "");
        UserAction userAction = new UserAction();

        userAction.setData(saveData);
        long ts = new Date().getTime();
        userAction.setTimestamp(ts);
        userAction.setLogPriority(priority);
        userAction.setClientId(clientid);

        UserActionDao dao = new UserActionDao(context);
        // The insert's id is put on the returned object so the row can later be removed by id, as
        // Sender.doSend does through ResourceManager.removeById.
        long id = dao.insertUserAction(userAction);
        userAction.setId(id);
        return userAction;
    }

    /**
     * Emits each entry as a quoted key and a quoted value followed by a comma, then drops the
     * final comma: {a=1, b=2} becomes {"a":"1","b":"2"}, and an empty map gives {}. Entries appear
     * in the map's iteration order.
     */
    private String mapToJson(Map<String, String> logMap) {

        StringBuffer sb = new StringBuffer();
        sb.append("{");

        int count = 0;
        for (Map.Entry<String, String> entry : logMap.entrySet()) {
            sb.append("\"");
            sb.append(escapeJson(entry.getKey()));
            sb.append("\"");
            sb.append(":");
            sb.append("\"");
            sb.append(escapeJson(entry.getValue()));
            sb.append("\",");
            count++;
        }
        if (count > 0) {
            sb = new StringBuffer(sb.substring(0, sb.length() - 1));
            sb.append("}");

            return sb.toString();
        } else {
            return sb.toString() + "}";
        }
    }

    private String escapeJson(String s) {
        if (s == null) {
            return null;
        }
        StringBuilder out = new StringBuilder(s.length());
        for (int i = 0; i < s.length(); i++) {
            char c = s.charAt(i);
            switch (c) {
                case '"': out.append("\\\""); break;
                case '\\': out.append("\\\\"); break;
                case '\n': out.append("\\n"); break;
                case '\r': out.append("\\r"); break;
                case '\t': out.append("\\t"); break;
                default:
                    if (c < 0x20) {
                        out.append(String.format("\\u%04x", (int) c));
                    } else {
                        out.append(c);
                    }
            }
        }
        return out.toString();
    }

    /**
     * 根据map中的kv对来生成json字串，保存到数据库中。
     * @param context android的context
     * @param logMap 有效的json格式的<Str, Str>类型的map的引用
     * @param priority 优先级
     * @return UserAction 本次记录在数据库中生成的{@link UserAction}的结果
     */
    public UserAction log(Context context, Map<String, String> logMap, int priority) {
        String clientid = logMap.get("userid"); //logMap中没有userid时使用保存的userId
        Map<String, String> dataMap = logMap;

        if (TextUtils.isEmpty(clientid)) {
            clientid = CommonInfoPrefs.getString(context, "userId");
        } else {
            // The userid entry is removed from a LinkedHashMap copy, so the caller's map is left
            // untouched, the remaining entries keep their order, and the id goes to the client id
            // column instead of the JSON data.
            dataMap = new LinkedHashMap<String, String>(logMap);
            dataMap.remove("userid");
        }

        String saveData = mapToJson(dataMap);

        com.telnero.ecard.framework.util.Logger.verbose(tag, "log saveData:" + saveData);

        return saveRecord(context, saveData, priority, clientid);
    }
}
