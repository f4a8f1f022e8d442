/*
 * Starts MxKeyMappingMgrCSPService for every intent this receiver gets, whatever its action. When
 * DEBUG is set, it logs the intent first.
 */
package com.symbol.mxmf.csp.keymappingmgr;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

/**
 * Starts MxKeyMappingMgrCSPService whenever a broadcast is received.
 */
public class StartKeyMappingMgrCSPService extends BroadcastReceiver
{
	static public boolean DEBUG = false;

	static private String LOG_TAG = "StartKeyMappingMgrCSP";


	@Override
	public void onReceive(Context context, Intent intent)
	{

		if (DEBUG)
			Log.i(LOG_TAG, "Start MxKeyMappingMgrCSPService based on receiving this intent:" + intent);

		context.startService(new Intent(context, MxKeyMappingMgrCSPService.class));
	}

}
