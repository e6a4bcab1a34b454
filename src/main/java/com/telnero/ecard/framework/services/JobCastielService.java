/*
 * Keeps CoreService and BluetoothBGService alive through a periodic JobScheduler job. Starting
 * this service builds and schedules the job. Each run checks both services by class name and
 * starts both if either is down. The job is persisted and is rescheduled from onStopJob, so it
 * keeps firing after reboots and interruptions.
 */
package com.telnero.ecard.framework.services;

import android.annotation.SuppressLint;
import android.app.job.JobInfo;
import android.app.job.JobParameters;
import android.app.job.JobScheduler;
import android.app.job.JobService;
import android.content.ComponentName;
import android.content.Intent;

import com.telnero.ecard.framework.BaseApplication;
import com.telnero.ecard.framework.util.AppUtil;
import com.telnero.ecard.framework.util.Logger;

/**
 * Job调度管理Service
 */
@SuppressLint("NewApi")
public class JobCastielService extends JobService {

	/**
	 * Fixed id: scheduling again with the same id replaces the pending job rather than adding a
	 * second one.
	 */
	private int jobId = 1;

	public JobInfo buildJobInfo() {
		JobInfo.Builder builder = new JobInfo.Builder(jobId,
				new ComponentName(this, JobCastielService.class));
		builder.setRequiredNetworkType(JobInfo.NETWORK_TYPE_ANY);
		builder.setPersisted(true);// 设备重启后job会自动启动
		builder.setRequiresCharging(false);
		builder.setRequiresDeviceIdle(false);
		// The period is 5 × 60 × 1000 = 300000 ms.
		builder.setPeriodic(5 * 60 * 1000);// 5min调用，如果系统调用到频率小于5min，则5min调用一次
		// On retry the delay starts at 1000 ms and doubles after each further failure.
		builder.setBackoffCriteria(1000, JobInfo.BACKOFF_POLICY_EXPONENTIAL);
		return builder.build();
	}

	public void scheduleJob(JobInfo t) {
		Logger.info("JobCastielService", "调度job");
		try {
			JobScheduler jobScheduler = (JobScheduler) BaseApplication
					.getAppContext().getSystemService("jobscheduler");
			jobScheduler.schedule(t);
		} catch (IllegalStateException e) {
			e.printStackTrace();
		}
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		Logger.info("JobCastielService", "jobService启动");
		scheduleJob(buildJobInfo());
		// Not sticky: if the process is killed, the system does not recreate this service, and the
		// persisted job takes over restarting things.
		return START_NOT_STICKY;
	}

	/**
	 * 当系统接收到一个新的Job时 调用次方法 Job在主线程调用，所以必须开启独立的线程进行工作
	 */
	@Override
	public boolean onStartJob(JobParameters arg0) {
		Logger.info("JobCastielService", "执行了onStartJob方法");
		boolean isCoreRuning =  AppUtil.isServiceRunning(this, "com.telnero.ecard.framework.services.CoreService");
		boolean isBleBGRuning =  AppUtil.isServiceRunning(this, "com.telnero.ecard.framework.services.BluetoothBGService");
		// Both are started even when only one is down; startService on an already running service
		// just calls its onStartCommand again.
		if(!isCoreRuning || !isBleBGRuning) {
			//有服务未运行，重新启动 CoreService 和 BluetoothBGService
			startService(new Intent(this, BluetoothBGService.class));
			startService(new Intent(this, CoreService.class));
			Logger.info("JobCastielService", "进程启动");
		}
		
		// False tells the scheduler the job's work is already done.
		return false;
	}

	/**
	 * 两种情况 系统设置不符合 系统调用onStopJob（）停止Job 设置的设置终止时 也会调用退出 例如：网络情况变化要求网络是WIFI的
	 * ，Job执行过程中网络由WIFI切换为数据流量 onStopJob（）会被调用
	 */
	@Override
	public boolean onStopJob(JobParameters arg0) {
		Logger.info("JobCastielService", "执行了onStopJob方法");
		/** 重启 */
		scheduleJob(buildJobInfo());// 开启新的Job
		// Returning true also asks the scheduler to retry under the backoff criteria, on top of
		// the explicit reschedule above.
		return true;
	}

}
