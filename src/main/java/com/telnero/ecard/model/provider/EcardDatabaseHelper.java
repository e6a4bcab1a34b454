/*
 * Keeps one SQLiteOpenHelper per account client id, each backed by its own database file. It
 * exposes insert, update, delete, query, raw SQL and transaction calls through the DatabaseWrapper
 * interface. A new file gets its whole schema in onCreate, while onUpgrade falls through the
 * version steps 13 to 20 to reach version 21. Message tables are created lazily, one per
 * conversation type and media type, together with triggers that keep the conversations summary
 * rows and message_attachments in step with inserts and deletes. Every wrapper call first runs
 * ensureDatabaseOpen, which reopens the shared handle or, when no account is logged in, closes it
 * so the call does nothing and returns 0, -1 or null.
 */
package com.telnero.ecard.model.provider;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.database.sqlite.SQLiteStatement;
import android.text.TextUtils;

import com.telnero.ecard.R;
import com.telnero.ecard.framework.util.Logger;
import com.telnero.ecard.model.login.LoginModel;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;

/**
 * Each instance is bound to the one database file named in its constructor. Because the
 * constructor is private, instances come only from the static getInstance methods.
 */
public class EcardDatabaseHelper extends SQLiteOpenHelper implements DatabaseWrapper {
  private static final String TAG = EcardDatabaseHelper.class.getSimpleName();
  private static EcardDatabaseHelper instance = null;

  public static final Object lock = new Object();

  /**
   * Handle that every wrapper method works through. It is set from the callback argument in
   * onCreate, onUpgrade and onDowngrade, opened lazily by ensureDatabaseOpen and set to null by
   * closeDatabase. A null or closed handle makes the wrapper methods return without touching any
   * file.
   */
  private SQLiteDatabase database;
  /**
   * Cache of helpers keyed by client id, so repeated getInstance calls for the same account share
   * one helper and one handle. It is only read and written inside the synchronized static methods.
   * No method in this class removes entries, and the empty-id error helper is never stored here.
   */
  private static HashMap<String, EcardDatabaseHelper> helpers = new HashMap<>();
  /**
   * Used to read default setting values from resources and to look up the logged-in account on
   * every ensureDatabaseOpen call.
   */
  private Context context;
  private String databaseName;

  private EcardDatabaseHelper(Context context, String databaseName) {
    // Schema version 21 with no cursor factory. SQLiteOpenHelper calls onCreate for a new file,
    // onUpgrade when the file is older and onDowngrade when it is newer.
    super(context, databaseName, null, 21);
    this.databaseName = databaseName;
    this.context = context;
    Logger.info(TAG, "mCurrentDatabaseName = " + this.databaseName);
  }

  /**
   * Resolves the helper for the account that is logged in at the time of the call, so the result
   * changes when the account changes. With no client id, the call goes on to the error database
   * described in initDatabaseHelper.
   */
  public static EcardDatabaseHelper getInstance(Context context) {
    return getInstance(context, LoginModel.getAccountInfo(context).getClientId());
  }

  /**
   * The fast path returns the cached helper, and a miss builds one. HashMap accepts a null key, so
   * a null client id simply misses and reaches the empty-id branch of initDatabaseHelper.
   */
  public static synchronized EcardDatabaseHelper getInstance(Context context, String clientId) {
    EcardDatabaseHelper helper = helpers.get(clientId);
    if (helper == null) {
      helper = initDatabaseHelper(context, clientId);
    }
    return helper;
  }

  /**
   * Creates and caches the helper for clientId. Both static entry points are synchronized on the
   * class, so two threads asking for the same new id still end up with one cached helper.
   */
  private static synchronized EcardDatabaseHelper initDatabaseHelper(Context context, String clientId) {
    Logger.debug(TAG, "initDatabaseHelper...clientId = " + clientId);
    EcardDatabaseHelper helper;
    // An empty or null id means there is no account. A new helper over client_error.db is returned
    // and is not put into the map, so every such call builds a separate helper object for that
    // same file.
    if (TextUtils.isEmpty(clientId)) {
      Logger.warning(TAG, "The user already exit the app, you can't handler the database now!");
      helper = new EcardDatabaseHelper(context, "client_error.db");
    } else {
      // Looks the id up again before creating a helper, so an existing entry is reused rather than
      // replaced.
      helper = helpers.get(clientId);
      if (helper == null) {
        String currentDatabaseName = buildDatabaseName(clientId);
        helper = new EcardDatabaseHelper(context, currentDatabaseName);
        helpers.put(clientId, helper);
      }
      Logger.debug(TAG, "initDatabaseHelper...helper = " + helper);
    }
    return helper;

  }

  /**
   * Gives one file per account; for example, client id 42 gives client_42.db. The id goes into the
   * name unchanged.
   */
  public static String buildDatabaseName(String clientId) {
    return "client_" + clientId + ".db";
  }

  @Override
  public synchronized void close(){
    super.close();

  }

  /**
   * Closes only the handle in the database field and clears it, so the next wrapper call with a
   * logged-in account reopens the file through getWritableDatabase. A second call, or a call on a
   * helper that was never opened, does nothing.
   */
  public void closeDatabase(){
    if(database != null && database.isOpen()){
      database.close();
      database = null;
    }
  }



  /**
   * Creates the settings table and fills it with one row per setting, taking each default from an
   * integer resource. It uses the database field directly, so it must run after onCreate has
   * stored the handle. Values are bound as text but land in an INTEGER column, where SQLite's
   * integer affinity stores numeric text such as "1" as the number 1.
   */
  public void createSettingsTable(){
    Logger.debug("test", "onCreate");
    database.execSQL(
        "CREATE TABLE settings ( _id INTEGER PRIMARY KEY AUTOINCREMENT, name TEXT, value INTEGER)");
    // The inserts share a transaction nested inside the one SQLiteOpenHelper opens around
    // onCreate. If any bind or execute throws, endTransaction runs without
    // setTransactionSuccessful, and the surrounding creation fails with it.
    database.beginTransaction();
    SQLiteStatement compileStatement = null;
    try {
      // 同步设置
      compileStatement =
          database
              .compileStatement("INSERT INTO settings(name,value) VALUES(?,?);");
      // One compiled INSERT is reused, and each bindIntegerSetting call rebinds both parameters
      // and executes. The rows get _id values in the order of these calls, starting at 1 in a new
      // table.
      bindIntegerSetting(compileStatement, "PosLocation", R.integer.pos_location);
      bindIntegerSetting(compileStatement, "AutoSyncFrequency",
          R.integer.auto_sync_frequency);

      // 网络设置
      bindIntegerSetting(compileStatement, "NetMode", R.integer.net_mode);

      // 数据同步设置
      bindIntegerSetting(compileStatement, "MySelfSync", R.integer.myself_sync);
      bindIntegerSetting(compileStatement, "ContactCardSync",
          R.integer.contactcard_sync);
      bindIntegerSetting(compileStatement, "CalendarSync", R.integer.calendar_sync);
      bindIntegerSetting(compileStatement, "CardPackageSync",
          R.integer.cardpackage_sync);

      // 全局搜索设置
      bindIntegerSetting(compileStatement, "FullSearch", R.integer.global_search);

      // 消息提醒（好友动态）
      bindIntegerSetting(compileStatement, "NotifiFriend", R.integer.notififriend);
      bindIntegerSetting(compileStatement, "NotifiFriendCardUpdate",
          R.integer.notififriendcardupdate);
      bindIntegerSetting(compileStatement, "NotifiFriendAdd",
          R.integer.notififriendadd);

      // 消息提醒（即时消息）
      bindIntegerSetting(compileStatement, "NotifiIM", R.integer.notifiim);

      // 消息提醒（日程）
      bindIntegerSetting(compileStatement, "NotifiCalendar", R.integer.notificalendar);

      // 消息提醒（系统推送）
      bindIntegerSetting(compileStatement, "NotifiPushAdvisory", R.integer.notifipushadvisory);
      bindIntegerSetting(compileStatement, "NotifiPushAadver", R.integer.notifipushaadver);

      // 隐私（允许匿名向我交换名片）
      bindIntegerSetting(compileStatement, "ShareAnonymous", R.integer.shareanonymous);

      // 隐私（不允许任何人留名片给我）
      bindIntegerSetting(compileStatement, "NoAnyoneExchangCards", R.integer.noanyoneexchangcards);

      // 隐私（显示免打扰上线）
      bindIntegerSetting(compileStatement, "OrangeShowNotDisturb",R.integer.orangeshownotdisturb);

      // 消息提醒（好友评论通知）
      bindIntegerSetting(compileStatement, "orangeshowcommentnotifi",R.integer.orangeshowcommentnotifi);
      // Success is marked only after every row was inserted, so the settings rows are stored all
      // or nothing.
      database.setTransactionSuccessful();
    } finally {
      // The transaction ends before the statement is closed. The statement is closed even when an
      // insert failed, and the null check covers a failure in compileStatement itself.
      database.endTransaction();
      if (compileStatement != null) {
        compileStatement.close();
      }
    }
  }


