/*
 * Decides from the stored authentication state whether an activity may run, and otherwise sends
 * the user to login, PIN or biometric unlock, tenant selection or getting-started screens.
 * runAuthnLifeCycle is called from activity lifecycle callbacks. It asks isSessionValid, which
 * reconciles the stored state with the timeout tracker, and then calls enforceSecurity behind the
 * static enforcementInProgress guard so that only one enforcement runs at a time. Logout has two
 * steps: logout moves to the main thread, sets a logging-out token and starts the login chain,
 * while completeLogout clears the session, timeout alarms and cached SSO state, then picks the
 * next state from whether a client certificate exists. Server-side session checks go through
 * SessionCheckJsonRequest, which reports back through a SessionCheckHandler.
 */
package com.ixravio.ion.security.authentication;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.Application;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.android.volley.Request;
import com.android.volley.VolleyError;
import com.ixravio.ion.log.Logger;
import com.ixravio.ion.operations.IonAuthnCheckpointLogger;
import com.ixravio.ion.provisioning.ProvisionedTenant;
import com.ixravio.ion.provisioning.ProvisionedTenantStore;
import com.ixravio.ion.reporting.ProcessUtil;
import com.ixravio.ion.request.CernResponse;
import com.ixravio.ion.request.CernResponseListener;
import com.ixravio.ion.request.CernResponseListenerImpl;
import com.ixravio.ion.request.CernVolley;
import com.ixravio.ion.request.security.IonJsonRequest;
import com.ixravio.ion.request.security.IonSecurityRequestHelper;
import com.ixravio.ion.security.AuthnActivity;
import com.ixravio.ion.security.AuthnState;
import com.ixravio.ion.security.DeviceStorageUtil;
import com.ixravio.ion.security.DialogController;
import com.ixravio.ion.security.IonActivity;
import com.ixravio.ion.security.IonApplication;
import com.ixravio.ion.security.IonAuthnActivity;
import com.ixravio.ion.security.IonAuthnApplication;
import com.ixravio.ion.security.IonAuthnHelper;
import com.ixravio.ion.security.IonCommonResponseHandler;
import com.ixravio.ion.security.IonPlatformActivity;
import com.ixravio.ion.security.IonResponseHandler;
import com.ixravio.ion.security.IonSessionHelper;
import com.ixravio.ion.security.LoginActivity;
import com.ixravio.ion.security.TenantManagementActivity;
import com.ixravio.ion.security.TimeoutTracker;
import com.ixravio.ion.security.authentication.biometrics.BiometricManager;
import com.ixravio.ion.security.authentication.biometrics.BiometricUtils;
import com.ixravio.ion.security.authentication.biometrics.IonBiometricManager;
import com.ixravio.ion.security.authentication.pin.IonPinManager;
import com.ixravio.ion.security.authentication.pin.PinManager;
import com.ixravio.ion.security.authentication.pin.PinUnlockActivity;
import com.ixravio.ion.security.AuthRetryClickListener;
import com.ixravio.ion.security.MultiActionClickListener;
import com.ixravio.ion.security.PermissionActivity;
import com.ixravio.ion.session.IonAuthnSessionUtils;
import com.ixravio.ion.session.IonSessionUtils;
import com.ixravio.ion.session.SessionCheckHandler;
import com.ixravio.ion.session.SharedInactivityReceiver;
import com.ixravio.ion.session.User;
import com.ixravio.ion.util.CertUtil;
import com.ixravio.ion.util.PermissionUtils;
import com.ixravio.ion.util.RequestHelper;
import com.ixravio.ion.util.SDCardUtil;
import com.ixravio.ion.util.UIExecutor;
import com.cernerpowerchart.inventory.R;
import com.google.common.util.concurrent.ListenableFuture;
import com.google.gson.JsonNull;
import com.google.gson.JsonObject;

import java.io.File;
import java.io.IOException;
import java.net.CookieHandler;
import java.util.HashMap;
import java.util.List;
import java.util.UUID;

import callbacks.LogoutRunnable;
import callbacks.LogoutListener;

import org.json.JSONObject;

/**
 * Implementation of {@link com.ixravio.ion.security.authentication.AuthenticationManager}
 *
 * @see com.ixravio.ion.security.authentication.AuthenticationManager
 */
public class IonAuthenticationManager implements AuthenticationManager, IonResponseHandler {
	private static final String TAG = "IonAuthenticationManager";

	/**
	 * Created on the first call to getPinManager and reused after that; it stays null until then.
	 */
	public PinManager pinManager = null;

	/**
	 * Created on the first call to getBiometricManager and reused after that; it stays null until
	 * then.
	 */
	public BiometricManager biometricManager = null;

