/*
 * Runs the setup screen, or the consent page, end to end against stub servers and a stub phone,
 * and prints and saves each screen. run sets system properties, starts the server, sends the PCO
 * and picks the launch intent. runActions then replays the semicolon-separated actions and calls
 * settle after each one, so background work finishes before show prints and screenshots. mOrder
 * and mDetached let settle play the network's detach and SIM reload once, after the server marks
 * the order released. mStep numbers the screenshots in the order they are taken.
 */
package com.google.android.carriersetup;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.telephony.SubscriptionManager;
import android.view.View;
import android.widget.ProgressBar;

import com.google.android.carriersetup.emergencynotification.VzwConsentActivity;
import com.google.android.carriersetup.stubs.ActivationServer;
import com.google.android.carriersetup.stubs.ConsentServer;
import com.google.android.carriersetup.stubs.Phone;

import java.io.File;
import java.nio.file.Paths;
import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowSystemProperties;

/**
 * Runs the app in its host, Robolectric, the way a phone would, and prints each screen:
 * mvn -q test -Dtest=Start -Dimsi=311480000000001 -Dpco=5 \
 *     -Dactions="type vzw_pin 1234;tap Verify;tap Activate;tap Continue"
 * Other settings: -Dwizard=true (open as a setup-wizard step), -Dexpressive=true (Material
 * dialogs), -Dcarrier=1839 (carrier id of the SIM), -Dscreen=consent (the emergency notification
 * consent page as a setup-wizard page; actions "switch" and "tap Accept"). Screenshots go to
 * target/start/.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Start {
    private Phone mPhone;
    private Activity mActivity;
    private int mStep;
    private ActivationServer.Order mOrder;
    private boolean mDetached;

    @Test
    public void run() throws Exception {
        // This is set before any activity starts because the dialog style is read from this
        // property; it defaults to "false".
        ShadowSystemProperties.override("setupwizard.theme.glif_expressive",
                System.getProperty("expressive", "false"));
        new File("target/start").mkdirs();
        String imsi = System.getProperty("imsi", "311480000000001");
        // The carrier id defaults to 1839 when -Dcarrier is absent or not an integer.
        mPhone = new Phone(Integer.getInteger("carrier", 1839), imsi);

        if ("consent".equals(System.getProperty("screen"))) {
            ConsentServer consentServer = new ConsentServer(Paths.get("stubs/host/consent.txt"));
            consentServer.start(mPhone.app.getString(R.string.vzw_emergency_notification_website));
            ShadowSystemProperties.override("ro.carriersetup.vzw_consent_page", "true");
            mActivity = Robolectric.buildActivity(VzwConsentActivity.class, new Intent()
                    .putExtra(SubscriptionManager.EXTRA_SUBSCRIPTION_INDEX, Phone.SUB_ID)
                    .putExtra("firstRun", true)).setup().get();
            runActions();
            consentServer.stop();
            return;
        }
        ActivationServer server = new ActivationServer(Paths.get("stubs/host/orders.txt"),
                "CLIENT_NAME_PLACEHOLDER:PASSWORD_PLACEHOLDER");
        // start returns the server's base URL, and the app reads this property as its activation
        // endpoint.
        ShadowSystemProperties.override("persist.radio.test.pco.url", server.start());
        mPhone.sendPco(Integer.getInteger("pco", 5));
        // The activation notification is looked up under id SUB_ID + 1, the same id the setup
        // tests read.
        Notification notification = shadowOf(mPhone.app.getSystemService(
                NotificationManager.class)).getNotification(Phone.SUB_ID + 1);
        Intent intent;
        // wizard takes precedence over the notification. Without either, the setup screen opens
        // with only the subscription index.
        if (Boolean.getBoolean("wizard")) {
            intent = new Intent(mPhone.app, VzwSetupActivity.class)
                    .putExtra(SubscriptionManager.EXTRA_SUBSCRIPTION_INDEX, Phone.SUB_ID)
                    .putExtra("firstRun", true);
        } else if (notification != null && notification.contentIntent != null) {
            System.out.println("Notification: " + notification.extras.get(Notification.EXTRA_TITLE)
                    + " / " + notification.extras.get(Notification.EXTRA_TEXT));
            intent = shadowOf(notification.contentIntent).getSavedIntent();
        } else {
            System.out.println("No activation notification; opening the setup screen directly.");
            intent = new Intent(mPhone.app, VzwSetupActivity.class)
                    .putExtra(SubscriptionManager.EXTRA_SUBSCRIPTION_INDEX, Phone.SUB_ID);
        }
        // The order is fetched before the activity opens so that settle can watch for its release;
        // for an IMSI not in the orders file it is null, and the detach step never runs.
        mOrder = server.getOrder(imsi);
        mActivity = Robolectric.buildActivity(VzwSetupActivity.class, intent).setup().get();
        runActions();
        server.stop();
    }

    /** Opens the network, then does what the user does, showing the screen after each step. */
    private void runActions() throws Exception {
        show("opened");
        mPhone.networkAvailable();
        // A leading "network available" step is added so the screen after the network comes up is
        // shown as well. With no actions set, "network available;" splits to one element, because
        // split drops trailing empty strings.
        for (String action : ("network available;" + System.getProperty("actions", ""))
                .split(";")) {
            // The limit of 3 keeps spaces inside typed text: "type vzw_pin 12 34" gives words[2] =
            // "12 34". An unknown verb, including "network", does nothing, but the step still
            // settles and shows.
            String[] words = action.trim().split(" ", 3);
            if (words[0].equals("type")) {
                Screen.type(mActivity, words[1], words[2]);
            } else if (words[0].equals("tap")) {
                // substring(4) drops "tap " so that multi-word labels such as "Use the other code"
                // pass whole.
                Screen.tap(mActivity, action.trim().substring(4));
            } else if (words[0].equals("switch")) {
                Screen.flipSwitch(mActivity);
            } else if (words[0].equals("wait")) {
                Phone.idleFor(Duration.ofSeconds(Long.parseLong(words[1])));
            }
            settle();
            show(action.trim());
        }
        System.out.println(mActivity.isFinishing()
                ? "Activity finished, result " + shadowOf(mActivity).getResultCode()
                : "Activity still open");
        Intent next = shadowOf(mActivity).getNextStartedActivity();
        if (next != null) {
            System.out.println("Next step: " + next + " " + next.getExtras());
        }
        for (Intent broadcast : shadowOf(mPhone.app).getBroadcastIntents()) {
            System.out.println("Broadcast: " + broadcast + " " + broadcast.getExtras());
        }
    }

    /**
     * Lets the app work until it waits for the user: web answers arrive, and the phone's clock
     * runs on, a second for each half second of waiting, for the app's timers.
     */
    private void settle() throws InterruptedException {
        Phone.idle();
        // The wait is capped at 1200 rounds of 25 ms, about 30 seconds of real time. Every 20th
        // round (i = 19, 39, ...) advances the clock by one second, so at most 60 simulated
        // seconds pass.
        for (int i = 0; i < 1200 && busy(); i++) {
            Phone.idle();
            // This runs at most once, since mDetached then stays true. It waits until the SIM
            // state is watched so that the reload reaches the app's listener.
            if (!mDetached && mOrder != null && mOrder.released && mPhone.simStateWatched()) {
                // The network's part once the carrier has released the order.
                mDetached = true;
                mPhone.networkLost();
                mPhone.simLoaded(mOrder.mdn);
            }
            Thread.sleep(25);
            if (i % 20 == 19) {
                Phone.idleFor(Duration.ofSeconds(1));
            }
        }
    }

    /**
     * The app counts as busy only while a visible ProgressBar shows and there is neither a dialog
     * nor a finishing activity; a dialog means it now waits on the user.
     */
    private boolean busy() {
        if (mActivity.isFinishing() || Screen.dialog() != null) {
            return false;
        }
        for (View view : Screen.views(mActivity.getWindow().getDecorView())) {
            if (view instanceof ProgressBar) {
                return true;
            }
        }
        return false;
    }

    private void show(String step) throws Exception {
        // mStep is incremented first, so the first screenshot is 01.png, and %02d pads the number
        // to two digits.
        String png = String.format("target/start/%02d.png", ++mStep);
        System.out.println("== " + step + " (" + png + ")");
        System.out.print(Screen.describe(mActivity));
        Screen.savePng(mActivity, png);
    }
}
