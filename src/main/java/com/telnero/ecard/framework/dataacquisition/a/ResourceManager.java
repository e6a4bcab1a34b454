/*
 * Deletes stored user-action rows from the local database through UserActionDao, either one row by
 * its _id or a whole list of rows in a single statement. Both static methods build a fresh DAO per
 * call and return the DAO's delete count, or -1 when the input gives nothing to delete. An
 * instance only holds a row limit and a cutoff time computed once at construction.
 */
package com.telnero.ecard.framework.dataacquisition.a;

import android.content.Context;

import com.telnero.ecard.framework.dataacquisition.database.UserAction;
import com.telnero.ecard.framework.dataacquisition.database.UserActionDao;
import com.telnero.ecard.framework.util.Logger;

import java.util.List;

public class ResourceManager {

    //限制缓存条数
    private int limit;

    //缓存有效期的截止时间点
    private long cutoffTime;

    /**
     *创建一个ResourceManager 实例
     * @param limit 限制缓存条数
     * @param hoursTillExpiration 缓存有效时间（天）
     */
    public ResourceManager(int limit, double hoursTillExpiration) {
        this.limit = limit;

        // The argument is treated as days, converted to milliseconds as 24 hours times 3600
        // seconds times 1000: 0.5 gives 43,200,000 ms, so the cutoff lies twelve hours before the
        // moment of construction.
        double numSec = 24.0 * hoursTillExpiration * 3600.0 * 1000.0;
        cutoffTime = (long) (System.currentTimeMillis() - numSec);
    }

    /**
     *通过id删除数据
     * @param context
     * @param id 要删除的数据的id
     */
    public static int removeById(Context context, long id) {
        UserActionDao uaDao = new UserActionDao(context);
        String whereClause = null;
        String[] args = null;
        int count = -1;
        // Ids of zero or below skip the delete and return -1, which the senders read as a failed
        // clear.
        if ( id > 0 ) {
            args = new String[] {"" + id};
            whereClause = "_id=?";
            Logger.info("ResourceManager", "remove success");
            count =  uaDao.deleteUserActions(whereClause, args);
        } else {
            Logger.info("ResourceManager", "remove fail");
        }
        return count;
    }

    /**
     *批量删除数据
     * @param context
     * @param dataList 要删除的数据列表
     */
    public static int removeBatch(Context context, List<UserAction> dataList) {
        UserActionDao uaDao = new UserActionDao(context);
        int count = -1;
        if (dataList != null && dataList.size() > 0 ) {

            // Writes the ids straight into the clause, e.g. ids 3, 7, 9 give "_id IN (3,7,9)"; the
            // closing parenthesis is added only after the last element, which the non-empty check
            // above guarantees exists.
            StringBuffer whereBuffer = new StringBuffer();
            whereBuffer.append("_id IN (");
            for (int i = 0 ; i < dataList.size(); i++) {
                whereBuffer.append(dataList.get(i).getId());
                if (  i < dataList.size() -1 )
                    whereBuffer.append(",");
                else
                    whereBuffer.append(")");

            }

            String whereClause = null;
            whereClause = whereBuffer.toString();
            Logger.verbose("ResourceManager", "batchRemove   where " + whereClause);
            // No bind arguments are passed because the ids are already part of the clause text.
            count = uaDao.deleteUserActions(whereClause, null);
        } else {
            Logger.info("ResourceManager", "remove fail");
        }
        return count;
    }
}
