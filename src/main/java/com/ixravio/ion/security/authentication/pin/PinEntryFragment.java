/*
 * Runs a four-box PIN screen that unlocks a session, creates a PIN, or changes one after the
 * current PIN is checked with the server. Key input goes into pinField, and pinTextWatcher copies
 * each digit onto a box. Each box shows its digit briefly, then switches to a filled look. On the
 * fourth digit the watcher branches on the static flowType. Requests go through PinApiClient with
 * PinUnlockListener or pinCreateListener, and their results show dialogs, rebuild the screen with
 * setupPinScreen, turn a change flow into a create flow, or finish the activity. setupPinScreen
 * must run before digits arrive, because it looks up the boxes, creates the Handler that schedules
 * box clearing, and attaches the watcher.
 */
package com.ixravio.ion.security.authentication.pin;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.drawable.TransitionDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.FragmentActivity;

import com.android.volley.VolleyError;
import com.android.volley.toolbox.HttpHeaderParser;
import com.ixravio.ion.apiclient.pin.PinApiClient;
import com.ixravio.ion.apiclient.provisioning.ProvisioningDialogListener;
import com.ixravio.ion.log.Logger;
import com.ixravio.ion.operations.IonAuthnCheckpointLogger;
import com.ixravio.ion.request.CernResponse;
import com.ixravio.ion.request.CernResponseListenerImpl;
import com.ixravio.ion.security.AuthnState;
import com.ixravio.ion.security.IonActivity;
import com.ixravio.ion.security.IonApplication;
import com.ixravio.ion.security.IonAuthnApplication;
import com.ixravio.ion.security.IonAuthnHelper;
import com.ixravio.ion.security.IonFragment;
import com.ixravio.ion.security.IonSessionHelper;
import com.ixravio.ion.security.SSOAuthnStateTracker;
import com.ixravio.ion.security.authentication.AuthenticationManager;
import com.ixravio.ion.security.authentication.biometrics.BiometricManager;
import com.ixravio.ion.security.authentication.biometrics.BiometricUtils;
import com.ixravio.ion.session.IonAuthnSessionUtils;
import com.ixravio.ion.session.IonSessionUtils;
import com.ixravio.ion.session.SessionCheckHandler;
import com.ixravio.ion.session.User;
import com.ixravio.ion.util.RequestHelper;
import com.cernerpowerchart.inventory.R;
import com.google.common.base.Charsets;
import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.newrelic.agent.android.instrumentation.GsonInstrumentation;
import com.newrelic.agent.android.instrumentation.Instrumented;

import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

import callbacks.PinDialogClickListener;
import callbacks.PinEntryClickListener;
import callbacks.BiometricClickListener;
import callbacks.PinFocusRunnable;
import callbacks.BlockClearRunnable;
import callbacks.PinDoneClickListener;

/**
 * Fragment where the user enters a four digit PIN to unlock the session, or to create or change a PIN.
 */
public class PinEntryFragment extends IonFragment
{
    /**
     * The four digit boxes, found by tag in setupPinScreen and indexed 0 to 3 to match character
     * positions in pinField.
     */
    public final TextView[] pinBlocks = new TextView[4];
    /**
     * Whether each box has switched to the filled look. Entries start as null and get values only
     * in setupPinScreen and resetPinBlock, so markBlockFilled's unboxing depends on one of those
     * having run.
     */
    public final Boolean[] blockFilled = new Boolean[4];

    public TextView nameDisplay;
    public TextView tenantDisplay;
    public TextView errorMessage;
    public Button biometricsButton;

    public EditText pinField;
    /**
     * Created anew by each setupPinScreen call and used to delay box clearing and refocusing;
     * onDetach drops everything still queued on it.
     */
    public Handler handler;
    /**
     * In the create flow, firstPin holds the first entry. Setting enteredPin to a non-null value
     * makes pinTextWatcher ignore all further changes until it is cleared again.
     */
    public String enteredPin, firstPin;
    /**
     * Pending clear task per box, kept so cancelBlockClear can withdraw it before it runs.
     */
    public final Runnable[] blockClearers = new Runnable[4];

    public Button emergencyCallButton;
    /**
     * Static, so it is shared by every instance of this fragment and keeps its value when the
     * activity is finished and restarted, as onResume relies on.
     */
    public static PinFlowType flowType = PinFlowType.PinCreate;
    public LinearLayout pinContentLayout;
    public LinearLayout pinEntryArea;
    /**
     * Set once the current PIN has been validated in the change flow, so the create success dialog
     * uses the change wording.
     */
    public boolean changingPin;

