/*
 * Tests the carrier's emergency-notification flow under Robolectric, using a stub Phone and a
 * loopback ConsentServer that serves the page text from a data file. One group of tests covers the
 * background path: a loaded SIM schedules a job, and running that job sends broadcasts to the MVS
 * package. The other group opens VzwConsentActivity and checks what it shows and what it sends
 * back. Shared state is the consent-page system property, the default locale and the stub server.
 * setUp sets them for every test and tearDown restores them, so tests that change them do not
 * affect later ones.
 */
package com.google.android.carriersetup.emergencynotification;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.job.JobInfo;
import android.app.job.JobScheduler;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.net.Uri;
import android.telephony.SubscriptionManager;

import com.google.android.carriersetup.R;
import com.google.android.carriersetup.Screen;
import com.google.android.carriersetup.stubs.ConsentServer;
import com.google.android.carriersetup.stubs.Phone;
import com.google.android.carriersetup.util.SharePreferenceHelper;

import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowSystemProperties;

@RunWith(RobolectricTestRunner.class)
public class VzwEmergencyNotificationTest {
    static final String MVS = "com.verizon.mips.services";

    Phone mPhone;
    ConsentServer mServer;
    VzwConsentActivity mActivity;

    @Before
    public void setUp() throws Exception {
        // Every test starts with the consent page switched on; tests that need it off override it
        // again themselves.
        ShadowSystemProperties.override("ro.carriersetup.vzw_consent_page", "true");
        mPhone = new Phone(1839, "311480000000001");
        // The server reads its pages from a file and later binds to the port written in the
        // website string, so that fixed port must be freed in tearDown before the next test can
        // start a new server.
        mServer = new ConsentServer(Paths.get("stubs/host/consent.txt"));
        mServer.start(mPhone.app.getString(R.string.vzw_emergency_notification_website));
    }

    @After
    public void tearDown() {
        mServer.stop();
        // Some tests switch to the France or es-US locale; this puts the default back for the
        // tests that follow.
        Locale.setDefault(Locale.US);
    }

    /**
     * getPendingJob gives null when no job with that id is queued, which is what the "nothing
     * scheduled" tests check; the same id is passed to runJob.
     */
    JobInfo pendingJob() {
        return mPhone.app.getSystemService(JobScheduler.class).getPendingJob(4369);
    }

    /**
     * Installing again replaces the package, so a test can begin with MVS disabled and enable it
     * later.
     */
    void installMvs(boolean enabled) {
        PackageInfo info = new PackageInfo();
        info.packageName = MVS;
        info.applicationInfo = new ApplicationInfo();
        info.applicationInfo.packageName = MVS;
        info.applicationInfo.enabled = enabled;
        shadowOf(mPhone.app.getPackageManager()).installPackage(info);
    }

    /**
     * Turns each broadcast sent to MVS into "ACTION_SUFFIX mvsappinfo scenario", with "null" for a
     * missing extra. For example, an action ending ".PAGE_SETUP_COMPLETE" with mvsappinfo
     * "disabled" and no scenario gives "PAGE_SETUP_COMPLETE disabled null".
     */
    List<String> sentToMvs() {
        List<String> sent = new ArrayList<>();
        for (Intent intent : shadowOf(mPhone.app).getBroadcastIntents()) {
            if (MVS.equals(intent.getPackage())) {
                sent.add(intent.getAction().replaceFirst(".*\\.", "") + " "
                        + intent.getStringExtra("mvsappinfo") + " "
                        + intent.getStringExtra("scenario"));
            }
        }
        return sent;
    }

    /**
     * These are the three broadcasts, in order, that a finished job sends when the user has not
     * opted in.
     */
    static final String SETUP_COMPLETE_DISABLED = "[SUW_ACTIVATION_SCREEN_STATUS null null, "
            + "PAGE_SETUP_COMPLETE disabled null, SUW_ACTIVATION_SCREEN_STATUS null SUW]";

