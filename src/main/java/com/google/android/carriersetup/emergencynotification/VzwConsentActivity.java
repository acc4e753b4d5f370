/*
 * Shows a setup-wizard consent page where the user turns the emergency notification app-info
 * switch on or off, then reports the choice. onCreate exits with RESULT_FIRST_USER unless a setup
 * wizard launched it and the feature is on for the subscription. If a Result is cached for the
 * current locale, the options appear at once. Otherwise it shows a progress screen and requests a
 * network; the first available network runs a one-shot AsyncTask that fetches the content and then
 * shows the options. mResult is shared between the callbacks and the UI, and cleanUpConnections
 * releases the request and the process binding on every path that registered one.
 */
package com.google.android.carriersetup.emergencynotification;

import android.app.Activity;
import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.net.ConnectivityManager;
import android.net.ConnectivityManager.NetworkCallback;
import android.net.Network;
import android.net.NetworkRequest;
import android.os.AsyncTask;
import android.os.Bundle;
import android.telephony.SubscriptionManager;
import android.util.Log;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.google.android.carriersetup.HiddenConstants;
import com.google.android.carriersetup.R;
import com.google.android.carriersetup.emergencynotification.VzwConsentContent.Result;
import com.google.android.carriersetup.util.CarrierSetupThemeHelper;
import com.google.android.setupcompat.template.FooterBarMixin;
import com.google.android.setupcompat.template.FooterButton;
import com.google.android.setupcompat.util.WizardManagerHelper;
import com.google.android.setupdesign.GlifListLayout;
import com.google.android.setupdesign.GlifLoadingLayout;
import com.google.android.setupdesign.items.ExpandableSwitchItem;
import com.google.android.setupdesign.items.ItemAdapter;
import com.google.android.setupdesign.items.SwitchItem;

/**
 * An activity showing Vzw opt in/out for Emergency Notification App.
 */
