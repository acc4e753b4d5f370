// Device stand-in: the phone's radio for Robolectric's TelephonyManager. It adds the calls the
// app makes that Robolectric leaves unshadowed: a radio reboot is counted as a modem reboot.
package com.google.android.carriersetup.stubs;

import android.telephony.TelephonyManager;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowTelephonyManager;

@Implements(TelephonyManager.class)
public class ShadowPhoneTelephonyManager extends ShadowTelephonyManager {
    @Implementation
    protected boolean rebootRadio() {
        rebootModem();
        return true;
    }
}