    @Override
    public void onInflate(Context context, AttributeSet attrs, Bundle savedInstanceState)
    {
        super.onInflate( context, attrs, savedInstanceState );

    }

    //This is called after onInflate.  It fetches views and performs setup.
    @Override
    public void onViewCreated(View view, Bundle savedInstanceState)
    {
        pinEntryArea = view.findViewById( R.id.pin_entry_area );
        pinField = view.findViewById( R.id.pin_entry_field );
        nameDisplay = view.findViewById( R.id.pin_name_display );
        tenantDisplay = view.findViewById( R.id.pin_tenant_display );
        emergencyCallButton = view.findViewById( R.id.emergency_call_pin_button );
        biometricsButton = view.findViewById(R.id.use_biometrics_button);
        pinContentLayout = view.findViewById( R.id.pin_content_layout );
        errorMessage = view.findViewById( R.id.pin_error_message_area );
        errorMessage.setVisibility(View.INVISIBLE);
        // The top margin of the entry area is 0 in landscape and 108 pixels otherwise; setMargins
        // takes pixels, not density-independent units.
        int orientation = ionActivity.getResources().getConfiguration().orientation;
        LinearLayout.LayoutParams params;
        if( orientation == Configuration.ORIENTATION_LANDSCAPE) {
            params = (LinearLayout.LayoutParams) pinEntryArea.getLayoutParams();
            params.setMargins(params.leftMargin, 0, params.rightMargin, params.bottomMargin);
            pinEntryArea.setLayoutParams(params);
        } else {
            params = (LinearLayout.LayoutParams) pinEntryArea.getLayoutParams();
            params.setMargins(params.leftMargin, 108, params.rightMargin, params.bottomMargin);
            pinEntryArea.setLayoutParams(params);
        }
        // The click listener gets this fragment plus the action code 1, which it uses to pick its
        // behaviour.
        emergencyCallButton.setOnClickListener(new PinEntryClickListener(this, 1));

        final BiometricManager biometricManager = BiometricManager.Factory.getInstance();
        final FragmentActivity activity = getActivity();
        // Skipped when the layout has no biometrics button, so the listener is attached only where
        // the view exists.
        if(biometricsButton != null) {
            biometricsButton.setOnClickListener(new BiometricClickListener(this, biometricManager, activity));
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        return inflater.inflate(R.layout.fragment_pin_entry, container, false);
    }

    @Override
    public void onDetach() {
        // ionActivity is cleared before anything else so that response listeners finishing later
        // see null and skip activity work. Outstanding requests with this tag are then cancelled
        // so their callbacks no longer reach this fragment.
        ionActivity = null;
        RequestHelper.cancelRequestsByTag( requestTag );
        super.onDetach();

        // Removes any box clears and focus runnables still queued, so none of them touch views
        // after detach.
        if( handler != null) {
            handler.removeCallbacksAndMessages( null );
        }
    }

    /*
     * Mirrors what is typed into the pin field onto the pin blocks; a deletion resets the block.
     * Once the last digit is entered, the pin is unlocked with, validated or created depending
     * on the current flow.
     */
    public final TextWatcher pinTextWatcher = new TextWatcher()
    {
        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {}

        @Override
        public void afterTextChanged(Editable s){}

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
            Logger.d2("PinEntryFragment.TextWatcher", String.format(Locale.ENGLISH, "start:%d before:%d count:%d", start, before, count));
            // Once a first PIN has been captured in the create flow, input is ignored until the
            // confirmation stage clears enteredPin.
            if( enteredPin != null)
                return;

            // This branch covers a digit typed in positions 0 to 2 and any deletion. Deleting the
            // third digit, for example, gives start 2, before 1 and count 0, so resetPinBlock(2)
            // runs.
            if( start < 3 || count <= 0)
            {
                // Typing a new digit hides an error left from the previous attempt.
                if( count > 0) {
                    errorMessage.setVisibility(View.INVISIBLE);
                }
                if( count < before) {
                    resetPinBlock(start);
                }
                else if(count == 1) {
                    // The previous box switches to the filled look and the new digit is shown at
                    // its position. For start 0 the call uses index -1, which markBlockFilled's
                    // index check skips.
                    markBlockFilled(start - 1);
                    fillPinBlock(start, s.subSequence(start, start + count));
                } else {
                    Logger.d2("PinEntryFragment", "Multiple characters simultaneously entered into pin screen");
                }
            }
            else {
                // The fourth digit, at start 3, finishes the entry: box 2 is marked filled, digit
                // 3 is shown briefly, and the complete PIN is acted on according to flowType.
                markBlockFilled(start-1);
                fillPinBlock(start, s.subSequence(start, start+count));
                IonAuthnCheckpointLogger.logSimpleEvent(getActivity(), "PIN_ENTERED");
                switch(flowType)
                {
                    case PinUnlock:
                        unlockWithPin();
                        break;
                    case PinChange:
                        validatePin();
                        break;
                    case PinCreate:
                        // The first entry is stored, and the screen is handed to PinFocusRunnable
                        // after 750 ms; enteredPin blocks the watcher in the meantime.
                        if( firstPin == null)
                        {
                            enteredPin = firstPin = pinField.getText().toString();
                            handler.postDelayed(new PinFocusRunnable(PinEntryFragment.this, 1), 750);
                        }
                        else if( !firstPin.equals( pinField.getText().toString() ) )
                        {
                            // The error is made visible before setupPinScreen because
                            // setupPinScreen reads its visibility to choose the top padding.
                            // Clearing firstPin makes the next four digits a fresh first entry.
                            errorMessage.setVisibility(View.VISIBLE);
                            setupPinScreen();
                            errorMessage.setText( getString(R.string.pin_does_not_match) );
                            firstPin = null;
                        }
                        else
                        {
                            // The two entries match, so the PIN is sent to the create endpoint,
                            // which differs between SSO and non-SSO sessions. pinCreateListener
                            // handles the reply.
                            showSpinner();
                            PinApiClient.createPinRequest(firstPin,
                                    "Pin Create", 1, pinCreateListener, PinEntryFragment.this,
                                    IonAuthnApplication.isSsoSession() ? "api/v2/authn/pin/create" : "/authn/pin_create");
                        }
                        break;
                }
            }
        }
    };

