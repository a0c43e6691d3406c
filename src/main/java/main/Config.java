/*
 * Add-on configuration that returns one of two keys, chosen at random on each call.
 */
package main;

import com.cydazo.puzzlebox.addon.AddonConfig;

import java.util.Random;

public final class Config extends AddonConfig {
	@Override
	public String getAdWhirlKey() {
		// nextInt(99) yields 0 to 98, so the first key is chosen for 25 of the 99 values.
		return new Random().nextInt(99) < 25 ? "YOUR_ADWHIRL_KEY_1" : "YOUR_ADWHIRL_KEY_2";
	}
}