  /**
   * A single CREATE TABLE with no indexes, run directly on the database field like
   * createSettingsTable, so it is only usable while onCreate has stored the handle.
   */
  public void createCardHistoryTable(){
    Logger.debug(
        "test", "onCreate");
    database.execSQL(
        "CREATE TABLE card_history ( _id INTEGER PRIMARY KEY AUTOINCREMENT, card_id TEXT, newvcard TEXT, oldvcard TEXT, updatatipe TEXT, createtime INTEGER)");
  }

  /**
   * Created the same way as the card history table, directly on the database field during
   * onCreate.
   */
  public void createCardExchangeHistoryTable(){
    Logger.debug(
        "test", "onCreate");
    database.execSQL(
        "CREATE TABLE card_exchange_history ( _id INTEGER PRIMARY KEY AUTOINCREMENT, cardid TEXT, fcard TEXT, username TEXT, fname TEXT, "+
            "uavar TEXT, favar TEXT, exchange_content TEXT, cftime INTEGER, createtime INTEGER)");
  }

  /**
   * Builds the full version 21 schema for a new file. The first seven tables are made through
   * helpers that use the database field or the execSQL wrapper, and the rest through db.execSQL
   * directly. Message tables are not created here: getMessageTableName makes each one the first
   * time it is asked for.
   */
  @Override
  public void onCreate(SQLiteDatabase db) {
    Logger.info(TAG, "onCreate db = " + db);
    // Must come first, because the helpers below go through the database field. Since this handle
    // is already open, ensureDatabaseOpen makes no getWritableDatabase call, which
    // SQLiteOpenHelper refuses while it is running onCreate. The wrapper-based helpers also need a
    // logged-in account, because ensureDatabaseOpen closes the handle when the client id is empty.
    database = db;
    // files, locations, conversations and message_attachments are built with createTable followed
    // by ALTER TABLE calls, so each column is added by its own statement through execSQL.
    createFilesTable();
    createLocationsTable();
    createConversationsTable();
    createMessageAttachmentsTable();
    createSettingsTable();
    createCardHistoryTable();
    createCardExchangeHistoryTable();

    //名片主表
    String card = "CREATE TABLE card (\n" +
        "card_id  INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL,\n" +
        "uuid  TEXT NOT NULL,\n" +
        "server_id  TEXT NULL,\n" +
        "client_id  TEXT NULL,\n" +
        "name  TEXT NULL,\n" +
        "english_name  TEXT NULL,\n" +
        "name_caption  TEXT NULL,\n" +
        "english_name_caption TEXT NULL,\n" +
        "self  INTEGER,\n" +
        "front_id  INTEGER NULL,\n" +
        "friend  INTEGER,\n" +
        "vip  INTEGER,\n" +
        "state  INTEGER,\n" +
        "name_pinyin  TEXT NULL,\n" +
        "create_time  TEXT NULL,\n" +
        "exchange_time  INTEGER NULL,\n" +
        "exchange_pos  TEXT NULL,\n" +
        "exchange_info  TEXT NULL,\n" +
        "sort_time TEXT NULL,\n" +
        "default_identity INTEGER NULL,\n" +
        "identity_name TEXT NULL,\n" +
        "head_icon TEXT NULL,\n" +
        "background TEXT NULL,\n" +
        "identification INTEGER NULL,\n" +
        "signature TEXT NULL,\n" +
        "mutual_friend INTEGER NULL,\n" +
        "shared INTEGER NULL,\n" +
        "shared_money TEXT NULL,\n" +
        "handle_state TEXT NULL,\n" +
        "fail_reason TEXT NULL,\n" +
        "weibo TEXT NULL,\n" +
        "micromsg TEXT NULL,\n" +
        "birthday INTEGER NULL,\n" +
        "modify_time INTEGER NULL,\n" +
        "industry TEXT NULL,\n" +
        "card_type TEXT NULL,\n" +
        "card_from TEXT NULL,\n" +
        "image_url TEXT NULL,\n" +
        "thumbnail_url TEXT NULL,\n" +
        "special_flag TEXT NULL,\n" +
        "longitude TEXT NULL,\n" +
        "latitude TEXT NULL,\n" +
        "scanner_id TEXT NULL,\n" +
        "batch_id TEXT NULL,\n" +
        "origin TEXT NULL,\n" +
        "update_fields TEXT NULL,\n" +
        "service TEXT NULL,\n" +
        "update_time TEXT NULL,\n" +
        "key TEXT NULL,\n" +
        "key_timestamp TEXT NULL,\n" +
        "deadline TEXT NULL,\n" +
        "handle_mark TEXT NULL,\n" +
        "exchange_city TEXT NULL,\n" +
        "exchange_address TEXT NULL,\n" +
        "template_id TEXT NULL,\n" +
        "imid TEXT NULL,\n" +
        "update_flag INTEGER NULL,\n" +
        "new_flag INTEGER NULL,\n" +
        "exchid TEXT NULL,\n" +
        "source_uuid TEXT NULL,\n" +
        "card_public TEXT NULL,\n" +
        "certifcation INTEGER NULL,\n" +
        "privateset TEXT NULL,\n" +
        "cardres TEXT NULL,\n" +
        "markpoint TEXT NULL,\n" +
        "source TEXT NULL,\n" +
        "sorting INTEGER NULL,\n" +
        "page_update_status INTEGER NULL,\n" +//0 服务器上的名片 1 本地编辑名片 2 删除名片 3名片识别页面改动
        "showbtn INTEGER NULL,\n" +
        "ocr_result INTEGER NULL,\n" +
        "change_card_type INTEGER NULL,\n" +
        "record_update_status INTEGER NULL)\n" +
        ";\n\n";
    // The card table already includes showbtn, ocr_result, change_card_type and
    // record_update_status, the columns onUpgrade adds to older files, so new and upgraded files
    // both end with those columns. A column added later has to go both here and into a new
    // onUpgrade case.
    db.execSQL(card);

    //名片字段表
    String field = "CREATE TABLE field (\n" +
        "field_id  INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL,\n" +
        "card_id  INTEGER NOT NULL,\n" +
        "company_id INTEGER TEXT NULL,\n" +
        "caption  TEXT NULL,\n" +
        "value  TEXT NULL,\n" +
        "custom  INTEGER NOT NULL,\n" +
        "idx  INTERGER NOT NULL,\n" +
        "type  INTERGER NOT NULL,\n" +
        "change  INTERGER NOT NULL,\n" +
        "input  INTERGER NOT NULL\n" +
        ")\n" +
        ";\n\n";
    // Under SQLite's affinity rules, a declared type containing INT gets integer affinity, so
    // company_id, idx, type, change and input all behave as integer columns. custom, idx, type,
    // change and input are NOT NULL with no default, so every insert must supply them.
    db.execSQL(field);

    //创建索引
    String sort_index = "CREATE INDEX \"main\".\"idx_sort_time\"\n" +
        "ON \"card\" (\"sort_time\" ASC);\n";
    // Ascending indexes on sort_time and name_pinyin serve queries on card that order or filter by
    // these columns.
    db.execSQL(sort_index);

    String name_pinyin_index = "CREATE INDEX \"main\".\"idx_name_pinyin\"\n" +
        "ON \"card\" (\"name_pinyin\" ASC);\n";
    db.execSQL(name_pinyin_index);

    //名片备注表
    db.execSQL("CREATE TABLE \"main\".\"contact_remarks\" (\n" +
        "_id  INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL,\n" +
        "server_id  INTEGER,\n" +
        "card_id  INTEGER,\n" +
        "remark_date  INTEGER,\n" +
        "content  TEXT,\n" +
        "alarm_time INTEGER,\n" +
        "cycle INTEGER,\n" +
        "userid INTEGER,\n" +
        "modify_time INTEGER,\n" +
        "type INTEGER,\n" +
        "vcardid TEXT,\n" +
        "status INTEGER DEFAULT 0,\n" +
        "starttime  INTEGER,\n" +
        "tag  INTEGER\n" +
        ");\n");

    String idx_remark_server_id = "CREATE UNIQUE INDEX \"main\".\"idx_remark_server_id\"\n" +
        "ON \"contact_remarks\" (\"server_id\" ASC);\n";
    // Unique on server_id, so a second remark with the same server_id is rejected; through the
    // insert wrapper, which uses CONFLICT_IGNORE, it is skipped silently. SQLite lets several rows
    // hold NULL in a unique index, so remarks without a server_id are not limited.
    db.execSQL(idx_remark_server_id);

    //名片扩展表
    String extends_card = "CREATE TABLE \"main\".\"card_extends\" (\n" +
        "\"_id\"  INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL,\n" +
        "\"server_id\"  TEXT,\n" +
        "\"card_id\"  INTEGER,\n" +
        "\"mime_type\"  INTEGER,\n" +
        "\"title\"  TEXT,\n" +
        "\"url\"  TEXT,\n" +
        "\"thumbnail_url\"  TEXT,\n" +
        "\"modify_time\"  INTEGER,\n" +
        "\"state\"  INTEGER,\n" +
        "\"content\"  TEXT,\n" +
        "\"sort\"  INTEGER\n" +
        ")\n" +
        ";\n";
    db.execSQL(extends_card);

    //新名片扩展表
    String extends_card_new = "CREATE TABLE \"main\".\"card_extends_new\" (\n" +
        "\"_id\"  INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL,\n" +
        "\"server_id\"  TEXT,\n" +
        "\"card_id\"  INTEGER,\n" +
        "\"mime_type\"  INTEGER,\n" +
        "\"extenddetailid\"  INTEGER,\n" +
        "\"title\"  TEXT,\n" +
        "\"respath\"  TEXT,\n" +
        "\"localpath\"  TEXT,\n" +
        "\"smallpath\"  TEXT,\n" +
        "\"modify_time\"  INTEGER,\n" +
        "\"state\"  INTEGER,\n" +
        "\"content\"  TEXT,\n" +
        "\"sort\"  INTEGER,\n" +
        "\"status\"  INTEGER,\n" +
        "\"width\"  TEXT,\n" +
        "\"height\"  TEXT\n)\n" +
        ";\n";
    db.execSQL(extends_card_new);

    //名片分组
    db.execSQL("CREATE TABLE \"main\".\"card_groups\" (\n" +
        "\"_id\"  INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL,\n" +
        "\"group_name\"  TEXT,\n" +
        "\"server_id\"  TEXT,\n" +
        "\"sorting\"  INTEGER,\n" +
        "\"modify_time\"  INTEGER,\n" +
        "\"state\"  INTEGER,\n" +
        "\"numcards\"  INTEGER\n" +
        ");\n");

    //分组数据
    db.execSQL("CREATE TABLE \"main\".\"group_data\" (\n" +
        "\"_id\"  INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL,\n" +
        "\"group_id\"  INTEGER,\n" +
        "\"card_id\"  INTEGER,\n" +
        "\"vcard_id\"  TEXT,\n" +
        "\"modify_time\"  INTEGER,\n" +
        "\"state\"  INTEGER\n" +
        ")\n" +
        ";\n");

    String idx_group_data_group_card = "CREATE UNIQUE INDEX \"main\".\"idx_group_data_group_card\"\n" +
        "ON \"group_data\" (\"group_id\" , \"card_id\");\n";
    // The pair (group_id, card_id) must be unique, so a card can appear in a given group only
    // once, while the same card may belong to many groups.
    db.execSQL(idx_group_data_group_card);

    //消息同步
    db.execSQL("CREATE TABLE \"main\".sync_job (\n" +
        "_id INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL,\n" +
        "job_type  INTEGER,\n" +
        "job_id  TEXT,\n" +
        "job_server_id  TEXT,\n" +
        "job_operation  INTEGER,\n" +
        "time_stamp  INTEGER,\n" +
        "preserved1  TEXT,\n" +
        "preserved2  TEXT\n" +
        ");\n");

    // card_exchange declares no primary key, so rows are told apart only by SQLite's implicit
    // rowid, and duplicate rows are allowed.
    db.execSQL("CREATE TABLE \"main\".card_exchange (\n" +
        "vcard_id  TEXT,\n" +
        "client_id  TEXT,\n" +
        "create_time INTEGER" +
        ");\n");

    // 数字钱包Card表
    String createCard = "create table wallet (_id integer primary key autoincrement,"
        + "client_id text not null," + "id text," + "server_id text," + "name text,"
        + "sort_in_all integer," + "is_delete integer," + "synced integer,"
        + "front_img_url text," + "back_img_url text," + "modifedtime text);";

    // wallet rows require client_id, and an insert without it breaks the NOT NULL constraint.
    db.execSQL(createCard);

      // 数字钱包同步时间戳表
      String createCardTimeStamp = "create table wallet_synctimestamp (_id integer primary key autoincrement," +
              "client_id text not null," +
              "timestamp text not null);";

      // Both client_id and timestamp are NOT NULL, so each row must carry a client id and a
      // timestamp text.
      db.execSQL(createCardTimeStamp);

    // 数字卡包
    String createFunctionCard = "create table if not exists functioncard (_id integer primary key autoincrement,"
        + "card_id integer," //服务器返回的id
        + "localcardid text," //客户端生成的uuid
        + "module integer," //数字卡包标志，0是门禁ID、会员卡、考勤工作牌

        + "card_created_mode integer,"//0是数字钱包的卡，即正反面卡片，1是门禁ID的数字钱包卡、2是会员卡/考勤工作牌的数字钱包卡
        + "template_id text,"//提供给数字卡包模板编号
        + "rule_id text," //提供给数字卡包模板要素信息
        //front_img_icon会因正面按钮、主机码读卡、门禁ID等业务逻辑，进行存储不同的数据，例如正面按钮存储一张正面图，主机码读卡存数字卡包的图标，门禁ID存储APPlet原始图片
        //同理back_img_icon存储反面图片，会因正面按钮、主机码读卡、门禁ID等业务逻辑，进行存储不同的数据
        + "front_img_icon text," // 有封面时封面图片，无封面图片时存储图标
        + "back_img_icon text,"
        //以下是服务器返回的字段
        + "card_name text,"
        + "card_category text,"
        + "card_num text,"
        + "last_four_num text,"//用于在门禁ID中存储卡id
        + "user_name text,"

        + "card_password text,"
        + "period_validity text,"
        + "bar_code_path text,"

        + "is_commonly_used_card integer,"
        + "common_used_card_time text," //设置为常用卡片的时间
        + "is_certification integer," //没有默认为0
        + "is_account_information integer," // “1”为含充值类（充值按钮开启，账户余额显示），即值为1是带有底部充值按钮，值为“0”，表示不带有底部充值按钮

        + "function_card_type text,"
        + "create_time text,"
        + "lastuse_time text,"
        + "phone text,"
        + "validswipecard integer,"
        + "card_balance text,"
        + "card_score text,"
        + "check_in_time text,"
        + "card_level text,"
        + "consumption_ament text,"
        + "safe_code text,"
        + "email text,"
        + "email_pwd text,"
        + "card_bill text,"
        + "is_cancelled integer,"
        + "is_default integer,"//默认卡
        + "state integer,"
        + "apply_id text," //申请ID
        + "mileage text,"//航空里程
        + "leg text,"//航空航段
        + "monthexpiredeile text,"
        + "yearexpiredmile text,"
        + "upmile text," //(本月消耗)
        + "uptotalmile text,"//(累计里程)
        + "uptotalleg text,"
        + "upleg text,"//(累计航段)

        + "integral integer,"//会员积分
        + "monthexpiredintegral integer,"
        + "thmonexpiredintegral integer,"//下月过期积分
        + "yearexpiredintegral integer,"
        + "thmonexpiredmile text,"//下月过期里程
        + "upintegral integer,"
        + "uptotalintegral integer,"

        + "gatherstate integer,"//最新卡包一体化标签
        + "extendmodifytime text,"//同步extendmodifytime
        + "merchant_url text," //商户链接
        + "tempupdatehints integer," //是否暂时不更新此卡提示
        + "panId text,"
        + "pan text,"
        + "issuerName text,"//发卡方名称
        + "panStatus text,"
        + "deviceid text,"
        + "modify_time text,"
        + "hasedit text"
        + ");";

    // IF NOT EXISTS makes this statement harmless when functioncard is already present. The same
    // column list is repeated in onUpgrade case 18 and has to be kept identical to it, so new and
    // upgraded files share one layout.
    db.execSQL(createFunctionCard);

    //日程表
    String schedule = "create table schedule "
        + "(_id integer primary key autoincrement"
        + ",server_id text"
        + ",content  TEXT"
        + ",title  TEXT"
        + ",start_time  INTEGER"
        + ",end_time  INTEGER"
        + ",remind_time  TEXT"
        + ",repeat_time  INTEGER"
        + ",status  INTEGER"
        + ",address  TEXT"
        + ",longitude  TEXT"
        + ",latitude  TEXT"
        + ",create_time text"
        + ",modify_time text"
        + ",is_start  INTEGER"
        + ",is_allday  INTEGER"
        + ",schedule_from TEXT"
        + ",flight_id TEXT"
        + ",schedule_info TEXT"
        + ",state integer"
        + ",client_id text"
        + ");";
    // schedule, calendar and schedule_contact are also created in onUpgrade case 17 with the same
    // SQL, so a change to one copy needs the matching change in the other.
    db.execSQL(schedule);

    //手机本地日程表
    String calendarTable = "CREATE TABLE \"main\".\"calendar\" (\n"
        + "id INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL,"
        + "calendarId TEXT,"
        + "title TEXT,"
        + "startTime TEXT,"
        + "endTime TEXT,"
        + "description TEXT,"
        + "eventTimezone TEXT,"
        + "remindTime TEXT,"
        + "allDay TEXT,"			// true : 全天时间false
        // ：具体时间
        + "attendees TEXT,"			// 其他联系人信息：　第一个为发送人信息，以/分格
        + "recurrenceRule TEXT,"		// 日程重复规则
        + "duration TEXT,"			// 重复持续时间
        + "diaplayname TEXT,"		// 发件人联系人名称
        + "location TEXT"
        + ");";
    db.execSQL(calendarTable);

    //日程中联系人电子表
    String scheduleContact = "CREATE TABLE \"main\".\"schedule_contact\" (\n"
        +	"_id INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL,"
        +	"schedule_uuid TEXT,"	//日程表中schedule_uuid字段
        +	"vcard_id TEXT,"			//联系人名片的vcard_id
        +	"operation TEXT,"			//插入｜删除｜更新
        +	"status INTEGER,"		//状态
        +	"modify_time INTEGER,"	//修改时间
        +	"name TEXT,"			//姓名
        +	"email TEXT"			//电子邮箱
        + 	");";
    db.execSQL(scheduleContact);

    // 创建联系人与公司位置的映射关系表
    createContactsMapTable();
  }

