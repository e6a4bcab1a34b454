package com.telnero.ecard.framework.dataacquisition.b;

import android.content.Context;
import android.text.TextUtils;

import com.telnero.ecard.framework.dataacquisition.database.CommonInfoPrefs;
import com.telnero.ecard.framework.dataacquisition.database.UserAction;
import com.telnero.ecard.framework.dataacquisition.database.UserActionDao;

import java.util.Date;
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
        long id = dao.insertUserAction(userAction);
        userAction.setId(id);
        return userAction;
    }

    private String mapToJson(Map<String, String> logMap) {

        StringBuffer sb = new StringBuffer();
        sb.append("{");

        int count = 0;
        for (Map.Entry<String, String> entry : logMap.entrySet()) {
            sb.append("\"");
            sb.append(entry.getKey());
            sb.append("\"");
            sb.append(":");
            sb.append("\"");
            sb.append((String) entry.getValue());
            sb.append("\",");
            count++;
        }
        if (count > 0) {
            sb = new StringBuffer(sb.substring(0, sb.length() - 1));
            sb.append("}");

            return sb.toString();
        } else {
            String abc = sb.toString() + "}";
            return abc;
        }
    }

    /**
     * 根据map中的kv对来生成json字串，保存到数据库中。
     * @param context android的context
     * @param logMap 有效的json格式的<Str, Str>类型的map的引用
     * @param priority 优先级
     * @return UserAction 本次记录在数据库中生成的{@link UserAction}的结果
     */
    public UserAction log(Context context, Map<String, String> logMap, int priority) {
        String saveData = mapToJson(logMap);

        com.telnero.ecard.framework.util.Logger.verbose(tag, "log saveData:" + saveData);

        String clientid = logMap.get("userid"); //logMap中没有userid时使用保存的userId

        if (TextUtils.isEmpty(clientid)) {
            clientid = CommonInfoPrefs.getString(context, "userId");
        } else {
            logMap.remove("userid");
        }

        return saveRecord(context, saveData, priority, clientid);
    }
}
