/*
 * Keeps this app's authentication state and reacts to changes in it. The state lives in
 * authnState, plus the reserved flag that makes getAuthnState report AUTH_PENDING. setAuthnState
 * updates it and announces changes by broadcast, and receivers registered in initialize update it
 * on timeouts, logouts from other processes and background changes. getAuthenticationManager
 * builds an SSO or non-SSO manager depending on isSsoSession, and enableSso and disableSso null
 * that manager so the next call chooses again. The HTTP request queue is built lazily and dropped
 * whenever the session or certificates change, so the next getRequestQueue call rebuilds it for
 * the current tenant.
 */
package com.ixravio.ion.security;

import android.app.Activity;
import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.pm.ShortcutInfo;
import android.content.pm.ShortcutManager;
import android.graphics.drawable.Icon;
import android.net.Uri;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.preference.PreferenceManager;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.VolleyError;
import com.ixravio.ion.log.Logger;
import com.ixravio.ion.operations.CheckpointExecutorDelivery;
import com.ixravio.ion.operations.IonAuthnRemoteErrorLog;
import com.ixravio.ion.provisioning.ProvisionedTenant;
import com.ixravio.ion.provisioning.ProvisionedTenantStore;
import com.ixravio.ion.reporting.ProcessUtil;
import com.ixravio.ion.request.CernJsonRequest;
import com.ixravio.ion.request.CernRequest;
import com.ixravio.ion.request.CernResponse;
import com.ixravio.ion.request.CernResponseListenerImpl;
import com.ixravio.ion.request.CernVolley;
import com.ixravio.ion.request.security.IonSecurityRequestHelper;
import com.ixravio.ion.request.security.ResponseRecord;
import com.ixravio.ion.security.authentication.AuthenticationManager;
import com.ixravio.ion.security.authentication.IonAuthenticationManager;
import com.ixravio.ion.security.authentication.SSOAuthenticationManager;
import com.ixravio.ion.security.authentication.pin.PinUnlockActivity;
import com.ixravio.ion.security.zenvovo.ZenvovoManager;
import com.ixravio.ion.session.AuthnResponse;
import com.ixravio.ion.session.IonAuthnSessionUtils;
import com.ixravio.ion.session.IonSessionUtils;
import com.ixravio.ion.session.SessionCheckHandler;
import com.ixravio.ion.session.SharedInactivityReceiver;
import com.ixravio.ion.session.User;
import com.ixravio.ion.util.CertUtil;
import com.ixravio.ion.util.SDCardUtil;
import com.cernerpowerchart.inventory.R;
import com.google.common.base.Strings;
import com.google.common.util.concurrent.SettableFuture;
import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.google.gson.JsonPrimitive;
import com.google.gson.reflect.TypeToken;
import com.google.gson.stream.JsonReader;
import com.newrelic.agent.android.instrumentation.Instrumented;

import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.lang.reflect.Type;
import java.net.CookieHandler;
import java.net.HttpURLConnection;
import java.net.URI;
import java.net.URISyntaxException;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Future;

import javax.net.ssl.SSLSocketFactory;

/**
 * IonAuthnApplication is the version of IonApplication for applications that
 * are apart of ION App Security Suite (ION Auth/Authn).
 */
@Instrumented
public class IonAuthnApplication extends IonApplication {
	private static final String TAG = "IonAuthnApplication";
	/**
	 * Permission that senders must hold for the receivers registered with it below; setAuthnState
	 * sends its state broadcast with the same permission string.
	 */
	private static final String INACTIVITY_PERMISSION = "com.ixravio.ion.INACTIVITY";

	/**
	 * Set to true by logoutReceiver when a logout from another process arrives while this app is
	 * in the background and still holds a usable session.
	 */
	public static boolean backgroundLogoutFlag;
	/**
	 * A null value counts as true in isSsoSession's unknown-state path, so only an explicit false
	 * from disableSso blocks SSO there; enableSso sets it to true.
	 */
	public static Boolean ssoOverride = null;
	/**
	 * Declared volatile so that a Future written by one thread is seen by readers on other
	 * threads.
	 */
	public static volatile Future<String> catFuture = null;
	/**
	 * Assigned only in the debug branch of initialize; loadMockSession builds its mock file paths
	 * from this directory.
	 */
	public String transactionsDirectory;

	/**
	 * The custom base URL. Could be null.
	 */
	public String customBaseUrl;

	/**
	 * The current authentication state. This is null until it has been restored.
	 */
	public AuthnState authnState;

	/**
	 * Created lazily by getAuthenticationManager. It is set to null to force a new SSO or non-SSO
	 * choice on the next call.
	 */
	public AuthenticationManager authenticationManager;