    /**
     * Handles replies to both PIN requests. With changeFlow false it answers unlockWithPin; with
     * changeFlow true it answers validatePin, where a valid PIN moves the screen on to choosing a
     * new one.
     */
    @Instrumented
    public final class PinUnlockListener extends CernResponseListenerImpl<CernResponse<String>> {

        public final boolean changeFlow;

        public PinUnlockListener(final boolean changeFlow) {
            this.changeFlow = changeFlow;
        }

        @Override
        public void onResponse(CernResponse<String> response) {
            // A 207 status is treated as the PIN duration having expired; any other success status
            // counts as a normal result.
            handleResult(response.statusCode == 207);
        }

        @Override
        public void onNoContent(CernResponse<String> response) {
            handleResult(false);
        }

        /**
         * In the change flow the old PIN was accepted, so the screen resets into the create flow
         * with the change title, and changingPin is set for the success wording. Otherwise an
         * expired result shows the timeout dialog, and a valid one logs success, clears the
         * biometric prompt flag and finishes the activity.
         */
        public final void handleResult(boolean expired) {
            if (changeFlow) {
                hideLoading(PinEntryFragment.this);
                IonAuthnHelper.setLoggedIn(false);
                errorMessage.setVisibility(View.INVISIBLE);
                flowType = PinFlowType.PinCreate;
                setupPinScreen();
                setActionBarTitle(R.string.pin_change_activity_title);
                firstPin = null;
                changingPin = true;
            } else if (expired) {
                handleDuratonPINTimedOut();
            } else {
                IonAuthnHelper.setLoggedIn(false);
                if (ionActivity != null) {
                    IonAuthnCheckpointLogger.logSimpleEvent(ionActivity, "PIN_UNLOCK_SUCCESSFUL");
                    BiometricUtils.biometricPromptShown = false;
                    ionActivity.finish();
                }
            }
        }

