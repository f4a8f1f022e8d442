/*
 * Holds one key mapping entry (table, key, key code, flags, shortcut name, Intent and three send
 * options) and moves it between processes as a Parcelable. Each constructor fills only some fields
 * and leaves the rest at their field defaults. writeToParcel and readFromParcel must keep the same
 * field order, and CREATOR rebuilds instances through the private Parcel constructor.
 */
package com.symbol.keymapping;

import android.content.Intent;
import android.os.Parcel;
import android.os.Parcelable;

public class KeyMapping implements Parcelable
{

	private String tableName = "";
	private String keyName = "";
	private int keyCode = 0;
	private int flags = 0;
	private String shortcutName = "";
	/**
	 * Starts as an empty Intent so readFromParcel can fill it in place; only the Intent
	 * constructor replaces it.
	 */
	private Intent intent = new Intent();
	private boolean sendAsBroadcast = false;
	private int sendIntent = 0;
	private boolean addKeyState = false;


	// Key codes 10000..10015 are reserved for shortcuts
	public boolean usesShortcut()
	{
		// For example, 10007 returns true and 10016 returns false.
		return keyCode >= 10000
				&& keyCode <= 10015;
	}


	private KeyMapping(Parcel in)
	{
		this.readFromParcel(in);
	}


	public KeyMapping(String table, String key, int code)
	{
		this.tableName = table;
		this.keyName = key;
		this.keyCode = code;
		this.flags = 0;
	}


	public KeyMapping(String table, String key, int code, int flags)
	{
		this.tableName = table;
		this.keyName = key;
		this.keyCode = code;
		this.flags = flags;
	}


	/**
	 * keyCode stays 0 here, so usesShortcut() returns false for mappings built this way.
	 */
	public KeyMapping(String table, String key, String shortcut)
	{
		this.tableName = table;
		this.keyName = key;
		this.shortcutName = shortcut;
	}


	public KeyMapping(String table, String key, String name, Intent intent)
	{
		this.tableName = table;
		this.keyName = key;
		this.shortcutName = name;
		this.intent = intent;
		// Only this constructor sets sendIntent to 1; the others leave it at 0 unless
		// setSendIntent is called.
		this.sendIntent = 1;
	}


	public String getTable()
	{
		return tableName;
	}


	public String getKey()
	{
		return keyName;
	}


	public int getKeyCode()
	{
		return keyCode;
	}


	public int getFlags()
	{
		return flags;
	}


	public String getShortcutName()
	{
		return shortcutName;
	}


	public Intent getIntent()
	{
		return intent;
	}


	public int getSendIntent()
	{
		return sendIntent;
	}


	public boolean getSendAsBroadcast()
	{
		return sendAsBroadcast;
	}


	public boolean getAddKeyState()
	{
		return addKeyState;
	}


	public void setSendIntent(int send)
	{
		this.sendIntent = send;
	}


	public void setSendAsBroadcast(boolean b)
	{
		this.sendAsBroadcast = b;
	}


	public void setAddKeyState(boolean add)
	{
		this.addKeyState = add;
	}


	@Override
	public String toString()
	{
		// Flags print in hex, so a flags value of 255 shows as "[ff]".
		return "KeyMapping(" + tableName + ":" + keyName + "=>" + keyCode + "[" + Integer.toHexString( flags ) + "])=>" + shortcutName;
	}


	@Override
	public int describeContents()
	{
		return 0;
	}


	@Override
	public void writeToParcel(Parcel out, int notused)
	{
		out.writeString(tableName);
		out.writeString(keyName);
		out.writeInt(keyCode);
		out.writeInt(flags);
		out.writeString(shortcutName);
		// Booleans travel as ints, and readFromParcel turns only the value 1 back into true.
		out.writeInt(sendAsBroadcast ? 1 : 0);
		out.writeInt(sendIntent);
		out.writeInt(addKeyState ? 1 : 0);
		// The Intent writes itself into the same parcel last, so readFromParcel must read it last
		// as well.
		intent.writeToParcel(out, 0);
	}


	public void readFromParcel(Parcel in)
	{
		tableName = in.readString();
		keyName = in.readString();
		keyCode = in.readInt();
		flags = in.readInt();
		shortcutName = in.readString();
		sendAsBroadcast = in.readInt() == 1;
		sendIntent = in.readInt();
		addKeyState = in.readInt() == 1;
		intent.readFromParcel(in);
	}

	public static final Creator<KeyMapping> CREATOR = new Creator<KeyMapping>()
	{
		@Override
		public KeyMapping createFromParcel(Parcel in)
		{
			return new KeyMapping(in);
		}


		@Override
		public KeyMapping[] newArray(int size)
		{
			return new KeyMapping[size];
		}
	};
}
