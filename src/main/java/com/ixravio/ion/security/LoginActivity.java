package com.ixravio.ion.security;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;

import androidx.appcompat.app.ActionBar;

import com.android.volley.Request;
import com.android.volley.VolleyError;
import com.ixravio.ion.log.Logger;
import com.ixravio.ion.operations.IonAuthnCheckpointLogger;
import com.ixravio.ion.provisioning.ProvisionedTenant;
import com.ixravio.ion.provisioning.ProvisionedTenantStore;
import com.ixravio.ion.request.CernResponse;
import com.ixravio.ion.request.CernResponseListenerImpl;
import com.ixravio.ion.request.CookieUtil;
import com.ixravio.ion.request.security.IonJsonRequest;
import com.ixravio.ion.request.security.IonSecurityRequestHelper;
import com.ixravio.ion.session.AuthnResponse;
import com.ixravio.ion.session.IonAuthnSessionUtils;
import com.ixravio.ion.util.UIExecutor;
import com.cernerpowerchart.inventory.R;

import java.io.IOException;

import app.background.TaskRunner;

/**
 * ION web login: the tenant's login page in a LoginWebView. The page ends on the session_complete
 * address of the tenant, whose answer is the AuthnResponse of the new session.
 */
public class LoginActivity extends IonActivity {
    public static final String TAG = "LoginActivity";
    public static final String TITLE_EXTRA = LoginActivity.class.getName() + ".TITLE";
    public static final String UNLOCKING_EXTRA = LoginActivity.class.getName() + ".UNLOCKING";

    public ActionBar actionBar;
    public boolean canPressBack;
    public boolean initialized;
    public String pageUrl;
    public LoginWebView webView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_login);
        actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setTitle(getIntent().getStringExtra(TITLE_EXTRA));
            actionBar.hide();
        }
        webView = findViewById(R.id.login_web_view);
        // While unlocking, back does nothing: onBackPressed then neither aborts nor calls super.
        canPressBack = !getIntent().getBooleanExtra(UNLOCKING_EXTRA, false);
        ProvisionedTenant tenant = IonAuthnSessionUtils.getProvisionedTenantFromWorkflow();
        // Without a tenant id pageUrl stays null and onResume aborts the login.
        if (tenant != null && tenant.tenantId != null) {
            // Example: tenant id "abc" gives the region URL with path authn/abc/login, replacing
            // the region URL's own path.
            pageUrl = Uri.parse(IonSecurityRequestHelper.getRegionUrl(tenant.prod, tenant.regionId)).buildUpon()
                    .encodedPath("authn/" + tenant.tenantId + "/login").build().toString();
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        if (!initialized) {
            if (pageUrl == null) {
                Logger.w(TAG, "no tenant to sign in to");
                abortLogin();
            } else {
                IonAuthnCheckpointLogger.logSimpleEvent(this, "LOGIN_SCREEN_DISPLAYED");
                IonAuthnHelper.runUnlockChain().addListener(new TaskRunner(this), new UIExecutor());
            }
        }
    }

    @Override
    public void onBackPressed() {
        // super is never called, so back can only end the activity through abortLogin.
        if (canPressBack) {
            IonAuthnCheckpointLogger.logSimpleEvent(this, "CANCEL_LOGIN");
            abortLogin();
        }
    }

    public void showLoginPage(String url) {
        webView.post(new ChainRunnable(this, url));
    }

    /**
     * The login page reached the session_complete address: fetches the AuthnResponse of the new session.
     */
    public void completeLogin(String url) {
        Logger.d(TAG, "completeLogin");
        // Done before the request is built so the page's cookies are in place when it is sent.
        CookieUtil.copyWebviewCookies(this, url);
        IonJsonRequest<AuthnResponse> request = new IonJsonRequest<>("Login complete", Request.Method.GET, url,
                new CernResponseListenerImpl<CernResponse<AuthnResponse>>() {
                    @Override
                    public void onResponse(CernResponse<AuthnResponse> response) {
                        onLoginResponse(response.data);
                    }

                    @Override
                    public void onErrorResponse(VolleyError error) {
                        IonAuthnCheckpointLogger.logSimpleEvent(LoginActivity.this, "USER_LOGIN_FAILED");
                        // Cancel uses listener code 3, retry code 2.
                        dialogs.createAlertDialogWithButtons(getString(R.string.login_failed_title), null, null, null,
                                getString(android.R.string.cancel), new LoginDialogClickListener(LoginActivity.this, 3),
                                getString(R.string.retry), new LoginDialogClickListener(LoginActivity.this, 2));
                    }
                }, null, AuthnResponse.class, this);
        // Not cached: each completion fetches the response of this session.
        request.setShouldCache(false);
        addRequest(request);
    }

    public void onLoginResponse(AuthnResponse authnResponse) {
        IonAuthnCheckpointLogger.logSimpleEvent(this, "LOGIN_COMPLETE");
        // The session id is attached before saving, so the stored response carries it.
        authnResponse.setIonServerSessionId(IonSecurityRequestHelper.getSessionId());
        IonAuthnSessionUtils.saveAuthnResponse(this, authnResponse);
        IonAuthnSessionUtils.setMaxAttemptsExceeded(this, false);
        ProvisionedTenant tenant = IonAuthnSessionUtils.getProvisionedTenantFromWorkflow();
        // A failed tenant store update is only logged; the login still completes.
        try {
            ProvisionedTenantStore.updateTenant(IonAuthnSessionUtils.getTenantId(), IonAuthnSessionUtils.getIdsp(),
                    tenant.isSharedTenant(), authnResponse, this);
        } catch (IOException e) {
            Logger.w(TAG, "During provisioning update: " + e.getMessage());
        }
        CookieUtil.copyCookiesToWebview(this);
        Intent result = getIntent();
        // Outside a provisioning workflow the user is marked logged in; within one, the caller
        // gets ACCESS_CODE_CLAIMED in the result instead.
        if (IonAuthnSessionUtils.getProvisioningWorkflowStatus() == null) {
            IonAuthnHelper.setLoggedIn(true);
        } else {
            result.putExtra("com.ixravio.ion.ACCESS_CODE_CLAIMED", true);
        }
        IonAuthnCheckpointLogger.logSimpleEvent(this, "USER_LOGIN_SUCCESSFUL");
        // Only a reauthentication request reports the successful login to the common handler.
        if ("com.ixravio.ion.security.REAUTHENTICATION_ACTION".equals(getIntent().getAction())) {
            IonCommonResponseHandler.handleUnauthorizedLoginResult(this, true);
        }
        // The launching intent, with any extra added above, is returned as the result.
        setResult(RESULT_OK, result);
        finish();
    }

    public void abortLogin() {
        // Result is set before finish() so the caller receives RESULT_CANCELED.
        setResult(RESULT_CANCELED);
        IonCommonResponseHandler.handleUnauthorizedLoginResult(this, false);
        finish();
    }
}