	/**
	 * Process-wide guard, set by runAuthnLifeCycle just before it calls enforceSecurity, so that
	 * repeated lifecycle callbacks do not start several login flows. enforceSecurity clears it
	 * when it takes no action, and completeLogout clears it through setCheckingSecurity(false).
	 */
	public static boolean enforcementInProgress = false;
	/**
	 * Set by completeLogout when no activity is in front. The next LOGIN_REQUIRED enforcement
	 * consumes it and opens the home screen instead of the login screen.
	 */
	public static boolean loginPending = false;

	/**
	 * Cast in the constructor, so passing an Application that is not an IonAuthnApplication throws
	 * ClassCastException when the manager is built.
	 */
	public final IonAuthnApplication application;

	public IonAuthenticationManager(Application app) {
		application = (IonAuthnApplication)app;
	}

	/**
	 * Opens LoginActivity for a result only when forceLogin is set or the caller is an
	 * authentication-aware or login activity. For any other activity the call does nothing, and
	 * request codes of zero or below are logged and rejected.
	 */
	public static void startLogin(IonActivity activity, int requestCode, String title, boolean unlocking, boolean forceLogin) {
		Logger.d(TAG, "startLogin");
		if (requestCode <= 0) {
			Logger.e(TAG, "requestCode invalid " + requestCode);
			return;
		}
		if (forceLogin || activity instanceof IonAuthnActivity || activity instanceof LoginActivity) {
			Intent loginIntent = new Intent(activity, LoginActivity.class);
			// SINGLE_TOP lets a LoginActivity already on top receive the intent instead of a
			// second copy being stacked.
			loginIntent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
			loginIntent.putExtra(LoginActivity.TITLE_EXTRA, title);
			loginIntent.putExtra(LoginActivity.UNLOCKING_EXTRA, unlocking);

			// 203 is the code startReauthentication passes, and it selects the reauthentication
			// action. 201 and every other positive code get the plain authentication action.
			if (requestCode == 203) {
				loginIntent.setAction("com.ixravio.ion.security.REAUTHENTICATION_ACTION");
			} else {
				loginIntent.setAction("com.ixravio.ion.security.AUTHENTICATION_ACTION");
			}
			activity.startActivityForResult(loginIntent, requestCode);
		}
	}

	public final void logout(Context context, boolean fromServer) {
		// Re-posts itself to the main thread when called from another thread, because the steps
		// below touch the current activity's splash and dialogs.
		if (Looper.myLooper() != Looper.getMainLooper()) {
			new Handler(Looper.getMainLooper()).post(new LogoutRunnable(this, context, fromServer));
			return;
		}
		IonCommonResponseHandler.reset();
		Logger.d(TAG, "logout");
		Activity currentActivity = application.getCurrentActivity();
		if (currentActivity instanceof IonActivity) {
			IonActivity activity = (IonActivity) currentActivity;
			activity.showSplash();
			activity.dialogs.getProgressDialog();
		}
		// The logging-out token makes repeated calls harmless: a second call during a logout still
		// shows the splash, but starts no second login chain. LogoutListener observes the chain's
		// future on the UI executor.
		if (IonSessionUtils.getLoggingOutToken() == null) {
			IonSessionUtils.setLoggingOutToken(UUID.randomUUID().toString());
			ListenableFuture<Boolean> future = IonAuthnHelper.runLoginChain();
			future.addListener(new LogoutListener(this, future, context, fromServer), new UIExecutor());
		}
	}

