/*
 * Runs a bound service that takes a provisioning document from a Message, applies its
 * KeyMappingMgr characteristics through the IKeyMappingMgr found in ServiceManager, and replies
 * with the rendered document. processXml and processCharacteristic attach each error or query
 * answer as user data under USER_TEXT to the node it concerns, and XmlDoc.toString renders that
 * text in the node's place. saveChanges runs once, after the whole document has been applied.
 */
package com.symbol.mxmf.csp.keymappingmgr;

import android.app.Service;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;
import android.os.ServiceManager;
import android.util.Log;

import com.symbol.keymapping.IKeyMappingMgr;
import com.symbol.keymapping.KeyMapping;
import com.symbol.tool.xmlparser.XmlDoc;

import org.w3c.dom.Node;

/**
 * Configuration service provider for key mapping. Takes a provisioning document, applies it
 * through the device's key mapping service and answers with the document rendered back, each
 * parm it could not apply marked as an error.
 */
public class MxKeyMappingMgrCSPService extends Service
{
	static private String LOG_TAG = "MxKeyMappingMgrCSP";

	// Name of the device's key mapping service in ServiceManager
	static public String KEYMAPPING_SERVICE = "keymappingmgr";

	/**
	 * Only this exact type is applied; any other top-level type becomes an unsupported
	 * characteristic error.
	 */
	static public String CHAR_TYPE = "KeyMappingMgr";

	// Bundle key of the document in a request and of the answer in a reply
	static public String KEY_XML = "xml";

	static public String PARM_TABLE = "Table";
	static public String PARM_KEY = "Key";
	static public String PARM_KEYCODE = "KeyCode";
	static public String PARM_RESETALL = "ResetAll";

	// XmlDoc renders a node's user data under this key in place of the node
	static private String USER_TEXT = "text";

	/**
	 * The handler runs on the main looper, so documents are processed one at a time, in the order
	 * their messages arrive.
	 */
	private final Messenger messenger = new Messenger(new Handler(Looper.getMainLooper())
	{
		@Override
		public void handleMessage(Message msg)
		{
			String xml = msg.getData().getString(KEY_XML);
			// A message without a document gets no reply at all.
			if (xml == null)
				return;
			Message reply = Message.obtain();
			reply.getData().putString(KEY_XML, processXml(xml));
			try {
				msg.replyTo.send(reply);
			} catch (RemoteException e) {
				Log.e(LOG_TAG, "Cannot answer: " + e);
			}
		}
	});


	@Override
	public IBinder onBind(Intent intent)
	{
		return messenger.getBinder();
	}


	/**
	 * Returns the device's key mapping service, or null when it cannot be found in this process.
	 */
	private IKeyMappingMgr getKeyMappingMgr()
	{
		IBinder binder = ServiceManager.getService(KEYMAPPING_SERVICE);
		if (binder == null)
			return null;
		// queryLocalInterface gives an object only for a binder that lives in this process; for
		// any other binder mgr ends up null.
		return (IKeyMappingMgr) binder.queryLocalInterface(IKeyMappingMgr.class.getName());
	}


	/**
	 * Applies every top-level characteristic that the answer renders and returns the answer.
	 */
	public String processXml(String xml)
	{
		XmlDoc xmlDoc = new XmlDoc(xml);
		if (!xmlDoc.isValid())
			return XmlDoc.formDocOpen() + XmlDoc.formCharError("document", null, XmlDoc.ERR_INVALID + " " + XmlDoc.ERR_XML) + XmlDoc.formDocClose();

		IKeyMappingMgr mgr = getKeyMappingMgr();
		Node changed = null;
		for (Node charNode = xmlDoc.getFirstCharacteristic(null); charNode != null; charNode = xmlDoc.getNextCharacteristic(charNode)) {
			// The parser's own error documents are answered as they stand
			if (xmlDoc.isError(charNode))
				continue;
			String type = xmlDoc.getCharacteristicType(charNode);
			if (!CHAR_TYPE.equals(type))
				charNode.setUserData(USER_TEXT, XmlDoc.formCharError(type, null, XmlDoc.ERR_UNSUPPORTED + " " + XmlDoc.ERR_CHARACTERISTIC), null);
			else {
				try {
					// A missing service is reported like a failed call: the whole characteristic
					// becomes an exception error.
					if (mgr == null)
						throw new RemoteException("no key mapping service");
					if (processCharacteristic(mgr, xmlDoc, charNode))
						changed = charNode;
				} catch (RemoteException e) {
					charNode.setUserData(USER_TEXT, XmlDoc.formCharError(type, null, XmlDoc.ERR_EXCEPTION), null);
				}
			}
		}

		if (changed != null) {
			try {
				mgr.saveChanges();
			} catch (RemoteException e) {
				// A failed save replaces the last changed characteristic with an exception error,
				// including parms that did apply.
				changed.setUserData(USER_TEXT, XmlDoc.formCharError(CHAR_TYPE, null, XmlDoc.ERR_EXCEPTION), null);
			}
		}
		return xmlDoc.toString();
	}