        @Override
        public void onErrorResponse(VolleyError error) {
            final IonActivity activity = ionActivity;
            // With no network response the attempt is logged as a request failure and the screen
            // is reset without showing the error text. This path does not count as a wrong PIN.
            if(RequestHelper.hasNoNetworkResponse(error))
            {
                if(activity != null)
                {
                    IonAuthnCheckpointLogger.logSimpleEvent(activity, "PIN_REQUEST_FAILED");
                }
                errorMessage.setVisibility(View.INVISIBLE);
                setupPinScreen();
                clearPinEntry();
                return;
            } else if( error.networkResponse != null) {

                // A 401 marks the attempt limit as exceeded, saves the current authentication
                // response and starts reauthentication instead of showing the PIN error.
                if(error.networkResponse.statusCode == HttpURLConnection.HTTP_UNAUTHORIZED)
                {
                    Logger.d2("PinEntryFragment", "The pin unlock transaction returned a 401");
                    IonAuthnSessionUtils.setMaxAttemptsExceeded(getActivity(), true);
                    IonAuthnSessionUtils.saveAuthnResponse(getActivity(), IonAuthnSessionUtils.getAuthnResponse());
                    AuthenticationManager.Factory.create().startReauthentication(activity, null);
                    return;
                }
                else if(error.networkResponse.statusCode == HttpURLConnection.HTTP_NOT_FOUND &&
                        error.networkResponse.data.length > 0)
                {
                    // A 404 with a body is parsed as JSON. Only an "error" value of
                    // PIN_ATTEMPTS_EXCEEDED shows the attempts dialog; any other "error" value is
                    // just logged. A body without "error" falls through to the 429 check and then
                    // the generic failure below.
                    String responseBody = new String(error.networkResponse.data);
                    Logger.d2("PinEntryFragment", String.format("The pin unlock transaction returned: %s", responseBody));

                    JsonObject errorObject =  GsonInstrumentation.fromJson(new Gson(), responseBody, JsonObject.class);
                    if(errorObject.has("error"))
                    {
                        String result = errorObject.get("error").getAsString();
                        if("PIN_ATTEMPTS_EXCEEDED".equals(result)) {
                            handleTooManyFailedAttempts(PinEntryFragment.this);
                        } else {
                            Logger.w("PinEntryFragment", String.format("Unexpected error message: %s", responseBody));
                        }
                        return;
                    } else {
                        Logger.d2("PinEntryFragment", "Pin Unlock transaction returned unrecognized response body");
                    }
                }
                // A 429 is handled the same way as exceeding the PIN attempt limit.
                if(error.networkResponse.statusCode == 429) {
                    Logger.d2("PinEntryFragment", "The pin unlock transaction returned a 429");
                    handleTooManyFailedAttempts(PinEntryFragment.this);
                    return;
                }
            }

            if(activity != null)
            {
                IonAuthnCheckpointLogger.logSimpleEvent(activity, "PIN_UNLOCK_FAILED");
            }

            // Every remaining error counts as a wrong PIN. The error is shown before
            // setupPinScreen so the padding matches, and setupPinScreen clears the entered digits.
            errorMessage.setVisibility(View.VISIBLE);
            setupPinScreen();
        }

        @Override
        public void onRequestFinished() {
            hideLoading(PinEntryFragment.this);
        }
    }

