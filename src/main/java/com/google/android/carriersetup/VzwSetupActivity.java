/*
 * Runs a carrier activation step inside device setup. onCreate checks the subscription's carrier
 * config, shows a progress layout and starts a VzwPoaManager, handing it this activity as its
 * PoaCallback. The manager's callbacks then swap the content view between the activation,
 * validation (PIN or six-box OTP), data-limit and progress layouts, or open error dialogs whose
 * buttons retry a manager step or postpone activation. Every UI change goes through
 * runOnUiThreadIfNotFinishing, so callbacks can arrive on any thread and are dropped once the
 * activity is finishing. At most one dialog is tracked at a time, in mDialog or mMaterialDialog
 * depending on the theme check, and the flow ends in next(), which records a proto log and
 * finishes.
 */
package com.google.android.carriersetup;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Resources;
import android.os.Bundle;
import android.os.PersistableBundle;
import android.telephony.CarrierConfigManager;
import android.telephony.SubscriptionManager;
import android.text.TextUtils;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;

import androidx.annotation.StringRes;
import androidx.annotation.StyleRes;

import com.google.android.carriersetup.emergencynotification.VzwEmergencyNotification;
import com.google.android.carriersetup.nano.CarrierSetupProtos.VerizonCarrierSetup;
import com.google.android.carriersetup.util.CarrierSetupThemeHelper;
import com.google.android.material.dialog.MaterialAlertDialogBuilder;
import com.google.android.material.textfield.TextInputEditText;
import com.google.android.setupcompat.template.FooterBarMixin;
import com.google.android.setupcompat.template.FooterButton;
import com.google.android.setupcompat.util.WizardManagerHelper;
import com.google.android.setupdesign.GlifLayout;
import com.google.android.setupdesign.GlifLoadingLayout;
import com.google.android.setupdesign.util.ThemeHelper;
import com.google.i18n.phonenumbers.NumberParseException;
import com.google.i18n.phonenumbers.PhoneNumberUtil;
import com.google.i18n.phonenumbers.Phonenumber.PhoneNumber;

/** Setup activity for Verizon. */
public class VzwSetupActivity extends Activity implements VzwPoaManager.PoaCallback {

    static final String TAG = VzwSetupActivity.class.getSimpleName();

    /**
     * PIN field, bound only when the PIN layout is inflated by showValidationUi; read by the
     * Verify button in PIN mode.
     */
    TextInputEditText mPin;
    /**
     * The six OTP boxes are rebound each time the OTP layout is inflated and are read in order 1
     * to 6 to build the code.
     */
    TextInputEditText mOtp1;
    TextInputEditText mOtp2;
    TextInputEditText mOtp3;
    TextInputEditText mOtp4;
    TextInputEditText mOtp5;
    TextInputEditText mOtp6;
    /**
     * Per-box character limit from resources; a box whose text length equals it counts as full,
     * and it is also the cursor index used to place the cursor at the end.
     */
    int mOtpEditTextMaxLength;

    /**
     * Only one of the two dialog fields is set at a time; which one depends on
     * ThemeHelper.shouldApplyGlifExpressiveStyle, and dismissDialog clears both.
     */
    AlertDialog mDialog;
    androidx.appcompat.app.AlertDialog mMaterialDialog;
    /**
     * Set from the "debug" intent extra; when true, onCreate skips the carrier-config check and
     * the manager start, and next() does not send the log.
     */
    boolean mDebug = false;
    /**
     * Assigned only on the normal start path in onCreate, so it stays null after a debug start or
     * an early finish.
     */
    VzwPoaManager mPoaManager;
    /**
     * Subscription used for carrier strings and the carrier config lookup.
     */
    int mSubId = 0;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The theme and the title are set before super.onCreate, so both are in place before any
        // layout is inflated.
        CarrierSetupThemeHelper.setCarrierSetupTheme(this);
        final Intent intent = getIntent();

        mOtpEditTextMaxLength = getResources().getInteger(R.integer.otp_edit_text_max_length);
        // Falls back to the default data subscription when the caller passes no subscription
        // index.
        mSubId = intent.getIntExtra(SubscriptionManager.EXTRA_SUBSCRIPTION_INDEX,
                SubscriptionManager.getDefaultDataSubscriptionId());
        setTitle(CarrierString.getCarrierString(this, R.array.setup_app_label, mSubId));

