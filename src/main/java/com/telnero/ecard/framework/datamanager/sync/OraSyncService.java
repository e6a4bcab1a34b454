/*
 * Background service that runs card data syncs on its own HandlerThread. onStartCommand turns each
 * intent into a message (what 1 starts a sync of the requested type, possibly delayed, 2 cancels,
 * 3 shows an OCR-failure toast), and SyncHandler dispatches it on that thread. A full sync, chosen
 * for "all", null or any unrecognised type, creates a syncId and chains managers through
 * onSyncFinished: mycard finishing starts contacts, and contacts finishing starts remark and
 * cardgroup. syncResults records each chained type as 0 pending, 1 success or -1 failure; once no
 * entry is 0, the overall status is saved, an AutoSyncSwitchEvent is posted and syncId is cleared.
 */
package com.telnero.ecard.framework.datamanager.sync;

import android.app.Service;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;
import android.os.Process;

import com.loopj.android.http.RequestParams;
import com.telnero.ecard.R;
import com.telnero.ecard.framework.g.ContactImportManager;
import com.telnero.ecard.framework.util.DeviceUtil;
import com.telnero.ecard.framework.util.Logger;
import com.telnero.ecard.model.bean.BaseBean;
import com.telnero.ecard.model.event.AutoSyncSwitchEvent;
import com.telnero.ecard.model.event.RxBus;
import com.telnero.ecard.model.profile.MyselfModel;
import com.telnero.ecard.view.myself.util.SpUtils;
import com.telnero.ecard.view.settings.utils.ToastUtils;

import java.io.Serializable;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Map;

public class OraSyncService extends Service implements BaseSyncManager.SyncFinishListener {


    /**
     * Looper of the background thread, set in onCreate; quitting it in onDestroy ends that thread.
     */
    private volatile Looper looper; 
    private SyncHandler handler;
    private CardSyncManager myCardSync;
	private ContactCardSyncManager contactsSync;
	private ProgrammeSyncManager remarkSync;
	private CardGroupSyncManager cardGroupSync;
    private FunctionCardSyncManager functionCardSync;
    private ScheduleSyncManager scheduleSync;

	private String syncId;
    /**
     * Keyed by sync type. Entries are only added or overwritten, never removed.
     */
    private Map<String, Integer> syncResults = new HashMap<>();

    /**
     * Saves the manual status without a sync time (-1) and gives mycard and contacts the same
     * state, so a full run starts with both pending at 0.
     */
    private void markSyncState(int state) {
        SyncUtils.saveManualSyncStatus(this, state, -1);
        syncResults.put("mycard", state);
        syncResults.put("contacts", state);
    }
	
	@Override
	public void onCreate() {
		super.onCreate();
        Logger.debug("OraSyncService", "onCreate()...");

        String threadName = "hanlderThread";
        // Background priority keeps handleMessage and the manager calls it makes off the main
        // thread.
        HandlerThread thread = new HandlerThread(threadName, Process.THREAD_PRIORITY_BACKGROUND);
        thread.start();

        looper = thread.getLooper();
        handler = new SyncHandler(looper);
		
		// Each manager is a shared instance that reports back to this service through
		// onSyncFinished.
		myCardSync = CardSyncManager.getInstance(this);
		myCardSync.setCallback(this);
		contactsSync = ContactCardSyncManager.getInstance(this);
		contactsSync.setCallback(this);
		remarkSync = ProgrammeSyncManager.getInstance(this);
		remarkSync.setCallback(this);
		cardGroupSync = CardGroupSyncManager.getInstance(this);
		cardGroupSync.setCallback(this);
        functionCardSync = FunctionCardSyncManager.getInstance(this);
        functionCardSync.setCallback(this);
        scheduleSync = ScheduleSyncManager.getInstance(this);
        scheduleSync.setCallback(this);
	}