    /**
     * Handles the reply to the create request sent once both entries match. A success or
     * no-content reply shows the done dialog, and an error sends the user back to choosing a PIN
     * from the first entry.
     */
    public final CernResponseListenerImpl<CernResponse<String>> pinCreateListener = new CernResponseListenerImpl<CernResponse<String>>() {
        @Override
        public void onResponse(CernResponse<String> response) {
            showSuccessDialog();
        }

        @Override
        public void onNoContent(CernResponse<String> response) {
            showSuccessDialog();
        }

        private void showSuccessDialog() {
            // changingPin picks between change and create wording for both the title and the
            // message.
            final String message = changingPin ? getString(R.string.pin_success_change_message)
                    : getString(R.string.pin_success_message);
            final String title = changingPin ? getString(R.string.pin_changed_title)
                    : getString(R.string.pin_created_title);
            // Only the positive button is set, and its listener gets action code 0.
            showPinDialog(title, message, getString(R.string.pin_done_button), new PinDoneClickListener(PinEntryFragment.this, 0),
                    null, null, null, null);
        }

        @Override
        public void onErrorResponse(VolleyError error) {
            // With no network response the entry is cleared and the method returns early. firstPin
            // and the title are left as they are, unlike the path below.
            if( RequestHelper.hasNoNetworkResponse(error) )
            {
                errorMessage.setVisibility(View.INVISIBLE);
                setupPinScreen();
                clearPinEntry();
                return;
            } else if (error.networkResponse != null && error.networkResponse.statusCode == 422) {
                try {
                    // The 422 body is decoded as UTF-8 JSON. If its "error" value is
                    // PIN_BLACKLISTED, a dialog asks for a less obvious PIN. A body without
                    // "error" makes getString throw JSONException and so reaches the server error
                    // path.
                    final JSONObject obj = new JSONObject(new String(error.networkResponse.data, Charsets.UTF_8));
                    final String obviousPin = "PIN_BLACKLISTED";
                    if(obj.getString("error").equals(obviousPin)) {
                        showPinDialog(getString(R.string.pin_obvious_pin_title),
                                getString(R.string.pin_obvious_pin_message),
                                getString(R.string.pin_obvious_pin_continue_button),
                                new PinDoneClickListener(PinEntryFragment.this, 1), null, null, null, null);
                    }
                } catch (JSONException e) {
                    // The unparsable body is logged using the charset from the response headers;
                    // if that charset is unsupported, only a note is logged.
                    try {
                        Logger.e2("PinEntryFragment.PinCreateErrorListener", "Error response did not parse correctly.  data:" + new String(error.networkResponse.data, HttpHeaderParser.parseCharset(error.networkResponse.headers)));
                    } catch (UnsupportedEncodingException e2) {
                        Logger.e2("PinEntryFragment.PinCreateErrorListener", "Could not support the charset specified in the response header");
                    }
                    // The server error dialog uses okListener, and is skipped when no dialogs
                    // helper is available.
                    if(getDialogs() != null)
                    {
                        getDialogs().createServerErrorDialog(null, okListener, null);
                    }
                }
            }
            // Every error except the no-network case ends here: the create title comes back, the
            // digits are cleared and firstPin is dropped, so the next entry starts a new create.
            setActionBarTitle(R.string.pin_setup_create_pin_header);
            clearPinEntry();
            firstPin = null;

        }

        @Override
        public void onRequestFinished() {
            hideLoading(PinEntryFragment.this);
        }
    };

    //Allows editing of the pin field through key input
    public void enableEditing() {
        // Focus is requested at once and again through PinFocusRunnable after 100 ms, which gives
        // the field time to take focus after its layout has been set up.
        Logger.d2("PinEntryFragment", "enableEditing()");
        pinField.setEnabled(true);
        pinField.setFocusable(true);
        pinField.setFocusableInTouchMode(true);
        pinField.requestFocus();
        pinField.postDelayed(new PinFocusRunnable(this, 0),100);
    }

    @Override
    public void onResume() {
        super.onResume();

        // After a resume, the boxes are refilled from the text still in pinField. Each digit goes
        // through fillPinBlock, so it is shown and then cleared again after 500 ms.
        if( pinField != null) {
            for( int i=0; i< pinField.length(); i++ ) {
                fillPinBlock(i, pinField.getText().subSequence(i, i + 1));
            }
        }
        // A missing user, or an application state of LOGIN_REQUIRED, means there is no session to
        // unlock, so the logging-out token is cleared and the activity finishes.
        User user = IonAuthnSessionUtils.getCurrentUser();
        if(user == null || ((IonAuthnApplication)IonApplication.instance).getAuthnState() == AuthnState.LOGIN_REQUIRED) {
            Logger.w("PinEntryFragment", "onResume() encountered a null user in session or state has changed to logged out");
            IonSessionUtils.setLoggingOutToken(null);
            ionActivity.finish();
        } else if (flowType == PinFlowType.PinChange) {
            // In the change flow the session is checked first, with the spinner up until the check
            // replies.
            showSpinner();
            IonSessionHelper.checkSession((IonActivity) getActivity(), new SessionCheckHandler() {
                @Override
                public void onStatusChanged(Status status) {
                    // If the checked user no longer has a PIN, flowType is set to PinCreate and
                    // PinEntryActivity is restarted. Because flowType is static, the new screen
                    // opens in the create flow.
                    SSOAuthnStateTracker.statusReceived = true;
                    if (!IonAuthnSessionUtils.getCurrentUser().hasPin()) {
                        flowType = PinFlowType.PinCreate;
                        final FragmentActivity act = getActivity();
                        if (act != null) {
                            PinEntryFragment.this.startActivity(new Intent(act, PinEntryActivity.class));
                            getActivity().finish();
                        }
                    }
                    hideLoading(PinEntryFragment.this);
                }

                @Override
                public boolean onFailure() {
                    hideLoading(PinEntryFragment.this);
                    // Hides the spinner and returns false from onFailure.
                    return false;
                }
            });
        }
    }

