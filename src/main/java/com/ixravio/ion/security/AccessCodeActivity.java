/*
 * Lets the user enter an access code, resolves the code's region, fetches a tenant credential with
 * a client certificate, signs in, then claims the code and stores the provisioned tenant on the
 * device. Submitting either decodes the region from the code itself or asks the base URL for it;
 * both routes end in requestTenantCredential, whose success handler saves the certificate and
 * starts sign-in. Sign-in outcomes return through onActivityResult, where request 201 with a
 * claimed result posts the claim. All steps share one ProvisioningWorkflowStatus kept in
 * IonAuthnSessionUtils, so each step reads it back from there rather than passing it along. The
 * static isProd flag picks the environment for every URL and label.
 */
package com.ixravio.ion.security;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;
import androidx.core.content.ContextCompat;

import com.android.volley.ParseError;
import com.android.volley.Request;
import com.android.volley.VolleyError;
import com.ixravio.ion.apiclient.provisioning.ClaimAccessCodeResponse;
import com.ixravio.ion.apiclient.provisioning.ProvisioningApiClient;
import com.ixravio.ion.apiclient.provisioning.RegionCheckJsonRequest;
import com.ixravio.ion.apiclient.provisioning.ProvisioningDialogListener;
import com.ixravio.ion.apiclient.provisioning.RegionCheckAccessCodeResponse;
import com.ixravio.ion.apiclient.provisioning.TenantCredential;
import com.ixravio.ion.log.Logger;
import com.ixravio.ion.operations.IonAuthnCheckpointLogger;
import com.ixravio.ion.provisioning.AccessCodeUtil;
import com.ixravio.ion.provisioning.ProvisionedTenant;
import com.ixravio.ion.provisioning.ProvisionedTenantStore;
import com.ixravio.ion.provisioning.ProvisioningWorkflowStatus;
import com.ixravio.ion.request.CernResponse;
import com.ixravio.ion.request.CernResponseListenerImpl;
import com.ixravio.ion.request.security.IonJsonRequest;
import com.ixravio.ion.request.security.IonSecurityRequestHelper;
import com.ixravio.ion.session.AuthnResponse;
import com.ixravio.ion.session.IonAuthnSessionUtils;
import com.ixravio.ion.session.User;
import com.ixravio.ion.util.CertUtil;
import com.ixravio.ion.util.NullCheckUtils;
import com.ixravio.ion.util.RequestHelper;
import com.cernerpowerchart.inventory.R;

import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.URLEncoder;
import java.security.GeneralSecurityException;
import java.util.Objects;

/**
 * The Activity in which the user inputs an access code to get provisioned.
 */
public class AccessCodeActivity extends IonActivity implements View.OnKeyListener, TextWatcher {
    /**
     * When true, onResume reads the provisioned tenant from the session and calls
     * storeProvisionedTenant, which resets this flag to false before anything else so the store
     * runs only once.
     */
    public static boolean needsClaimCheck = false;
    /**
     * Static, so it outlives a single instance: the environment switch finishes this activity and
     * starts a new one, and the new instance's onCreate, menu titles and all region and base URL
     * lookups read the flipped value.
     */
    public static boolean isProd = true;
    public Button submitButton;
    public EditText accessCodeField;
    public InputMethodManager inputMethodManager;
    /**
     * Set by the back button; the next submitAccessCode call consumes it, resets it, and returns
     * without submitting, so one submit after a back press is dropped.
     */
    public boolean cancelledByBack = false;
    /**
     * Armed by the first onStart and cleared wherever this activity opens another screen itself
     * (about screen, sign-in) or receives a result, so a later onStart that still finds it true is
     * treated as the app returning from the background.
     */
    public boolean pendingForegroundCheck = false;

    @Override
    public void onBackPressed() {
        // Clears the shared workflow status so no later step or result handler can continue with
        // the abandoned code.
        IonAuthnSessionUtils.setProvisioningWorkflowStatus(null);
        cancelledByBack = true;
        IonAuthnHelper.enabled = false;
        super.onBackPressed();
    }

