/*
 * Keeps itself running through a repeating alarm and shuts the helper package's services down when
 * disabled. onCreate arms a 5-second alarm that broadcasts the restart action to
 * FlowiconRestartBroadcastReceiver, which restarts this service while the enable file reads true.
 * Each start command checks the top running task and the enable file. When either check calls for
 * it, the start command stops five services in the helper package and cancels the alarm. onDestroy
 * also cancels the alarm.
 */
package com.norlanix.manping.services;

import android.app.ActivityManager;
import android.app.AlarmManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.IBinder;
import android.os.SystemClock;
import android.widget.Toast;

import com.norlanix.manping.R;
import com.norlanix.manping.receivers.FlowiconRestartBroadcastReceiver;
import com.norlanix.manping.util.FileUtil;

import java.util.List;

public class FlowiconService extends Service{
	/**
	 * Same settings file the restart receiver reads; this service writes "false" into it.
	 */
	public final String path_enable=FileUtil.getSettingPath("/.dtemp/drop_settings/enable.txt");
	Context context;
	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}
	
	@Override
	public void onCreate(){
		super.onCreate();
		context=this;
		registerRestartAlarm(context);
	}
	
	@Override
	public void onDestroy(){
		super.onDestroy();
		context=this;
		unregisterRestartAlarm(context);
	}
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// These five explicit intents name services in the helper package and are only used to
		// stop them.
		Intent starintent = new Intent();
		Intent bounceintent = new Intent();
		Intent gravityintent = new Intent();
		Intent serviceintent = new Intent();
		Intent rotateintent = new Intent();
		starintent.setClassName("com.sunny.flowconhelper", "com.sunny.flowconhelper.services.StarService");
		starintent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK );
		bounceintent.setClassName("com.sunny.flowconhelper", "com.sunny.flowconhelper.services.BounceService");
		bounceintent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK );
		gravityintent.setClassName("com.sunny.flowconhelper", "com.sunny.flowconhelper.services.GravityService");
		gravityintent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK );
		serviceintent.setClassName("com.sunny.flowconhelper", "com.sunny.flowconhelper.services.DropService");
		serviceintent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK );
		rotateintent.setClassName("com.sunny.flowconhelper", "com.sunny.flowconhelper.services.ServiceOnOFF");
		rotateintent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK );
		ActivityManager am=(ActivityManager)getSystemService(Context.ACTIVITY_SERVICE);
		// The helper app on top means its overlay has crashed: the overlay is switched off.
		List<ActivityManager.RunningTaskInfo> tasks=am.getRunningTasks(1);
		// getRunningTasks(1) gives at most the top task. Its component short string, with the
		// slash removed, is searched for the helper package name.
		if(!tasks.isEmpty() && tasks.get(0).topActivity.flattenToShortString().replace("/", "").toString().trim().contains("com.sunny.flowconhelper"))
		{
			// Writing false also makes the check below true, and stops the receiver from
			// restarting anything.
			FileUtil.writeFile(path_enable, new String("false").getBytes());
			stopService(starintent);
			stopService(bounceintent);
			stopService(gravityintent);
			stopService(serviceintent);
			stopService(rotateintent);
			unregisterRestartAlarm(context);
			Toast.makeText(context, R.string.flowcon_appcrash, Toast.LENGTH_LONG).show();
		}
		// Runs on every start while disabled, so the alarm is cancelled again each time.
		if(!FileUtil.readFile_boolean(path_enable))
		{
			unregisterRestartAlarm(context);
			stopService(serviceintent);
			stopService(gravityintent);
			stopService(bounceintent);
			stopService(starintent);
			stopService(rotateintent);
		}
		return super.onStartCommand(intent, flags, startId);

	}
	/**
	 * First fires 500 ms from now on the elapsed-realtime clock, waking the device, then every
	 * 5000 ms. The same component, action and request code 0 give an equal PendingIntent, so
	 * calling this again replaces the existing alarm.
	 */
	public static void registerRestartAlarm(Context context){
		Intent intent=new Intent(context, FlowiconRestartBroadcastReceiver.class);
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		intent.setAction("com.norlanix.manping.action.Restart_PersistentService");
		PendingIntent sender=PendingIntent.getBroadcast(context, 0, intent, 0);
		AlarmManager am=(AlarmManager)context.getSystemService(Context.ALARM_SERVICE);
		am.setRepeating(AlarmManager.ELAPSED_REALTIME_WAKEUP, SystemClock.elapsedRealtime()+500, 5000, sender);
		
	}
	/**
	 * The intent must match the registered one in component and action so getBroadcast returns an
	 * equal PendingIntent for cancel to find.
	 */
	public static void unregisterRestartAlarm(Context context){
		Intent intent=new Intent(context, FlowiconRestartBroadcastReceiver.class);
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		intent.setAction("com.norlanix.manping.action.Restart_PersistentService");

		PendingIntent sender=PendingIntent.getBroadcast(context, 0, intent, 0);
		AlarmManager am=(AlarmManager)context.getSystemService(Context.ALARM_SERVICE);
		am.cancel(sender);
	}
}