    /**
     * Static so that listeners holding only a fragment reference can dismiss the progress dialog;
     * it does nothing when the fragment has no dialogs helper.
     */
    public static void hideLoading(PinEntryFragment fragment) {
        if (fragment.getDialogs() != null) {
            fragment.getDialogs().dismissProgressDialog();
        }
    }

    /**
     * Asks the user to confirm logout, with the username in the message. With no current user,
     * logout starts at once without a dialog.
     */
    public void showLogoutConfirm()
    {
        DialogInterface.OnClickListener logoutListener = new PinDialogClickListener(this, 0);
        DialogInterface.OnClickListener cancelListener = new PinDialogClickListener(this, 1);
        String title = getString(R.string.login_screen_logout_dialog_title);
        User user = IonAuthnSessionUtils.getCurrentUser();
        if(user == null)
        {
            AuthenticationManager.Factory.create().userInitiatedLogout(ionActivity);
            return;
        }
        // No positive button is set: cancel becomes the negative button and logout the neutral
        // one, following showPinDialog's parameter order.
        showPinDialog(title,
                getResources().getString( R.string.login_screen_logout_dialog_message_format, user.getUsername()),
                null, null, getString(android.R.string.cancel), cancelListener, getString( R.string.logout ), logoutListener);
    }

    /**
     * Used as the button listener of the server error dialog in pinCreateListener, with action
     * code 2.
     */
    public final DialogInterface.OnClickListener okListener = new PinDialogClickListener(this, 2);
    /**
     * Records in the session that the attempt limit was exceeded, then shows a dialog with one
     * positive button whose listener gets action code 6.
     */
    public static void handleTooManyFailedAttempts(final PinEntryFragment fragment) {

        Logger.d2("PinEntryFragment", "handleTooManyFailedPinAttempts()");
        IonAuthnSessionUtils.setMaxAttemptsExceeded(fragment.getActivity(), true);
        fragment.showPinDialog(fragment.getString(R.string.pin_too_many_attempts_title),
                fragment.getString(R.string.pin_maximum_attempts_exceeded),
                fragment.getString(R.string.pin_obvious_pin_continue_button), new PinDialogClickListener(fragment, 6),
                null, null, null, null);
    }

    private void handleDuratonPINTimedOut()
    {
        Logger.d2("PinEntryFragment", "handleDuratonPINTimedOut()");
        // The progress dialog is dismissed first so the timeout dialog is not left under the
        // spinner.
        if( getDialogs() != null)
        {
            getDialogs().dismissProgressDialog();
        }

        showPinDialog( getString(R.string.pin_duration_exceeded_title),
                        getString(R.string.pin_duration_exceeded),
                        getString(R.string.pin_obvious_pin_continue_button), new PinDialogClickListener(this, 5),
                        null, null, null, null);
    }

    //Shows an alert with a title, a message and up to three buttons; button texts and listeners
    //may be null.
    public final void showPinDialog( String title, String message,
                                    String positiveButtonText, DialogInterface.OnClickListener positiveListener,
                                    String negativeButtonText, DialogInterface.OnClickListener negativeListener,
                                    String neutralButtonText, DialogInterface.OnClickListener neutralListener)
    {
        // Passes the buttons on in the helper's neutral, negative, positive order; when no dialogs
        // helper is available, nothing is shown.
        if(getDialogs() != null)
        {
            getDialogs().createAlertDialogWithButtons(title, message, neutralButtonText, neutralListener, negativeButtonText, negativeListener, positiveButtonText, positiveListener);
        }
    }

    public final void showSpinner()
    {
        // Skipped when the fragment has no dialogs helper.
        if(getDialogs() != null) {
            getDialogs().getProgressDialog();
        }
    }