    @Test
    public void simLoadedSchedulesTheMvsJob() {
        mPhone.simLoaded(null);
        assertEquals(VzwMvsIntentSenderService.class.getName(),
                pendingJob().getService().getClassName());
        assertEquals(Phone.SUB_ID,
                pendingJob().getExtras().getInt(SubscriptionManager.EXTRA_SUBSCRIPTION_INDEX));

        // A second SIM-loaded broadcast, this time for subscription 2, must not replace the job
        // that is already pending, so the job's extras still hold Phone.SUB_ID.
        mPhone.app.sendBroadcast(new Intent("android.intent.action.SIM_STATE_CHANGED")
                .putExtra("ss", "LOADED")
                .putExtra(SubscriptionManager.EXTRA_SUBSCRIPTION_INDEX, 2));
        Phone.idle();
        assertEquals(Phone.SUB_ID,
                pendingJob().getExtras().getInt(SubscriptionManager.EXTRA_SUBSCRIPTION_INDEX));
    }

    @Test
    public void simLoadedSchedulesNothingWhenOffOtherCarrierOrRecorded() {
        // The three cases run one after another on the same phone, and each one undoes only the
        // cause that came before it: first the feature is off, then the SIM has a different
        // carrier id, then the subscription is already recorded in preferences.
        ShadowSystemProperties.override("ro.carriersetup.vzw_consent_page", "false");
        mPhone.simLoaded(null);
        assertNull(pendingJob());

        ShadowSystemProperties.override("ro.carriersetup.vzw_consent_page", "true");
        mPhone.telephony.setSimCarrierId(2032);
        mPhone.simLoaded(null);
        assertNull(pendingJob());

        mPhone.telephony.setSimCarrierId(1839);
        // Once a subscription is stored here, it counts as handled and is not scheduled again.
        SharePreferenceHelper.addSubIdForEmergencyNotification(mPhone.app, Phone.SUB_ID);
        mPhone.simLoaded(null);
        assertNull(pendingJob());
    }

    @Test
    public void mvsJobSendsTheIntentsOnAProvisionedDevice() {
        installMvs(true);
        mPhone.setProvisioned(true);
        mPhone.simLoaded(null);
        VzwMvsIntentSenderService service = mPhone.runJob(VzwMvsIntentSenderService.class, 4369);
        assertTrue(Phone.waitFor(() -> shadowOf(service).getIsJobFinished()));
        assertEquals(SETUP_COMPLETE_DISABLED, sentToMvs().toString());
        // After the job succeeds, the subscription is recorded, which is what stops the next SIM
        // load from scheduling the job again.
        assertTrue(SharePreferenceHelper.isSubIdExistedForEmergencyNotification(mPhone.app,
                Phone.SUB_ID));
    }

    @Test
    public void mvsJobWaitsForTheMvsAppThenForProvisioning() {
        installMvs(false);
        mPhone.setProvisioned(false);
        mPhone.simLoaded(null);
        VzwMvsIntentSenderService service = mPhone.runJob(VzwMvsIntentSenderService.class, 4369);
        installMvs(true);
        // Enabling MVS and announcing the package change is not enough on its own, because the
        // device is not provisioned yet and nothing may be sent.
        mPhone.app.sendBroadcast(new Intent(Intent.ACTION_PACKAGE_CHANGED,
                Uri.parse("package:" + MVS)));
        Phone.idle();
        assertTrue(sentToMvs().isEmpty());
        mPhone.setProvisioned(true);
        // Provisioning by itself lets the waiting job finish, and no new job has to be run.
        assertTrue(Phone.waitFor(() -> shadowOf(service).getIsJobFinished()));
        assertEquals(SETUP_COMPLETE_DISABLED, sentToMvs().toString());
    }

    /**
     * The firstRun extra tells the activity whether it was started by the setup wizard. The
     * activity is kept in mActivity so that shows() reads the screen that was opened last.
     */
    VzwConsentActivity openConsent(boolean wizard) {
        Intent intent = new Intent(mPhone.app, VzwConsentActivity.class)
                .putExtra(SubscriptionManager.EXTRA_SUBSCRIPTION_INDEX, Phone.SUB_ID)
                .putExtra("firstRun", wizard);
        mActivity = Robolectric.buildActivity(VzwConsentActivity.class, intent).setup().get();
        return mActivity;
    }