public class VzwConsentActivity extends AppCompatActivity implements
        SwitchItem.OnCheckedChangeListener {

    static final String TAG = VzwConsentActivity.class.getSimpleName();

    /**
     * Set only in networkRequest; on the cached path mNetworkCallback stays null too, so
     * cleanUpConnections never reaches this field while it is null.
     */
    ConnectivityManager mConnectivityManager;
    /**
     * Non-null only while a request is registered; cleanUpConnections uses it as the sign that
     * something must be released.
     */
    private NetworkCallback mNetworkCallback;
    /**
     * Set by initOptionsUi; its checked state decides both the footer label and the value sent on
     * accept.
     */
    private ExpandableSwitchItem mAppInfoSwitchItem;
    /**
     * Built once and reused, since showConsentOptions can run more than once, for example after a
     * fetch and again after a lost network.
     */
    private FooterButton mFooterBtn;
    private int mSubId;
    /**
     * Cached Result from onCreate, replaced in onPostExecute by the fetched one; initOptionsUi
     * reads it, so it must be set before showConsentOptions runs.
     */
    Result mResult;

    // Handle JSON string request under networkRequest().
    AsyncTask<Void, Void, Result> mJsonResultTask = new AsyncTask<Void, Void, Result>() {
        // Runs on a worker thread; mVzwConsentContent is created in onCreate before the request is
        // made, so it is set whenever onAvailable executes this task.
        @Override
        protected Result doInBackground(Void... voids) {
            return mVzwConsentContent.requestConsentContent();
        }

        // Runs on the UI thread after the fetch; an empty Result makes initOptionsUi fall back to
        // the built-in strings, and the network is released only after the options are queued.
        @Override
        protected void onPostExecute(Result result) {
            super.onPostExecute(result);
            Log.d(TAG, "JSON result : " + result);
            mResult = result;
            showConsentOptions();
            cleanUpConnections();
        }
    };

    /**
     * Created only when no cached data exists; stays null on the cached path.
     */
    VzwConsentContent mVzwConsentContent;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The theme is applied before super.onCreate so it covers the views inflated later.
        CarrierSetupThemeHelper.setCarrierSetupTheme(this);
        super.onCreate(savedInstanceState);

        mSubId = getIntent().getIntExtra(SubscriptionManager.EXTRA_SUBSCRIPTION_INDEX,
                SubscriptionManager.getDefaultDataSubscriptionId());

        // Both checks must pass: a setup-wizard launch intent and the feature enabled for this
        // subscription's carrier and device.
        boolean isParamAvailable = WizardManagerHelper.isAnySetupWizard(getIntent())
                && VzwEmergencyNotification.isFeatureOn(this, mSubId);

        if (!isParamAvailable) {
            Log.e(TAG, "Initial consent page is failed.");
            // Finishes without touching the network or UI; RESULT_FIRST_USER tells the wizard the
            // page did not run.
            goToNextPageInSuW(Activity.RESULT_FIRST_USER);
            return;
        }

        // An empty Result comes back when nothing is cached or the cached locale differs from the
        // current one.
        mResult = VzwConsentContent.getExistedResult(this);

        if (mResult.hasUpdatedData()) {
            // show consent page immediately if data available.
            showConsentOptions();
        } else {
            // get new result from network. The content is made first: onAvailable may come at
            // once when a network is already up.
            mVzwConsentContent = new VzwConsentContent(this, mSubId);
            networkRequest();

            // Show progress bar before fetching data from network.
            showProgressUi();
        }
    }

    /**
     * Requests a network with the builder's default capabilities. On the first onAvailable the
     * process is bound to it until cleanUpConnections, and the fetch starts. If nothing is
     * available within 5000 ms, or the network is lost, the options are shown with whatever
     * mResult holds.
     */
    private void networkRequest() {
        mConnectivityManager = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
        // Drops any callback from an earlier request so only one is registered at a time.
        cleanUpConnections();

        NetworkRequest.Builder builder = new NetworkRequest.Builder();
        NetworkRequest networkRequest = builder.build();

        // These callbacks arrive off the UI thread, which is why UI work goes through
        // runOnUiThreadIfNotFinishing and cleanUpConnections is synchronized.
        mNetworkCallback = new NetworkCallback() {
            @Override
            public void onAvailable(Network network) {
                Log.d(TAG, "Network available: " + network);
                // A later onAvailable, on a network change or after onDestroy, starts no second
                // fetch.
                AsyncTask<Void, Void, Result> task = mJsonResultTask;
                // The field is read into a local because onDestroy may null it; only a PENDING
                // task may run, as an AsyncTask executes at most once.
                if (task == null || task.getStatus() != AsyncTask.Status.PENDING) {
                    return;
                }
                // Binding before execute makes the worker's HTTP connection use this network.
                mConnectivityManager.bindProcessToNetwork(network);
                task.execute();
            }

            @Override
            public void onUnavailable() {
                Log.d(TAG, "Network unavailable");
                onNetworkError();
            }

            @Override
            public void onLost(Network network) {
                Log.d(TAG, "Network lost: " + network);
                onNetworkError();
            }

            // Releases the request first so no further callbacks arrive, then shows the page with
            // the current mResult.
            private void onNetworkError() {
                cleanUpConnections();

                showConsentOptions();
            }
        };
        // Request a network with a timeout in milliseconds; onUnavailable is called when it
        // elapses.
        mConnectivityManager.requestNetwork(networkRequest, mNetworkCallback, 5000);

        // The JSON request continues in onAvailable.
    }

    /**
     * Reached from the network callback thread and from the UI thread (onPostExecute, onDestroy);
     * nulling mNetworkCallback turns any second call into a no-op.
     */
    final synchronized void cleanUpConnections() {
        if (mNetworkCallback != null) {
            mConnectivityManager.unregisterNetworkCallback(mNetworkCallback);
            // Releases the process from the network that onAvailable bound it to.
            mConnectivityManager.bindProcessToNetwork(null);
            mNetworkCallback = null;
        }
    }

    /**
     * Callable from any thread: the work is posted to the UI thread and skipped once the activity
     * is finishing.
     */
    final void showConsentOptions() {
        runOnUiThreadIfNotFinishing(() -> {
            Log.d(TAG, "Show permission grant UI");

            // Show consent options UI.
            initOptionsUi();

            // Runs after initOptionsUi so setupFooterBtnText finds the switch and labels the
            // button from its state.
            initFooterButton();

            // Looked up again because initOptionsUi replaced the content view.
            GlifListLayout layout = findViewById(R.id.setup_wizard_layout);

            if (layout != null) {
                FooterBarMixin footer = layout.getMixin(FooterBarMixin.class);
                footer.setPrimaryButton(mFooterBtn);

                if (HiddenConstants.Build.IS_DEBUGGABLE && mResult != null &&
                        mResult.hasUpdatedData()) {
                    // Mark the header on debuggable builds when the content came from the server.
                    layout.setHeaderColor(ColorStateList.valueOf(Color.RED));
                }
            }

        });
    }

    private void initFooterButton() {
        if (mFooterBtn == null) {
            mFooterBtn = new FooterButton.Builder(this)
                    .setText(R.string.vzw_emergency_notification_accept)
                    .setListener(view -> {
                        // Accept and reject both take this path; the switch state is sent with
                        // page index 0, then the page finishes with RESULT_OK.
                        VzwEmergencyNotification.sendSetupCompleteIntentToMvs(this,
                                mAppInfoSwitchItem.isChecked(), 0, mSubId);
                        goToNextPageInSuW(Activity.RESULT_OK);
                    })
                    .setButtonType(FooterButton.ButtonType.NEXT)
                    .setTheme(R.style.SudGlifButton_Primary)
                    .build();
        }
        // Relabels on every call, also when the button already existed.
        setupFooterBtnText();
    }

    /**
     * Example: switch on gives the accept string, off gives the reject string; onCheckedChange
     * calls this on each toggle.
     */
    private void setupFooterBtnText() {
        // Returns early when called before initOptionsUi has found the switch.
        if (mFooterBtn == null || mAppInfoSwitchItem == null) {
            Log.d(TAG, "Footer button or switch item not initialized");
            return;
        }
        String checkedBtnText = mAppInfoSwitchItem.isChecked()
                ? getString(R.string.vzw_emergency_notification_accept) :
                getString(R.string.vzw_emergency_notification_reject);
        mFooterBtn.setText(checkedBtnText);

    }

    @Override
    public void onCheckedChange(SwitchItem item, boolean isChecked) {
        setupFooterBtnText();
    }

    /**
     * Replaces the whole content view, so a second call rebuilds the list and resets the switch to
     * checked.
     */
    private void initOptionsUi() {
        setContentView(R.layout.activity_vzw_emergency_notification);

        // Init options view
        GlifListLayout layout = findViewById(R.id.setup_wizard_layout);
        ItemAdapter adapter = (ItemAdapter) layout.getAdapter();

        mAppInfoSwitchItem = (ExpandableSwitchItem) adapter
                .findItemById(R.id.vzw_app_info_switch);

        // When the layout has no such item the page finishes with RESULT_FIRST_USER;
        // showConsentOptions still goes on to wire the footer after this return.
        if (mAppInfoSwitchItem == null) {
            Log.e(TAG, "Initial optionsUi failed.");
            goToNextPageInSuW(Activity.RESULT_FIRST_USER);
            return;
        }
        mAppInfoSwitchItem.setOnCheckedChangeListener(this);
        // The switch starts checked, so accepting is the default choice.
        mAppInfoSwitchItem.setChecked(true);

        // Server text replaces the resource text; without it the expanded summary is built from
        // the app-info string and the footer string.
        if (mResult.hasUpdatedData()) {
            // The main content of app info will update by json data from VZW server.
            updateConsentTextIfNeeded();
            return;
        }

        String vzwAppInfoContent = getString(R.string.vzw_emergency_notification_app_info_content);
        String vzwFooterContent = getString(R.string.vzw_emergency_notification_footer);

        // The two parts are separated by a blank line.
        mAppInfoSwitchItem.setExpandedSummary(vzwAppInfoContent + "\n\n" + vzwFooterContent);
    }

    /**
     * Repeats the data check so it can be called apart from initOptionsUi.
     */
    private void updateConsentTextIfNeeded() {
        if (mAppInfoSwitchItem == null || mResult == null || !mResult.hasUpdatedData()) {
            return;
        }
        String vzwFooterContent = getString(R.string.vzw_emergency_notification_footer);

        mAppInfoSwitchItem.setTitle(mResult.getTitle());

        String vzwAppInfoContent = mResult.getSummary();

        // Update summary
        mAppInfoSwitchItem.setSummary(vzwAppInfoContent);

        // Append the footer to the expanded summary.
        mAppInfoSwitchItem.setExpandedSummary(vzwAppInfoContent + "\n\n" + vzwFooterContent);
    }

    /**
     * Uses the loading layout; showConsentOptions later replaces it through setContentView.
     */
    private void showProgressUi() {
        runOnUiThreadIfNotFinishing(() -> {
            Log.d(TAG, "Show progress UI");
            setContentView(R.layout.activity_vzw_carrier_activation);
            // Set progress loading screen.
            GlifLoadingLayout layout = findViewById(R.id.setup_wizard_layout);
            layout.setProgressBarShown(true);
            layout.setHeaderText(R.string.vzw_emergency_notification_service_title);
            TextView text = this.findViewById(R.id.sud_layout_description);
            text.setText(R.string.vzw_emergency_notification_service_content);
        });
    }

    /**
     * parameter is the activity result for the setup wizard: RESULT_OK after accept,
     * RESULT_FIRST_USER when the page cannot run.
     */
    private void goToNextPageInSuW(int parameter) {
        setResult(parameter);
        finish();

        // Disable the transition animation.
        overridePendingTransition(0, 0);
    }

    /**
     * Keeps posted work from touching views after finish, for example after the early exit in
     * onCreate or in initOptionsUi.
     */
    private void runOnUiThreadIfNotFinishing(Runnable r) {
        if (!isFinishing()) {
            runOnUiThread(r);
        }
    }

    @Override
    public void onPause() {
        // Override the pendingTransition for Finish animation.
        overridePendingTransition(0, 0);

        super.onPause();
    }

    /**
     * Cancels a pending or running fetch and nulls the field, so a later onAvailable finds null
     * and starts nothing; then releases the network request.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();

        if (mJsonResultTask != null) {
            // cancel(true) interrupts a running worker, and a cancelled AsyncTask calls
            // onCancelled instead of onPostExecute.
            mJsonResultTask.cancel(true);
            mJsonResultTask = null;
        }

        cleanUpConnections();
    }
}