    //Validates the current pin with the server before it is changed.
    public final void validatePin()
    {
        // Sends the typed PIN to the validate endpoint, which differs between SSO and non-SSO
        // sessions. A PinUnlockListener with changeFlow true handles the reply and, on success,
        // resets the screen into the create flow.
        showSpinner();
        String pin = pinField.getText().toString();
        String appId = IonApplication.instance.getAppId();
        PinUnlockListener pinListener = new PinUnlockListener(true);
        String endpoint = IonAuthnApplication.isSsoSession() ? "api/v2/authn/pin/validate" : "/authn/pin_validation";
        Object token = appId != null ? PinApiClient.createPinRequest(pin, "Pin Validate", 1,
                pinListener, this, endpoint) : null;

        // A null token, either because there is no app id or because createPinRequest returned
        // null, means no request went out. A server error dialog offering logout is shown instead.
        if(token == null) {
            ProvisioningDialogListener listener = new ProvisioningDialogListener( ionActivity, 7);
            ionActivity.dialogs.createServerErrorLogoutDialog(listener, new PinDialogClickListener(this, 3));
        }

    }

    /**
     * Logs the unlock attempt and sends the typed PIN to the unlock endpoint. A PinUnlockListener
     * with changeFlow false finishes the activity on success.
     */
    public final void unlockWithPin()
    {
        IonAuthnCheckpointLogger.logSimpleEvent(getActivity(), "UNLOCK_SESSION_WITH_PIN");
        showSpinner();
        String pin = pinField.getText().toString();
        String appId = IonApplication.instance.getAppId();
        PinUnlockListener pinListener = new PinUnlockListener(false);
        String endpoint = IonAuthnApplication.isSsoSession() ? "api/v2/authn/session/pin/unlock" : "/authn/pin_validation";
        Object token = appId != null ? PinApiClient.createPinRequest(pin, "Pin Unlock", 1,
                                                    pinListener, this, endpoint) : null;

        // No request went out, so a server error dialog offering logout is shown, with action
        // codes 8 and 4 for its listeners.
        if( token == null) {
            ProvisioningDialogListener listener = new ProvisioningDialogListener(ionActivity, 8);
            ionActivity.dialogs.createServerErrorLogoutDialog(listener, new PinDialogClickListener(this, 4));
        }
    }

    /**
     * Shows the digit on a box with a transition background, then schedules BlockClearRunnable
     * after 500 ms. The runnable is stored so that markBlockFilled or resetPinBlock can cancel it.
     */
    public final void fillPinBlock(int index, CharSequence c)
    {
        pinBlocks[index].setText(c);
        TransitionDrawable background = (TransitionDrawable) IonApplication.instance.getResources().getDrawable(R.drawable.pin_blank_block_transition, null);
        pinBlocks[index].setBackground( background );
        blockClearers[index] = new BlockClearRunnable(this, index);
        handler.postDelayed(blockClearers[index], 500);
    }

    /**
     * Removing the stored runnable and nulling the slot lets repeated calls do nothing harmful.
     */
    public final void cancelBlockClear(int index) {
        if(blockClearers[index] != null) {
            handler.removeCallbacks( blockClearers[index] );
            blockClearers[index] = null;
        }
    }

    /**
     * Switches a box from showing its digit to the filled look by blanking the text and running
     * its background transition over 250 ms. The pending clear is cancelled because the box has
     * already moved on.
     */
    public final void markBlockFilled(int index)
    {
        // Skips negative indices such as the -1 sent for the first digit, boxes already filled,
        // and calls made while the activity is gone or finishing.
        if(getActivity() != null && index >= 0 && !blockFilled[index] && !getActivity().isFinishing()) {
            // Only a box whose background fillPinBlock set up as a TransitionDrawable can animate
            // to filled.
            if (pinBlocks[index].getBackground() instanceof TransitionDrawable) {
                blockFilled[index] = true;
                pinBlocks[index].setText("");
                ((TransitionDrawable) pinBlocks[index].getBackground()).startTransition(250);
                cancelBlockClear(index);
            }
        }
    }

    /**
     * Returns a box to its empty dash look, marks it unfilled and drops its pending clear, so a
     * later markBlockFilled can animate it again.
     */
    public final void resetPinBlock(int index)
    {
        pinBlocks[index].setText("");
        pinBlocks[index].setBackground( IonApplication.instance.getResources().getDrawable(R.drawable.pin_layout_dash, null) );
        blockFilled[index] = false;
        cancelBlockClear(index);
    }

    /**
     * Resets all four boxes, then empties the field. Emptying the field also fires pinTextWatcher,
     * which resets box 0 again.
     */
    public final void clearPinEntry()
    {
        for(int i = 0; i < 4; i++) {
            resetPinBlock(i);
        }
        pinField.setText("");
    }