	@Override
	public void onDestroy() {
        Logger.debug("OraSyncService", "onDestroy()...");
        
        // Called directly rather than queued, because the looper quits next and quit() discards
        // messages still pending.
        cancelAllSync("all");

        looper.quit();
		super.onDestroy();
	}
	
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
    	Logger.debug("OraSyncService", "onStartCommand()..." + intent);
        // A null intent, as on a sticky restart, queues nothing.
        if (intent != null) {  
        	String cancel = intent.getStringExtra("cancel");  
        	String type = intent.getStringExtra("type");
        	String ocrFail = intent.getStringExtra("com.telnero.ecard.action.ACTION_OCR_FAIL");
            // The cancel extra wins over the OCR-failure extra, which wins over starting a sync.
            if (cancel != null) {  
            	// should be canceled  
                Message msg = new Message();  
                msg.what = 2;
                Bundle bundle = new Bundle();
                bundle.putString("type", type);
                msg.obj = bundle;
                handler.sendMessage(msg);
            } else if (ocrFail != null) {
            	// Acts only when the extra's value is the same action string.
            	if (ocrFail.equals("com.telnero.ecard.action.ACTION_OCR_FAIL")) {
            		handler.sendEmptyMessage(3);
            	}
            } else {
	            Serializable data = intent.getSerializableExtra("data");
	            // update_modify_time defaults to true when the extra is absent; data may be null.
	            boolean updateModifyTime = intent.getBooleanExtra("update_modify_time", true);
	            Message msg = new Message();  
	            msg.what = 1;
	            Bundle bundle = new Bundle();
	            bundle.putString("type", type);
	            bundle.putBoolean("update_modify_time", updateModifyTime);
	            bundle.putSerializable("data", data);
	            msg.obj = bundle;
	            // Delay is in milliseconds; the default 0 queues the sync at once.
	            long delay = intent.getLongExtra("delay", 0);
	            handler.sendMessageDelayed(msg, delay);
            }
        }  
    	
