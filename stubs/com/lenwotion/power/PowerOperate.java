// Device stand-in for the handset's power rails (supplied by the handset's firmware): each call
// only logs the rail and its new state under the tag "PowerOperate".
package com.lenwotion.power;

import android.util.Log;

public class PowerOperate {

	private static void rail(String name, boolean on) {
		Log.i("PowerOperate", name + (on ? " on" : " off"));
	}

	public void enablePremise_5Volt() { rail("premise 5V", true); }

	public void disablePremise_5Volt() { rail("premise 5V", false); }

	public void enable_3_3Volt() { rail("3.3V", true); }

	public void disable_3_3Volt() { rail("3.3V", false); }

	public void enableRfid_5Volt() { rail("rfid 5V", true); }

	public void disableRfid_5Volt() { rail("rfid 5V", false); }

	public void enableFingerprintModule_5Volt() { rail("fingerprint 5V", true); }

	public void disableFingerprintModule_5Volt() { rail("fingerprint 5V", false); }
}