    public enum PinFlowType
    {
        PinUnlock, PinCreate, PinChange
    }

    /**
     * Does nothing when the fragment is detached, since ionActivity is then null, or when the
     * activity has no support action bar.
     */
    public final void setActionBarTitle(final int resId)
    {
        final AppCompatActivity context = ionActivity;
        if(context != null && context.getSupportActionBar() != null) {
            context.getSupportActionBar().setTitle(resId);
        }
    }

    /**
     * Rebuilds the screen for the current flowType: it attaches the watcher, fills in the user and
     * tenant text, resets the boxes, sets the title and buttons, adjusts the padding, and enables
     * typing.
     */
    public void setupPinScreen()
    {
        Logger.d2("PinEntryFragment", "setupDialog()");

        // Removing the watcher before adding it keeps exactly one copy attached when this runs
        // more than once.
        pinField.removeTextChangedListener(pinTextWatcher);
        pinField.addTextChangedListener(pinTextWatcher);

        User user = IonAuthnSessionUtils.getCurrentUser();
        final Activity activity = getActivity();
        // Without an attached activity or a current user, the screen cannot be built; the activity
        // is finished if it still exists.
        if(activity == null || !PinEntryFragment.this.isAdded() || user == null) {
            if( activity != null) {
                activity.finish();
            }
            return;
        }

        nameDisplay.setText( getResources().getString(R.string.pin_name_display_format, user.getFirstName(), user.getLastName() ) );
        tenantDisplay.setText( IonAuthnSessionUtils.getProvisionedTenant().tenantDisplay );

        // A new Handler is created on each call. fillPinBlock and cancelBlockClear post to and
        // remove from whichever Handler is current.
        handler = new Handler();
        for (int i = 0; i < 4; i++)
        {
            // The boxes are found by the tags pin_entry_0 to pin_entry_3 inside the entry area.
            pinBlocks[i] = pinEntryArea.findViewWithTag("pin_entry_" + i);
            blockFilled[i] = false;
            resetPinBlock(i);
            cancelBlockClear(i);
        }
        // This runs after the watcher is attached, so emptying the field also passes through
        // pinTextWatcher as a deletion.
        pinField.setText("");

        pinEntryArea.setOnClickListener(new PinEntryClickListener(this, 0));
        switch (flowType)
        {
            case PinCreate:
                setActionBarTitle(R.string.pin_setup_create_pin_header);
                break;
            case PinChange:
                setActionBarTitle(R.string.pin_enter_current_pin);
                break;
            case PinUnlock:
            default:
                // The biometrics and emergency buttons are only ever made visible in the unlock
                // flow, and only when the device or session supports them.
                if(BiometricUtils.isBiometricSupported(activity))
                {
                    biometricsButton.setVisibility(View.VISIBLE);
                }
                setActionBarTitle(R.string.pin_unlock_activity_title);
                if(IonAuthnHelper.isUnlockBypassAvailable(activity)) {
                    emergencyCallButton.setVisibility( View.VISIBLE );
                }
                break;
        }

        // Top padding depends on the buttons: if either is visible, the value also depends on
        // whether the error text is showing. Callers therefore set the error visibility before
        // calling this method.
        if(emergencyCallButton.getVisibility() == View.VISIBLE || biometricsButton.getVisibility() == View.VISIBLE) {
            float paddingFactor;
            if(errorMessage.getVisibility() == View.VISIBLE) {
                paddingFactor = IonApplication.instance.getResources().getDimension(R.dimen.pin_error_padding_btn_visible);
            } else {
                paddingFactor = IonApplication.instance.getResources().getDimension(R.dimen.pin_normal_padding_btn_visible);
            }
            pinContentLayout.setPadding(pinContentLayout.getPaddingLeft(), (int) paddingFactor, pinContentLayout.getPaddingRight(), pinContentLayout.getPaddingBottom());
        } else {
            int padding = (int) IonApplication.instance.getResources().getDimension(R.dimen.pin_padding_btn_invisible);
            pinContentLayout.setPadding(pinContentLayout.getPaddingLeft(), padding, pinContentLayout.getPaddingRight(), pinContentLayout.getPaddingBottom());
        }

        // Typing is enabled only after the boxes, handler and watcher are ready.
        enableEditing();
    }
}
