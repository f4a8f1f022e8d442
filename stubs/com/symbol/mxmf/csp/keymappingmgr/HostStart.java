package com.symbol.mxmf.csp.keymappingmgr;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;
import android.os.Messenger;

import com.symbol.keymapping.IKeyMappingMgr;
import com.symbol.keymapping.KeyMapping;
import com.symbol.keymapping.KeyMappingMgrStandIn;

import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowServiceManager;

/**
 * Stand-in for the device that hosts the service, run under Robolectric: it registers the key
 * mapping stand-in as the device's service, boots, binds the service that the boot receiver
 * started, sends the document read from the file named by -Ddoc and prints the answer and the
 * current mappings.
 */
@RunWith(RobolectricTestRunner.class)
public class HostStart
{

	// Registers a stand-in with a few defaults in two tables as the device's key mapping service
	static public KeyMappingMgrStandIn register()
	{
		KeyMappingMgrStandIn mgr = new KeyMappingMgrStandIn(Arrays.asList(
				new KeyMapping("base", "SCAN", 103),
				new KeyMapping("base", "F1", 131),
				new KeyMapping("shift", "SCAN", 103),
				new KeyMapping("shift", "F1", 132)));
		ShadowServiceManager.addBinderService(MxKeyMappingMgrCSPService.KEYMAPPING_SERVICE, IKeyMappingMgr.class, mgr);
		return mgr;
	}


	// Sends BOOT_COMPLETED and returns the Intent that the receiver started a service with
	static public Intent boot()
	{
		Application app = RuntimeEnvironment.getApplication();
		app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
		shadowOf(Looper.getMainLooper()).idle();
		return shadowOf(app).getNextStartedService();
	}


	// Creates the started service, binds it and returns the answer to one document
	static public String send(Intent started, String xml) throws Exception
	{
		IBinder binder = Robolectric.buildService(MxKeyMappingMgrCSPService.class, started).create().startCommand(0, 1).get().onBind(started);
		final String[] answer = new String[1];
		Message msg = Message.obtain();
		msg.getData().putString(MxKeyMappingMgrCSPService.KEY_XML, xml);
		msg.replyTo = new Messenger(new Handler(Looper.getMainLooper())
		{
			@Override
			public void handleMessage(Message reply)
			{
				answer[0] = reply.getData().getString(MxKeyMappingMgrCSPService.KEY_XML);
			}
		});
		new Messenger(binder).send(msg);
		shadowOf(Looper.getMainLooper()).idle();
		return answer[0];
	}


	@Test
	public void run() throws Exception
	{
		KeyMappingMgrStandIn mgr = register();
		String xml = new String(Files.readAllBytes(Paths.get(System.getProperty("doc"))), "UTF-8");
		System.out.println(send(boot(), xml));
		for (KeyMapping mapping : mgr.getAllCurrent())
			System.out.println(mapping);
	}

}