    boolean shows(String text) {
        return Screen.describe(mActivity).contains(text);
    }

    @Test
    public void consentPageIsSkippedOutsideTheWizardOrWithTheFeatureOff() {
        // RESULT_FIRST_USER is the code the activity returns when it skips the page: here it is
        // opened outside the wizard, and next the feature is turned off.
        assertEquals(Activity.RESULT_FIRST_USER, shadowOf(openConsent(false)).getResultCode());
        ShadowSystemProperties.override("ro.carriersetup.vzw_consent_page", "false");
        assertEquals(Activity.RESULT_FIRST_USER, shadowOf(openConsent(true)).getResultCode());
    }

    @Test
    public void consentPageShowsTheServerTextAndSendsTheChoice() {
        openConsent(true);
        // Before any network is available, only the loading text is shown.
        assertTrue(shows("Getting the latest details"));
        mPhone.networkAvailable();
        assertTrue(Phone.waitFor(() -> shows("Emergency notices from your carrier")));
        assertTrue(shows("Get notices of emergencies near you"));
        assertTrue(shows("<Accept>"));
        // After the fetch, the process is no longer bound to any network.
        assertNull(mPhone.connectivityManager.getBoundNetworkForProcess());
        // Flipping the switch changes the button from Accept to No thanks.
        Screen.flipSwitch(mActivity);
        assertTrue(shows("<No thanks>"));
        Screen.tap(mActivity, "No thanks");
        // Unlike the job, the page does not send the first status broadcast with no extras.
        assertEquals("[PAGE_SETUP_COMPLETE disabled null, SUW_ACTIVATION_SCREEN_STATUS null SUW]",
                sentToMvs().toString());
        assertEquals(Activity.RESULT_OK, shadowOf(mActivity).getResultCode());

        // The callbacks are cleared so that the empty check below only sees callbacks registered
        // by the second activity. That activity shows the server text at once and registers none.
        shadowOf(mPhone.connectivityManager).getNetworkCallbacks().clear();
        openConsent(true);
        assertTrue(shows("Emergency notices from your carrier"));
        assertTrue(shadowOf(mPhone.connectivityManager).getNetworkCallbacks().isEmpty());
    }

    @Test
    public void consentPageFetchesOverANetworkThatIsAlreadyUp() {
        // The fetch runs at once on the thread that starts it, as soon as the request is made.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        // The network is up before the activity opens, so the fetch has to start without any
        // availability callback.
        mPhone.networkAlreadyUp();
        openConsent(true);
        assertTrue(shows("Emergency notices from your carrier"));
    }

    @Test
    public void consentPageFetchesOnceWhenTheNetworkComesAgain() {
        List<Runnable> fetches = new ArrayList<>();
        // The fetch waits to be run, so the network comes again while it is under way.
        ShadowPausedAsyncTask.overrideExecutor(fetches::add);
        openConsent(true);
        mPhone.networkAvailable();
        mPhone.networkAvailable();
        // The second availability callback comes while the first fetch is still waiting in the
        // queue, and it must not queue another one.
        assertEquals(1, fetches.size());
        fetches.get(0).run();
        assertTrue(Phone.waitFor(() -> shows("Emergency notices from your carrier")));
    }

    @Test
    public void consentPageFallsBackToTheResourceText() {
        openConsent(true);
        // With no network, the text from the app's resources is shown.
        mPhone.networkUnavailable();
        assertTrue(shows("Let the emergency notification app tell you"));

        Locale.setDefault(Locale.FRANCE);
        openConsent(true);
        mPhone.networkAvailable();
        assertTrue(Phone.waitFor(() -> shows("<Accept>")));
        // Even with the server reachable, the France locale still shows the resource summary next
        // to the server's Accept button.
        assertTrue(shows("Let the emergency notification app tell you"));

        Locale.setDefault(new Locale("es", "US"));
        openConsent(true);
        mPhone.networkAvailable();
        assertTrue(Phone.waitFor(() -> shows("Reciba avisos")));
    }
}
