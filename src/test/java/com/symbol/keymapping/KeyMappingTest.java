/*
 * Checks that KeyMapping survives a Parcel round trip, where the shortcut key-code range starts
 * and ends, and how toString prints flags.
 */
package com.symbol.keymapping;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.os.Parcel;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class KeyMappingTest
{

	@Test
	public void travelsThroughParcel()
	{
		KeyMapping mapping = new KeyMapping("base", "SCAN", "scanner", new Intent("com.example.SCAN").putExtra("n", 7));
		mapping.setSendAsBroadcast(true);
		mapping.setAddKeyState(true);
		Parcel parcel = Parcel.obtain();
		mapping.writeToParcel(parcel, 0);
		// The position must be rewound before reading, because writing leaves it at the end.
		parcel.setDataPosition(0);
		KeyMapping read = KeyMapping.CREATOR.createFromParcel(parcel);
		parcel.recycle();

		assertEquals("base", read.getTable());
		assertEquals("SCAN", read.getKey());
		assertEquals(0, read.getKeyCode());
		assertEquals(0, read.getFlags());
		assertEquals("scanner", read.getShortcutName());
		// A mapping built with an intent reads back with send-intent 1, and with key code and
		// flags 0.
		assertEquals(1, read.getSendIntent());
		assertTrue(read.getSendAsBroadcast());
		assertTrue(read.getAddKeyState());
		assertEquals("com.example.SCAN", read.getIntent().getAction());
		assertEquals(7, read.getIntent().getIntExtra("n", 0));

		KeyMapping coded = new KeyMapping("shift", "F1", 131, 255);
		parcel = Parcel.obtain();
		coded.writeToParcel(parcel, 0);
		parcel.setDataPosition(0);
		read = KeyMapping.CREATOR.createFromParcel(parcel);
		parcel.recycle();
		// Comparing toString covers the fields it prints; send-as-broadcast stays false when it is
		// never set.
		assertEquals(coded.toString(), read.toString());
		assertFalse(read.getSendAsBroadcast());
	}


	@Test
	public void shortcutRangeEdges()
	{
		// usesShortcut is true for 10000 through 10015 inclusive.
		assertFalse(new KeyMapping("t", "k", 9999).usesShortcut());
		assertTrue(new KeyMapping("t", "k", 10000).usesShortcut());
		assertTrue(new KeyMapping("t", "k", 10015).usesShortcut());
		assertFalse(new KeyMapping("t", "k", 10016).usesShortcut());
	}


	@Test
	public void toStringShowsHexFlags()
	{
		// Flags 255 print as ff, while the key code stays decimal.
		assertEquals("KeyMapping(base:SCAN=>66[ff])=>", new KeyMapping("base", "SCAN", 66, 255).toString());
	}

}