    @SuppressWarnings("javadoc")
    @Override
    public void onCreate(final Bundle savedInstanceState) {
        super.forceOverflowMenu();
        super.onCreate(savedInstanceState);

        super.enableSecureWindow();
        setContentView(R.layout.access_code_activity_screen);

        submitButton = (Button) findViewById(R.id.btnSubmit);
        accessCodeField = (EditText) findViewById(R.id.editTextAccessCode);
        inputMethodManager = (InputMethodManager) getSystemService(Activity.INPUT_METHOD_SERVICE);

        TextView textView = (TextView) findViewById(R.id.txtAccessCode);
        // The heading text depends on the environment chosen at creation time; switching
        // environments recreates the activity to refresh it.
        String accessCodeText = getString(isProd ? R.string.access_code : R.string.access_code_nonprod);
        textView.setText(accessCodeText);

        Button doNotHaveCodeButton = (Button) findViewById(R.id.btnDoNotHaveCode);

        // Set On Click Listeners

        doNotHaveCodeButton.setOnClickListener(new AccessCodeButtonClickListener(this, 0));

        // Both buttons share one listener class, told apart by the int: 0 for the no-code button,
        // 1 for submit.
        submitButton.setOnClickListener(new AccessCodeButtonClickListener(this, 1));

        // Initialize Controls
        submitButton.setEnabled(false);
        // The key listener and the text watcher both adjust the submit button, which starts
        // disabled because the field starts empty.
        accessCodeField.setOnKeyListener(this);
        accessCodeField.addTextChangedListener(this);

        ActionBar actionBar = getSupportActionBar();

        // The action bar can be absent; when present, its up arrow reaches onOptionsItemSelected
        // as android.R.id.home and is handled like the back button.
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
            actionBar.setIcon(android.R.color.transparent);
        }
    }

    @Override
    public void onStart() {
        super.onStart();
        // if started here, we are foregrounding
        if (pendingForegroundCheck) {
            // Reached when the activity restarts without having launched a screen of its own, so
            // the provisioning attempt is dropped and the home screen is opened instead.
            Logger.d2("AccessCodeActivity", "Launching main activity from AccessCodeActivity due to foregrounding.");
            IonAuthnActivity.isFirstActivityAccessSet = true;
            IonAuthnSessionUtils.setProvisioningWorkflowStatus(null);
            IonAuthnHelper.launchHomeScreen(
                    IonApplication.instance.getApplicationContext(), false);
        } else {
            // The first start only arms the check; returning from a child screen is covered
            // because the flag is cleared before those launches.
            pendingForegroundCheck = true;
        }
    }

    @Override
    public boolean onCreateOptionsMenu(final Menu menu) {
        MenuInflater menuInflater = getMenuInflater();
        menuInflater.inflate(R.menu.access_code, menu);
        super.onCreateOptionsMenu(menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(final MenuItem item) {
        if (item.getItemId() == R.id.menu_item_about_app) {
            Intent intent = new Intent(this, AboutAppActivity.class);
            // Cleared before launching so returning from the about screen is not mistaken for
            // coming back from the background.
            this.pendingForegroundCheck = false;
            startActivity(intent);
            return true;
        } else if (item.getItemId() == R.id.menu_item_switch_app) {
            // Moving from production to non-production is allowed only when the settings hold a
            // non-production base URL; otherwise an unsupported-region dialog is shown and the
            // current activity stays. Moving back to production always restarts.
            if (isProd) {
                String baseUrlNonProd = IonApplication.instance.settings.getBaseUrl(!isProd);
                if (baseUrlNonProd == null) {
                    showUnsupportedRegion(getString(R.string.application_authorization_title));
                } else {
                    finish();
                    isProd = false;
                    // The new instance reads the flipped static isProd in onCreate, so its heading
                    // and every URL it builds use the other environment.
                    startActivity(new Intent(this, AccessCodeActivity.class)); // Swap apps
                }
                return true;
            } else {
                // Swap from non-prod to prod app
                finish();
                isProd = true;
                startActivity(new Intent(this, AccessCodeActivity.class));
                return true;
            }
        } else if (item.getItemId() == android.R.id.home) {
            // Logic to handle the home button
            onBackPressed();
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    public boolean onPrepareOptionsMenu(final Menu menu) {
        MenuItem toggleEnvironment = menu.findItem(R.id.menu_item_switch_app);
        // The menu item is labelled with the environment it will switch to, the opposite of the
        // current isProd.
        toggleEnvironment.setTitle(getString(isProd ? R.string.switch_to_nonprod_app_menu_item
                : R.string.switch_to_prod_app_menu_item));

        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public void onPause() {
        super.onPause();

        // We want the keyboard to dismiss when we are pausing
        inputMethodManager.hideSoftInputFromWindow(submitButton.getWindowToken(), 0);
    }

    /**
     * Enables the submit button if there is text, disables it otherwise
     */
    @Override
    public void afterTextChanged(final Editable s) {
        Logger.d2("AccessCodeActivity", "afterTextChanged");
        // An empty field disables submit; any text at all enables it, with no format check here.
        boolean enabled = s.length() > 0;
        submitButton.setEnabled(enabled);
    }

    @Override
    public void beforeTextChanged(final CharSequence s, final int start, final int count, final int after) {
        // Do nothing
    }

    @Override
    public void onTextChanged(final CharSequence s, final int start, final int before, final int count) {
        // Do nothing
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public boolean onKey(final View v, final int keyCode, final KeyEvent event) {
        // Returning false means the field still handles the key. A delete while one character
        // remains disables submit because the default handling then empties the field; Enter
        // submits only on key-up, so its key-down falls into the last branch and just enables
        // submit.
        if (v == accessCodeField) {
            if (event.getKeyCode() == KeyEvent.KEYCODE_DEL) {
                if (accessCodeField.getText().length() == 1) {
                    submitButton.setEnabled(false);
                    Logger.d2("AccessCodeActivity", "submit disabled");
                }
            } else if (event.getKeyCode() == KeyEvent.KEYCODE_ENTER && event.getAction() == KeyEvent.ACTION_UP) {
                submitAccessCode();
            } else {
                submitButton.setEnabled(true);
                Logger.d2("AccessCodeActivity", "submit enabled");
            }
        }

        return false;
    }

    @Override
    public void onResume() {
        super.onResume();

        // Each resume re-enables the field and brings up the keyboard, undoing the disabled state
        // set while a request was in flight.
        setInputEnabled(true);

        // The stored tenant must already be in the session when this flag is set, since its prod
        // and region values are read here.
        if (needsClaimCheck) {
            ProvisionedTenant provisionedTenant = IonAuthnSessionUtils.getProvisionedTenant();
            storeProvisionedTenant(provisionedTenant.prod, provisionedTenant.regionId);
        }
    }

    @Override
    public void onActivityResult(final int requestCode, final int resultCode, final Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Any returned result clears the foreground check, so the following onStart does not send
        // the user to the home screen.
        this.pendingForegroundCheck = false;

        if (requestCode == 201) {
            // A sign-in result of RESULT_OK leads to a claim only when the extra says the code was
            // claimed; without it nothing further happens here.
            if (resultCode == Activity.RESULT_OK) {
                boolean claimed = false;
                if (data != null) {
                    claimed = data.getBooleanExtra("com.ixravio.ion.ACCESS_CODE_CLAIMED", false);
                }
                if (claimed) {
                    Logger.d2("AccessCodeActivity", "claimAccessCode");
                    final ProvisioningWorkflowStatus workflowStatus = IonAuthnSessionUtils.getProvisioningWorkflowStatus();
                    if (workflowStatus != null) {
                        Logger.d2("AccessCodeActivity", "claimAccessCode tenant credential" + workflowStatus.tenantCredential);
                    } else {
                        Logger.d2("AccessCodeActivity", "claimAccessCode tenant credential is null");
                    }

                    //If the status or tenant credential are not available then exit workflow
                    if (workflowStatus == null || workflowStatus.tenantCredential == null
                            || workflowStatus.tenantCredential.accessCode == null) {
                        Logger.d2("AccessCodeActivity", "Access Code, Tenant Credential or Provision Workflow Status is null");
                        exitAccessCodeFlow(true);
                        return;
                    }

                    dialogs.getProgressDialog();

                    Logger.d2("AccessCodeActivity", "ProvisioningApiClient.claimAccessCode is being called");
                    final String accessCode = workflowStatus.tenantCredential.accessCode;
                    ClaimAccessCodeResponseListener listener = new ClaimAccessCodeResponseListener(this, workflowStatus);
                    // encodedPath replaces any path of the region URL and appendPath escapes the
                    // code, so a code "AB CD" becomes region base plus
                    // /devices/claim/access_codes/AB%20CD.
                    final String url = Uri.parse(IonSecurityRequestHelper.getRegionUrl(isProd, workflowStatus
                            .tenantCredential.regionId)).buildUpon()
                                    .encodedPath("/devices/claim/access_codes").appendPath(accessCode)
                                    .build().toString();
                    // The claim is a POST with an empty body; ClaimAccessCodeResponseListener
                    // receives the response together with the workflow status.
                    ProvisioningApiClient.ProvisioningJsonRequest<ClaimAccessCodeResponse> claimAccessCode =
                            new ProvisioningApiClient.ProvisioningJsonRequest<ClaimAccessCodeResponse>(
                                    "Claim access Code", Request.Method.POST, url, listener,
                                    new byte[0], ClaimAccessCodeResponse.class, this);

                    // do not cache claim requests
                    claimAccessCode.setShouldCache(false);

                    addRequest(claimAccessCode);
                }
            } else if (resultCode == 97) {
                final ProvisioningWorkflowStatus workflowStatus = IonAuthnSessionUtils.getProvisioningWorkflowStatus();
                IonAuthnSessionUtils.saveAuthnResponse(this, null);
                String tenantLocation = workflowStatus.tenantCredential.tenantDisplay;

                ((IonAuthnApplication) IonApplication.instance).getAuthenticationManager()
                        .signIn(this, tenantLocation, false);
            } else if (ProvisionedTenantStore.getTenants().isEmpty() && resultCode != 2) {
                if (data != null && data.getBooleanExtra("LOGIN_PROVISION_FAIL", false)) {
                    showProvisioningError(this);
                } else {
                    // Remove Certificate
                    ProvisionedTenant workflowTenant = IonAuthnSessionUtils.getProvisionedTenantFromWorkflow();
                    if (workflowTenant != null) {
                        CertUtil.deleteClientCert(workflowTenant.prod, workflowTenant.regionId);
                    }

                    ((IonAuthnApplication) IonApplication.instance).clearSessionCookie();
                }
            } else if (resultCode == Activity.RESULT_CANCELED) {
                // With at least one tenant stored, a cancel shows the provisioning error if
                // sign-in reported a provisioning failure and otherwise leaves the flow.
                if (data != null && data.getBooleanExtra("LOGIN_PROVISION_FAIL", false)) {
                    showProvisioningError(this);
                } else {
                    exitAccessCodeFlow(false);
                }
            }
        } else if (requestCode == 12) {
            // Request 12 finishes with RESULT_OK whatever result code came back.
            setResult(RESULT_OK);
            finish();
        } else if (requestCode == 99) {
            // Request 99 shows the message for a code meant for another user. A missing status or
            // credential exits the flow; a present credential without a code returns silently.
            ProvisioningWorkflowStatus workflowStatus = IonAuthnSessionUtils.getProvisioningWorkflowStatus();
            if (workflowStatus != null && workflowStatus.tenantCredential != null) {
                String accessCode = workflowStatus.tenantCredential.accessCode;
                if (accessCode != null) {
                    Logger.i("AccessCodeActivity", "UnprocessableEntity: begin method, access code "
                            + accessCode);
                    final String TITLE =  getString(R.string.access_code_error);
                    final String RETRY_BTN = getString(R.string.retry);
                    final String DISMISS_BTN = getString(android.R.string.cancel);
                    final String ECODE =  getString(R.string.access_code_intended_for_another_user_message,
                            accessCode);
                    if (dialogs != null) {
                        // Open dialogs are dismissed first so only this alert remains; the dismiss
                        // and retry buttons share one listener instance.
                        dialogs.dismissAll();
                    }
                    if (dialogs != null) {
                        dialogs.createAlertDialogWithButtons(TITLE, ECODE, null, null, DISMISS_BTN,
                         UnprocessableEntityDismissListener.INSTANCE, RETRY_BTN, UnprocessableEntityDismissListener.INSTANCE);
                    }
                }
                return;
            }
            Logger.e2("AccessCodeActivity", String.format("No provisioning workflow object in the cache! %s",
                    workflowStatus));
            exitAccessCodeFlow(false);
        }
    }

    /**
     * Goes through the access code flow
     */
    public final void submitAccessCode() {

        ProvisioningWorkflowStatus workflowStatus = IonAuthnSessionUtils.getProvisioningWorkflowStatus();

        // A submit right after a back press is ignored once; the flag is reset so the following
        // submit goes through.
        if (cancelledByBack) {
            cancelledByBack = false;
            Logger.i("AccessCodeActivity", "Made attempt to submit access code with null status.");
            return;
        }

        // if workflow is null, create a new object
        if (workflowStatus == null) {
            workflowStatus = new ProvisioningWorkflowStatus();
        }
        // discovery stays true when the region has to be looked up on the server and is set false
        // once the region is decoded from the code itself.
        workflowStatus.discovery = true;
        workflowStatus.accessCode = accessCodeField.getText().toString();

        // An empty code shows an alert and returns before anything is saved, so the shared status
        // is left unchanged.
        if (NullCheckUtils.isNullOrEmpty(workflowStatus.accessCode)) {
            dialogs.createAlertDialogWithButtons(getString(R.string.access_code_no_code_entered_title),
                    getString(R.string.access_code_no_code_entered_message), getString(android.R.string.ok),
                    null, null, null,
                    null, null);
            return;
        }
        // save the access code in workflow status
        IonAuthnSessionUtils.setProvisioningWorkflowStatus(workflowStatus);

        // The progress dialog stays up across both routes; the credential request's
        // onRequestFinished dismisses it.
        dialogs.getProgressDialog();

        // first check if the code is encoded with the region
        try {
            // decodeRegion throws IllegalArgumentException when no region is encoded. A decoded
            // region with no URL configured for the current environment also falls through to the
            // server lookup.
            String maybeRegion = AccessCodeUtil.decodeRegion(workflowStatus.accessCode);
            String regionUrl = IonSecurityRequestHelper.getRegionUrl(isProd, maybeRegion);
            if (regionUrl != null) {
                setInputEnabled(false);

                // attach the region for the next step in the work flow
                TenantCredential credential = new TenantCredential();
                // The credential built here carries only the region and environment. The status is
                // saved before requestTenantCredential because that method reads it back from the
                // session and returns early when tenantCredential is null.
                workflowStatus.tenantCredential = credential;
                credential.regionId = maybeRegion;
                credential.prod = isProd;

                workflowStatus.discovery = false;
                IonAuthnSessionUtils.setProvisioningWorkflowStatus(workflowStatus);
                requestTenantCredential(maybeRegion);
                return;
            }
        } catch (IllegalArgumentException e) {
            // No region encoded - keep going
            Logger.d2("AccessCodeActivity", "Could not decode the region from the access code");
        }

        // Server lookup route: RegionCheckResponseListener gets the status, including the entered
        // code, to carry on once the region is known.
        RegionCheckResponseListener listener = new RegionCheckResponseListener(this, workflowStatus);
        String accessCode = workflowStatus.accessCode;

        // resolve the base url used to look up the region of the access code
        IonApplication application = IonApplication.instance;
        String baseUrl;
        // A custom base URL on IonAuthnApplication overrides the settings; otherwise the
        // environment's base URL is used, and an empty one throws IllegalStateException unless
        // validation is skipped.
        if (application instanceof IonAuthnApplication) {
            baseUrl = ((IonAuthnApplication) application).customBaseUrl;
        } else {
            baseUrl = null;
        }
        if (baseUrl == null) {
            baseUrl = application.settings.getBaseUrl(isProd);
            if (NullCheckUtils.isNullOrEmpty(baseUrl) && !application.skipBaseUrlValidation) {
                throw new IllegalStateException(String.format("Unable to determine the baseURL for package %s. Ensure that the package and flavors are correctly configured in the buildsettings.json file in the assets directory.",
                        application.getPackageName()));
            }
        }

        // For code X1 the URL is the base URL with its path replaced by
        // /devices/access_codes/X1/region.
        String url = Uri.parse(baseUrl).buildUpon().encodedPath("/devices/access_codes").appendPath(accessCode)
                .appendPath("region").build().toString();
        RegionCheckJsonRequest fetchByAccessCode = new RegionCheckJsonRequest("Check Region for access Code",
                Request.Method.GET, url, listener, null, RegionCheckAccessCodeResponse.class, this);
        // Region lookups are never cached, so every submit queries the server again.
        fetchByAccessCode.setShouldCache(false);

        addRequest(fetchByAccessCode);
    }

    /**
     * This method gets the tenant credential
     */
    public void requestTenantCredential(final String regionId) {
        // Reads the status saved by submitAccessCode or by the region-check step; without a tenant
        // credential there is nothing to request.
        final ProvisioningWorkflowStatus workflowStatus = IonAuthnSessionUtils.getProvisioningWorkflowStatus();
        if (workflowStatus == null || workflowStatus.tenantCredential == null) {
            Logger.i("AccessCodeActivity",
                    "Made attempt to get credential for access code with null status or null tenantCredential.");
            return;
        }

        dialogs.getProgressDialog();

        CernResponseListenerImpl listener = new CernResponseListenerImpl() {
            @Override
            public void onRequestFinished() {
                // Runs once the request ends, whether it succeeded or failed, so the progress
                // dialog shown by submit or by this method is dismissed on both paths.
                dialogs.dismissProgressDialog();
            }

            @Override
            public void onResponse(final Object result) {
                CernResponse response = (CernResponse) result;
                Logger.d2("AccessCodeActivity", "valid access code");

                // This is to make sure we have the region id
                TenantCredential credential = (TenantCredential) response.data;
                // The server's credential replaces the locally built one, so the region and
                // environment are written onto it again before the status is saved.
                workflowStatus.tenantCredential = credential;
                credential.regionId = regionId;
                credential.prod = isProd;
                IonAuthnSessionUtils.setProvisioningWorkflowStatus(workflowStatus);

                try {
                    // The certificate is stored under the environment and region; if saving fails,
                    // an alert is shown, the activity finishes, and sign-in never starts.
                    CertUtil.saveClientCertificate(credential.credential, isProd,
                            workflowStatus.tenantCredential.regionId);
                } catch (final GeneralSecurityException ex) {
                    Logger.log(Log.ERROR, "AccessCodeActivity", "Error saving client certificate", ex);
                    showCertificateError(AccessCodeActivity.this);
                    // exit the activity
                    AccessCodeActivity.this.finish();
                    return;
                }

                // Remove any session cookie for the app we are trying to provision
                ((IonAuthnApplication) IonApplication.instance).clearSessionCookie();

                // The field and keyboard stay disabled while sign-in runs; onResume re-enables
                // them.
                setInputEnabled(false);

                // Just want a fresh start
                IonAuthnSessionUtils.saveAuthnResponse(AccessCodeActivity.this,
                        null);

                IonAuthnApplication application = (IonAuthnApplication) IonApplication.instance;
                if (IonAuthnApplication.isSsoSession()) {
                    // NPE here means the server didn't return what is needed
                    Objects.requireNonNull(workflowStatus.tenantCredential);
                }
                // Pop up the authn screen
                AccessCodeActivity.this.pendingForegroundCheck = false;
                // pendingForegroundCheck is cleared just before this call, so returning from
                // sign-in is not taken for foregrounding; the tenant's display name is passed as
                // the location.
                application.getAuthenticationManager().signIn(
                    AccessCodeActivity.this,
                        workflowStatus.tenantCredential
                        .tenantDisplay, false);
            }

            @Override
            public void onErrorResponse(final VolleyError error) {
                Logger.log(Log.ERROR, "AccessCodeActivity", "access code error", error);

                // Re-enable the input
                setInputEnabled(true);

                // Listener type 0 handles dismiss and type 1 handles retry; both are built up
                // front because several branches below use them.
                final AccessCodeDialogListener dismissListener = new AccessCodeDialogListener(AccessCodeActivity.this, 0);
                AccessCodeDialogListener retryListener = new AccessCodeDialogListener(AccessCodeActivity.this, 1);

                // With no network response a network-error dialog offering retry appears; a server
                // error leaves the flow without a dialog.
                if (RequestHelper.hasNoNetworkResponse(error)) {
                    dialogs.createNetworkErrorDialogWithDismiss(dismissListener,
                            retryListener, null);
                    return;
                } else if (RequestHelper.isServerError(error)) {
                    exitAccessCodeFlow(false);
                    return;
                }

                // A 404 means the code is not valid, whatever the parsed body says. Otherwise the
                // provisioning error code picks the message: 103 expired, 102 already claimed, 104
                // revoked with only an OK button, anything else the generic server-error dialog.
                ProvisioningApiClient.ProvisioningError errCode = ProvisioningApiClient.parseErrorResponse(error.networkResponse);
                String errorString;
                String cancelButton = null;
                String retryButton;

                if (error.networkResponse.statusCode == HttpURLConnection.HTTP_NOT_FOUND) {
                    errorString = getString(R.string.access_code_not_valid_message, workflowStatus.accessCode);
                    cancelButton = getString(android.R.string.cancel);
                    retryButton = getString(R.string.retry);
                } else {
                    switch (errCode.code) {
                        case 103:
                            errorString = getString(R.string.access_code_expired_message, workflowStatus.accessCode);
                            cancelButton = getString(android.R.string.cancel);
                            retryButton = getString(R.string.retry);
                            break;
                        case 102:
                            errorString = getString(R.string.access_code_already_claimed_message, workflowStatus.accessCode);
                            cancelButton = getString(android.R.string.cancel);
                            retryButton = getString(R.string.retry);
                            break;
                        case 104:
                            errorString = getString(R.string.access_code_revoked_message, workflowStatus.accessCode);
                            cancelButton = getString(android.R.string.ok);
                            retryButton = null;
                            break;
                        default:
                            if (dialogs != null) {
                                dialogs.createServerErrorDialog(dismissListener,
                                        retryListener, null);
                            }
                            return;
                    }
                }

                // The cancel or OK button gets the dismiss listener; the retry button, when shown,
                // is given no listener.
                dialogs.createAlertDialogWithButtons(getString(R.string.access_code_error), errorString,
                    null, null, cancelButton, dismissListener, retryButton, null);
            }
        };

        String accessCode = workflowStatus.accessCode;
        String url = null;

        try {
        	// The host comes from the tenant rebuilt from the workflow status, so its environment
        	// and region match the credential saved earlier rather than reading isProd again.
        	ProvisionedTenant provisioningTenant = IonAuthnSessionUtils.getProvisionedTenantFromWorkflow();

            // build the url for getting device description
            url = Uri.parse(IonSecurityRequestHelper.getRegionUrl(provisioningTenant.prod,
                    provisioningTenant.regionId)).buildUpon().encodedPath("/devices/access_codes")
                    .appendPath(accessCode)
                    .encodedQuery(
                            "device_description="
                                    + URLEncoder.encode(Build.MANUFACTURER + " " + Build.MODEL, "utf-8")).build()
                    .toString();
            Logger.d2("ProvisioningApiClient", url);
        } catch (UnsupportedEncodingException e) {
            Logger.log(Log.ERROR, "ProvisioningApiClient", "Unsupported encoding exception", e);
            listener.onErrorResponse(new ParseError(e));
        }

        Logger.d2("ProvisioningApiClient", url);
        // Response bodies are parsed into TenantCredential and handed to the listener above.
        ProvisioningApiClient.ProvisioningJsonRequest<TenantCredential> getAccountNameList =
                new ProvisioningApiClient.ProvisioningJsonRequest<TenantCredential>("Get Device Description",
                        Request.Method.GET, url, listener, null, TenantCredential.class, this);

        // do not cache this request!
        getAccountNameList.setShouldCache(false);

        // Requests go through addRequest on this activity, passed as the request context.
        addRequest(getAccountNameList);
    }

    /**
     * Requests the details of the session the sign-in created; {@link SessionDetailsResponseListener} then stores the tenant
     */
    public void requestSessionDetails(final boolean sharedBadge, final TenantCredential credential) {
        // Logs a checkpoint and then requests the /authn/session path on the credential's region
        // and environment; sharedBadge and the credential go to the listener, not the request.
        IonAuthnCheckpointLogger.logSimpleEvent(this, "SECURITY_REQUEST_SESSION_DETAILS_START");
        String url = Uri.parse(IonSecurityRequestHelper.getRegionUrl(credential.prod, credential.regionId)).buildUpon()
                .encodedPath("/authn/session").build().toString();
        IonJsonRequest<AuthnResponse> sessionDetails = new IonJsonRequest<AuthnResponse>("Request Session Details",
                Request.Method.GET, url, new SessionDetailsResponseListener(this, sharedBadge, credential), null, AuthnResponse.class, this);
        sessionDetails.setShouldCache(false);
        addRequest(sessionDetails);
    }

    /**
     * The caller chooses the dialog title; the environment switch passes the application
     * authorization title.
     */
    public final void showUnsupportedRegion(final String tenantLocation) {
        Logger.e2("AccessCodeActivity", "Region returned for given access code not configured.");
        dialogs.createAlertDialogWithButtons(
                tenantLocation,
                getString(R.string.access_code_unsupported_region),
                null, null, getString(android.R.string.ok), null,
                null, null);
    }

    /**
     * Enables or disables soft input
     *
     * @param isEnabled Indicates whether input should be enabled
     */
    public void setInputEnabled(final boolean isEnabled) {
        // The field may be missing, so it is checked; IME_ACTION_GO is set on every call, enabled
        // or not.
        if (accessCodeField != null) {
            accessCodeField.setEnabled(isEnabled);
            accessCodeField.setFocusable(isEnabled);
            accessCodeField.setFocusableInTouchMode(isEnabled);
            accessCodeField.setImeOptions(EditorInfo.IME_ACTION_GO);
        }

        if (isEnabled) {
            if (accessCodeField != null) {
                accessCodeField.requestFocus();
            }

            // Enabling forces the soft keyboard on; disabling hides it using the submit button's
            // window token, which shares the window with the field.
            inputMethodManager.toggleSoftInput(InputMethodManager.SHOW_FORCED, InputMethodManager.HIDE_IMPLICIT_ONLY);
        } else {
            // Make the keyboard disappear
            inputMethodManager.hideSoftInputFromWindow(submitButton.getWindowToken(), 0);
        }
    }

    /**
     * Exits the access code flow and sets result accordingly
     * @param shouldClearSession whether the authentication manager's available tenants should be cleared
     */
    public final void exitAccessCodeFlow(boolean shouldClearSession) {
        // clean up the discovery object and finish!
        setResult(RESULT_CANCELED);
        // Both the workflow status and the provisioned tenant are cleared, so no later step can
        // resume, and the caller receives RESULT_CANCELED.
        IonAuthnSessionUtils.setProvisioningWorkflowStatus(null);
        IonAuthnSessionUtils.setProvisionedTenant(null);
        finish();
    }

    /**
     * Stores the provisioned tenant on the device and finishes the claim flow.
     *
     * @param prod whether the tenant is a production tenant
     * @param regionId the region id of the tenant
     */
    public final void storeProvisionedTenant(final boolean prod, final String regionId) {

        // Reset first so a resume during the asynchronous save does not start a second store.
        needsClaimCheck = false;

        // Read before the save starts, because the callback runs later and relies on the value
        // captured here.
        final boolean isSharedProvision = IonAuthnSessionUtils.getAuthnResponse().getUser().isSharedProvision();

        // store the provisioned tenant
        DeviceStorageUtil.DeviceStorageListener listener = new DeviceStorageUtil.DeviceStorageListener() {
            @Override
            public void onComplete(final boolean success) {
                // Both branches clear the workflow status, log the claim end, and broadcast the
                // tenant change. A shared provision goes to LOGIN_REQUIRED and finishes with
                // RESULT_OK; otherwise the activity finishes only when setLoggedIn(true) returns
                // false.
                IonAuthnSessionUtils.setProvisioningWorkflowStatus(null);
                IonAuthnCheckpointLogger.logSimpleEvent(AccessCodeActivity.this, "SECURITY_ACCESS_CODE_CLAIM_END");
                if (isSharedProvision) {
                    ((IonAuthnApplication) IonApplication.instance).getAuthenticationManager()
                            .setState(AuthnState.LOGIN_REQUIRED);
                    Logger.d2("AccessCodeActivity", "Userless badge added. Returning to the badge screen.");
                    setResult(RESULT_OK);
                    finish();
                } else {
                    SSOAuthnStateTracker.statusReceived = true;
                    // Check to see if this needs authentication
                    if (!IonAuthnHelper.setLoggedIn(true)) {
                        setResult(RESULT_OK);
                        finish();
                    }
                }
                ProvisionedTenantStore.broadcastChange(prod, regionId);
            }
        };

        // If there is a provisioning workflow then it is considered to be first provisioning
        boolean isFirstProvisioning = IonAuthnSessionUtils.getProvisioningWorkflowStatus() != null;
        DeviceStorageUtil.getInstance().save(listener, isFirstProvisioning);
    }

    /**
     * Called in the event that there is a problem gaining a client certificate
     * @param activity The current activity to use for the context
     */
    public static void showCertificateError(final AccessCodeActivity activity) {
        // Logs the alert as a checkpoint event before showing it with a single OK button.
        IonAuthnCheckpointLogger.logSimpleEvent(activity, "DEVICE_CERTIFICATION_ALERT_DISPLAYED");
        activity.dialogs.createAlertDialogWithButtons(
                activity.getString(R.string.certificate_error_title),
                activity.getString(R.string.certificate_error_message),
                activity.getString(android.R.string.ok), null,
                null, null,
                null, null);
    }

    /**
     * Convert a TenantCredential into a ProvisionedTenant
     *
     * @param tenantCredential to convert
     * @param noUser ignore user data on the tenant credential
     * @param activity to look up display string for user full name
     * @return converted ProvisionedTenant
     */
    public static ProvisionedTenant toProvisionedTenant(final TenantCredential tenantCredential, final boolean noUser, final IonActivity activity) {
        // A null credential yields an empty tenant with default fields and no user object.
        ProvisionedTenant provisionedTenant = new ProvisionedTenant();

        if (tenantCredential == null) {
            Logger.e2("AccessCodeActivity", "TenantCredential is null!");
            return provisionedTenant;
        } else {
            // Without a color the DomainBlue resource is used; otherwise Color.parseColor reads
            // strings such as "#FF0000" and throws IllegalArgumentException on a malformed one.
            provisionedTenant.tenantColor = tenantCredential.tenantColor == null ? ContextCompat.getColor(IonApplication.instance, R.color.DomainBlue)
                    : Color.parseColor(tenantCredential.tenantColor);
        }

        provisionedTenant.tenantDisplay = tenantCredential.tenantDisplay;
        provisionedTenant.tenantDomain = tenantCredential.tenantDomain;
        provisionedTenant.tenantId = tenantCredential.tenantId;
        provisionedTenant.tenantLocation = tenantCredential.tenantLocation;
        provisionedTenant.regionId = tenantCredential.regionId;
        provisionedTenant.prod = tenantCredential.prod;
        provisionedTenant.idsp = tenantCredential.idsp;
        provisionedTenant.idspDescription = tenantCredential.idspDescription;

        // A user object is always attached when a credential is given, even with noUser, so
        // callers can read its fields without a null check.
        provisionedTenant.user = new ProvisionedTenant.ProvisionedTenantUser();

        // User details are filled only when they are wanted, an authn response is saved, and it
        // holds a user.
        if (!noUser && !(IonAuthnSessionUtils.getAuthnResponse() == null)) {
            User rawUser = IonAuthnSessionUtils.getAuthnResponse().getUser();
            if (rawUser != null) {
                Activity currentActivity = IonActivity.currentIONBaseActivity;
                // User information
                provisionedTenant.user.globalId =
                        IonAuthnApplication.isSsoSession() ? rawUser.getGlobalId() : rawUser.getOpenId();
                provisionedTenant.user.username = rawUser.getUsername();
                provisionedTenant.user.firstName = rawUser.getFirstName();
                provisionedTenant.user.lastName = rawUser.getLastName();

                // The full-name format comes from the current foreground activity, then the given
                // activity, and otherwise from plain "%s, %s", so last name Doe and first name Jan
                // give "Doe, Jan".
                if (currentActivity != null) {
                    provisionedTenant.user.fullName = String.format(currentActivity.getString(R.string.full_name),
                            rawUser.getLastName(), rawUser.getFirstName());
                } else if (activity != null) {
                    provisionedTenant.user.fullName = String.format(activity.getString(R.string.full_name),
                            rawUser.getLastName(), rawUser.getFirstName());
                } else {
                    provisionedTenant.user.fullName = String.format("%s, %s", rawUser.getLastName(), rawUser.getFirstName());
                }
            }
        }

        return provisionedTenant;
    }

    public static void showProvisioningError(IonActivity activity) {

        // Listener type 1 handles the OK button; with a null activity nothing is shown, although
        // the listener is still built.
        ProvisioningDialogListener listener = new ProvisioningDialogListener(
            activity, 1);
        if (activity != null) {
            activity.dialogs.createAlertDialog(activity.getString(R.string.provisioning_error_title),
                    activity.getString(R.string.provisioning_error_message),
                    activity.getString(android.R.string.ok), listener);
        }
    }
}