	/**
	 * Tears down local session state after logout, deletes the server session only when fromServer
	 * is set, and then chooses between LOGIN_REQUIRED and NO_CERTIFICATE.
	 */
	public final void completeLogout(Context context, boolean fromServer) {
		Logger.d(TAG, "completeLogout");
		// Releases the enforcement guard so the next enforceSecurity call after logout is not
		// skipped.
		setCheckingSecurity(false);
		// The tenant is read before the session is cleared below, so the certificate check later
		// still uses the tenant that was signed in.
		ProvisionedTenant provisionedTenant = IonAuthnSessionUtils.getProvisionedTenant();
		if (fromServer) {
			// Passing a null listener means the result of the server delete is not observed here.
			closeSession(null);
		}
		IonAuthnSessionUtils.setProvisioningWorkflowStatus(null);
		// Holds the same TimeoutTracker lock as the throttle in onUserActivity, so activity
		// timestamps and logout teardown do not interleave.
		synchronized (TimeoutTracker.class) {
			String trackerTag = TimeoutTracker.logTag;
			Logger.d(trackerTag, "onUserLogout");
			IonAuthnApplication app = (IonAuthnApplication) IonApplication.instance;
			app.clearSessionCookie();
			ProvisionedTenant currentTenant = IonAuthnSessionUtils.getProvisionedTenant();
			User user = IonAuthnSessionUtils.getCurrentUser();
			// With both a tenant and a user, the pending timeout alarm is cancelled. Receivers
			// holding the INACTIVITY permission are told the user is no longer active, and the
			// timeout record is reset and rescheduled with zero before the session is cleared.
			// Without both, only the session is cleared.
			if (currentTenant != null && user != null) {
				long timeoutDuration = TimeoutTracker.timeoutMillis;
				String username = user.getUsername();
				AlarmManager alarmManager = (AlarmManager) app.getSystemService(Context.ALARM_SERVICE);
				if (alarmManager != null) {
					alarmManager.cancel(TimeoutTracker.createTimeoutIntent(app, timeoutDuration, username));
				}
				app.sendBroadcast(SharedInactivityReceiver.createUserBroadcast(user.getUsername(), user.getOpenId(),
						currentTenant.tenantId, false), "com.ixravio.ion.INACTIVITY");
				TimeoutTracker.timeoutRecord = null;
				TimeoutTracker.scheduleTimeout(app, 0, user.getUsername());
				IonSessionUtils.clearSession(app);
			} else {
				Logger.d(trackerTag, "onUserLogout: no user logged in!");
				IonSessionUtils.clearSession(app);
			}
		}
		AuthnState nextState;
		// The next state depends on whether a client certificate exists for the tenant's
		// environment and region. Without a tenant, the check uses the production environment with
		// a null region.
		if (provisionedTenant != null) {
			nextState = CertUtil.hasClientCert(provisionedTenant.prod, provisionedTenant.regionId) ? AuthnState.LOGIN_REQUIRED : AuthnState.NO_CERTIFICATE;
		} else {
			nextState = CertUtil.hasClientCert(true, null) ? AuthnState.LOGIN_REQUIRED : AuthnState.NO_CERTIFICATE;
		}
		application.setAuthnState(nextState);
		// Clears the cached SSO session, the application's manager reference and the SSO override,
		// so none of them carries over into the next sign-in.
		SSOAuthenticationManager.ssoSession = null;
		((IonAuthnApplication) IonApplication.instance).authenticationManager = null;
		IonAuthnApplication.ssoOverride = null;
		// With no activity in front the home screen cannot be launched now, so loginPending defers
		// it to the next enforceSecurity call.
		if (application.getCurrentActivity() != null) {
			IonAuthnHelper.launchHomeScreen(context, false);
		} else {
			loginPending = true;
		}
	}

	@Override
	public void enforceSecurity(final IonActivity activity) {
		// On first load, enforcement waits until discovery completes, except on legacy Android.
		// While it waits, the guard is released so a later lifecycle call can try again.
		if (DeviceStorageUtil.isLegacyAndroid() || !DeviceStorageUtil.firstLoad) {
			switch (getAuthnState()) {
				case LOGIN_REQUIRED:
					Logger.d(TAG, "enforceSecurity: AuthnState = LOGIN_REQUIRED");

					// An authentication response still present while login is required leads to a
					// server logout first instead of a new login.
					if (IonAuthnSessionUtils.getAuthnResponse() != null) {
						logout(activity, true);
					} else if (loginPending) {
						loginPending = false;
						IonAuthnHelper.launchHomeScreen(activity, false);
					} else if (IonAuthnSessionUtils.getProvisionedTenant() != null) {
						IonAuthnCheckpointLogger.logSimpleEvent(activity, "USER_LOGIN");
						IonAuthenticationManager.startLogin(activity, 201, null, false, false);
					} else if (ProvisionedTenantStore.getTenants().isEmpty()) {
						IonAuthnHelper.startGettingStarted(activity);
					} else {
						Logger.d(TAG, "startBadgeScreen");
						Intent badgeScreen = new Intent(activity, TenantManagementActivity.class);
						badgeScreen.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
						activity.startActivity(badgeScreen);
					}
					break;
				case REAUTH_REQUIRED:
					Logger.d(TAG, "enforceSecurity: AuthnState = REAUTH_REQUIRED");

					IonAuthnCheckpointLogger.logSimpleEvent(activity, "USER_LOGIN");
					IonAuthenticationManager.startLogin(activity, 201, null, false, false);
					break;
				case PIN_REQUIRED:
					Logger.d(TAG, "enforceSecurity: AuthnState = PIN_REQUIRED");

					// For PIN_REQUIRED, the server session is checked before any unlock UI
					// appears, and a progress dialog is shown while the request runs.
					activity.dialogs.getProgressDialog();
					IonSessionHelper.checkSession(
							activity, new SessionCheckHandler() {
								@Override
								public void onStatusChanged(Status status) {
									DialogController controller = activity.dialogs;
									if (controller != null) {
										controller.dismissProgressDialog();
									}
									// The state is read again because it may have changed while
									// the request was in flight. Unlock targets the current base
									// activity because the captured activity may no longer be in
									// front.
									if (getAuthnState() == AuthnState.PIN_REQUIRED) {
										startUnlock(IonActivity.currentIONBaseActivity);
									}
								}

								@Override
								public boolean onFailure() {
									DialogController controller = activity.dialogs;
									if (controller != null) {
										controller.dismissProgressDialog();
									}
									// Returning false lets SessionCheckJsonRequest.deliverError go
									// on and decide whether to show its error dialog.
									return false;
								}
							}
					);
					break;
				case NO_CERTIFICATE:
				    Logger.i(TAG, "No Client Cert. Starting GettingStartedActivity.");
				    IonAuthnHelper.startGettingStarted(activity);
				    break;
				default:
					// LOGGED_IN and any other unlisted state need no action, so only this branch
					// and the discovery wait release the guard; the other branches leave it set.
					Logger.d(TAG, "enforceSecurity: AuthnState = default");

					enforcementInProgress = false;
			}
		} else {
			Logger.d(TAG, "enforceSecurity: Discovery not yet completed");
			enforcementInProgress = false;
		}
	}

