/*
 * Base bean for records that carry a local string id, a server id, a database id and an int of
 * FLAG_ codes, plus modify time, state, push message id and preload marker. The constructors pair
 * one or more ids with flags, and the rest is set through setters. Subclasses reach serverId
 * directly because it is protected, and can override setServerId to mirror the id into a field of
 * their own. OperationCode groups the per-record operation states.
 */
package com.telnero.ecard.model.bean;

import java.io.Serializable;

/**
 * 需要同步的对象的基类
 */

public class BaseBean implements Serializable {
    /**
     * Each FLAG_ constant is a plain int code, and every one fits within FLAG_MAX (0xFFFF); the
     * largest is FLAG_UPDATE at 0x8000.
     */
    public static final int FLAG_DOWNLOAD_TASK = 0x3001; // 下载任务
    public static final int FLAG_DOWNLOAD_GROUP = 0x2004; // 下载群组
    public static final int FLAG_UPLOAD_GROUP = 0x2001; // 上传群组
    public static final int FLAG_DOWNLOAD_REMARK = 0x5001;
    public static final int FLAG_DOWNLOAD_CARD = 0x20;
    public static final int FLAG_DELETE_CARD = 0x10;
    public static final int FLAG_DELETE_REMARK = 0x5004;
    public static final int FLAG_DELETE_GROUP = 0x2002;
    /**
     * The three card-update codes are single bits, 0x01, 0x02 and 0x04, so they can be combined
     * with bitwise OR.
     */
    public static final int FLAG_UPDATE_CARD_INFO = 0x01; // 更新卡片
    public static final int FLAG_UPDATE_CARD_BACK = 0x02; // 更新卡片的背面
    public static final int FLAG_UPDATE_CARD_SORT = 0x04;
    /**
     * The OR of the three bits above: 0x01 | 0x02 | 0x04 = 0x07, so this one value marks info,
     * back and sort updates together.
     */
    public static final int FLAG_UPDATE_CARD = 0x07;
    public static final int FLAG_UPDATE_REMARK = 0x5003;
    public static final int FLAG_NEW = 0x4000;
    public static final int FLAG_ADD_REMARK = 0x5002;
    public static final int FLAG_DOWNLOAD_PROGRAMME = 0x4001;
    public static final int FLAG_ADD_PROGRAMME = 0x4002;
    public static final int FLAG_DELETE_PROGRAMME = 0x4004;
    public static final int FLAG_UPDATE_PROGRAMME = 0x4003;
    public final static int FLAG_DOWNLOAD_RELATIONPERSON = 0x6001;
    public final static int FLAG_ADD_RELATIONPERSON = 0x6002;
    public final static int FLAG_DELETE_RELATIONPERSON = 0x6004;
    public final static int FLAG_UPDATE_RELATIONPERSON = 0x6003;
    public final static int FLAG_PUSH = 0x2000;
    public final static int FLAG_UPDATE = 0x8000;
    public final static int FLAG_MAX = 0xFFFF;

    /**
     * Protected so subclasses can write it without going through setServerId;
     * FunctionCardBean.setCardId does exactly that.
     */
    protected String serverId;
    public String localId;
    /**
     * Stays -1 until setId or the (long, int) constructor stores a database id; the no-arg and
     * string-id constructors leave it at -1.
     */
    private long id = -1;

    private int flags;
    private long modifyTime;

    private int state;
    private int pushMsgId;
    private int preload;  //是否预加载类型任务

    public BaseBean() {

    }

    /**
     * 组合ID和flags
     *
     * @param id    数据库ID
     * @param flags 标志
     */
    public BaseBean(long id, int flags) {
        this.id = id;
        this.flags = flags;
    }

    /**
     * 组合localId和flags
     *
     * @param localid 本地的Id
     * @param flags   标志
     */
    public BaseBean(String localid, int flags) {
        this.localId = localid;
        this.flags = flags;
    }

    /**
     * 组合localId,serverId和flags
     *
     * @param localid  本地的Id
     * @param serverid 服务器返回的ID
     * @param flags    标志
     */
    public BaseBean(String localid, String serverid, int flags) {
        this.localId = localid;
        this.serverId = serverid;
        this.flags = flags;
    }

    public int getFlags() {
        return flags;
    }

    public long getId() {
        return id;
    }

    public long getModifyTime() {
        return modifyTime;
    }

    public int getPreload() {
        return preload;
    }

    public int getPushMsgId() {
        return pushMsgId;
    }

    public String getServerId() {
        return serverId;
    }

    public int getState() {
        return state;
    }

    public void setFlags(int flags) {
        this.flags = flags;
    }

    /**
     * 设置数据库ID
     *
     * @param id 数据库ID
     */
    public void setId(long id) {
        this.id = id;
    }

    public void setModifyTime(long modifyTime) {
        this.modifyTime = modifyTime;
    }

    public void setPreload(int preload) {
        this.preload = preload;
    }

    public void setPushMsgId(int pushMsgId) {
        this.pushMsgId = pushMsgId;
    }

    /**
     * 设置服务器端的ID
     *
     * @param newId 服务器端ID
     */
    public void setServerId(String newId) {
        this.serverId = newId;

    }

    public void setState(int state) {
        this.state = state;
    }

    /**
     * 打印该实体的详细信息
     *
     * @return 实体信息
     */
    @Override
    public String toString() {
        // Flags are printed in hex with a "0x" prefix, e.g. flags 0x2001 gives "flags=0x2001";
        // state, pushMsgId and preload are not included.
        return "BaseBean [id=" + id + ", localId=" + localId + ", serverId=" + serverId + ", modifyTime=" + modifyTime + ", flags=0x" + Integer.toHexString(flags) + "]";
    }

    /**
     * 各种操作的状态码
     */
    public static class OperationCode {
        /**
         * Five distinct codes from 0 to 4; SyncJobBean.Operation extends this class and adds 5.
         */
        public static final int SYNCED = 0; // 已同步
        public static final int ADD = 1; // 添加
        public static final int MODIFY = 2; // 修改
        public static final int DELETE = 3; // 删除
        public static final int FAILED = 4; // 失败
    }
}
