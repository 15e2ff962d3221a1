/*
 * Starts FlowiconService and a service in a separate helper package when the device finishes
 * booting, when the user unlocks the screen, or when FlowiconService's repeating restart alarm
 * fires. It only does this while the enable setting file reads true. Any exception during dispatch
 * or start-up is printed and swallowed, so a failed start never crashes the receiver.
 */
package com.norlanix.manping.receivers;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import com.norlanix.manping.services.FlowiconService;
import com.norlanix.manping.util.FileUtil;

/**
 * 플로우콘 Restart 브로드케스트 리시버.
 */
public class FlowiconRestartBroadcastReceiver extends BroadcastReceiver {
	/**
	 * This is the same settings file FlowiconService checks, and FlowiconService writes "false" to
	 * it; once it reads false, every later broadcast here does nothing.
	 */
	public final String path_enable=FileUtil.getSettingPath("/.dtemp/drop_settings/enable.txt");
	@Override
	public void onReceive(Context context, Intent intent) {
		Log.i("ManPing", "FlowconRestartBroadcastReceiver "+intent);
		try
		{
			if(intent.getAction().equals(Intent.ACTION_BOOT_COMPLETED))
				ServiceStart(context);
			else if(intent.getAction().equals("com.norlanix.manping.action.Restart_PersistentService"))
				ServiceStart(context);
			else if(intent.getAction().equals(Intent.ACTION_USER_PRESENT))
				ServiceStart(context);
		}
		catch(Exception e)
		{
			e.printStackTrace();
		}
	}
	public void ServiceStart(Context context){
		try{
			if(FileUtil.readFile_boolean(path_enable))
			{
				context.startService(new Intent(context, FlowiconService.class));
				
				Intent service = new Intent();
				// The service is named by explicit package and class, so this start only reaches
				// that component in the other package.
				service.setClassName("com.sunny.flowconhelper", "com.sunny.flowconhelper.services.FlotingService");
				service.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK );
				context.startService(service);
			}
		}
		catch(Exception e)
		{
			e.printStackTrace();
		}
	}
}