	@Override
	public void setCheckingSecurity(boolean checking) {
		enforcementInProgress = checking;
	}

	@Override
	public void userInitiatedLogout(Context context) {
		Logger.d(TAG, "User has selected to log out");
		IonAuthnCheckpointLogger.logSimpleEvent(context, "SECURITY_USER_INITIATED_LOGOUT");
		logout(context, true);
		IonAuthnHelper.enabled = true;
	}

	@Override
	public void signIn(IonActivity activity, String title, boolean unlocking) {
		if (unlocking) {
			IonAuthnCheckpointLogger.logSimpleEvent(activity, "UNLOCK_SESSION");
			startLogin(activity, 201, title, true, true);
		} else {
			IonAuthnCheckpointLogger.logSimpleEvent(activity, "USER_LOGIN");
			final ProvisionedTenant tenant = IonAuthnSessionUtils.getProvisionedTenantFromWorkflow();
			if (tenant == null || !IonAuthnApplication.isSsoAuthenticationEnabled()) {
				startLogin(activity, 201, title, false, true);
			} else {
			    // Keeps the region base URL, replaces its path with the SSO inquiry path, and
			    // appends the tenant id as an encoded path segment.
			    final Uri.Builder sso = Uri.parse(
			        IonSecurityRequestHelper.getRegionUrl(tenant.prod, tenant.regionId))
					.buildUpon()
					.encodedPath("/api/v2/authn/sso/inquiry")
					.appendPath(tenant.tenantId);
				final IonJsonRequest<JsonObject> ssoInquiryRequest =
					new IonJsonRequest<JsonObject>("SSO Inquiry", Request.Method.GET, sso.build().toString(),
						new CernResponseListenerImpl<CernResponse<JsonObject>>() {
							@Override
							public void onResponse(CernResponse<JsonObject> response) {
								Logger
									.d(TAG, "SSO Inquiry Response");

								JsonObject jo = response.data;

								// A missing or JSON-null flag is stored as false, so the
								// getAsBoolean call below does not fail on it.
								if(jo.get("ssoEnabled") == null || jo.get("ssoEnabled") instanceof JsonNull) {
									Logger.d(TAG, "enableSSO "
										+ "Feature flag is null, defaulting it to false");
									jo.addProperty("ssoEnabled", false);
								}

   								if (jo.get("ssoEnabled").getAsBoolean()) {
									((IonAuthnApplication) IonApplication.instance).enableSso();
								}

								// The manager is fetched again after enableSso. If the application
								// now returns an SSO manager, that manager takes over sign-in;
								// otherwise the standard forced login opens.
								final AuthenticationManager authnManager =
                                    ((IonAuthnApplication) IonApplication.instance).getAuthenticationManager();
								if (authnManager instanceof SSOAuthenticationManager) {
									authnManager.signIn(activity, title, false);
								} else {
									startLogin(activity, 201, title, false, true);
								}
							}

							@Override
							public void onErrorResponse(VolleyError error) {
								Logger.log(Log.ERROR, TAG, "Force Login SSO Inquiry failed", error);
								// On failure the user gets an alert with a retry button, and
								// AuthRetryClickListener repeats the sign-in attempt with the same
								// title.
								activity.dialogs.createAlertDialogWithButtons(
                                        activity.getString(R.string.sso_inquiry_title),
										activity.getString(R.string.sso_inquiry_error_message),
										null, null, null, null, activity.getString(R.string.retry),
										new AuthRetryClickListener(activity, title, 1));
							}
						}
						, null , JsonObject.class, IonApplication.instance
				);
				// Caching is off so each inquiry reflects the server's current SSO flag.
				ssoInquiryRequest.setShouldCache(false);
				IonApplication.instance.getRequestQueue().add(ssoInquiryRequest);
			}
		}
	}

	@Override
	public boolean isLoggedIn() {
		// True only for LOGGED_IN; PIN_REQUIRED and REAUTH_REQUIRED count as not logged in.
		return getAuthnState() == AuthnState.LOGGED_IN;
	}

	@Override
	public boolean openLoginPage(IonActivity activity) {
		return false;
	}

	@Override
	public void logoutAndCloseSession(Context context) {
		logout(context, true);
		IonAuthnHelper.enabled = true;
	}

