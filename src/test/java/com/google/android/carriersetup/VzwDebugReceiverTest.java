package com.google.android.carriersetup;

import static org.junit.Assert.assertEquals;

import com.google.android.carriersetup.stubs.Phone;
import com.google.android.carriersetup.util.SharePreferenceHelper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowSystemProperties;

/**
 * HiddenConstants.Build reads ro.debuggable once per class loader, so this debuggable build runs
 * in a sandbox of its own (another graphics mode) rather than the one of the other tests.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class VzwDebugReceiverTest {
    @Test
    public void secretCodeRunsThePcoHandlingOnADebuggableBuild() {
        ShadowSystemProperties.override("ro.debuggable", "1");
        ShadowSystemProperties.override("persist.radio.test.pco.value", "5");
        Phone phone = new Phone(1839, "311480000000001");
        phone.dialSecretCode("899726");
        assertEquals(5, SharePreferenceHelper.getPcoValue(phone.app, Phone.SUB_ID));
    }
}