	/**
	 * Handles timeout broadcasts from TimeoutTracker and does nothing for SSO sessions. It
	 * restores the state again without the cache, and if a login or logout changed it, brings the
	 * request queue, certificates and session in line. Then it steers the visible IonActivity
	 * toward what the new state requires.
	 */
	public final BroadcastReceiver timeoutReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {

			Logger.d2(TAG, "timeoutStatusReceiver Received Broadcast from process:"+ ProcessUtil.getProcessName(context));

			if (isSsoSession()) {
				return;
			}
			AuthnState oldState = getAuthnState();

			TimeoutTracker.ensureTimeoutRecord();

			// A missing extra defaults to false, so the broadcast is treated as a plain timeout
			// and not as a login or logout.
			boolean loginLogout = intent.getBooleanExtra(TimeoutTracker.loginLogoutExtra, false);

			// The state is restored without the cache and with a server check. setAuthnState
			// ignores LOGGED_IN when there is no current user, so authnState can keep its old
			// value here.
			setAuthnState(restoreAuthnState(false, true));
			Logger.d2(TAG, "timeoutStatusReceiver old:"+oldState+" new:"+authnState);

			//If logging in or out a State change may need to happen
			if (oldState != authnState && loginLogout) {
				Logger.d2(TAG, "received state change from another process:"+ProcessUtil.getProcessName(context));
				// The queue is dropped so getRequestQueue rebuilds it with the tenant's socket
				// factory. Example: LOGIN_REQUIRED to LOGGED_IN rebuilds it, while PIN_REQUIRED to
				// LOGGED_IN keeps the existing queue.
				if (authnState == AuthnState.LOGGED_IN && oldState != AuthnState.PIN_REQUIRED) {
					//The request queue needs to be in sync with the session state
					requestQueue = null;
				}
				else if (authnState == AuthnState.NO_CERTIFICATE || authnState == AuthnState.LOGIN_REQUIRED) {
					//The certs need to be cleared if no longer logged in / or the cert is gone
					CertUtil.clearCache();
					requestQueue = null;
					IonSessionUtils.clearSession(context);
				}
			}

			// The test uses the old state, so a process that was logged out stops here even after
			// it has synced to a new login above.
			if (oldState == AuthnState.LOGIN_REQUIRED ||
			    oldState == AuthnState.NO_CERTIFICATE) {
				Logger.d2(TAG, "Ignoring Alarm due to not logged in");
				return;
			}

			// Only IonActivity screens are driven from here; any other foreground activity is left
			// alone.
			Activity currentActivity = getCurrentActivity();
			if (currentActivity instanceof IonActivity) {
				IonActivity currentIonActivity = (IonActivity)currentActivity;

				// A login or logout broadcast only syncs the state above; the screen changes below
				// are for timeouts only.
				if (loginLogout) {
					return;
				}

				boolean isAuthenticationActivity = currentActivity instanceof IonAuthnActivity;
				boolean isPinUnlockActivity = currentActivity instanceof PinUnlockActivity;



				//If the session is in a new state
				// We need to look at the currently visible activity and
				//  make it the required state

				if (authnState == AuthnState.NO_CERTIFICATE ||
						(authnState == AuthnState.LOGIN_REQUIRED && (isPinUnlockActivity || isAuthenticationActivity))) {
					// NO_CERTIFICATE closes the session from any IonActivity. LOGIN_REQUIRED does
					// so only from authentication or PIN unlock screens.
					IonAuthnApplication.this.getAuthenticationManager().logoutAndCloseSession(
							currentIonActivity);
				}

				else if (authnState == AuthnState.PIN_REQUIRED && isAuthenticationActivity && !isPinUnlockActivity) {
					// Check to see if actually authed via server
					currentIonActivity.showSplash();
					// IonSessionCheckHandler receives the server's answer, dismisses the progress
					// dialog and starts the unlock flow.
					IonSessionHelper.checkSession(
									currentIonActivity,
									new IonSessionCheckHandler(IonAuthnApplication.this)
					);
				}

				else if (authnState == AuthnState.REAUTH_REQUIRED &&
				         isAuthenticationActivity) {
					// This runs only when the screen is an IonAuthnActivity. A PIN unlock screen
					// that is also one is finished after sign-in has started.
					IonAuthnApplication.this.getAuthenticationManager().signIn(
							currentIonActivity, null, false);
					if (isPinUnlockActivity)
						currentActivity.finish();
				}

			}
		}
	};

	/**
	 * Decides whether the session is SSO. The two device models in isMc40Device never are. A known
	 * session state counts only when it is enabled and the setting is on. When the state is
	 * unknown, the setting, the shared possible flag and the override must all allow it. Example:
	 * unknown state, setting "true", flag present, override null gives true; the same with
	 * override false gives false.
	 */
	public static boolean isSsoSession() {
		boolean ssoSession = false;
		if (isMc40Device()) {
			return false;
		}
		SSOAuthenticationManager.SSOSessionState sessionState = SSOAuthenticationManager.getSessionState(instance, false);
		if (sessionState != SSOAuthenticationManager.SSOSessionState.unknown) {
			if (sessionState == SSOAuthenticationManager.SSOSessionState.enabled) {
				ssoSession = isSsoAuthenticationEnabled();
			}
		}
		else {
			// Only an explicit false stops SSO; null or true lets the shared flag decide.
			boolean checkSSOPossible = ssoOverride == null ? true : ssoOverride;
			if (isSsoAuthenticationEnabled()) {
				boolean sharedPossible = false;
				// Legacy devices keep the flag as a marker file in shared storage, others as a
				// Boolean under IS_POSSIBLE_KEY. A missing Boolean leaves the flag false.
				if (DeviceStorageUtil.isLegacyAndroid()) {
					File downloadDirectory = SDCardUtil.getStorageDirectory();
					File file = new File(downloadDirectory.getAbsolutePath(), "/.sso_possible");
					Logger.d2(TAG, "Looking for SSOPossible file");
					sharedPossible = file.exists();
				} else {
					Type type = new TypeToken<Boolean>() {
					}.getType();
					Boolean possible = (Boolean) DeviceStorageUtil.getInstance().get("IS_POSSIBLE_KEY", type);
					if (possible != null) {
						sharedPossible = possible;
					}
				}
				ssoSession = sharedPossible && checkSSOPossible;
			}
		}
		return ssoSession;
	}

	public static boolean isSsoAuthenticationEnabled() {
		// Boolean.parseBoolean gives false for null or any text other than "true" (case ignored),
		// so SSO is off unless the setting is present and says so.
		return Boolean.parseBoolean(instance.settings.getStringValue("useSSOAuthentication"));
	}

	/**
	 * Checks if the current device is an MC40
	 * @return true if this device is an MC40, false if not.
	 */
	public static boolean isMc40Device() {
		return android.os.Build.DEVICE.equalsIgnoreCase("MC40") ||
		android.os.Build.DEVICE.equalsIgnoreCase("MC40N0");
	}

	/**
	 * Records that SSO is possible. Legacy devices also get the marker file, created only if it is
	 * absent. An IOException is only logged, and the stored flag is still written.
	 */
	public static void markSsoPossible() {
		if (DeviceStorageUtil.isLegacyAndroid()) {
			File downloadDirectory = SDCardUtil.getStorageDirectory();
			File file = new File(downloadDirectory.getAbsolutePath(), "/.sso_possible");
			Logger.d2(TAG, "Looking for SSOPossible file");

			if (!file.exists()) {
				try {
					boolean result = file.createNewFile();
					if (!result) {
						Logger.i("IonAuthnApplication", "Tried to create an already created file");
					}
				} catch (IOException e) {
					Logger.w(TAG, "Could not create the shared file for Chrome Custom Tab");
				}
			}
		}
		// Both when running on a legacy device or not, the flag is stored in the DeviceStorage
		DeviceStorageUtil.getInstance().put("IS_POSSIBLE_KEY", true, true);
	}

	/**
	 * Reads the field directly, not getAuthnState, so it neither restores state nor reports
	 * AUTH_PENDING. A null state counts as inactive. The static instance must be an
	 * IonAuthnApplication for the cast.
	 */
	public static boolean isSessionActive() {
		IonAuthnApplication ionApp = (IonAuthnApplication) instance;
		return ionApp.authnState == AuthnState.LOGGED_IN ||
				       ionApp.authnState == AuthnState.PIN_REQUIRED ||
				       ionApp.authnState == AuthnState.REAUTH_REQUIRED;
	}

	@Override
	public String getAppId() {
		// A debug custom base URL, when set in initialize, replaces the region URL as the app id;
		// retrieveCat also builds its URL from this value.
		return customBaseUrl != null ? customBaseUrl : IonSecurityRequestHelper.getRegionUrl();
	}

	@Override
	public JsonObject newJsonObject() {
		// Builds the JSON that describes the app's capabilities and the headers it sends. The lock
		// capability follows isSsoSession at the time of the call.
		JsonObject appJson = new JsonObject();

		// Capabilities
		JsonObject capabilityJson = new JsonObject();
		capabilityJson.addProperty("authentication", Boolean.TRUE);
		capabilityJson.addProperty("authentication.logout", Boolean.TRUE);
		capabilityJson.addProperty("authentication.showSecuritySettings", Boolean.TRUE);
		capabilityJson.addProperty("authentication.lock", isSsoSession());

		appJson.add("capabilities", capabilityJson);

		// Headers
		HashMap<String, String> commonHeaders = CernRequest.commonHeaders(getApplicationContext());
		JsonObject headersJson = new JsonObject();
		headersJson.add("Ixravio-App-Build", new JsonPrimitive(commonHeaders.get("Ixravio-App-Build")));
		headersJson.add("Ixravio-App-ID", new JsonPrimitive(commonHeaders.get("Ixravio-App-ID")));
		headersJson.add("Ixravio-App-Name", new JsonPrimitive(commonHeaders.get("Ixravio-App-Name")));
		headersJson.add("Ixravio-Device-Model", new JsonPrimitive(commonHeaders.get("Ixravio-Device-Model")));
		headersJson.add("Ixravio-Device-OS", new JsonPrimitive(commonHeaders.get("Ixravio-Device-OS")));
		headersJson.add("Ixravio-Time-Zone", new JsonPrimitive(commonHeaders.get("Ixravio-Time-Zone")));


		String appVersionName = commonHeaders.get("Ixravio-App-Version");
		// A missing version is written as an empty string so the property is always present.
		headersJson.addProperty("Ixravio-App-Version", (appVersionName != null) ? appVersionName : "");

		// Each security header is copied only when it has a value, so absent headers are left out
		// instead of written as null.
		HashMap<String,String> securityHeaders = (HashMap<String, String>) IonSecurityRequestHelper.getSecurityHeaders();
		if (securityHeaders.get("IXRAVIO-DEVICE-ID") != null) {
			headersJson.addProperty("IXRAVIO-DEVICE-ID",
					securityHeaders.get("IXRAVIO-DEVICE-ID"));
		}

		headersJson.addProperty("IXRAVIO-CLIENT-ID",
				"Android-1.0.0");

		if (securityHeaders.get("Ixravio-Tenant-Key") != null) {
			headersJson.addProperty("Ixravio-Tenant-Key",
					securityHeaders.get("Ixravio-Tenant-Key"));
		}

		if (securityHeaders.get("Ixravio-User-Name") != null) {
		  headersJson.addProperty("Ixravio-User-Name",
				  securityHeaders.get("Ixravio-User-Name"));
		}
		appJson.add("headers", headersJson);

		return appJson;
	}

	@Override
	public IonActivityLifecycleCallbacks createLifecycleCallbacks() {
		return new IonActivityLifecycleCallbacks(this);
	}

	@Override
	public synchronized RequestQueue getRequestQueue() {
		if (requestQueue == null) {
			requestQueue = createRequestQueue();
		}
		return requestQueue;
	}

	@Override
	public void reset() {
		// Clears the cached activity, queue and encryption so each is rebuilt on next use.
		currentActivityRef = null;
		requestQueue = null;
		encryption = null;
		// Clears the in-memory certificate so that the next call to getCertificate() will
		// retrieve the certificate from persisted storage.
		CertUtil.clearCache();
	}

	@Override
	public void initialize() {
		PackageManager pm = getPackageManager();
		int state;
		SharedPreferences preferences;

		preferences = getSharedPreferences(android.preference.PreferenceManager.getDefaultSharedPreferencesName(
				this),
				Context.MODE_PRIVATE);
		// A missing preference defaults to true, so the checkpoint service stays enabled unless it
		// was explicitly turned off. DONT_KILL_APP applies the change without killing the app's
		// process.
		state = preferences.getBoolean("checkpoint_key", true)
				? PackageManager.COMPONENT_ENABLED_STATE_ENABLED : PackageManager
					.COMPONENT_ENABLED_STATE_DISABLED;

		pm.setComponentEnabledSetting(new ComponentName(getPackageName(), "com.ixravio.ion" +
				".operations.IonAuthnCheckpointService"), state, PackageManager.DONT_KILL_APP);

		preferences = getSharedPreferences(android.preference.PreferenceManager.getDefaultSharedPreferencesName(this),
				Context.MODE_PRIVATE);
		state = preferences.getBoolean("error_report_key", true)
				? PackageManager.COMPONENT_ENABLED_STATE_ENABLED : PackageManager
					.COMPONENT_ENABLED_STATE_DISABLED;
		pm.setComponentEnabledSetting(new ComponentName(getPackageName(), "com.ixravio.ion" +
				".operations.IonAuthnReportingService"), state, PackageManager.DONT_KILL_APP);

		exceptionReporter.errorLog = new IonAuthnRemoteErrorLog();

		// The provisioning and background-state receivers exist only in the main process.
		if (!ProcessUtil.isSubProcess(this)) {
			registerReceiver(new BroadcastReceiver() {
				@Override
				public void onReceive(final Context context, Intent intent) {
					// A pending provisionsChanged flag uses up this broadcast: the flag is cleared
					// and no refresh happens, so only the next broadcast refreshes the data map.
					if (ProvisionedTenantStore.provisionsChanged) {
						ProvisionedTenantStore.provisionsChanged = false;
					} else {
						String regionId = intent.getStringExtra("REGION_EXTRA");
						// A missing environment extra is treated as production.
						boolean prod = intent.getBooleanExtra("ENVIRONMENT_EXTRA", true);

						// Retrieve the DeviceStorageMap
						DeviceStorageUtil.getInstance().refreshDataMap(prod, regionId,
								new DeviceStorageUtil.DeviceStorageListener() {
									@Override
									public void onComplete(boolean success) {
										// The success argument is ignored. The home screen is
										// launched only when the app is in the background and the
										// stored state is not LOGGED_IN, PIN_REQUIRED or
										// REAUTH_REQUIRED.
										if (appInBackground.get()) {
											// If we got a different state when the request completed...
											if (authnState != AuthnState.LOGGED_IN && authnState != AuthnState.PIN_REQUIRED && authnState != AuthnState
													.REAUTH_REQUIRED) {
												Logger.d2(TAG, "Launching main activity from device information retrieval completion");
												IonAuthnHelper.launchHomeScreen(
														IonApplication.instance.getApplicationContext(),
														false);
											}
										}
									}

									@Override
									public void onAlreadyInProgress() {
										Logger.i(TAG, "Region retrieval of data map already in " +
												"progress");
									}
								});
					}
				}
			}, new IntentFilter(ProvisionedTenantStore.PROVISIONS_CHANGED_ACTION), INACTIVITY_PERMISSION, null);

			// Registered with LocalBroadcastManager, so only broadcasts sent inside this process
			// reach backgroundStateReceiver.
			IntentFilter bkgStateFilter = new IntentFilter(
					"com.ixravio.ion.security.action.APP_IN_BACKGROUND");
			LocalBroadcastManager.getInstance(this).registerReceiver(backgroundStateReceiver,
					bkgStateFilter);

		}

		// Launch debug stuff for debug builds/source
		if (debugEnabled) {
			// Create the debug shortcut
			Logger.d2(TAG, "createShortcut");
			SharedPreferences firstRunPrefs = PreferenceManager.getDefaultSharedPreferences(this);
			if (firstRunPrefs.getBoolean("ixravio_preference_first_run", true)) {
				// The first-run flag is cleared before the shortcut is built, so this block runs
				// only on the first debug launch.
				firstRunPrefs.edit().putBoolean("ixravio_preference_first_run", false).apply();
				ShortcutManager shortcutManager = getApplicationContext().getSystemService(ShortcutManager.class);
				if (shortcutManager == null) {
					Logger.d2(TAG, "shortcutManager is null");
				} else {
					// Existing dynamic shortcuts are removed, then a single debug-settings
					// shortcut is added, and only when pinned shortcuts are supported.
					shortcutManager.removeAllDynamicShortcuts();
					if (shortcutManager.isRequestPinShortcutSupported()) {
						Intent debugIntent = new Intent(getApplicationContext(), DebugModeSettingsActivity.class);
						debugIntent.setAction(Intent.ACTION_VIEW);
						ShortcutInfo shortcut = new ShortcutInfo.Builder(getApplicationContext(), "debugSettings")
								.setShortLabel("Debug Settings")
								.setLongLabel("Settings for Debugging")
								.setIcon(Icon.createWithResource(getApplicationContext(), R.drawable.ixravio_logo_cropped))
								.setIntent(debugIntent)
								.build();
						shortcutManager.addDynamicShortcuts(Collections.singletonList(shortcut));
					} else {
						Logger.d2(TAG, "Shortcuts not supported");
					}
				}
			}

			// Get the base URL
			SharedPreferences preferences2 = getSharedPreferences(
					android.preference.PreferenceManager.getDefaultSharedPreferencesName(this),
					Context.MODE_PRIVATE);
			// The selector picks either the custom or the configured URL preference.
			boolean useCustomBaseUrl = preferences2.getBoolean(
					"base_url_selector_key", false);

			String baseUrl = null;
			if (useCustomBaseUrl) {
				baseUrl = preferences2.getString("custom_base_url_key",
						null);
			} else {
				baseUrl = preferences2.getString("configured_base_url_key",
						null);
			}

			// Empty text becomes null so getAppId falls back to the region URL. Example: selector
			// on with an empty custom URL leaves customBaseUrl null.
			customBaseUrl = !Strings.isNullOrEmpty(baseUrl) ? baseUrl : null;

			// With no stored preference, Logger.enabled keeps its current value.
			Logger.enabled = getSharedPreferences(android.preference.PreferenceManager.getDefaultSharedPreferencesName(this),
					Context.MODE_PRIVATE).getBoolean("adb_logging_key", Logger.enabled);
			Logger.d2("DebugModeSettingsActivity", "ADB logging set to: " + Logger.enabled);

			SharedPreferences defaultSharedPrefs = PreferenceManager.getDefaultSharedPreferences
					(this);
			// The folder name comes from preferences, with a default, under external storage. The
			// trailing slash is part of the stored path.
			transactionsDirectory = Environment.getExternalStorageDirectory() + "/" +
			                        defaultSharedPrefs.getString("transactions_directory_key",
					                                    "IxravioTraffic") + "/";

			// Registers a broadcast receiver that reloads the mock session when a session is logged out
			if (isMockMode()) {
				// The mock session is loaded once here, and the receiver below reloads it whenever
				// a mock session ends.
				loadMockSession();
				registerReceiver(new BroadcastReceiver() {

					@Override
					public void onReceive(Context context, Intent intent) {
						AuthnState authnState = AuthnState.fromIntent(intent);
						boolean oldStateLoggedInOrLocked = false;
						boolean newStateLoggedOut = (authnState == AuthnState.LOGIN_REQUIRED || authnState == AuthnState.NO_CERTIFICATE);
						AuthnState oldState = null;
						String previousStateString;
						if (intent != null) {
							previousStateString = intent.getStringExtra(AuthnState.previousStateExtra);
							oldState = previousStateString != null ? AuthnState.valueOf(previousStateString) : null;
						}
						oldStateLoggedInOrLocked = (oldState == AuthnState.LOGGED_IN || oldState == AuthnState.PIN_REQUIRED || oldState == AuthnState
								.REAUTH_REQUIRED);

						// Reloads only on a move from LOGGED_IN, PIN_REQUIRED or REAUTH_REQUIRED
						// to LOGIN_REQUIRED or NO_CERTIFICATE. Example: PIN_REQUIRED to
						// LOGIN_REQUIRED reloads; LOGGED_IN to PIN_REQUIRED does not.
						if (oldStateLoggedInOrLocked && newStateLoggedOut) {
							loadMockSession();
						}
					}
				}, new IntentFilter("com.ixravio.ion.security.AuthnState"));
			}
		}

		// The timeout receiver is skipped only in debug mock mode, where restoreAuthnState always
		// reports LOGGED_IN. onTerminate tests the same condition before unregistering.
		if (!debugEnabled || !isMockMode()) {
			IntentFilter timeoutFilter = new IntentFilter(TimeoutTracker.timeoutAction);
			timeoutFilter.addDataScheme(TimeoutTracker.timeoutScheme);
			registerReceiver(timeoutReceiver, timeoutFilter);
		}

		// User Inactivity
		registerReceiver(inactivityReceiver, new IntentFilter("com.ixravio.ion.session.USER_ACTIVITY"),
				INACTIVITY_PERMISSION, null);
	}

	/**
	 * Builds a fresh queue. The tenant-specific SSL socket factory is used only when the workflow
	 * has a tenant with a region; otherwise null is passed. Responses are delivered through a
	 * Handler on the main looper.
	 */
	public final synchronized RequestQueue createRequestQueue() {
		Logger.d2(TAG, "initializeRequestQueue");
		// HttpURLConnection.setFollowRedirects is static, so this turns off automatic redirects
		// for every HttpURLConnection in the process.
		HttpURLConnection.setFollowRedirects(false);
		SSLSocketFactory sslSocketFactory = null;
		ProvisionedTenant tenant = IonAuthnSessionUtils.getProvisionedTenantFromWorkflow();
		if (tenant != null) {
			if (tenant.regionId != null) {
				sslSocketFactory = CertUtil.getSSLSocketFactory(tenant.prod, tenant.regionId);
			}
		}

		Handler handler = new Handler(Looper.getMainLooper());
		CheckpointExecutorDelivery checkpointExecutorDelivery = new CheckpointExecutorDelivery(handler);
		return CernVolley.newRequestQueue(this, sslSocketFactory, checkpointExecutorDelivery);
	}

	@Override
	public void onCreate() {
		super.onCreate();
		// A null state makes the first getAuthnState call restore it.
		authnState = null;

		if (!ProcessUtil.isSubProcess(this)) {
			// Only the main process connects this client.
			ZenvovoManager.instance.connectClient(this);
		}
	}

	@Override
	public void onTerminate() {
		// Matches the registration condition in initialize. logoutReceiver is registered only
		// while an SSO app is in the background, so an IllegalArgumentException for it is logged
		// and ignored.
		if (!debugEnabled || !isMockMode()) {
			unregisterReceiver(timeoutReceiver);
			unregisterReceiver(inactivityReceiver);
			try {
				unregisterReceiver(logoutReceiver);
			}
			catch (IllegalArgumentException e) {
				Logger.i(TAG,"Unregister of the logout background receiver failed.");
			}
		}

		super.onTerminate();
	}

	public synchronized void clearSessionCookie() {
		CernVolley.clearSessionCookie(this);

		// Dropping the queue makes the next getRequestQueue call build a new one.
		requestQueue = null;
	}

	public boolean isMockMode() {
		SharedPreferences preferences = getSharedPreferences(
				android.preference.PreferenceManager.getDefaultSharedPreferencesName(this),
				Context.MODE_PRIVATE);
		// Read from preferences on every call, so a change to the setting takes effect at once;
		// the default is false.
		return preferences.getBoolean("mock_mode_key", false);
	}

	/**
	 * Restores the authentication state. In debug mock mode the mock session is loaded
	 * and the state is always LOGGED_IN.
	 *
	 * @return the restored AuthnState
	 */
	public AuthnState restoreAuthnState(boolean useCache, boolean requestServerCheck) {
		// If debug and Mock mode
		if (debugEnabled && isMockMode()) {
			Logger.d2(TAG, "restoreAuthentication: debug and mock mode");
			loadMockSession();
			return AuthnState.LOGGED_IN;
		}

		// useCache and requestServerCheck are passed unchanged to the current authentication
		// manager.
		return getAuthenticationManager().restoreAuthnState(useCache, requestServerCheck);
	}

	/**
	 * Acts only for SSO sessions. Going to the background stops status polling and, in the main
	 * process with a usable session, starts listening for logouts. Coming to the foreground
	 * resumes polling if the session is usable and stops the logout listener.
	 */
	public final BroadcastReceiver backgroundStateReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			Logger.d2(TAG, "App background state broadcast received with Intent :" + intent.getAction());
			boolean isAppInBackground = intent.getBooleanExtra(
					"com.ixravio.ion.security.background.extra.IS_APP_IN_BACKGROUND", false);
			Logger.d2(TAG, "App state has changed to : " + (isAppInBackground ? "APP_IN_BACKGROUND" :
					"APP_IN_FOREGROUND"));

			if (isSsoSession()) {
				// We only deal with the sso cases, not regular SRNA.
				Application application = IonApplication.instance;
				// getAuthnState may restore the state, and reports AUTH_PENDING while reserved is
				// set.
				boolean authenticated = AuthnState.isSessionUsable(getAuthnState());
				if (isAppInBackground) {
					SSOAuthnStateTracker.setStatusPolling(false);
					// Avoid foreground to receive these logout messages the subprocesses don't need this,
					// since they will get refresh requests from the main and so be appropriately updated.
					if (!ProcessUtil.isSubProcess(application) && authenticated) {
						Logger.d2(TAG, "Registering background logout receiver");
						application.registerReceiver(logoutReceiver, new IntentFilter("com.ixravio.ion.security.SSOAuthnState"),
								INACTIVITY_PERMISSION, null);
					}
				}
				else {
					if (authenticated) {
						SSOAuthnStateTracker.setStatusPolling(true);
					}
					try {
						Logger.d2(TAG, "Unregistering background logout receiver");
						// The receiver may never have been registered, for example in a subprocess
						// or when the session was not usable, so an IllegalArgumentException here
						// is expected and only logged.
						application.unregisterReceiver(logoutReceiver);
					}
					catch (IllegalArgumentException e) {
						Logger.i(TAG,"Unregister of the logout background receiver failed.");
					}
				}
			}
		}
	};

	/**
	 * Registered only while an SSO app is in the background. It drops a usable local session when
	 * a broadcast reports an unusable one.
	 */
	public final BroadcastReceiver logoutReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			// Subprocesses don't need to deal with this
			if (!ProcessUtil.isSubProcess(context)) {
				boolean loggedIn = AuthnState.isSessionUsable(AuthnState.fromIntent(intent));
				if (!loggedIn && AuthnState.isSessionUsable(getAuthnState())) {
					Logger.d2(TAG, "Background logout caught by " + IonApplication.instance.getPackageName());
					backgroundLogoutFlag = true;
					// The field is written directly, not through setAuthnState, so this change is
					// not broadcast again.
					authnState = AuthnState.LOGIN_REQUIRED;
				}
			}
		}
	};

	/**
	 * Disables SSO for the current session.
	 */
	public void disableSso() {
		Logger.i(TAG, "Disabling SSO");
		SSOAuthnStateTracker.setStatusPolling(false);
		SSOAuthenticationManager.ssoSession = null; // Removes the memoize of the SSO state
		reserved = false;
		this.authnState = null;
		ssoOverride = false;
		// The session is restored before the response is read so getAuthnResponse sees the stored
		// session.
		IonAuthnSessionUtils.restoreSession(this, false);
		AuthnResponse authn = IonAuthnSessionUtils.getAuthnResponse();
		if (authn != null) {
			// Set the session cookie to the ION server session
			String cookieValue = authn.getIonServerSessionId();
			Logger.d2("IonSecurityRequestHelper", "setSessionId newValue=" + cookieValue);

			final ProvisionedTenant sessionTenant = IonAuthnSessionUtils.getProvisionedTenant();
			// A tenant with a region is required for the base URL; without one this throws before
			// the cookie or the SSO flag is changed.
			if (sessionTenant == null || sessionTenant.regionId == null) {
				throw new RuntimeException("No tenant and/or region set yet.");
			}

			final CookieHandler cookieHandler = CookieHandler.getDefault();
			// A process-wide CookieHandler must already be installed; otherwise this throws.
			if (cookieHandler == null) {
				throw new RuntimeException("No CookieHandler set yet.");
			}

			URI baseUri = null;
			try {
				// Get the correct base URL.
				baseUri = new URI(IonSecurityRequestHelper.getRegionUrl(sessionTenant.prod, sessionTenant.regionId));
			} catch (URISyntaxException e) {
				// With an invalid base URL the cookie is skipped, but the response is still marked
				// non-SSO and saved.
				Logger.log(Log.ERROR, "IonSecurityRequestHelper", "getSessionId invalid base URL", e);
			}

			if (baseUri != null) {
				Map<String, List<String>> headers = new HashMap<>();
				List<String> set_cookie = new LinkedList<>();
				// A Set-Cookie header passed to CookieHandler.put is stored for baseUri, so later
				// requests to that host carry the server session id.
				set_cookie.add("_ion_server_session=" + cookieValue);
				headers.put("Set-Cookie", set_cookie);
				try {
					cookieHandler.put(baseUri, headers);
				} catch (IOException e) {
					Logger.log(Log.ERROR, "IonSecurityRequestHelper", "Failed to update session cookie: ", e);
				}
			}
			authn.setIsSSOSession(false);
			IonAuthnSessionUtils.saveAuthnResponse(IonApplication.instance, authn);
		}
		authenticationManager = null; // Forces the manager to be recreated
	}

	public void enableSso() {
		// Only the override, the stored response and the shared flag change; authnState and
		// reserved stay as they are.
		IonAuthnApplication.ssoOverride = true;
		SSOAuthenticationManager.ssoSession = null; // Removes the memoize of the SSO state

		AuthnResponse authn = IonAuthnSessionUtils.getAuthnResponse();
		if (authn != null) {
			authn.setIsSSOSession(true);
			IonAuthnSessionUtils.saveAuthnResponse(IonApplication.instance, authn);
		}
	  // Remember that SSO is possible
		markSsoPossible();
		authenticationManager = null; // Forces the manager to be recreated
	}

	public AuthenticationManager getAuthenticationManager() {
		// The manager type follows isSsoSession at the time of creation and is kept until
		// something sets the field back to null.
		if (authenticationManager == null) {
			if (isSsoSession())
				authenticationManager = new SSOAuthenticationManager(this);
			else
				authenticationManager = new IonAuthenticationManager(this);
		}
		return authenticationManager;
	}

	public final SharedInactivityReceiver inactivityReceiver  = new SharedInactivityReceiver();

	/**
	 * Synchronized with the other state methods. While reserved is set it returns AUTH_PENDING
	 * without touching the field. On the first call it restores the state using the cache.
	 */
	public synchronized AuthnState getAuthnState() {
		if (reserved) {
			return AuthnState.AUTH_PENDING;
		}
		//Check if this is the first execution
		if (this.authnState == null) {
			this.authnState = restoreAuthnState(true, true);
		}
		return this.authnState;
	}

	/**
	 * LOGGED_IN with no current user is rejected. Outside SSO the state is stored and broadcast
	 * only when it changed and broadcasts are enabled. Under SSO, AUTH_PENDING only sets reserved,
	 * and any other state clears reserved, is stored and is sent on a new thread even if
	 * unchanged.
	 */
	public void setAuthnState(AuthnState nextState) {
		Logger.d2(TAG, "setAuthnState - nextState = " + nextState);

		User user = IonAuthnSessionUtils.getCurrentUser();
		if (user == null && (nextState == AuthnState.LOGGED_IN)) {
			Logger.e2(TAG, "Not broadcasting LOGGED_IN because user is null - authnResponse is "
					+ IonAuthnSessionUtils.getAuthnResponse() + " and current state is " + this.authnState);
			return;
		}

		if (!isSsoSession()) {
			AuthnState previousState = this.authnState;
			this.authnState = nextState;

			if (nextState != previousState && broadcastsEnabled) {
				Logger.d2(TAG, "Login state change from " + previousState + " to " + this.authnState);

				String authAction = "com.ixravio.ion.security.AuthnState";
				Intent intent = new Intent(authAction);
				// The broadcast carries a version, the previous and current state names when they
				// are not null, and the package name.
				intent.putExtra("com.ixravio.ion.session.AUTH_BROADCAST_VERSION_EXTRA", "2.0");
				if (previousState != null) {
					intent.putExtra(AuthnState.previousStateExtra, previousState.name());
				}
				if (this.authnState != null) {
					intent.putExtra(AuthnState.currentStateExtra, this.authnState.name());
				}
				intent.putExtra("com.ixravio.ion.session.APPLICATION_ID", getPackageName());
				// setPackage limits delivery to this app's own package, and the permission on
				// sendBroadcast limits it further.
				intent.setPackage(getPackageName());
				getApplicationContext().sendBroadcast(intent, "com.ixravio.ion.INACTIVITY");
			}
		}
		else {
			if (nextState == AuthnState.AUTH_PENDING) {
				reserved = true;
				return;
			}
			else {
				reserved = false;
			}

			AuthnState previousState = this.authnState;
			this.authnState = nextState;


			// Each call starts its own thread, so these SSO broadcasts do not run on the calling
			// thread.
			new Thread(new SsoBroadcastTask(this, previousState, nextState, user)).start();
		}
	}

	/**
	 * Reads the tenant key from the first GET record in authn/session, skipping names containing
	 * .reply or .request. It then saves the first .reply file in that tenant's session_complete
	 * folder as the authn response and sets a mock tenant. Any exception is logged and leaves
	 * whatever state was saved before it.
	 */
	public final void loadMockSession() {
		try {
			File sessionDir = new File(transactionsDirectory + "/authn/session");
			if (sessionDir.exists()) {
				String tenantId = null;
				Gson gson = new Gson();
				File[] children = sessionDir.listFiles();
				if (children != null) {
					for (File child : children) {
						String childName = child.getName();
						if (childName.startsWith("GET") && !childName.contains(".reply") && !childName.contains(".request")) {
							ResponseRecord record;
							try (JsonReader recordReader = new JsonReader(new FileReader(child))) {
								record = gson.fromJson(recordReader, ResponseRecord.class);
							}
							tenantId = record.requestHeaders.get("Ixravio-Tenant-Key");
							break;
						}
					}
				}

				// Without a tenant key nothing is saved, so there is no mock user in the session.
				if (tenantId != null) {
					File authnDir = new File(transactionsDirectory + "/authn/" + tenantId + "/session_complete");
					File[] authnFiles = authnDir.listFiles();

					if (authnFiles != null) {
						for (File file : authnFiles) {
							if (file.getName().contains(".reply")) {
								AuthnResponse response;
								try (JsonReader replyReader = new JsonReader(new FileReader(file))) {
									response = gson.fromJson(replyReader, AuthnResponse.class);
								}
								IonAuthnSessionUtils.saveAuthnResponse(this, response);

								ProvisionedTenant tenant = new ProvisionedTenant();
								tenant.tenantId = tenantId;
								tenant.tenantDisplay ="Mock";

								IonAuthnSessionUtils.setProvisionedTenant(tenant);
								break;
							}
						}
					}
				}
			}
		}
		catch (Exception e) {
			Logger.log(Log.WARN, TAG, "Could not set user from file. No user will be in the session", e);
			return;
		}
		Logger.w(TAG, "Could not set user from file. No user will be in the session");
	}

	public Future<String> retrieveCat() {
		final SettableFuture<String> future = SettableFuture.create();
		// Uses the field, not getAuthnState, so it sends nothing and returns null unless the
		// stored state is LOGGED_IN. The request URL keeps the app id's scheme and host but
		// replaces its path.
		if (authnState == AuthnState.LOGGED_IN) {
			CernRequest catRequest = new CernJsonRequest<JsonObject>(Request.Method.GET, Uri.parse(getAppId()).buildUpon().encodedPath("api/v2/authn/retrieve_cat").build().toString(), new CernResponseListenerImpl<CernResponse<JsonObject>>() {
				@Override
				public void onErrorResponse(VolleyError error) {
					Logger.w(TAG, "onErrorResponse() of retrieveCAT");
					future.cancel(true);
				}

				@Override
				public void onResponse(CernResponse cernResponse) {
					Logger.d2(TAG, "onResponse() of retrieveCAT");
					if (cernResponse.data != null) {
						JsonObject responseObject = (JsonObject) cernResponse.data;
						//Just in case we don't have the expected json
						if (responseObject.has("cat")) {
							// The future completes only with the cat string; an error or a reply
							// without it ends in cancellation.
							future.set(responseObject.get("cat").getAsString());
						}
					}
				}

				@Override
				public void onRequestFinished() {
					// a reply without the cat ends the wait as well (no-op once set or cancelled)
					future.cancel(true);
				}
			}, null, JsonObject.class, this) {
			};
			catRequest.headers.put("Accept", "*/*");

			// getRequestQueue builds the queue if needed, so the request uses the current tenant's
			// socket factory.
			getRequestQueue().add(catRequest);
			return future;
		}
		return null;
	}

	/**
	 * Receives the result of the server session check started from timeoutReceiver. A status
	 * change dismisses the progress dialog and starts unlock on the visible IonActivity. A failure
	 * only dismisses the dialog and returns false.
	 */
	public static class IonSessionCheckHandler implements SessionCheckHandler {

		public final IonAuthnApplication app;

		public IonSessionCheckHandler(IonAuthnApplication app) {
			this.app = app;
		}
		@Override
		public void onStatusChanged(Status status) {
			//Ok we got a response which will update the sso state
			SSOAuthnStateTracker.statusReceived = true;
			Activity currentActivity = app.getCurrentActivity();
			if (currentActivity instanceof IonActivity) {
				IonActivity currentIonActivity = (IonActivity) currentActivity;

				DialogController dialogController = currentIonActivity.dialogs;
				if (dialogController != null)
					dialogController.dismissProgressDialog();

				app.getAuthenticationManager().startUnlock(currentIonActivity);
			}
		}

		@Override
		public boolean onFailure() {
			Activity currentActivity = app.getCurrentActivity();
			if (currentActivity instanceof IonActivity) {
				IonActivity currentIonActivity = (IonActivity) currentActivity;

				DialogController dialogController = currentIonActivity.dialogs;
				if (dialogController != null)
					dialogController.dismissProgressDialog();
			}
			return false;
		}
	}

}