	@Override
	public boolean isSessionValid() {
		AuthnState authnState = getAuthnState();

		//short circuit - LOGIN_REQUIRED always maps to "session not valid"
		if (authnState == AuthnState.LOGIN_REQUIRED) {
			return false;
		}

		// Example: stored LOGGED_IN with tracker PIN_REQUIRED makes the stored state PIN_REQUIRED
		// and returns false. If the tracker reports LOGGED_IN, the stored state is left alone and
		// decides the result.
		AuthnState timeoutState = TimeoutTracker.getCurrentState();
		if (timeoutState != AuthnState.LOGGED_IN && authnState != timeoutState) {
			Logger.d(TAG, "checkInactivity:" + authnState + " timeoutState:" + timeoutState);
			application.setAuthnState(timeoutState);
		}

		//by this point, either the state was set by the timeout tracker, or both the timeout tracker and stored state have reported the same state, so the return value can just be based on the timeout tracker
		return isLoggedIn();
	}

	@Override
	public void startReauthentication(IonActivity activity, String message) {
		AuthnState currentState = ((IonAuthnApplication) IonApplication.instance).getAuthnState();
		AuthnState reauthState = AuthnState.REAUTH_REQUIRED;
		if (currentState != reauthState) {
			IonAuthnCheckpointLogger.logSimpleEvent(activity, "SECURITY_REAUTHENTICATION");
			((IonAuthnApplication) IonApplication.instance).setAuthnState(reauthState);
			startLogin(activity, 203, null, false, false);
		}
	}

	@Override
	public BiometricManager getBiometricManager() {
		if (biometricManager == null) {
			biometricManager = new IonBiometricManager(IonApplication.instance);
		}
		return biometricManager;
	}

	@Override
	public PinManager getPinManager() {
		if (pinManager == null) {
			pinManager = new IonPinManager(IonApplication.instance);
		}
		return pinManager;
	}

	@Override
	public void setState(AuthnState nextState) {
		//noop: should only be used when the auth manager implementation needs to do its own state management
	}

	@Override
	public void onUserActivity(Context context) {
		// Throttles user activity notifications to one per ten seconds
		synchronized (TimeoutTracker.class) {
			long currentTimeMillis = System.currentTimeMillis();
			if (currentTimeMillis < TimeoutTracker.lastActivityTime + 10000L) {
				return;
			}
			TimeoutTracker.lastActivityTime = currentTimeMillis;
		}
		String trackerTag = TimeoutTracker.logTag;
		Logger.d(trackerTag, "onUserActivity");
		User user = IonAuthnSessionUtils.getCurrentUser();
		if (user != null && AuthenticationManager.Factory.create().getAuthnState().equals(AuthnState.LOGGED_IN)) {
			context.sendBroadcast(SharedInactivityReceiver.createActivityIntent(user.getUsername()), "com.ixravio.ion.INACTIVITY");
		} else {
			Logger.d(trackerTag, "onUserActivity: already locked or not logged in, ignoring activity");
		}
	}

	@Override
	public void lockSession(IonActivity activity) {}

	@Override
	public IonResponseHandler getResponseHandler() {
		return this;
	}

	@Override
	public void logout(IonActivity activity) {
		IonAuthnCheckpointLogger.logSimpleEvent(activity, "LOGOUT");
		logout(activity, false);
	}

	@Override
	public void startDeprovisioningLogin(IonActivity activity) {
		Logger.d(TAG, "deprovisioningLogin");
		Intent pinScreenIntent = new Intent(activity, LoginActivity.class);
		pinScreenIntent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
		pinScreenIntent.putExtra("COMPLETE_LOGIN", false);
		activity.startActivityForResult(pinScreenIntent, 202);
	}

	@Override
  public void startUnlock(IonActivity activity) {
    if (activity instanceof  IonAuthnActivity && !(activity instanceof PinUnlockActivity)) {
    	activity.showSplash();
			PinManager pinManager = PinManager.Factory.getInstance();
			BiometricManager biometricManager = BiometricManager.Factory.getInstance();
			if (BiometricUtils.isBiometricUnlockEnabled() && biometricManager != null) {
				IonAuthnCheckpointLogger.logSimpleEvent(activity, "UNLOCK_SESSION_WITH_BIOMETRICS");
				((IonBiometricManager) biometricManager).authenticate(activity);
			} else {
				boolean hasPin = pinManager != null && IonAuthnSessionUtils.getCurrentUser() != null && IonAuthnSessionUtils.getCurrentUser().hasPin();
				boolean hasExceededMaxAttempts =
								( IonAuthnSessionUtils.getCurrentUser() != null )
								&& IonAuthnSessionUtils.getCurrentUser().hasExceededMaxAttempts();
				if (hasPin && !hasExceededMaxAttempts) {
					IonAuthnCheckpointLogger.logSimpleEvent(activity, "UNLOCK_SESSION_WITH_PIN");
					((IonPinManager) pinManager).showUnlock(activity);
				} else {
					IonAuthnCheckpointLogger.logSimpleEvent(activity, "UNLOCK_SESSION");
					IonAuthenticationManager.startLogin(activity, 201, null, true, false);
				}
			}
    }
  }

