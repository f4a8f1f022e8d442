/*
 * Declares a Binder-style remote interface that reports supported keys and tables, returns
 * default, current and override key mappings as lists of KeyMapping, and sets, removes and saves
 * overrides; each call can fail with RemoteException.
 */
package com.symbol.keymapping;

import android.os.IInterface;
import android.os.RemoteException;

import java.util.List;

public interface IKeyMappingMgr extends IInterface
{

	public List<String> getSupportedKeys() throws RemoteException;

	public boolean isSupportedKey(String key) throws RemoteException;

	public List<String> getSupportedTables() throws RemoteException;

	public boolean isSupportedTable(String table) throws RemoteException;

	public List<KeyMapping> getAllDefaults() throws RemoteException;


	public List<KeyMapping> getDefaultsForKey(String key)
		throws RemoteException;


	public List<KeyMapping> getAllCurrent() throws RemoteException;


	public List<KeyMapping> getCurrentForKey(String key) throws RemoteException;


	public List<KeyMapping> getAllOverrides() throws RemoteException;


	public List<KeyMapping> getOverridesForKey(String key) throws RemoteException;


	/**
	 * Takes a KeyMapping, which is Parcelable, so the whole entry can be sent to the remote side.
	 */
	public void setOverride(KeyMapping keymap) throws RemoteException;


	public void removeOverride(String table, String key) throws RemoteException;


	public void removeAllOverrides() throws RemoteException;


	public void saveChanges() throws RemoteException;

}