        return super.onStartCommand(intent, flags, startId);
    }

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}

	@Override
	public void onSyncFinished(String type, String id, boolean result) {
		Logger.debug("OraSyncService", "onSyncFinish" + " type=" + type + " result=" + result + " mSyncId=" + syncId + " id=" + id);
		
		// Callbacks without an id are dropped and leave syncResults unchanged.
		if (id == null)
			return;

        syncResults.put(type, result ? 1 : -1);

        // Only the run matching syncId advances. A finished mycard requests contacts with the same
        // id and marks it pending, whether mycard succeeded or failed.
        if (syncId != null && syncId.equals(id) && "mycard".equals(type)) {
			contactsSync.onSyncRequested(syncId, null);
            syncResults.put("contacts", 0);
		}
		if (syncId != null && syncId.equals(id) && "contacts".equals(type)) {
			remarkSync.onSyncRequested(syncId, null);
            syncResults.put("remark", 0);
            cardGroupSync.onSyncRequested(syncId, null);
            syncResults.put("cardgroup", 0);
		}
		
		// Example: with mycard=1, contacts=1, remark=-1 and cardgroup=1 no 0 remains and a -1
		// exists, so status -1 without a time and a false event are posted.
		if (!syncResults.containsValue(0)) {
            long syncTime = Calendar.getInstance().getTimeInMillis();
			if (syncResults.containsValue(-1)) {
                SyncUtils.saveManualSyncStatus(this, -1, -1);
                RxBus.getInstance().post(new AutoSyncSwitchEvent(syncId, false));
			} else {
                SyncUtils.saveManualSyncStatus(this, 1, syncTime);
                RxBus.getInstance().post(new AutoSyncSwitchEvent(syncId, true));
			}

			// While syncId is set, startSync skips creating a new full run; clearing it allows the
			// next one.
			syncId = null;
		}
	}
	
    private final class SyncHandler extends Handler {
        public SyncHandler(Looper looper) {
            super(looper);
        }

        @Override
        public void handleMessage(Message msg) {           
        	switch(msg.what)
        	{
        		case 1:
        		{
        			// When a Bundle is present, missing keys give a null type and false for
        			// update_modify_time, because Bundle.getBoolean defaults to false;
        			// onStartCommand always sets that key.
        			Bundle b = (Bundle) msg.obj;
        			String type = "all";
        			Serializable data = null;
        			boolean updateModifyTime = true;
        			if(b != null)
        			{
        				type = b.getString("type");
        				data = b.getSerializable("data");
        				updateModifyTime = b.getBoolean("update_modify_time");
        			}
        			startSync(type, data, updateModifyTime);
        		}
        		break;
        		case 2:
        		{
        			String type = "all";
        			Bundle b = (Bundle) msg.obj;
        			if(b != null)
        			{
        				type = b.getString("type");
        			}
        			cancelAllSync(type);
        		}
        		break;
				case 3: {
					Logger.error("OraSyncService", "OCR fail !");
					ToastUtils.showToast(OraSyncService.this, getResources().getString(R.string.scan_ocr_fail));
				} break;
        	}
        	
        }
    }

	private void cancelAllSync(String type) {
		// Records the manual status as failed without a sync time before the managers are
		// cancelled.
		SyncUtils.saveManualSyncStatus(this, -1, -1);
		myCardSync.cancelSync();
		contactsSync.cancelSync();
		remarkSync.cancelSync();
		cardGroupSync.cancel();
	}

	private void startSync(String type, Serializable data, boolean updateModifyTime) {
        // With no network nothing starts and no status is saved.
        if (!SyncUtils.isNetworkConnected(OraSyncService.this)) {
            Logger.debug("OraSyncService", "startSyncManager()... no network!");
        } else if("mycard_customservice".equals(type)){
			myCardSync.onSyncRequested(null, (BaseBean) data);
			Map<String, String> map = new HashMap<String, String>();
			String id = "Cbf6Qjx1bNTiCpoTPBcmHnZPQc4SUlHw";
			map.put("exchid",id);
			RequestParams rp = new RequestParams();
			rp.put("exchid",id);
			new CardDownloadTask(this.getApplicationContext(), map,0,null).run();
		}else if("mycard".equals(type)){
            myCardSync.onSyncRequested(null, (BaseBean) data);
		}else if("contacts".equals(type)){
            // Contacts uses the upload variant, which receives the updateModifyTime flag from the
            // intent.
            contactsSync.requestSyncWithUpload(null, (BaseBean) data, updateModifyTime);
		}else if("remark".equals(type)){
            remarkSync.onSyncRequested(null, (BaseBean) data);
		}else if ("remarkmerge".equals(type)) {
            remarkSync.onDownloadRequested(null, (BaseBean) data);
		}else if("cardgroup".equals(type)){
            cardGroupSync.onSyncRequested(null, (BaseBean) data);
		} else if ("functioncard".equals(type)) {
            functionCardSync.onSyncRequested(null, (BaseBean) data);
        } else if ("schedule".equals(type)) {
            scheduleSync.onSyncRequested(null, (BaseBean) data);
        }else{

            // Only one full run at a time: while syncId is set, repeat requests skip the chain
            // here but still reach the schedule and binding steps below.
            if (syncId == null) {
                // sync mycard
                syncId = DeviceUtil.generateUuid();
                // mark sync states
                markSyncState(0);
                myCardSync.onSyncRequested(syncId, (BaseBean) data);
                // Function-card sync gets a null id, so its callback is dropped and never holds up
                // completion of the run.
                functionCardSync.onSyncRequested(null, (BaseBean) data);

                // sync contacts to server
                (new ContactImportManager()).syncToServer();
            }

            // Schedule sync runs only when SpUtils reports the missing state as 0 and the server
            // as supported; it too uses a null id.
            if (SpUtils.getIfmissingState(this.getApplicationContext()) == 0
                    && SpUtils.isServerSupported(this.getApplicationContext())) {
                scheduleSync.onSyncRequested(null, (BaseBean) data);
            }

            new MyselfModel(OraSyncService.this).syncBinding();
		}

	}

}