	@Override
	public void closeSession(CernResponseListener<CernResponse<String>> listener) {
		ProvisionedTenant tenant = IonAuthnSessionUtils.getProvisionedTenantFromWorkflow();
		if (tenant != null) {
			IonSessionHelper.deleteSession(Uri
					.parse(IonSecurityRequestHelper
							.getRegionUrl(tenant.prod, tenant.regionId))
					.buildUpon()
					.encodedPath("authn/session")
					.build()
					.toString(), listener);
		} else if (listener != null) {
			listener.onErrorResponse(null);
		}
	}

	@Override
	public AuthnState getAuthnState() {
		return application.getAuthnState();
	}

	@Override
	public void runAuthnLifeCycle(IonAuthnActivity activity, AuthnActivity.State state) {
		// isFirstActivityAccessSet makes the storage setup below run once per process, and never
		// in a subprocess.
		boolean firstAccess;
		if (IonAuthnActivity.isFirstActivityAccessSet) {
			firstAccess = false;
		} else {
			IonAuthnActivity.isFirstActivityAccessSet = true;
			firstAccess = true;
		}
		if (firstAccess && !ProcessUtil.isSubProcess(IonApplication.instance)) {
			DeviceStorageUtil storageUtil = DeviceStorageUtil.getInstance();
			// Migrates legacy SD card data into device storage
			if (DeviceStorageUtil.isLegacyAndroid()) {
				if (DeviceStorageUtil.isLegacyAndroid()) {
					synchronized (CertUtil.class) {
						// For the v2/prod and v2/nonprod folders, the serial number is taken only
						// from the first region folder holding clientcert.p12, because the loop
						// breaks there. Example: v2/prod/east/clientcert.p12 gives the key
						// "PROD_east".
						HashMap<String, Object> serialNumbers = new HashMap<>();
						if (DeviceStorageUtil.isLegacyAndroid()) {
							try {
								Logger.d("CertUtil", "stageCertificateMigration");
								SDCardUtil.ensureExternalStorageMounted(R.string.sd_card_not_available);
								File root = SDCardUtil.getStorageDirectory();
								if (root.exists()) {
									File versionDir = new File(root, "/v2");
									if (versionDir.exists()) {
										File prodDir = new File(versionDir, "/prod");
										if (prodDir.exists()) {
											File[] regionDirs = prodDir.listFiles(File::isDirectory);
											if (regionDirs != null) {
												for (File regionDir : regionDirs) {
													if (new File(regionDir, "/clientcert.p12").exists()) {
														String regionName = regionDir.getName();
														serialNumbers.put("PROD_" + regionName, CertUtil.getCertificateSerialNumber(true, regionName));
														break;
													}
												}
											}
										}
										File nonProdDir = new File(versionDir, "/nonprod");
										if (nonProdDir.exists()) {
											File[] regionDirs = nonProdDir.listFiles(File::isDirectory);
											if (regionDirs != null) {
												for (File regionDir : regionDirs) {
													if (new File(regionDir, "/clientcert.p12").exists()) {
														String regionName = regionDir.getName();
														serialNumbers.put("NON_PROD_" + regionName, CertUtil.getCertificateSerialNumber(false, regionName));
														break;
													}
												}
											}
										}
									}
								}
								// The map is stored even when no certificate was found. An
								// IOException skips storing it.
								DeviceStorageUtil.getInstance().put("CERT_SERIAL_NUMBERS_KEY", serialNumbers, true);
							} catch (IOException e) {
								Logger.e("CertUtil", "Exception reading Certificate files: " + e.getMessage());
							}
						}
					}
					synchronized (ProvisionedTenantStore.class) {
						if (DeviceStorageUtil.isLegacyAndroid()) {
							// Copies the provisioned tenant list loaded from disk into device
							// storage under its own key.
							List<ProvisionedTenant> tenants = ProvisionedTenantStore.loadFromDisk();
							DeviceStorageUtil.getInstance().put("PROVISIONED_TENANT_STORE_KEY", tenants, true);
						}
					}
					if (DeviceStorageUtil.isLegacyAndroid()) {
						File root = SDCardUtil.getStorageDirectory();
						File ssoPossibleFile = new File(root.getAbsolutePath(), "/.sso_possible");
						Logger.d("DeviceStorageUtil", "Looking for SSOPossible file");
						// Only the presence of the marker file matters; its contents are not read.
						if (ssoPossibleFile.exists()) {
							IonAuthnApplication.markSsoPossible();
						}
					}
					Logger.d("DeviceStorageUtil", "Migration yielded cached device map: "
							+ DeviceStorageUtil.describeMap(DeviceStorageUtil.deviceMap));
				}
			}
			// Initialization runs on first access on every Android version; the migration above
			// runs before it only on legacy Android.
			storageUtil.initialize(activity);
		}
		// A finishing activity is marked unauthenticated and skips all checks.
		if (activity.isFinishing()) {
			activity.authenticated = false;
			return;
		}
		DialogController controller = activity.dialogs;
		if (controller != null) {
			controller.dismissProgressDialog();
		}
		boolean sessionValid = isSessionValid();
		// An invalid session blocks the activity unless it sets overrideUnlock and the state is
		// PIN_REQUIRED or REAUTH_REQUIRED. Example: overrideUnlock with PIN_REQUIRED takes the
		// else branch, which lets the activity run behind its own unlock.
		if (!sessionValid && (!activity.overrideUnlock || getAuthnState() != AuthnState.PIN_REQUIRED && getAuthnState() != AuthnState.REAUTH_REQUIRED)) {
			if (!(activity instanceof IonPlatformActivity)) {
				activity.showSplash();
			}
			activity.authenticated = false;
			// Enforcement happens only for lifecycle states with ordinal 1 or higher; ordinal 0
			// only marks the activity unauthenticated.
			if (state.ordinal() >= 1) {
				Logger.d(TAG, "enforceSecurity: Enforcing");
				// During a logout, the splash and progress dialog stay up and no new flow starts.
				if (IonSessionUtils.hasLoggingOutToken()) {
					Logger.d(TAG, "enforceSecurity: isLoggingOut is true");
					activity.showSplash();
					activity.dialogs.getProgressDialog();
				} else if (enforcementInProgress) {
					Logger.d(TAG, "enforceSecurity: checkingSecurity returns true to stop multiples");
				} else {
					enforcementInProgress = true;
					// Missing runtime permissions are requested before any authentication screen
					// appears.
					if (PermissionUtils.getMissingPermissions(activity).isEmpty()) {
						enforceSecurity(activity);
					} else {
						activity.startActivity(new Intent(activity, PermissionActivity.class));
					}
				}
			}
		} else {
			// In the override path the session is not valid, so no activity ping is sent to the
			// timeout tracker.
			if (sessionValid) {
				onUserActivity(activity);
			}
			activity.hideSplash();
			activity.authenticated = true;
			// The authnCreate and authnStart flags make onAuthnCreate, the one-shot PIN wizard and
			// the biometric enrollment prompt run at most once for each activity instance.
			if (!activity.authnCreate) {
				activity.authnCreate = true;
				activity.onAuthnCreate();
			}
			if (state.ordinal() >= 1 && !activity.authnStart) {
				activity.authnStart = true;
				if (activity.showPinWizard) {
					activity.showPinWizard = false;
					((IonPinManager) getPinManager()).showPinWizard(activity);
				}
				// The enrollment prompt requires API level 28 or later, supported biometrics, and
				// the enrollment check agreeing.
				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P && BiometricUtils.isBiometricSupported(application.getApplicationContext())
						&& BiometricUtils.shouldPromptEnrollment()) {
					((IonBiometricManager) getBiometricManager()).promptEnrollment(activity);
				}
			}
			// Lifecycle states below ordinal 2 leave the activity unauthenticated even after the
			// callbacks above have run.
			if (state.ordinal() < 2) {
				activity.authenticated = false;
			}
		}
	}

	@Override
	public boolean handleResponse(int code, IonActivity activity) {
		return IonCommonResponseHandler.handleStatusCode(code, activity);
	}

	@Override
	public AuthnState restoreAuthnState(boolean isResuming, boolean syncCookies) {
		//short circuit on provisioning workflow
		if (IonAuthnSessionUtils.getProvisioningWorkflowStatus() != null) {
			return AuthnState.LOGIN_REQUIRED;
		}

		boolean isAuthenticated = IonAuthnSessionUtils.restoreSession(IonApplication.instance, syncCookies);
		if (CookieHandler.getDefault() == null) {
			CernVolley.initCookies(IonApplication.instance);
		}

		if (isAuthenticated && (IonSecurityRequestHelper.getSessionId() != null)) {
			AuthnState timeoutState = TimeoutTracker.getCurrentState();
			Logger.d(TAG, "restoreAuthentication: timeout tracker state was:" + timeoutState);

			// On resume, LOGGED_IN becomes PIN_REQUIRED, while any other tracker state passes
			// through unchanged.
			if (isResuming) {
				Logger.d(TAG, "restoreAuthentication: forcePinIfValid was true, PIN lock");
				if (timeoutState == AuthnState.LOGGED_IN) {
					timeoutState = AuthnState.PIN_REQUIRED;
				}
			}
			return timeoutState;
		} else {
			Logger.d(TAG, "restoreAuthentication: authn response not reloaded");
			// Without a restored session, any stored client certificate leads to LOGIN_REQUIRED
			// and none leads to NO_CERTIFICATE.
			return CertUtil.hasAnyClientCerts() ? AuthnState.LOGIN_REQUIRED : AuthnState.NO_CERTIFICATE;
		}
	}

	@Override
	public void unlockSession(IonActivity activity, CernResponseListener<CernResponse<JSONObject>> listener) {
		// Not implemented
	}

	@Override
	public void checkSession(IonActivity activity, SessionCheckHandler sessionCheckHandler) {
		// A null session id is only logged; the request is still sent.
		if(IonSecurityRequestHelper.getSessionId() == null) {
			Logger.d(TAG, "About to checkSession() with a null session identifier");
		}
		SessionCheckJsonRequest request = new SessionCheckJsonRequest(sessionCheckHandler);
		IonApplication.instance.getRequestQueue().add(request);
	}

	/**
	 * A GET to authn/session on the app id base URL, with caching off. Its results go to the
	 * SessionCheckHandler and, when needed, to dialogs on the current base activity.
	 */
	public static class SessionCheckJsonRequest extends IonJsonRequest<JsonObject> {

		public static final int METHOD_GET = Request.Method.GET;

		public final SessionCheckHandler sessionCheckHandler;
		public final AuthenticationManager authenticationManager;

		/**
		 * Creates a session check request.
		 *
		 * @param sessionCheckHandler The handler
		 */
		public SessionCheckJsonRequest(SessionCheckHandler sessionCheckHandler) {
			super("Session check", METHOD_GET, Uri
							.parse(IonApplication.instance.getAppId())
							.buildUpon()
							.encodedPath("authn/session")
							.build()
							.toString(),
					null, null, JsonObject.class, IonApplication.instance);
			setShouldCache(false);
			this.sessionCheckHandler = sessionCheckHandler;
			// The manager is taken at construction, and it serves the state checks and the logout
			// listener.
			this.authenticationManager = AuthenticationManager.Factory.create();
		}

		@Override
		public void deliverError(VolleyError error) {
			// The handler is asked first. An error dialog follows only if the handler did not
			// handle the error and the state is neither LOGIN_REQUIRED nor NO_CERTIFICATE. The
			// error must also be a missing network response, a server error, or one the common
			// handler declines.
			boolean handled = sessionCheckHandler.onFailure();
			Logger.log(Log.INFO, TAG, "Failed to check session ...", error);

			if (!handled && authenticationManager.getAuthnState() != AuthnState.LOGIN_REQUIRED && authenticationManager.getAuthnState() != AuthnState.NO_CERTIFICATE
					&& (RequestHelper.hasNoNetworkResponse(error) || RequestHelper.isServerError(error)
					|| !IonCommonResponseHandler.handleVolleyError(this, error))) {
				IonActivity activity = IonActivity.currentIONBaseActivity;

				if (activity != null) {
					MultiActionClickListener killAppListener = new MultiActionClickListener(this, activity);
					// The dialog offers logout through logoutClickListener and app termination
					// through MultiActionClickListener.
					activity.dialogs.createVolleyErrorDialog(error, logoutClickListener, killAppListener);
				}
			}
		}

		@Override
		public void deliverResponse(CernResponse<JsonObject> response) {
			if (response != null && response.data != null) {
				Logger.d(TAG, "check session response: " + response.data);
			} else {
				Logger.d(TAG, "received check session response with no data");
			}

			// Responses that arrive after logout, in LOGIN_REQUIRED or NO_CERTIFICATE, are ignored
			// apart from the log line.
			if (authenticationManager.getAuthnState() != AuthnState.LOGIN_REQUIRED && authenticationManager.getAuthnState() != AuthnState.NO_CERTIFICATE) {
				IonActivity activity = IonActivity.currentIONBaseActivity;

				if (activity != null) {
					DialogController controller = activity.dialogs;
					if (controller != null) {
						controller.dismissCurrentDialog();
					}
					if (response != null && response.data != null && response.data.has("user")) {
						JsonObject user = response.data.get("user").getAsJsonObject();
						// A user object is expected to carry "hasPin". Its value is saved to the
						// session before the handler is told the status changed, with null passed
						// as the status.
						boolean userHasPin = user.get("hasPin").getAsBoolean();
						IonAuthnSessionUtils.setHasPin(activity.getApplicationContext(), userHasPin);
						Logger.d(TAG, "session hasPin = " + userHasPin);
						sessionCheckHandler.onStatusChanged(null);
					} else {
						// No user in the session response
						Logger.w(TAG, "No valid session. Logging out...");
						// A response without a user is treated as a lost session, and the reset
						// dialog's button runs logoutClickListener.
						activity.dialogs.createSessionResetDialog(logoutClickListener);
					}
				}
			}
		}

		public final DialogInterface.OnClickListener logoutClickListener = new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				// IonAuthnHelper.enabled is false only until userInitiatedLogout has started the
				// logout, because that method sets it back to true.
				IonAuthnHelper.enabled = false;
				authenticationManager.userInitiatedLogout(IonApplication.instance);
			}
		};
	}
}