  /**
   * Overriding this without calling super avoids SQLiteOpenHelper's default, which throws on a
   * downgrade. The newer file is kept as it is, and only its handle is stored for the wrapper
   * methods.
   */
  @Override
  public void onDowngrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    this.database = db;
  }

  /**
   * The cases have no break, so execution enters at the old version and runs every later step down
   * to case 20. For example, oldVersion 18 creates functioncard, then adds
   * card.record_update_status, then functioncard.hasedit. An oldVersion below 13 matches no case,
   * so nothing changes, while SQLiteOpenHelper still marks the file as version 21.
   */
  @Override
  public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    // Stored first so that execSQL and the column helpers reuse this open handle instead of
    // calling getWritableDatabase from inside the upgrade.
    this.database = db;
    Logger.error(TAG, "onUpgrade oldVersion: " + oldVersion + "newVersion: " + newVersion);
    switch (oldVersion) {
      case 13:
        addCardShowbtnColumn();
      case 14:
        addCardOcrResultColumn();
      case 15:
        addConversationsFromUuidColumn();
        addMessagesFromUuidColumn();
      case 16:
        addCardChangeCardTypeColumn();
      // Files at version 17 gain the schedule, calendar and schedule_contact tables. These CREATE
      // TABLE statements have no IF NOT EXISTS and no try/catch, so a failure here propagates out
      // of onUpgrade, unlike the column steps.
      case 17:
        // 日程表
        String schedule1 = "create table schedule "
            + "(_id integer primary key autoincrement"
            + ",server_id text"
            + ",content  TEXT"
            + ",title  TEXT"
            + ",start_time  INTEGER"
            + ",end_time  INTEGER"
            + ",remind_time  TEXT"
            + ",repeat_time  INTEGER"
            + ",status  INTEGER"
            + ",address  TEXT"
            + ",longitude  TEXT"
            + ",latitude  TEXT"
            + ",create_time text"
            + ",modify_time text"
            + ",is_start  INTEGER"
            + ",is_allday  INTEGER"
            + ",schedule_from TEXT"
            + ",flight_id TEXT"
            + ",schedule_info TEXT"
            + ",state integer"
            + ",client_id text"
            + ");";
        execSQL(schedule1);

        //手机本地日程表
        String calendarTable = "CREATE TABLE \"main\".\"calendar\" (\n"
            + "id INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL,"
            + "calendarId TEXT,"
            + "title TEXT,"
            + "startTime TEXT,"
            + "endTime TEXT,"
            + "description TEXT,"
            + "eventTimezone TEXT,"
            + "remindTime TEXT,"
            + "allDay TEXT,"			// true : 全天时间false
            // ：具体时间
            + "attendees TEXT,"			// 其他联系人信息：　第一个为发送人信息，以/分格
            + "recurrenceRule TEXT,"		// 日程重复规则
            + "duration TEXT,"			// 重复持续时间
            + "diaplayname TEXT,"		// 发件人联系人名称
            + "location TEXT"
            + ");";
        execSQL(calendarTable);

        //日程中联系人电子表
        String scheduleContact = "CREATE TABLE \"main\".\"schedule_contact\" (\n"
            +	"_id INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL,"
            +	"schedule_uuid TEXT," 	//日程表中schedule_uuid字段
            +	"vcard_id TEXT,"			//联系人名片的vcard_id
            +	"operation TEXT,"			//插入｜删除｜更新
            +	"status INTEGER,"		//状态
            +	"modify_time INTEGER,"	//修改时间
            +	"name TEXT,"				//姓名
            +	"email TEXT"				//电子邮箱
            + 	");";
        execSQL(scheduleContact);
      // functioncard is created with hasedit already in its column list. When case 20 then adds
      // hasedit, the ALTER fails, and addFunctionCardHasEditColumn only prints the stack trace.
      case 18:
        String createFunctionCard = "create table if not exists functioncard (_id integer primary key autoincrement,"
            + "card_id integer," //服务器返回的id
            + "localcardid text," //客户端生成的uuid
            + "module integer," //数字卡包标志，0是门禁ID、会员卡、考勤工作牌

            + "card_created_mode integer,"//0是数字钱包的卡，即正反面卡片，1是门禁ID的数字钱包卡、2是会员卡/考勤工作牌的数字钱包卡
            + "template_id text,"//提供给数字卡包模板编号
            + "rule_id text," //提供给数字卡包模板要素信息
            + "front_img_icon text," //有封面时封面图片，无封面图片时存储图标
            + "back_img_icon text,"
            //以下是服务器返回的字段
            + "card_name text,"
            + "card_category text,"
            + "card_num text,"
            + "last_four_num text,"//用于在门禁ID中存储卡id
            + "user_name text,"

            + "card_password text,"
            + "period_validity text,"
            + "bar_code_path text,"

            + "is_commonly_used_card integer,"
            + "common_used_card_time text,"//设置为常用卡片的时间
            + "is_certification integer,"//没有默认为0
            + "is_account_information integer,"// “1”为含充值类（充值按钮开启，账户余额显示），即值为1是带有底部充值按钮，值为“0”，表示不带有底部充值按钮

            + "function_card_type text,"
            + "create_time text,"
            + "lastuse_time text,"
            + "phone text,"
            + "validswipecard integer,"
            + "card_balance text,"
            + "card_score text,"
            + "check_in_time text,"
            + "card_level text,"
            + "consumption_ament text,"
            + "safe_code text,"
            + "email text,"
            + "email_pwd text,"
            + "card_bill text,"
            + "is_cancelled integer,"
            + "is_default integer,"//默认卡
            + "state integer,"
            + "apply_id text,"//申请ID
            + "mileage text,"//航空里程
            + "leg text,"//航空航段
            + "monthexpiredeile text,"
            + "yearexpiredmile text,"
            + "upmile text,"//(本月消耗)
            + "uptotalmile text,"//(累计里程)
            + "uptotalleg text,"
            + "upleg text,"//(累计航段)

            + "integral integer,"//会员积分
            + "monthexpiredintegral integer,"
            + "thmonexpiredintegral integer,"//下月过期积分
            + "yearexpiredintegral integer,"
            + "thmonexpiredmile text,"//下月过期里程
            + "upintegral integer,"
            + "uptotalintegral integer,"

            + "gatherstate integer,"//最新卡包一体化标签
            + "extendmodifytime text,"//同步extendmodifytime
            + "merchant_url text,"//商户链接
            + "tempupdatehints integer,"//是否暂时不更新此卡提示
            + "panId text,"
            + "pan text,"
            + "issuerName text,"//发卡方名称
            + "panStatus text,"
            + "deviceid text,"
            + "modify_time text,"
            + "hasedit text"
            +");";

        execSQL(createFunctionCard);
      // Adds record_update_status to card as INTEGER DEFAULT 0, so existing cards read 0.
      case 19:
        addCardRecordUpdateStatusColumn();
      // This is the last step. A new schema version needs a case for 21 after this one and a
      // higher number passed to the constructor.
      case 20:
        addFunctionCardHasEditColumn();
    }
  }

  /**
   * Each single-column step catches any exception, such as SQLite's duplicate-column error when
   * the column already exists, prints it and lets the remaining upgrade steps run.
   */
  private void addCardShowbtnColumn() {
    try {
      addIntegerColumns("card", "showbtn");
    } catch (Exception e) {
      e.printStackTrace();
    }

  }

  private void addCardOcrResultColumn() {
    try {
      addIntegerColumns("card", "ocr_result");
    } catch (Exception e) {
      e.printStackTrace();
    }
  }

  private void addCardRecordUpdateStatusColumn() {
    try {
      addIntegerColumns("card", "record_update_status");
    } catch (Exception e) {
      e.printStackTrace();
    }
  }

  /**
   * Adds hasedit as TEXT with no default, the same type it has in the functioncard CREATE TABLE.
   */
  private void addFunctionCardHasEditColumn() {
    try {
      addTextColumns("functioncard", "hasedit");
    } catch (Exception e) {
      e.printStackTrace();
    }
  }

  /**
   * Adds fromuuid to conversations, the column createConversationsTable already gives new files.
   */
  private void addConversationsFromUuidColumn() {
    try {
      addTextColumns("conversations", "fromuuid");
    } catch (Exception e) {
      e.printStackTrace();
    }
  }

  /**
   * Adds fromuuid to a table named messages and then to every table whose name starts with
   * messages_, which are the per-type tables made by getMessageTableName. Each ALTER has its own
   * try/catch, so a table that already has the column, or does not exist, does not stop the
   * others.
   */
  private void addMessagesFromUuidColumn(){
    try{
      addTextColumns("messages", "fromuuid");
    } catch (Exception e){
      e.printStackTrace();
    }
    // Table names are collected and the cursor is closed before any ALTER runs, so no schema
    // change happens while the sqlite_master cursor is still open.
    List<String> messageTables = new ArrayList<>();
    Cursor cursor = null;
    try {
      // In LIKE, an underscore matches any single character. The backslash escape makes it
      // literal, so messages_5_text matches while a name such as messagesX does not.
      cursor = rawQuery("SELECT name FROM sqlite_master WHERE type = 'table' AND name LIKE 'messages\\_%' ESCAPE '\\'", null);
      // rawQuery returns null when there is no open handle, and the null check then ends the loop
      // with an empty list.
      while (cursor != null && cursor.moveToNext()) {
        messageTables.add(cursor.getString(0));
      }
    } catch (Exception e) {
      e.printStackTrace();
    } finally {
      if (cursor != null) {
        cursor.close();
      }
    }
    for (String messageTable : messageTables) {
      try {
        addTextColumns(messageTable, "fromuuid");
      } catch (Exception e) {
        e.printStackTrace();
      }
    }
  }



  private void addCardChangeCardTypeColumn() {
    try {
      addIntegerColumns("card", "change_card_type");
    } catch (Exception e) {
      e.printStackTrace();
    }
  }


  /**
   * Creates a table holding only the autoincrement _id key plus one TEXT UNIQUE column per name in
   * idColumns; every other column is added afterwards by the add*Columns helpers. IF NOT EXISTS
   * makes a second call for the same table do nothing. For example, createTable("locations",
   * "address") gives _id and address, and a second row with the same address is refused.
   */
  private void createTable(String table, String... idColumns) {
    StringBuilder sql = new StringBuilder();
    sql.append(" CREATE TABLE IF NOT EXISTS ").append(table);
    sql.append(" ( _id INTEGER PRIMARY KEY AUTOINCREMENT ");
    if (idColumns != null) {
      for (String column : idColumns) {
        sql.append(", ").append(column).append(" TEXT UNIQUE ");
      }
    }
    sql.append(") ");
    execSQL(sql.toString());
  }

  /**
   * Counts sqlite_master rows of type table with the trimmed name, and a count above 0 means the
   * table exists. Returns false for a null name and for any exception. A null cursor from rawQuery
   * also gives false, because moveToNext then throws inside the try and is caught.
   */
  private boolean isTableExist(String table) {
    boolean exist = false;
    if (table == null) {
      return false;
    }

    Cursor cursor = null;
    try {
      String sql = "SELECT count(*) FROM sqlite_master WHERE type = 'table' AND name = ?; ";
      cursor = rawQuery(sql, new String[]{table.trim()});
      if (cursor.moveToNext()) {
        int count = cursor.getInt(0);
        if (count > 0) {
          exist = true;
        }
      }
    } catch (Exception e) {
      Logger.debug(TAG, "isTabbleExist:" + table, e);
    } finally {
      if (cursor != null) {
        cursor.close();
      }
    }
    return exist;
  }

  /**
   * Adds each named column as TEXT with no default, one ALTER TABLE per column through execSQL.
   * Table and column names are concatenated into the SQL, so they must be plain identifiers.
   * SQLite rejects adding a column that already exists, and that exception propagates to the
   * caller.
   */
  private void addTextColumns(String table, String... columns) {
    for (String column : columns) {
      String sql = " ALTER TABLE " + table + " ADD COLUMN " + column + " TEXT;";
      execSQL(sql);
    }

  }

  /**
   * Works like addTextColumns but declares INTEGER DEFAULT 0, so existing rows read 0 in the new
   * column instead of NULL.
   */
  private void addIntegerColumns(String table, String... columns) {
    for (String column : columns) {
      String sql = " ALTER TABLE " + table + " ADD COLUMN " + column + " INTEGER  DEFAULT 0 ;";
      execSQL(sql);
    }

  }

  /**
   * LONG is not a SQLite type keyword. Under SQLite's affinity rules, a declared type containing
   * none of INT, CHAR, CLOB, TEXT, BLOB, REAL, FLOA or DOUB gets NUMERIC affinity, and DEFAULT 0
   * fills existing rows.
   */
  private void addLongColumns(String table, String... columns) {
    for (String column : columns) {
      String sql = " ALTER TABLE " + table + " ADD COLUMN " + column + " LONG  DEFAULT 0 ;";
      execSQL(sql);
    }

  }

  /**
   * DOUBLE contains DOUB, so these columns get REAL affinity, and existing rows get 0 as the
   * default.
   */
  private void addDoubleColumns(String table, String... columns) {
    for (String column : columns) {
      String sql = " ALTER TABLE " + table + " ADD COLUMN " + column + " DOUBLE  DEFAULT 0 ;";
      execSQL(sql);
    }

  }

  /**
   * Runs at the start of every wrapper call and decides whether the call may touch the file. It
   * checks the logged-in account, not the client id this helper was created for. With no account
   * it closes and nulls the handle; otherwise a null or closed handle is replaced by
   * getWritableDatabase.
   */
  private void ensureDatabaseOpen() {
    // 无登录用户时关闭数据库
    if(TextUtils.isEmpty(LoginModel.getAccountInfo(context).getClientId())){
      closeDatabase();
    }else{
      // getWritableDatabase may run onCreate or onUpgrade, which set the database field to the
      // same handle that is then assigned here.
      if (database == null) {
        database = getWritableDatabase();
      } else if (!database.isOpen()) {
        database = getWritableDatabase();
      }
    }


  }

  /**
   * With CONFLICT_IGNORE, a row whose new values would break a unique or NOT NULL constraint is
   * left unchanged instead of raising an error, and the other matching rows are still updated.
   * Returns 0, the same value as no match, when no database is open.
   */
  @Override
  public int update(String table, ContentValues values, String whereClause, String[] whereArgs) {
    ensureDatabaseOpen();
    if (database != null && database.isOpen()) {
      return database.updateWithOnConflict(table, values, whereClause, whereArgs,
          SQLiteDatabase.CONFLICT_IGNORE);
    }
    return 0;
  }

  /**
   * Logs the table, clause and arguments before deleting, and Arrays.toString prints "null" when
   * whereArgs is null. Deleting rows from a message table fires its triggers, which remove the
   * matching attachments and refresh the conversation summary.
   */
  @Override
  public int delete(String table, String whereClause, String[] whereArgs) {
    ensureDatabaseOpen();
    Logger.info(TAG, "delete table ： " + table + " , whereClause : " + whereClause + " ,whereArgs : "+ Arrays.toString(whereArgs));
    if (database != null && database.isOpen()) {
      return database.delete(table, whereClause, whereArgs);
    }
    return 0;
  }

  /**
   * CONFLICT_IGNORE skips a row that would break a unique constraint, such as a repeated
   * server_message_id in a message table, instead of throwing. An insert into a message table also
   * fires the trigger that refreshes its conversation row. Returns 0 when no database is open.
   */
  @Override
  public long insert(String table, String nullColumnHack, ContentValues values) {
    ensureDatabaseOpen();
    if (database != null && database.isOpen()) {
      return database.insertWithOnConflict(table, nullColumnHack, values,
          SQLiteDatabase.CONFLICT_IGNORE);
    }
    return 0;
  }

  /**
   * Returns null, not an empty cursor, when no database is open, so callers must check the result
   * before reading it.
   */
  @Override
  public Cursor query(String table, String[] columns, String selection, String[] selectionArgs, String groupBy,
      String having, String orderBy) {
    ensureDatabaseOpen();
    if (database != null && database.isOpen()) {
      return database.query(table, columns, selection, selectionArgs, groupBy,
          having, orderBy);
    }
    return null;
  }

  /**
   * Same as the query above but with a LIMIT clause; for example, "20" returns at most 20 rows. It
   * also returns null when no database is open.
   */
  @Override
  public Cursor query(String table, String[] columns, String selection, String[] selectionArgs, String groupBy,
      String having, String orderBy, String limit) {
    ensureDatabaseOpen();
    if (database != null && database.isOpen()) {
      return database.query(table, columns, selection, selectionArgs, groupBy,
          having, orderBy, limit);
    }
    return null;
  }

  /**
   * Builds the table name from the conversation type and media type; for example, 5 and "text"
   * give messages_5_text. It creates that table with its triggers when the table is missing.
   * mediaType goes into the name unchanged, so it must be valid in an identifier. The name is
   * returned even when no database is open and nothing was created.
   */
  public String getMessageTableName(int conversationType, String mediaType) {
    String messageTableName = "messages_" + conversationType + "_" + mediaType;
    if (!isTableExist(messageTableName)) {
      createMessageTables(conversationType, messageTableName);
      switch (conversationType) {
        default:
          break;

      }
    }
    return messageTableName;
  }


  /**
   * files has no unique column besides _id. Its size, type, status and duration columns are
   * integers defaulting to 0, and width and height are REAL.
   */
  private void createFilesTable() {
    String tableName = "files";
    createTable(tableName);
    addTextColumns(tableName, "file_name", "file_path", "file_url", "mime_type", "thumbnail_path",
        "thumbnail_url", "description");
    addIntegerColumns(tableName, "file_size", "file_type", "file_status", "duration");
    addDoubleColumns(tableName, "file_width", "file_height");
  }

  /**
   * address is TEXT UNIQUE, so each distinct address string has one row, and latitude and
   * longitude are REAL defaulting to 0.
   */
  private void createLocationsTable() {
    String tableName = "locations";
    createTable(tableName, "address");
    addTextColumns(tableName, "detail_address");
    addTextColumns(tableName, "image_path");
    addDoubleColumns(tableName,  "latitude", "longitude");
  }

  /**
   * The message triggers write to this table: content, content_type, status, is_show, has_draft,
   * read, unread_count and date are recomputed from message rows. date and set_top_time use the
   * LONG type declared by addLongColumns.
   */
  private void createConversationsTable() {
    String tableName = "conversations";
    createTable(tableName);
    addTextColumns(tableName, "identity_id", "icon", "title", "uuid", "clientid",
        "thirdpartyString", "content", "fromuuid");
    addIntegerColumns(tableName, "type", "level", "parent_id",
        "has_draft", "is_top", "status", "content_type", "disturb", "shielded",
        "is_show", "unread_count", "read", "is_ignore", "is_ok");
    addLongColumns(tableName, "date", "set_top_time");
  }


  /**
   * Each message table gets server_message_id as TEXT UNIQUE, so a message whose server id is
   * already stored cannot be inserted twice. Each trigger is named after its table, so the
   * triggers of different tables do not collide. conversationType only decides whether the
   * conversation delete trigger is added.
   */
  private void createMessageTables(int conversationType, String tableName) {
    createTable(tableName, "server_message_id");
    addTextColumns(tableName,
        "publisher", "publisher_name",
        "receiver", "receiver_name",
        "content", "share_title", "share_icon", "share_url", "thirdparty_uri",
        "thirdparty_string", "thirdparty_filePath", "tilte_name", "title_content",
        "publisher_photo", "content_id", "exchid", "uuid", "picture",
        "clientid", "holderName", "holderAvar", "relationship", "holdernum",
        "vcard", "shared", "certification", "fromuuid");

    addIntegerColumns(tableName,
        "content_type", "conversation_type", "conversation_id", "message_box", "read",
        "location_id", "status", "index_id", "history", "is_fox",
        "is_show", "is_add_ok");
    addLongColumns(tableName, "date");

    addTextColumns(tableName, "vcard_id", "vcard_name", "vcard_company", "vcard_position", "vcard_key",
        "vcard_timestamp", "vcard_front", "vcard_back");

    createInsertTrigger(tableName);
    createConversationUpdateTrigger(tableName);
    createMessageDeleteTrigger(tableName);
    // 这些会话类型不在删除会话时删除消息
    switch (conversationType) {
      case 9:
      case 201:
      case 301:
        break;
      default:
        createConversationDeleteTrigger(tableName);
        break;
    }
  }


  /**
   * Adds a trigger on conversations, one per message table. When a conversation is deleted, it
   * first removes the attachment rows of that conversation's messages in this table and then the
   * messages themselves. The attachments go first because their IN subquery reads the message
   * rows, which would already be gone if the order were reversed.
   */
  private void createConversationDeleteTrigger(String tableName) {
    Logger.info(TAG, "xyz -- createTriggerConversationDeleteThenMessageDelete tableName : "+tableName);
    //m conversation delete trigger
    String createConversationDeletSql = " CREATE TRIGGER IF NOT EXISTS  conversation_delete_"
        + tableName + "_on_delete AFTER DELETE ON conversations BEGIN  "
        + "DELETE FROM message_attachments WHERE conversation_id = old._id and message_id IN " +
        "(SELECT _id FROM " + tableName + " WHERE conversation_id = old._id );"
        + "  DELETE FROM " + tableName + " WHERE conversation_id = old._id ;  END ";

    Logger.info(TAG, "createTriggerConversationDeleteThenMessageDelete sql : "+createConversationDeletSql);

    execSQL(createConversationDeletSql);
  }

  /**
   * On each message delete, removes the attachment rows whose message_id and conversation_id both
   * equal those of the deleted row. Matching on both leaves alone an attachment whose message_id
   * matches but whose conversation_id differs, since each message table numbers its own _id
   * values.
   */
  private void createMessageDeleteTrigger(String tableName) {
    Logger.info(TAG, "xyz --createTriggerMessageDeleteThenAttachmentDelete tableName : "+tableName);
    //删除消息和附件关联表
    String createMessageDeleteSql = " CREATE TRIGGER IF NOT EXISTS "
        + tableName + "_delete_attachment_on_delete AFTER DELETE ON " + tableName
        + " BEGIN " + " DELETE FROM message_attachments WHERE message_id = old._id and conversation_id = old.conversation_id ; " +
        " END ";

    Logger.info(TAG, "createTriggerMessageDeleteThenAttachmentDelete sql : "+createMessageDeleteSql);

    execSQL(createMessageDeleteSql);
  }

  /**
   * After each insert, recomputes the summary of the message's conversation from this table.
   * content and content_type come from the newest row by date: for type 6 from any row, and
   * otherwise from rows whose message_box is not 4. status, is_show, read and date come from the
   * newest row of any box. has_draft is a count of message_box 3 rows rather than a flag, and
   * unread_count counts rows with read = 0 and message_box = 2.
   */
  private void createInsertTrigger(String tableName) {
    // m conversation update when message insert
    String createInsertTriggerSql = " CREATE TRIGGER IF NOT EXISTS "
        + tableName
        + "_update_thread_on_insert AFTER INSERT ON  "
        + tableName
        + " BEGIN  UPDATE conversations SET content = "
        // 最后一个插入的值
        + " (CASE new.conversation_type WHEN 6 THEN "
        + " (SELECT content FROM "
        + tableName
        + " WHERE conversation_id = new.conversation_id ORDER BY date DESC LIMIT 1 OFFSET 0) ELSE "
        + " (SELECT content FROM "
        + tableName
        + " WHERE message_box <> 4 AND conversation_id = new.conversation_id ORDER BY date DESC LIMIT 1 OFFSET 0)"
        + " END) , content_type = " // 最后一个插入的值
        + " (CASE new.conversation_type WHEN 6 THEN "
        + " (SELECT content_type FROM "
        + tableName
        + " WHERE conversation_id = new.conversation_id ORDER BY date DESC LIMIT 1 OFFSET 0) ELSE "
        + " (SELECT content_type FROM "
        + tableName
        + " WHERE message_box <> 4 AND conversation_id = new.conversation_id ORDER BY date DESC LIMIT 1 OFFSET 0)"
        + " END) , status = "// 最后一个插入的值
        + "(SELECT status FROM " + tableName + " WHERE conversation_id = new.conversation_id ORDER BY date DESC LIMIT 1 OFFSET 0), "
        + "is_show = " // 最后一个插入的值
        + "(SELECT is_show FROM "
        + tableName + " WHERE conversation_id = new.conversation_id ORDER BY date DESC LIMIT 1 OFFSET 0), "
        // 是否存在草稿
        + "has_draft = (SELECT COUNT(*) FROM " + tableName
        + " WHERE message_box = 3"
        + " AND conversation_id = new.conversation_id), "
        + "read = (SELECT read FROM " + tableName
        + " WHERE conversation_id = new.conversation_id ORDER BY date DESC LIMIT 1 OFFSET 0), "// 最后一个插入的值
        + // 未读个数
        "unread_count = (SELECT count(*) FROM " + tableName
        + " WHERE conversation_id = new.conversation_id AND read = 0 AND message_box = 2 ), "
        + "date = (SELECT date FROM " + tableName // 最后一个插入的值
        + " WHERE conversation_id = new.conversation_id ORDER BY date DESC LIMIT 1 OFFSET 0) WHERE _id = new.conversation_id "
        + "AND ( "// 再往后根据不同会话类型更新
        + "   (new.conversation_type <> 5"
        + "    ) OR " + "    ( new.conversation_type = 5"
        + " AND new.history <> 1" + "    )"// 历史消息不更新会话列表
        + "); "
        + "UPDATE conversations SET status = 1 "
        + " WHERE  status IS NULL  OR status = '' ; "
        + "END ";
    Logger.info(TAG, "createTriggerMessageInsertThenConversationUpdate -> "
        + createInsertTriggerSql);
    // Worked case: a type 1 conversation has rows dated 100 (box 2, unread) and 200 (box 4). The
    // update takes content from the row dated 100, sets date to 200 and sets unread_count to 1.
    // The trigger's last statement sets status to 1 on every conversation whose status is NULL or
    // empty, not only on this one.
    execSQL(createInsertTriggerSql);
  }

  /**
   * The name ends in _on_delete like the attachment trigger but has a different middle part, so
   * both AFTER DELETE triggers can exist on the same table.
   */
  private void createConversationUpdateTrigger(String tableName) {
    String triggerName = tableName + "_update_conversation_on_delete";
    // On delete, the conversation takes content, content_type, status, has_draft and unread_count
    // from its rows that remain. Type 5 ignores history rows, and types other than 5 and 6 ignore
    // message_box 4. When the conversation has no rows left, the subselects give NULL. date is
    // refreshed only while its rows remain and the deleted row was not history. Afterwards, null or empty status
    // becomes 1 and null or empty date becomes 0.
    String conversationUpdateDeleteSql = " CREATE TRIGGER IF NOT EXISTS "
        + triggerName
        + " AFTER DELETE ON  "
        + tableName
        + " BEGIN  UPDATE conversations SET content = " // 最后一个插入的值
        + " (CASE old.conversation_type"
        + " WHEN 6 THEN "
        + " (SELECT content FROM " // 如果是群消息
        + tableName + " WHERE conversation_id = old.conversation_id ORDER BY date DESC LIMIT 1 OFFSET 0)"
        + " WHEN 5 THEN "
        + " (SELECT content FROM " // 如果是名片牌会话
        + tableName
        + " WHERE history <> 1 AND conversation_id = old.conversation_id ORDER BY date DESC LIMIT 1 OFFSET 0) "
        + " ELSE "
        + " (SELECT content FROM "
        + tableName // 非群会话取非草稿
        + " WHERE message_box <> 4 AND conversation_id = old.conversation_id ORDER BY date DESC LIMIT 1 OFFSET 0) "
        + " END) ,"
        + " content_type = " // 最后一个插入的值
        + " (CASE old.conversation_type"
        + " WHEN 6 THEN "
        + " (SELECT content_type FROM "
        + tableName
        + " WHERE conversation_id = old.conversation_id ORDER BY date DESC LIMIT 1 OFFSET 0)"
        + " WHEN 5 THEN "
        + " (SELECT content_type FROM "
        + tableName
        + " WHERE history <> 1 AND conversation_id = old.conversation_id ORDER BY date DESC LIMIT 1 OFFSET 0) "
        + " ELSE "
        + " (SELECT content_type FROM "
        + tableName + " WHERE message_box <> 4 AND conversation_id = old.conversation_id ORDER BY date DESC LIMIT 1 OFFSET 0) "
        + " END) , status = "// 最后一个插入的值
        + "(SELECT status FROM " + tableName + " WHERE conversation_id = old.conversation_id ORDER BY date DESC LIMIT 1 OFFSET 0), "
        + "has_draft = "// 是否存在草稿
        + "(SELECT COUNT(*) FROM "
        + tableName
        + " WHERE message_box = 3"
        + " AND conversation_id = old.conversation_id), "

        + "unread_count = " // 未读个数
        + "(SELECT count(*) FROM "
        + tableName
        + " WHERE conversation_id = old.conversation_id AND read = 0 AND message_box = 2 ) "

        + "WHERE _id = old.conversation_id " + "AND ( "// 再往后根据不同会话类型更新
        + "   (old.conversation_type <> 5"
        + "    ) OR "
        + "    ( old.conversation_type = 5"
        + " AND old.history <> 1"
        + "    ) "// 历史消息不更新会话列表
        + ") ; "

        + " UPDATE conversations SET date = "
        + "(SELECT date FROM "
        + tableName
        + " WHERE conversation_id = old.conversation_id ORDER BY date DESC LIMIT 1 OFFSET 0) "
        + "WHERE _id = old.conversation_id " + "AND (SELECT count(*) FROM " + tableName + // 如果message表 count > 0
        " WHERE conversation_id = old.conversation_id) > 0 " + "AND old.history <> 1 ; "// 如果是历史消息则不更新会话
        + " UPDATE conversations SET status = 1 "
        + " WHERE  status IS NULL  OR status = '' ; "
        // 会话日期为空 则默认0
        + "UPDATE conversations SET date = 0 "
        + " WHERE  date IS NULL  OR date = '' ; "
        + "END ";
    // Worked case: deleting the last row of conversation 3, of type 1, sets content, content_type
    // and status to NULL and has_draft and unread_count to 0. The date update is skipped because
    // the row count is 0. Status then becomes 1, and date keeps its value unless it was already
    // NULL or empty.
    execSQL(conversationUpdateDeleteSql);
  }

  /**
   * message_attachments links a file to a message through file_id, conversation_id and message_id.
   * The message and conversation delete triggers remove rows here by the last two.
   */
  private void createMessageAttachmentsTable() {
    String tableName = "message_attachments";
    createTable(tableName);
    addIntegerColumns(tableName, "file_id", "conversation_id", "message_id", "flag");
  }

  /**
   * vcard_id is TEXT UNIQUE, so there is at most one row per non-null vcard_id. location_main and
   * the four location_level columns default to 0.
   */
  private void createContactsMapTable() {
    String tableName = "contacts_map";
    createTable(tableName, "vcard_id");
    addTextColumns(tableName, "client_id");
    addTextColumns(tableName, "contact_name");
    addTextColumns(tableName, "logo");
    addTextColumns(tableName, "organization");
    addIntegerColumns(tableName, "location_main");
    addIntegerColumns(tableName, "location_level1");
    addIntegerColumns(tableName, "location_level2");
    addIntegerColumns(tableName, "location_level3");
    addIntegerColumns(tableName, "location_level4");
  }


  /**
   * Like every wrapper call, this first runs ensureDatabaseOpen. beginTransaction,
   * setTransactionSuccessful and endTransaction act on whatever handle that leaves, so they must
   * be paired on the same thread and the same open handle. With no account they do nothing.
   */
  @Override
  public void beginTransaction() {
    ensureDatabaseOpen();
    if (database != null && database.isOpen()) {
      database.beginTransaction();
    }
  }



  /**
   * Reads the integer resource defaultResId, turns it into decimal text such as "1" and inserts it
   * under key through bindSetting.
   */
  public void bindIntegerSetting(SQLiteStatement compileStatement,
                                 String key, int defaultResId) {
    bindSetting(compileStatement, key,
        Integer.toString(context.getResources()
            .getInteger(defaultResId)));
  }

  /**
   * Binds key to the first placeholder and value.toString() to the second, then runs the insert.
   * Binding replaces the previous call's values, which lets one compiled statement be reused.
   * value must not be null.
   */
  public void bindSetting(SQLiteStatement compileStatement, String key,
                          Object value) {
    compileStatement.bindString(1, key);
    compileStatement.bindString(2, value.toString());
    compileStatement.execute();
  }

  /**
   * Statements run only when ensureDatabaseOpen leaves an open handle; otherwise the SQL is
   * dropped without an error. Each statement is logged at debug level before it runs.
   */
  @Override
  public void execSQL(String sql) {
    ensureDatabaseOpen();
    if (database != null && database.isOpen()) {
      Logger.debug(TAG, "execSQL sql: "+sql);
      database.execSQL(sql);
    }
  }

  /**
   * Same as execSQL(String) but with bound arguments and without the debug log.
   */
  @Override
  public void execSQL(String sql, String[] bindArgs) {
    ensureDatabaseOpen();
    if (database != null && database.isOpen()) {
      database.execSQL(sql, bindArgs);
    }
  }

  /**
   * REPLACE removes any row that conflicts on a unique key before inserting, so it both inserts
   * and overwrites. Returns -1 when no database is open, while insert returns 0 in that case.
   */
  @Override
  public long replace(String table, String nullColumnHack, ContentValues initialValues) {
    ensureDatabaseOpen();
    if (database != null && database.isOpen()) {
      return database.replace(table, nullColumnHack, initialValues);
    }
    return -1;
  }

  /**
   * Returns null when no database is open. isTableExist and addMessagesFromUuidColumn handle that
   * case through their catch and their loop check.
   */
  @Override
  public Cursor rawQuery(String sql, String[] selectionArgs) {
    ensureDatabaseOpen();
    if (database != null && database.isOpen()) {
      return database.rawQuery(sql, selectionArgs);
    }
    return null;
  }

  /**
   * Ends the current transaction, which commits only if setTransactionSuccessful was called after
   * the matching beginTransaction.
   */
  @Override
  public void endTransaction() {
    ensureDatabaseOpen();
    if (database != null && database.isOpen()) {
      database.endTransaction();
    }
  }

  /**
   * Marks the current transaction so that the next endTransaction commits it instead of rolling it
   * back.
   */
  @Override
  public void setTransactionSuccessful() {
    ensureDatabaseOpen();
    if (database != null && database.isOpen()) {
      database.setTransactionSuccessful();
    }
  }


}
