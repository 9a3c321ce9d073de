// Device stand-in for the handset's UART switch (supplied by the handset's firmware): it only logs
// the chosen port under the tag "ElectronSwitch" (0 ID card reader, 1 fingerprint module).
package com.lenwotion.electronswitch;

import android.util.Log;

public class ElectronSwitch {

	public void SwitchTo(int port) {
		Log.i("ElectronSwitch", "switch to " + port);
	}
}
