/*
 * Tests VzwSetupActivity through the screen as a user sees it, with a stub activation server read
 * from stubs/host/orders.txt and a stub phone; the IMSI constants pick orders from that file. open
 * destroys any earlier activity before it builds a new one. openFromNotification makes a new
 * Phone, sends the PCO, opens the activity from the posted notification's intent and then brings
 * the network up. waitFor polls the text of Screen.describe through Phone.waitFor, and on failure
 * it prints the screen.
 */
package com.google.android.carriersetup;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.telephony.SubscriptionManager;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;

import com.google.android.carriersetup.emergencynotification.VzwConsentActivity;
import com.google.android.carriersetup.stubs.ActivationServer;
import com.google.android.carriersetup.stubs.Phone;
import com.google.android.setupcompat.view.ButtonBarLayout;

import java.nio.file.Paths;
import java.time.Duration;
import java.util.Arrays;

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
    static final String UPGRADE = "311480000000002";
    static final String OTP_EXPIRED = "311480000000003";
    static final String ONE_TRY = "311480000000004";
    static final String RESTRICTED = "311480000000005";
    static final String LOST = "311480000000006";
    static final String RELEASE_TIMEOUT = "311480000000007";

    ActivationServer mServer;
    Phone mPhone;
    VzwSetupActivity mActivity;
    ActivityController<VzwSetupActivity> mController;

    @Before
    public void setUp() throws Exception {
        CarrierString.sArrCarrierId.clear();
        mServer = new ActivationServer(Paths.get("stubs/host/orders.txt"),
                "CLIENT_NAME_PLACEHOLDER:PASSWORD_PLACEHOLDER");
        // The activity finds the server through this property, so it has to be set before any
        // activity opens.
        ShadowSystemProperties.override("persist.radio.test.pco.url", mServer.start());
    }

    @After
    public void tearDown() {
        mServer.stop();
    }

    Intent setupIntent() {
        return new Intent(mPhone.app, VzwSetupActivity.class)
                .putExtra(SubscriptionManager.EXTRA_SUBSCRIPTION_INDEX, Phone.SUB_ID);
    }

    VzwSetupActivity open(Intent intent) {
        // The earlier activity is paused, stopped and destroyed first, so only one activity is
        // live when a test opens another.
        if (mController != null) {
            mController.pause().stop().destroy();
        }
        mController = Robolectric.buildActivity(VzwSetupActivity.class, intent);
        mActivity = mController.setup().get();
        return mActivity;
    }

    /** The SIM gets its PCO and the activity opens from the notification the receiver posted. */
    void openFromNotification(String imsi, int pco) {
        mPhone = new Phone(1839, imsi);
        mPhone.sendPco(pco);
        NotificationManager nm = mPhone.app.getSystemService(NotificationManager.class);
        PendingIntent tap = shadowOf(nm).getNotification(Phone.SUB_ID + 1).contentIntent;
        open(shadowOf(tap).getSavedIntent());
        mPhone.networkAvailable();
    }

    /**
     * This matches the text of describe, so "[vzw_pin: ]" tests for an empty field and "<Retry>"
     * for a button.
     */
    boolean shows(String text) {
        return Screen.describe(mActivity).contains(text);
    }

    void waitFor(String text) {
        assertTrue(text + " not on:\n" + Screen.describe(mActivity),
                Phone.waitFor(() -> shows(text)));
    }

    void enterPin(String pin) {
        // Waiting for the empty PIN field makes sure the PIN page shows before anything is typed.
        waitFor("[vzw_pin: ]");
        Screen.type(mActivity, "vzw_pin", pin);
        Screen.tap(mActivity, "Verify");
    }

    /**
     * Unlike Screen.tap, this idles the looper so the click's work has run before the next
     * assertion.
     */
    void tap(String label) {
        Screen.tap(mActivity, label);
        Phone.idle();
    }

    boolean endedWithOk() {
        return mActivity.isFinishing() && shadowOf(mActivity).getResultCode() == Activity.RESULT_OK;
    }

    /**
     * Returns the byte extra of the first LOG broadcast the app sent, or null if none was sent.
     */
    byte[] logBytes() {
        for (Intent intent : shadowOf(mPhone.app).getBroadcastIntents()) {
            if ("com.google.android.apps.carrier.log.action.LOG".equals(intent.getAction())) {
                return intent.getByteArrayExtra(
                        "com.google.android.apps.carrier.log.extra.LOG_BYTES");
            }
        }
        return null;
    }

    @Test
    public void opensOnlyWithTheCarrierSetupAppString() {
        mPhone = new Phone(2032, NEW_LINE);
        assertEquals("Activate your business line", open(setupIntent()).getTitle().toString());
        assertFalse(mActivity.isFinishing());

        // An empty carrier setup app string makes the activity finish at once. The debug extra
        // keeps it open, yet it then registers no network callback.
        shadowOf(mPhone.app.getSystemService(android.telephony.CarrierConfigManager.class))
                .setConfigForSubId(Phone.SUB_ID, emptyAppString());
        assertTrue(open(setupIntent()).isFinishing());

        open(setupIntent().putExtra("debug", true));
        assertFalse(mActivity.isFinishing());
        assertTrue(shadowOf(mPhone.connectivityManager).getNetworkCallbacks().isEmpty());
    }

    static android.os.PersistableBundle emptyAppString() {
        android.os.PersistableBundle config = new android.os.PersistableBundle();
        config.putString(android.telephony.CarrierConfigManager.KEY_CARRIER_SETUP_APP_STRING, "");
        return config;
    }

    /** A new line up to its release: the app then waits for the detach and its number. */
    void releaseNewLine() {
        // After Activate the helper waits until the app watches the SIM state, the point where it
        // waits for the detach and the new number.
        openFromNotification(NEW_LINE, 5);
        enterPin("1234");
        waitFor("Your new line is ready");
        Screen.tap(mActivity, "Activate");
        assertTrue(Phone.waitFor(mPhone::simStateWatched));
    }

    @Test
    public void pinEntryActivatesTheLineAndEndsTheStep() {
        releaseNewLine();
        // Losing the network also has to unbind the process from it.
        mPhone.networkLost();
        assertNull(mPhone.connectivityManager.getBoundNetworkForProcess());
        mPhone.simLoaded(mServer.getOrder(NEW_LINE).mdn);
        assertTrue(shows("Your phone number is (212) 555-1234."));
        tap("Continue");
        assertTrue(endedWithOk());
        assertEquals(PackageManager.COMPONENT_ENABLED_STATE_ENABLED,
                mPhone.app.getPackageManager().getComponentEnabledSetting(
                        new ComponentName(mPhone.app, VzwConsentActivity.class)));
        // carrier 1, verizon {purpose 2, pco 5, activation result 1, duration}
        assertEquals("[8, 1, 18]", Arrays.toString(Arrays.copyOf(logBytes(), 3)));
        // Bytes 4 through 10 are compared; byte 3 is not checked.
        assertEquals("[8, 2, 16, 5, 24, 1, 40]",
                Arrays.toString(Arrays.copyOfRange(logBytes(), 4, 11)));
    }

    @Test
    public void otpEntryMovesFocusAndSwitchesToPin() {
        openFromNotification(UPGRADE, 5);
        waitFor("[vzw_otp1: ]");
        EditText[] otp = new EditText[7];
        // Index 0 is left unused so that otp[i] matches the id vzw_otp + i.
        for (int i = 1; i <= 6; i++) {
            otp[i] = mActivity.findViewById(mActivity.getResources().getIdentifier(
                    "vzw_otp" + i, "id", mActivity.getPackageName()));
        }
        String code = "654321";
        otp[1].requestFocus();
        for (int i = 1; i <= 6; i++) {
            // KEYCODE_0 plus the digit gives that digit's key, for example '6' gives KEYCODE_6.
            // Focus moves to the next field after each digit and stays on field 6 after the last
            // one, which Math.min keeps in range.
            int key = KeyEvent.KEYCODE_0 + code.charAt(i - 1) - '0';
            otp[i].dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, key));
            otp[i].dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, key));
            assertTrue("focus after field " + i, otp[Math.min(i + 1, 6)].isFocused());
        }
        assertTrue(shows("[vzw_otp6: 1]"));
        // With field 6 emptied, DEL moves the focus back to field 5 and empties it too.
        otp[6].setText("");
        otp[6].dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DEL));
        assertTrue(otp[5].isFocused());
        assertTrue(shows("[vzw_otp5: ]"));
        // Fields 5 and 6 are refilled so the full code is there before Verify.
        otp[5].setText("2");
        otp[6].setText("1");
        Screen.tap(mActivity, "Verify");
        waitFor("Your upgrade is ready");

        // A second open shows the code page again, and "Use the other code" switches it to the PIN
        // field and keeps the switch button visible.
        openFromNotification(UPGRADE, 5);
        waitFor("[vzw_otp1: ]");
        tap("Use the other code");
        assertTrue(shows("[vzw_pin: ]"));
        assertEquals(View.VISIBLE, mActivity.findViewById(R.id.vzw_switch_button).getVisibility());
    }

    @Test
    public void footerButtonsStackWhenTheyDoNotFitSideBySide() {
        openFromNotification(NEW_LINE, 5);
        waitFor("[vzw_pin: ]");
        ButtonBarLayout bar = null;
        for (View view : Screen.views(mActivity.getWindow().getDecorView())) {
            bar = view instanceof ButtonBarLayout ? (ButtonBarLayout) view : bar;
        }
        // The loop keeps the last ButtonBarLayout in tree order. At 100 px the buttons stack
        // vertically with Verify first, and at 2000 px they sit side by side with Later first.
        int unspecified = View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED);
        bar.measure(View.MeasureSpec.makeMeasureSpec(100, View.MeasureSpec.EXACTLY), unspecified);
        assertEquals(LinearLayout.VERTICAL, bar.getOrientation());
        assertEquals("Verify", ((Button) bar.getChildAt(0)).getText().toString());
        bar.measure(View.MeasureSpec.makeMeasureSpec(2000, View.MeasureSpec.EXACTLY), unspecified);
        assertEquals(LinearLayout.HORIZONTAL, bar.getOrientation());
        assertEquals("Later", ((Button) bar.getChildAt(0)).getText().toString());
    }

    @Test
    public void laterPostponesActivationAndEndsTheStep() {
        openFromNotification(ONE_TRY, 5);
        waitFor("[vzw_pin: ]");
        // For this order the switch button is gone.
        assertEquals(View.GONE, mActivity.findViewById(R.id.vzw_switch_button).getVisibility());
        tap("Later");
        assertTrue(endedWithOk());
    }

    @Test
    public void eachServerAnswerHasItsErrorDialog() {
        // This IMSI is not listed in the orders file.
        openFromNotification("311489999999999", 5);
        waitFor("No order was found for this SIM.");

        openFromNotification(RESTRICTED, 5);
        waitFor("Account restricted");
        waitFor("Your account is restricted.");

        openFromNotification(LOST, 5);
        waitFor("This phone or SIM was reported lost or stolen.");
        tap("Continue");
        assertTrue(endedWithOk());

        openFromNotification(OTP_EXPIRED, 5);
        waitFor("[vzw_otp1: ]");
        Screen.tap(mActivity, "Verify");
        waitFor("Your code has expired.");

        openFromNotification(UPGRADE, 5);
        // Two wrong codes are each followed by Retry, and the third Verify gets the lockout
        // message.
        for (int i = 0; i < 2; i++) {
            waitFor("[vzw_otp1: ]");
            Screen.tap(mActivity, "Verify");
            waitFor("That code isn't right.");
            tap("Retry");
        }
        waitFor("[vzw_otp1: ]");
        Screen.tap(mActivity, "Verify");
        waitFor("Too many wrong codes.");

        openFromNotification(RELEASE_TIMEOUT, 5);
        enterPin("5555");
        waitFor("Your new line is ready");
        Screen.tap(mActivity, "Activate");
        waitFor("Couldn't reach the activation service.");
    }

    @Test
    public void wrongCodeRetriesUntilTheServerRefuses() {
        openFromNotification(NEW_LINE, 5);
        enterPin("0000");
        waitFor("That PIN isn't right.");
        tap("Retry");
        enterPin("1234");
        waitFor("Your new line is ready");

        openFromNotification(ONE_TRY, 5);
        enterPin("0000");
        waitFor("Contact customer service to activate.");
        assertFalse(shows("<Retry>"));
        tap("Continue");
        assertTrue(endedWithOk());
    }

    @Test
    public void anotherLookupMakesTheCorrelationIdMismatch() throws Exception {
        openFromNotification(NEW_LINE, 5);
        enterPin("1234");
        waitFor("Your new line is ready");
        // A lookup from elsewhere before Activate makes activation fail. After Retry, another
        // lookup makes even the right PIN fail, and Skip still ends with OK.
        lookUpElsewhere(NEW_LINE);
        Screen.tap(mActivity, "Activate");
        waitFor("Your line couldn't be activated.");
        tap("Retry");
        waitFor("[vzw_pin: ]");
        lookUpElsewhere(NEW_LINE);
        enterPin("1234");
        waitFor("That PIN isn't right.");
        tap("Skip");
        assertTrue(endedWithOk());
    }

    /** The same order looked up from another device, which opens a new exchange on the server. */
    void lookUpElsewhere(String imsi) throws Exception {
        // Posts a LookupOrder request with HTTP basic auth, using the credentials the server was
        // created with; any status other than 200 fails the test.
        java.net.HttpURLConnection c = (java.net.HttpURLConnection) new java.net.URL(
                android.os.SystemProperties.get("persist.radio.test.pco.url") + "LookupOrder")
                .openConnection();
        c.setDoOutput(true);
        c.setRequestProperty("Authorization", "Basic " + java.util.Base64.getEncoder()
                .encodeToString("CLIENT_NAME_PLACEHOLDER:PASSWORD_PLACEHOLDER".getBytes()));
        c.getOutputStream().write(("<service><serviceHeader><requestID>x</requestID>"
                + "</serviceHeader><serviceBody><imsi>" + imsi + "</imsi></serviceBody></service>")
                .getBytes());
        assertEquals(200, c.getResponseCode());
    }

    @Test
    public void networkErrorRetriesFromTheNetworkRequest() {
        // The server is stopped before the activity opens, so the first lookup fails. Retry goes
        // back to the network request, with exactly one callback registered.
        mServer.stop();
        openFromNotification(NEW_LINE, 5);
        waitFor("Couldn't reach the activation service.");
        tap("Retry");
        assertTrue(shows("Checking your order."));
        assertEquals(1, shadowOf(mPhone.connectivityManager).getNetworkCallbacks().size());
    }

    @Test
    public void noDetachWithinFifteenSecondsRebootsTheRadio() {
        releaseNewLine();
        // Fourteen seconds of clock after the release give no reboot, and the fifteenth second
        // gives exactly one modem reboot.
        Phone.idleFor(Duration.ofSeconds(14));
        assertEquals(0, mPhone.telephony.getModemRebootCount());
        Phone.idleFor(Duration.ofSeconds(1));
        assertEquals(1, mPhone.telephony.getModemRebootCount());
    }

    @Test
    public void dataLimitAndProvisionedPcoValues() {
        mPhone = new Phone(1839, NEW_LINE);
        // PCO 2 shows the data limit page, and Continue ends the step with OK.
        mPhone.sendPco(2);
        open(setupIntent());
        mPhone.networkAvailable();
        waitFor("Data limit reached");
        tap("Continue");
        assertTrue(endedWithOk());

        // With PCO 0 and a line number already known, the number shows right away, formatted.
        mPhone.telephony.setLine1Number("+12125550100");
        mPhone.sendPco(0);
        open(setupIntent());
        mPhone.networkAvailable();
        assertTrue(shows("Your phone number is (212) 555-0100."));

        // Without a line number, the app takes the number from the SIM reload, and two seconds of
        // clock let it show.
        mPhone.telephony.setLine1Number(null);
        open(setupIntent());
        mPhone.networkAvailable();
        mPhone.simLoaded("2125550101");
        Phone.idleFor(Duration.ofSeconds(2));
        assertTrue(shows("Your phone number is (212) 555-0101."));

        mPhone.telephony.setLine1Number(null);
        open(setupIntent());
        mPhone.networkAvailable();
        // When no number arrives, 150 seconds of clock end the activity with OK.
        Phone.idleFor(Duration.ofSeconds(150));
        assertTrue(endedWithOk());
    }

    @Test
    public void noPcoAfterThreeTriesChecksTheNumber() {
        mPhone = new Phone(1839, NEW_LINE);
        mPhone.telephony.setLine1Number("2125550102");
        // With no PCO sent, five seconds in there is still no dialog, and after ten the known
        // number shows.
        open(setupIntent());
        mPhone.networkAvailable();
        Phone.idleFor(Duration.ofSeconds(5));
        assertNull(Screen.dialog());
        Phone.idleFor(Duration.ofSeconds(5));
        assertTrue(shows("Your phone number is (212) 555-0102."));
    }

    @Test
    public void setupWizardStepGoesToTheNextStep() {
        mPhone = new Phone(1839, NEW_LINE);
        mPhone.sendPco(2);
        // With firstRun, Continue starts the next wizard step, passes on firstRun and sends a log
        // broadcast.
        open(setupIntent().putExtra("firstRun", true));
        mPhone.networkAvailable();
        tap("Continue");
        Intent next = shadowOf(mActivity).getNextStartedActivity();
        assertEquals("com.android.wizard.NEXT", next.getAction());
        assertTrue(next.getBooleanExtra("firstRun", false));
        assertTrue(logBytes() != null);
    }

    @Test
    public void dialogsAreMaterialOnlyWithTheExpressiveStyle() {
        mServer.stop();
        openFromNotification(NEW_LINE, 5);
        waitFor("Couldn't reach");
        assertFalse(Screen.dialog() instanceof androidx.appcompat.app.AlertDialog);

        // The property is overridden before the second open, so the new activity reads the
        // expressive style.
        ShadowSystemProperties.override("setupwizard.theme.glif_expressive", "true");
        openFromNotification(NEW_LINE, 5);
        waitFor("Couldn't reach");
        assertTrue(Screen.dialog() instanceof androidx.appcompat.app.AlertDialog);
    }
}