	/**
	 * Applies the parms of one KeyMappingMgr characteristic in document order. Returns true when
	 * it changed any mapping.
	 */
	private boolean processCharacteristic(IKeyMappingMgr mgr, XmlDoc xmlDoc, Node charNode) throws RemoteException
	{
		// Table and key carry over to later parms in document order. An unsupported value resets
		// one of them to null, so a KeyCode after Table alt fails with missing Table or Key until
		// a supported Table follows.
		boolean changed = false;
		String table = null;
		String key = null;
		for (Node node = xmlDoc.getFirstSubNode(charNode); node != null; node = xmlDoc.getNextSubNode(node)) {
			if (xmlDoc.isCharacteristic(node)) {
				node.setUserData(USER_TEXT, XmlDoc.formCharError(xmlDoc.getCharacteristicType(node), null, XmlDoc.ERR_UNSUPPORTED + " " + XmlDoc.ERR_CHARACTERISTIC), null);
				continue;
			}
			String name = xmlDoc.getParmName(node);
			String value = xmlDoc.getParmValue(node);
			String error = null;

			// A query reads through getCurrentForKey before this document's saveChanges. If
			// several mappings of the key share the table, the last one wins, and the answer is a
			// plain parm such as value="50".
			if (xmlDoc.isQuery(node)) {
				if (!PARM_KEYCODE.equals(name))
					error = XmlDoc.ERR_UNSUPPORTED + " parm";
				else {
					KeyMapping current = null;
					if (table != null && key != null)
						for (KeyMapping mapping : mgr.getCurrentForKey(key))
							if (table.equals(mapping.getTable()))
								current = mapping;
					if (current == null)
						error = XmlDoc.ERR_MISSING + " mapping";
					else
						node.setUserData(USER_TEXT, XmlDoc.formParm(name, String.valueOf(current.getKeyCode())), null);
				}
				if (error != null)
					node.setUserData(USER_TEXT, XmlDoc.formParmQueryError(name, error), null);
				continue;
			}

			if (PARM_TABLE.equals(name)) {
				table = mgr.isSupportedTable(value) ? value : null;
				if (table == null)
					error = XmlDoc.ERR_UNSUPPORTED + " table";
			}
			else if (PARM_KEY.equals(name)) {
				key = mgr.isSupportedKey(value) ? value : null;
				if (key == null)
					error = XmlDoc.ERR_UNSUPPORTED + " key";
			}
			else if (PARM_KEYCODE.equals(name)) {
				if (table == null || key == null)
					error = XmlDoc.ERR_MISSING + " Table or Key";
				else if ("".equals(value)) {
					// An empty value removes the override of this table and key, and changed is
					// set whether or not an override existed.
					mgr.removeOverride(table, key);
					changed = true;
				}
				else {
					try {
						// Integer.parseInt accepts a sign, as in -5, but rejects text such as x
						// and values beyond int range, which are answered as invalid number.
						mgr.setOverride(new KeyMapping(table, key, Integer.parseInt(value)));
						changed = true;
					} catch (NumberFormatException e) {
						error = XmlDoc.ERR_INVALID + " number";
					}
				}
			}
			else if (PARM_RESETALL.equals(name)) {
				// Only the value 1 clears the overrides; any other value is ignored without an
				// error.
				if ("1".equals(value)) {
					mgr.removeAllOverrides();
					changed = true;
				}
			}
			else
				error = XmlDoc.ERR_UNSUPPORTED + " parm";

			// The error replaces the parm with a parm-error echoing its name and value; parms that
			// applied are rendered unchanged.
			if (error != null)
				node.setUserData(USER_TEXT, XmlDoc.formParmError(name, value, error), null);
		}
		return changed;
	}

}
