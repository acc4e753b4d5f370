package com.google.android.carriersetup;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.PackageManager;

import com.google.android.carriersetup.emergencynotification.VzwConsentActivity;
import com.google.android.carriersetup.stubs.ActivationServer;
import com.google.android.carriersetup.stubs.Phone;

import java.nio.file.Paths;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowSystemProperties;

@RunWith(RobolectricTestRunner.class)
public class VzwSetupActivityTest {
    static final String NEW_LINE = "311480000000001";

    ActivationServer mServer;
    Phone mPhone;
    VzwSetupActivity mActivity;

    @Before
    public void setUp() throws Exception {
        org.robolectric.shadows.ShadowLog.stream = System.out;
        CarrierString.sArrCarrierId.clear();
        mServer = new ActivationServer(Paths.get("stubs/host/orders.txt"),
                "CLIENT_NAME_PLACEHOLDER:PASSWORD_PLACEHOLDER");
        ShadowSystemProperties.override("persist.radio.test.pco.url", mServer.start());
    }

    @After
    public void tearDown() {
        mServer.stop();
    }

    /** The SIM gets its PCO and the activity opens from the notification the receiver posted. */
    VzwSetupActivity openFromNotification(String imsi, int pco) throws Exception {
        mPhone = new Phone(1839, imsi);
        mPhone.sendPco(pco);
        NotificationManager nm = mPhone.app.getSystemService(NotificationManager.class);
        PendingIntent tap = shadowOf(nm).getNotification(Phone.SUB_ID + 1).contentIntent;
        mActivity = Robolectric.buildActivity(VzwSetupActivity.class,
                shadowOf(tap).getSavedIntent()).setup().get();
        mPhone.networkAvailable();
        return mActivity;
    }

    boolean shows(String text) {
        return Screen.describe(mActivity).contains(text);
    }

    @Test
    public void pinEntryActivatesTheLineAndEndsTheStep() throws Exception {
        openFromNotification(NEW_LINE, 5);
        assertTrue(Phone.waitFor(() -> shows("[vzw_pin: ]")));
        Screen.type(mActivity, "vzw_pin", "1234");
        Screen.tap(mActivity, "Verify");
        assertTrue(Phone.waitFor(() -> shows("Your new line is ready")));
        Screen.tap(mActivity, "Activate");
        assertTrue(Phone.waitFor(() -> mServer.getOrder(NEW_LINE).released));
        Phone.idle();
        mPhone.networkLost();
        mPhone.simLoaded(mServer.getOrder(NEW_LINE).mdn);
        Phone.idle();
        assertTrue(Screen.describe(mActivity), shows("Your phone number is (212) 555-1234."));
        Screen.tap(mActivity, "Continue");
        Phone.idle();
        assertTrue(mActivity.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(mActivity).getResultCode());
        assertEquals(PackageManager.COMPONENT_ENABLED_STATE_ENABLED, mPhone.app.getPackageManager()
                .getComponentEnabledSetting(new ComponentName(mPhone.app, VzwConsentActivity.class)));
    }
}
