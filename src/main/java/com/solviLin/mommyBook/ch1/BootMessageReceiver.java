/*
 * Starts PollingService for every broadcast this receiver gets, with no extras passed to the
 * service.
 */
package com.solviLin.mommyBook.ch1;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/*
 * 本類別為開機訊息處理
 * */
public class BootMessageReceiver extends BroadcastReceiver
{
	@Override
	public void onReceive(Context context,Intent intent)
	{
		//建立服務傳遞參數
		Intent tmpIntent=new Intent(context, PollingService.class);
		
		//啟動服務
		context.startService(tmpIntent);
	}
}