        super.onCreate(savedInstanceState);

        mDebug = intent.getBooleanExtra("debug", false);
        if (mDebug) {
            Log.d(TAG, "Debug override");

        } else if (!hasCarrierSetupAppString(mSubId)) {
            Log.d(TAG, "Finished");
            finish();

        } else {
            // Show the progress UI initially.
            showProgressUi(R.string.vzw_activate_title, R.string.vzw_activate_progress);

            // Init order lookup and customer validation manager.
            Log.d(TAG, "Starting POA");
            VzwActivationWebApi webApi = new VzwActivationWebApi();
            // Send the SUW activation intent to the MVS Carrier Setup component.
            VzwEmergencyNotification.sendSuwActivationIntentToMvs(this, mSubId);
            // The activity is passed twice, once as the context and once as the PoaCallback that
            // receives the results.
            setPoaManager(new VzwPoaManager(this, this, webApi, mSubId));
            // init() starts the flow; every later screen change comes back through the PoaCallback
            // methods below.
            mPoaManager.init();
        }
    }

    /** Set {@link VzwPoaManager} and allow subclasses to override. */
    void setPoaManager(VzwPoaManager poaManager) {
        mPoaManager = poaManager;
    }

    @Override
    protected void onApplyThemeResource(Resources.Theme theme, @StyleRes int resid,
            boolean first) {
        // The partner resource style is applied with force true, so its attributes replace values
        // already in the theme at this point; then the normal theme resource is applied by super.
        theme.applyStyle(R.style.SetupWizardPartnerResource, true /* override */);
        super.onApplyThemeResource(theme, resid, first);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        // Dismissing here keeps a shown dialog from outliving the activity window.
        dismissDialog();

        // The null check covers the debug and early-finish paths, where no manager was created.
        if (mPoaManager != null) {
            mPoaManager.cleanUpConnections();
        }
    }

    /**
     * Called before every new dialog is built, so a new dialog never stacks on an old one.
     */
    void dismissDialog() {
        if (mDialog != null) {
            mDialog.dismiss();
            mDialog = null;
        }

        if (mMaterialDialog != null) {
            mMaterialDialog.dismiss();
            mMaterialDialog = null;
        }
    }

    // VzwPoaManager.PoaCallback interface.

    @Override
    public void onActivationSuccess() {
        // Builds the success dialog on the UI thread; the only way out is the Continue button,
        // which enables the emergency notification activity and calls next().
        runOnUiThreadIfNotFinishing(() -> {
            String phoneNumber = mPoaManager.mMdn;

            // Format the phone number
            try {
                // Parses the MDN as a US number and formats it in national style, e.g.
                // "5551234567" becomes "(555) 123-4567"; on a parse error the raw mMdn string is
                // shown unchanged.
                final PhoneNumberUtil phoneNumberUtil = PhoneNumberUtil.getInstance();
                PhoneNumber formattedNumber = phoneNumberUtil.parse(
                        mPoaManager.mMdn, "US");
                phoneNumber = phoneNumberUtil.format(formattedNumber,
                        PhoneNumberUtil.PhoneNumberFormat.NATIONAL);
            } catch (NumberParseException ex) {
                Log.e(TAG, "Couldn't parse phone number", ex);
            }

            Log.d(TAG, "Show phone avtivated message");
            // The carrier string is used as a format pattern whose first argument is the formatted
            // number.
            String msg = String.format(CarrierString.getCarrierString(this, R.array.activate_success,
                    mSubId).toString(), phoneNumber);
            // The two branches differ only in the builder class and in which field keeps the
            // dialog.
            if (ThemeHelper.shouldApplyGlifExpressiveStyle(this)) {
                MaterialAlertDialogBuilder builder = new MaterialAlertDialogBuilder(this)
                        .setTitle(R.string.vzw_activate_success_title)
                        .setMessage(msg)
                        .setCancelable(false)
                        .setPositiveButton(R.string.vzw_activate_continue,
                                new DialogInterface.OnClickListener() {

                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        Log.d(TAG, "Continue");

                                        // Enable the VzwEmergencyNotification activity.
                                        VzwEmergencyNotification.setActivityEnabled(
                                                VzwSetupActivity.this,
                                                true /* enabled */);

                                        // The activity is enabled before next() runs, because
                                        // next() finishes this activity.
                                        next();
                                    }
                                });
                dismissDialog();
                mMaterialDialog = builder.create();
                // Together with setCancelable(false), this keeps back presses and outside taps
                // from closing the dialog without a choice.
                mMaterialDialog.setCanceledOnTouchOutside(false);
                mMaterialDialog.show();
            } else {
                AlertDialog.Builder builder = new AlertDialog.Builder(this)
                        .setTitle(R.string.vzw_activate_success_title)
                        .setMessage(msg)
                        .setCancelable(false)
                        .setPositiveButton(R.string.vzw_activate_continue,
                                new DialogInterface.OnClickListener() {

                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        Log.d(TAG, "Continue");

                                        // Enable the VzwEmergencyNotification activity.
                                        VzwEmergencyNotification.setActivityEnabled(
                                                VzwSetupActivity.this,
                                                true /* enabled */);

                                        next();
                                    }
                                });
                // The old dialog is closed before mDialog is overwritten, so its reference is not
                // lost while it is still showing.
                dismissDialog();
                mDialog = builder.create();
                mDialog.setCanceledOnTouchOutside(false);
                mDialog.show();
            }
        });
    }

    @Override
    public void onNetworkError() {
        // Retry runs the whole flow again from init(), after putting the progress layout back.
        showErrorDialog(R.string.vzw_activate_error_title, CarrierString.getCarrierString(this,
                R.array.activate_error_network, mSubId), /*retryable*/() -> {
                    showProgressUi(R.string.vzw_activate_title, R.string.vzw_activate_progress);
                    mPoaManager.init();
                });
    }

    @Override
    public void onLookupOrderError() {
        // Retry repeats only the order lookup, not init().
        showErrorDialog(R.string.vzw_activate_error_title,
                CarrierString.getCarrierString(this, R.array.activate_error_lookup, mSubId),
                /*retryable*/() -> {
                    showProgressUi(R.string.vzw_activate_title, R.string.vzw_activate_progress);
                    mPoaManager.lookupOrder();
                });
    }

    @Override
    public void onValidateCustomerError(boolean retryable) {
        if (retryable) {
            // Title 0 means no title, because showErrorDialog sets a title only when the id is
            // above 0. The message names OTP or PIN by the current identity mode, and retry
            // returns to the order lookup.
            showErrorDialog(0,
                    mPoaManager.isOtpIdentityMode() ? R.string.vzw_activate_error_otp
                            : R.string.vzw_activate_error_pin, /*retryable*/() -> {
                // Go back to order lookup.
                showProgressUi(R.string.vzw_activate_title, R.string.vzw_activate_progress);
                mPoaManager.lookupOrder();
            });

        } else {
            // Not retryable: the single-button dialog offers only Continue, which postpones
            // activation.
            showErrorDialog(0, CarrierString.getCarrierString(this, R.array.activate_error_not_retryable, mSubId));
        }
    }

    @Override
    public void onReleaseOrderError() {
        // A failed release restarts at the order lookup rather than calling releaseOrder again.
        showErrorDialog(R.string.vzw_activate_error_title,
                CarrierString.getCarrierString(this, R.array.activate_error_release, mSubId),
                /*retryable*/() -> {
                    showProgressUi(R.string.vzw_activate_title, R.string.vzw_activate_progress);
                    mPoaManager.lookupOrder();
                });
    }

    @Override
    public void onRestrictedAccount() {
        // Restricted accounts get no retry; Continue postpones activation.
        showErrorDialog(R.string.vzw_activate_error_restricted_title, CarrierString.getCarrierString(this, R.array.activate_error_restricted, mSubId));
    }

    @Override
    public void onLostStolenError() {
        // Lost or stolen devices also get no retry.
        showErrorDialog(R.string.vzw_activate_error_title, CarrierString.getCarrierString(this, R.array.activate_error_lost_stolen, mSubId));
    }

    @Override
    public void onAuthorizationCodeExpiredError(boolean retryable) {
        // An expired code with retry allowed sends the user back through the order lookup;
        // otherwise the not-retryable message is shown.
        if (retryable) {
            showErrorDialog(R.string.vzw_activate_error_title, R.string.vzw_activate_error_otp_expired,
                    /*retryable*/() -> {
                        showProgressUi(R.string.vzw_activate_title, R.string.vzw_activate_progress);
                        mPoaManager.lookupOrder();
                    });
        } else {
            showErrorDialog(0, CarrierString.getCarrierString(this, R.array.activate_error_not_retryable, mSubId));
        }
    }

    @Override
    public void onAuthorizationCodeLockedError(boolean retryable) {
        // A locked code is handled the same way as an expired one, with its own message.
        if (retryable) {
            showErrorDialog(R.string.vzw_activate_error_title, R.string.vzw_activate_error_otp_locked, /*retryable*/() -> {
                showProgressUi(R.string.vzw_activate_title, R.string.vzw_activate_progress);
                mPoaManager.lookupOrder();
            });
        } else {
            showErrorDialog(0, CarrierString.getCarrierString(this, R.array.activate_error_not_retryable, mSubId));
        }
    }

    // UI related methods.

    private void showErrorDialog(@StringRes int title, CharSequence msg) {
        // Single-button error dialog: Continue shows the exiting progress layout and asks the
        // manager to postpone activation, and no retry is offered.
        runOnUiThreadIfNotFinishing(() -> {
            if (ThemeHelper.shouldApplyGlifExpressiveStyle(this)) {
                MaterialAlertDialogBuilder builder = new MaterialAlertDialogBuilder(this)
                        .setCancelable(false)
                        .setMessage(msg)
                        .setPositiveButton(R.string.vzw_activate_continue,
                                new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        Log.d(TAG, "Continue");

                                        showProgressUi(R.string.vzw_activate_title,
                                                R.string.vzw_activate_exiting);

                                        mPoaManager.postponeActivation();
                                    }
                                });
                // A title id of 0 leaves the dialog untitled; callers pass 0 for the validation
                // and not-retryable errors.
                if (title > 0) {
                    builder.setTitle(title);
                }
                dismissDialog();
                // show() creates and displays the dialog in one step; the returned dialog is kept
                // so dismissDialog can close it later.
                mMaterialDialog = builder.show();
            } else {
                AlertDialog.Builder builder = new AlertDialog.Builder(this)
                        .setCancelable(false)
                        .setMessage(msg)
                        .setPositiveButton(R.string.vzw_activate_continue,
                                new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        Log.d(TAG, "Continue");

                                        showProgressUi(R.string.vzw_activate_title,
                                                R.string.vzw_activate_exiting);

                                        mPoaManager.postponeActivation();
                                    }
                                });
                if (title > 0) {
                    builder.setTitle(title);
                }
                dismissDialog();
                mDialog = builder.show();
            }
        });
    }

    /**
     * Resolves the message id to text and hands off to the CharSequence overload.
     */
    private void showErrorDialog(@StringRes int title, @StringRes int msgId,
            /*retryable*/Runnable runnable) {
        final Resources res = getResources();
        CharSequence msg = res.getString(msgId);
        showErrorDialog(title, msg, /*retryable*/runnable);
    }

    /**
     * Two-button error dialog: Retry runs the caller's runnable, which in this class first shows
     * the progress layout and then reruns a manager step; Skip shows the exiting layout and
     * postpones activation.
     */
    private void showErrorDialog(@StringRes int title, CharSequence msg,
            /*retryable*/Runnable runnable) {
        runOnUiThreadIfNotFinishing(() -> {
            if (ThemeHelper.shouldApplyGlifExpressiveStyle(this)) {
                MaterialAlertDialogBuilder builder = new MaterialAlertDialogBuilder(this)
                        .setCancelable(false)
                        .setMessage(msg)
                        .setPositiveButton(R.string.vzw_activate_retry,
                                new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        Log.d(TAG, "Retry");

                                        // The runnable is what sets the retry target, such as
                                        // init() or lookupOrder().
                                        runnable.run();
                                    }
                                })
                        .setNegativeButton(R.string.vzw_activate_skip,
                                new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        Log.d(TAG, "Skip");

                                        showProgressUi(R.string.vzw_activate_title,
                                                R.string.vzw_activate_exiting);

                                        mPoaManager.postponeActivation();
                                    }
                                });
                // Same untitled-when-0 rule as the single-button dialog.
                if (title > 0) {
                    builder.setTitle(title);
                }
                dismissDialog();
                mMaterialDialog = builder.show();
            } else {
                AlertDialog.Builder builder = new AlertDialog.Builder(this)
                        .setCancelable(false)
                        .setMessage(msg)
                        .setPositiveButton(R.string.vzw_activate_retry,
                                new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        Log.d(TAG, "Retry");

                                        runnable.run();
                                    }
                                })
                        .setNegativeButton(R.string.vzw_activate_skip,
                                new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        Log.d(TAG, "Skip");

                                        showProgressUi(R.string.vzw_activate_title,
                                                R.string.vzw_activate_exiting);

                                        mPoaManager.postponeActivation();
                                    }
                                });
                if (title > 0) {
                    builder.setTitle(title);
                }
                dismissDialog();
                mDialog = builder.show();
            }
        });
    }

    /**
     * Inflates the progress layout again on each call, replacing whatever view was showing,
     * including the validation fields.
     */
    final void showProgressUi(@StringRes int headerId, @StringRes int descriptionId) {
        runOnUiThreadIfNotFinishing(() -> {
            Log.d(TAG, "Show progress UI");

            setContentView(R.layout.activity_vzw_carrier_activation);

            GlifLoadingLayout layout = findViewById(R.id.setup_wizard_layout);
            layout.setProgressBarShown(true);

            layout.setHeaderText(headerId);

            // A description id of 0 leaves the layout's description text as it is; the verify and
            // new-activation progress screens pass 0.
            if (descriptionId > 0) {
                layout.setDescriptionText(descriptionId);
            }
        });
    }

    @Override
    public void showDataLimitUi() {
        runOnUiThreadIfNotFinishing(() -> {
            Log.d(TAG, "Show data usage limit UI");

            setContentView(R.layout.activity_vzw_data_usage_limit);

            GlifLayout layout = findViewById(R.id.setup_wizard_layout);

            FooterBarMixin mixin = layout.getMixin(FooterBarMixin.class);

            mixin.setPrimaryButton(
                    new FooterButton.Builder(this)
                            .setText(R.string.vzw_activate_continue)
                            .setListener(view -> {
                                next();
                            })
                            .setButtonType(FooterButton.ButtonType.NEXT)
                            .setTheme(R.style.SudGlifButton_Primary)
                            .build());
        });
    }

    @Override
    public void showValidationUi() {
        runOnUiThreadIfNotFinishing(() -> {
            Log.d(TAG, "Show validation UI");

            // The switch button is offered only when the other identity mode is also available: in
            // OTP mode if a PIN is available, and in PIN mode if OTP is.
            boolean switchBtnAvailable = false;

            // Check if activation requires PIN based OTA or OTP based OTA and set the content
            // view and the onKeyListener for the EditTextview(s) accordingly.
            if (mPoaManager.isOtpIdentityMode()) {
                setContentView(R.layout.activity_vzw_poa_otp);

                mOtp1 = findViewById(R.id.vzw_otp1);
                mOtp2 = findViewById(R.id.vzw_otp2);
                mOtp3 = findViewById(R.id.vzw_otp3);
                mOtp4 = findViewById(R.id.vzw_otp4);
                mOtp5 = findViewById(R.id.vzw_otp5);
                mOtp6 = findViewById(R.id.vzw_otp6);

                // The key listeners must be attached after the six boxes are bound above, since
                // the listener reads those fields.
                setupOtpOnKeyListener();

                switchBtnAvailable = mPoaManager.mPinAvailable;
            } else {
                setContentView(R.layout.activity_vzw_poa_pin);

                mPin = findViewById(R.id.vzw_pin);

                switchBtnAvailable = mPoaManager.mOtpAvailable;
            }

            GlifLayout layout = findViewById(R.id.setup_wizard_layout);
            layout.setProgressBarShown(false);

            FooterBarMixin mixin = layout.getMixin(FooterBarMixin.class);

            mixin.setPrimaryButton(
                new FooterButton.Builder(this)
                    .setText(R.string.vzw_verify_button)
                    .setListener(view -> {
                        // The progress layout replaces the validation layout first, but the field
                        // references are still held, so their text can be read below.
                        showProgressUi(R.string.vzw_verify_progress_title, 0 /*descriptionId*/);

                        // Verify customer.
                        StringBuilder sb = new StringBuilder();

                        // In OTP mode the code is the six boxes joined in order, e.g. boxes
                        // holding 4,0,1,9,2,7 give "401927"; in PIN mode it is the PIN field text.
                        if (mPoaManager.isOtpIdentityMode()) {
                            sb.append(mOtp1.getText());
                            sb.append(mOtp2.getText());
                            sb.append(mOtp3.getText());
                            sb.append(mOtp4.getText());
                            sb.append(mOtp5.getText());
                            sb.append(mOtp6.getText());
                        } else {
                            sb.append(mPin.getText());
                        }

                        // The identity mode goes to the manager as a decimal string.
                        mPoaManager.validateCustomer(sb.toString(),
                                Integer.toString(mPoaManager.mIdentityMode));
                    })
                    .setButtonType(FooterButton.ButtonType.NEXT)
                    .setTheme(R.style.SudGlifButton_Primary)
                    .build());

            mixin.setSecondaryButton(
                new FooterButton.Builder(this)
                    .setText(R.string.vzw_later_button)
                    .setListener(view -> {
                        mPoaManager.postponeActivation();
                    })
                    .setButtonType(FooterButton.ButtonType.SKIP)
                    .setTheme(R.style.SudGlifButton_Secondary)
                    .build());

            Button switchBtn = findViewById(R.id.vzw_switch_button);

            if (switchBtnAvailable) {
                switchBtn.setVisibility(View.VISIBLE);

                // Switching sets the other mode and re-inflates the validation layout through a
                // recursive call, so any text already entered is discarded with the old views.
                switchBtn.setOnClickListener(view -> {
                    // Switch to the other identity mode.
                    mPoaManager.setIdentityMode(mPoaManager.isOtpIdentityMode()
                            ? VzwPoaManager.SECURITY_QUESTION_ID_PIN : VzwPoaManager.SECURITY_QUESTION_ID_OTP);
                    showValidationUi();
                });

            } else {
                switchBtn.setVisibility(View.GONE);
            }
        });
    }

    private void setupOtpOnKeyListener() {
        // One listener serves all six boxes and picks its action from the view id. A digit moves
        // focus forward, and DEL in boxes 2 to 6 may move focus back; box 1 reacts only to digits.
        View.OnKeyListener listener = (v, keyCode, event) -> {
            int id = v.getId();
            if (id == R.id.vzw_otp1) {
                // isNumOrDelPressed has no side effects, so calling it twice for one event, as the
                // other branches do, gives the same answer.
                if (isNumOrDelPressed(keyCode, event) == 1) {
                    setTargetEditTextAndJumpToNext(mOtp1, mOtp2, keyCode);
                }
            } else if (id == R.id.vzw_otp2) {
                if (isNumOrDelPressed(keyCode, event) == 2) {
                    removeTargetEditTextAndBackToPrevious(mOtp2, mOtp1);
                } else if (isNumOrDelPressed(keyCode, event) == 1) {
                    setTargetEditTextAndJumpToNext(mOtp2, mOtp3, keyCode);
                }
            } else if (id == R.id.vzw_otp3) {
                if (isNumOrDelPressed(keyCode, event) == 2) {
                    removeTargetEditTextAndBackToPrevious(mOtp3, mOtp2);
                } else if (isNumOrDelPressed(keyCode, event) == 1) {
                    setTargetEditTextAndJumpToNext(mOtp3, mOtp4, keyCode);
                }
            } else if (id == R.id.vzw_otp4) {
                if (isNumOrDelPressed(keyCode, event) == 2) {
                    removeTargetEditTextAndBackToPrevious(mOtp4, mOtp3);
                } else if (isNumOrDelPressed(keyCode, event) == 1) {
                    setTargetEditTextAndJumpToNext(mOtp4, mOtp5, keyCode);
                }
            } else if (id == R.id.vzw_otp5) {
                if (isNumOrDelPressed(keyCode, event) == 2) {
                    removeTargetEditTextAndBackToPrevious(mOtp5, mOtp4);
                } else if (isNumOrDelPressed(keyCode, event) == 1) {
                    setTargetEditTextAndJumpToNext(mOtp5, mOtp6, keyCode);
                }
            } else if (id == R.id.vzw_otp6) {
                if (isNumOrDelPressed(keyCode, event) == 2) {
                    removeTargetEditTextAndBackToPrevious(mOtp6, mOtp5);
                } else if (isNumOrDelPressed(keyCode, event) == 1) {
                    // When multiple digits are entered into otp6, only keep the last digit and
                    // set the cursor at the end.
                    mOtp6.setText(String.valueOf(convertKeyCodeToNumber(event.getKeyCode())));
                    mOtp6.setSelection(mOtpEditTextMaxLength);
                }
            } else {
                Log.e(TAG, "unknown TextInputEditText id");
            }
            // Returning false leaves the key unconsumed, so the box's own key handling still runs
            // after this listener.
            return false;
        };
        mOtp1.setOnKeyListener(listener);
        mOtp2.setOnKeyListener(listener);
        mOtp3.setOnKeyListener(listener);
        mOtp4.setOnKeyListener(listener);
        mOtp5.setOnKeyListener(listener);
        mOtp6.setOnKeyListener(listener);
    }

    // Before jump to next EditTextView, the target EditTextView only keeps one digit in order to
    // prevent user entering multiple digits into one EditTextView.
    private void setTargetEditTextAndJumpToNext(TextInputEditText curOtpEt, TextInputEditText nextOtpEt,
            int keyCode) {
        // Example: the current box already holds "4" and 7 is pressed; the box is reset to "7"
        // before focus moves, so it never holds two digits.
        if (isOtpEditTextReachMaxLength(curOtpEt)) {
            curOtpEt.setText(String.valueOf(convertKeyCodeToNumber(keyCode)));
        }
        nextOtpEt.requestFocus();
        // If the next box is already full, the cursor is placed after its content.
        if (isOtpEditTextReachMaxLength(nextOtpEt)) {
            nextOtpEt.setSelection(mOtpEditTextMaxLength);
        }
    }

    // While DEL key is pressed and the target EditTextView is NOT empty, DEL key press only removes
    // digit but does NOT set focus to previous EditTextView. Otherwise, DEL key press removes digit
    // and set focus to previous EditTextView while target EditTextView is empty.
    private void removeTargetEditTextAndBackToPrevious(TextInputEditText curOtpEt,
            TextInputEditText preOtpEt) {
        // Example: box 3 is empty and focused, and DEL is pressed; box 2 is cleared and gets
        // focus. If box 3 still holds a digit, nothing happens here and the box's own DEL handling
        // removes it.
        if (!isOtpEditTextReachMaxLength(curOtpEt) && curOtpEt.isFocused()) {
            preOtpEt.setText("");
            preOtpEt.requestFocus();
        }
    }

    private boolean isOtpEditTextReachMaxLength(TextInputEditText otpEt) {
        // With a limit of 1, any box holding one character counts as full.
        return otpEt.getText().toString().length() == mOtpEditTextMaxLength;
    }

    // Return 1 if number grid is pressed; return 2 if DEL is pressed; otherwise, return 0.
    private int isNumOrDelPressed(int keyCode, KeyEvent event) {

        // Only key-down events are classified, so the matching key-up returns 0 and triggers no
        // second action.
        if (event.getAction() == KeyEvent.ACTION_DOWN) {
            switch (keyCode) {
                case KeyEvent.KEYCODE_0:
                case KeyEvent.KEYCODE_1:
                case KeyEvent.KEYCODE_2:
                case KeyEvent.KEYCODE_3:
                case KeyEvent.KEYCODE_4:
                case KeyEvent.KEYCODE_5:
                case KeyEvent.KEYCODE_6:
                case KeyEvent.KEYCODE_7:
                case KeyEvent.KEYCODE_8:
                case KeyEvent.KEYCODE_9:
                    return 1;
                case KeyEvent.KEYCODE_DEL:
                    return 2;
                default:
                    return 0;
            }
        }
        return 0;
    }

    @Override
    public void showActivationUi() {
        runOnUiThreadIfNotFinishing(() -> {
            Log.d(TAG, "Show activation UI");
            setContentView(R.layout.activity_vzw_poa_start);

            GlifLayout layout = findViewById(R.id.setup_wizard_layout);
            layout.setProgressBarShown(false);

            if (mPoaManager.isUpgrade()) {
                layout.setDescriptionText(R.string.vzw_activate_ready_upgrade);
            } else {
                layout.setDescriptionText(R.string.vzw_activate_ready_new);
            }

            FooterBarMixin mixin = layout.getMixin(FooterBarMixin.class);

            mixin.setPrimaryButton(
                new FooterButton.Builder(this)
                    .setText(R.string.vzw_activate_button)
                    .setListener(view -> {
                        if (mPoaManager.isUpgrade()) {
                            showProgressUi(R.string.vzw_activating_upgrade_title,
                                    R.string.vzw_activating_upgrade);
                        } else {
                            // The new-line progress screen has no description, hence the 0.
                            showProgressUi(R.string.vzw_activating_new_title, 0 /*descriptionId*/);
                        }
                        mPoaManager.releaseOrder();
                    })
                    .setButtonType(FooterButton.ButtonType.NEXT)
                    .setTheme(R.style.SudGlifButton_Primary)
                    .build());

            mixin.setSecondaryButton(
                new FooterButton.Builder(this)
                    .setText(R.string.vzw_later_button)
                    .setListener(view -> {
                        mPoaManager.postponeActivation();
                    })
                    .setButtonType(FooterButton.ButtonType.SKIP)
                    .setTheme(R.style.SudGlifButton_Secondary)
                    .build());
        });
    }

    // Go to the next SUW step or core activity.
    @Override
    public void next() {
        runOnUiThreadIfNotFinishing(() -> {
            // Records why setup left this activity: purpose 1 inside a setup wizard, where the
            // next wizard step is started with RESULT_OK, and purpose 2 otherwise, where RESULT_OK
            // is returned to the caller.
            VerizonCarrierSetup verizonCarrierSetup = mPoaManager.getServerLog();

            if (WizardManagerHelper.isAnySetupWizard(getIntent())) {
                verizonCarrierSetup.purpose = 1;
                startActivity(WizardManagerHelper.getNextIntent(getIntent(), Activity.RESULT_OK));
            } else {
                verizonCarrierSetup.purpose = 2;
                setResult(RESULT_OK);
            }
            // Debug runs do not send the record to the log proxy.
            if (!mDebug) {
                ProtoUtils.sendToLogProxy(this, verizonCarrierSetup);
            }
            // Finishes in both cases after the next step has been started or the result has been
            // set.
            finish();
        });
    }

    private void runOnUiThreadIfNotFinishing(Runnable runnable) {
        // Once the activity is finishing, posted UI work is dropped, so late callbacks do not
        // rebuild views or open dialogs.
        if (!isFinishing()) {
            runOnUiThread(runnable);
        }
    }

    /**
     * Returns false when the config service or the subscription's bundle is unavailable. The ""
     * default makes a missing key count as empty, so it also gives false.
     */
    boolean hasCarrierSetupAppString(int subId) {
        CarrierConfigManager configManager = getSystemService(CarrierConfigManager.class);
        if (configManager == null) {
            return false;
        }
        PersistableBundle bundle = configManager.getConfigForSubId(subId);
        if (bundle == null) {
            return false;
        }
        return !TextUtils.isEmpty(
                bundle.getString(CarrierConfigManager.KEY_CARRIER_SETUP_APP_STRING, ""));
    }

    // Convert key code to number. Note: For keycode KEYCODE_0, its integer value is 7. KEYCODE_1's
    // integer value is 8. All number keycode values to number is an increasing sequence. The method
    // is to convert integer value 7 to number 0.
    private int convertKeyCodeToNumber(int keyCode) {
        // KEYCODE_0 to KEYCODE_9 are consecutive, so subtracting gives the digit, e.g. KEYCODE_5
        // gives 5. The result is only meaningful for digit key codes, which is all the callers
        // pass.
        return keyCode - KeyEvent.KEYCODE_0;
    }
}
