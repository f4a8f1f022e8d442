package com.symbol.keymapping;

import android.os.IBinder;

import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for the device's key mapping service, a system service of the device that is not
 * rebuilt here. It keeps the mappings in memory, starting from the device's defaults given to its
 * constructor: supported keys and tables are those the defaults name, overrides are pending until
 * saveChanges(), and current mappings are the defaults with the saved overrides in their place.
 */
public class KeyMappingMgrStandIn implements IKeyMappingMgr
{
	private final List<KeyMapping> defaults;
	private final List<KeyMapping> overrides = new ArrayList<KeyMapping>();
	private final List<KeyMapping> saved = new ArrayList<KeyMapping>();


	public KeyMappingMgrStandIn(List<KeyMapping> defaults)
	{
		this.defaults = new ArrayList<KeyMapping>(defaults);
	}


	static private List<KeyMapping> forKey(List<KeyMapping> mappings, String key)
	{
		List<KeyMapping> result = new ArrayList<KeyMapping>();
		for (KeyMapping mapping : mappings)
			if (mapping.getKey().equals(key))
				result.add(mapping);
		return result;
	}


	static private KeyMapping find(List<KeyMapping> mappings, String table, String key)
	{
		for (KeyMapping mapping : forKey(mappings, key))
			if (mapping.getTable().equals(table))
				return mapping;
		return null;
	}


	@Override
	public List<String> getSupportedKeys()
	{
		List<String> keys = new ArrayList<String>();
		for (KeyMapping mapping : defaults)
			if (!keys.contains(mapping.getKey()))
				keys.add(mapping.getKey());
		return keys;
	}


	@Override
	public boolean isSupportedKey(String key)
	{
		return getSupportedKeys().contains(key);
	}


	@Override
	public List<String> getSupportedTables()
	{
		List<String> tables = new ArrayList<String>();
		for (KeyMapping mapping : defaults)
			if (!tables.contains(mapping.getTable()))
				tables.add(mapping.getTable());
		return tables;
	}


	@Override
	public boolean isSupportedTable(String table)
	{
		return getSupportedTables().contains(table);
	}


	@Override
	public List<KeyMapping> getAllDefaults()
	{
		return new ArrayList<KeyMapping>(defaults);
	}


	@Override
	public List<KeyMapping> getDefaultsForKey(String key)
	{
		return forKey(defaults, key);
	}


	@Override
	public List<KeyMapping> getAllCurrent()
	{
		List<KeyMapping> current = new ArrayList<KeyMapping>();
		for (KeyMapping mapping : defaults) {
			KeyMapping override = find(saved, mapping.getTable(), mapping.getKey());
			current.add(override != null ? override : mapping);
		}
		// Saved overrides of a table and key that has no default
		for (KeyMapping override : saved)
			if (find(defaults, override.getTable(), override.getKey()) == null)
				current.add(override);
		return current;
	}


	@Override
	public List<KeyMapping> getCurrentForKey(String key)
	{
		return forKey(getAllCurrent(), key);
	}


	@Override
	public List<KeyMapping> getAllOverrides()
	{
		return new ArrayList<KeyMapping>(overrides);
	}


	@Override
	public List<KeyMapping> getOverridesForKey(String key)
	{
		return forKey(overrides, key);
	}


	@Override
	public void setOverride(KeyMapping keymap)
	{
		removeOverride(keymap.getTable(), keymap.getKey());
		overrides.add(keymap);
	}


	@Override
	public void removeOverride(String table, String key)
	{
		overrides.remove(find(overrides, table, key));
	}


	@Override
	public void removeAllOverrides()
	{
		overrides.clear();
	}


	@Override
	public void saveChanges()
	{
		saved.clear();
		saved.addAll(overrides);
	}


	// Used in this process only, where ServiceManager's binder hands this object out directly
	@Override
	public IBinder asBinder()
	{
		return null;
	}

}
