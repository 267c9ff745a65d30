/*
 * Provides static helpers for the authentication flow. They run the unlock and login chains as
 * serial future pipelines, detect and build the unlock-bypass broadcast, launch the home,
 * getting-started and session-ended screens, and record a login. setLoggedIn follows either the
 * SSO path or the timeout path. Each path holds a class-level lock, sets the state to LOGGED_IN,
 * broadcasts the user under the INACTIVITY permission and flushes the remote error log. On a fresh
 * login it then offers the PIN and biometric wizards.
 */
package com.ixravio.ion.security;

import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.SystemClock;

import raltalio.CancelOrSubmitFunction;
import raltalio.PropagatingSubmitFunction;
import com.ixravio.ion.log.Logger;
import com.ixravio.ion.operations.IonAuthnRemoteErrorLog;
import com.ixravio.ion.provisioning.ProvisionedTenant;
import com.ixravio.ion.security.authentication.biometrics.BiometricManager;
import com.ixravio.ion.security.authentication.biometrics.BiometricUtils;
import com.ixravio.ion.security.authentication.pin.PinManager;
import com.ixravio.ion.security.timeout.UserTimeoutRecord;
import com.ixravio.ion.session.Capabilities;
import com.ixravio.ion.session.IonAuthnSessionUtils;
import com.ixravio.ion.session.SharedInactivityReceiver;
import com.ixravio.ion.session.User;
import com.ixravio.ion.util.CallableChain;
import com.google.common.util.concurrent.Callables;
import com.google.common.util.concurrent.Futures;
import com.google.common.util.concurrent.ListenableFuture;
import com.google.common.util.concurrent.SettableFuture;

import java.util.List;
import java.util.concurrent.Callable;

public final class IonAuthnHelper {

	/**
	 * Not final, so it can be replaced; runUnlockChain copies it into a local, so one run uses a
	 * single chain throughout.
	 */
	public static CallableChain unlockChain = new CallableChain(90000);
	public static final CallableChain loginChain = new CallableChain(90000);

	public static boolean enabled = true;
	public static boolean authDialogOn;

	public static Intent getUnlockBypassIntent(Context context) {
		Intent intent = new Intent("com.ixravio.ion.security.UNLOCK_BYPASS_ACTION");
		// Restrict the broadcast to this app's own receivers
		intent.setPackage(context.getPackageName());
		return intent;
	}

	public static ListenableFuture<Boolean> runUnlockChain() {
		CallableChain chain = unlockChain;
		// Every step hangs off this unset future, so nothing runs until it is completed below,
		// after the whole pipeline has been built.
		SettableFuture<Boolean> start = SettableFuture.create();
		ListenableFuture<Boolean> result = Futures.transformAsync(start,
				new CancelOrSubmitFunction(chain, Callables.returning(Boolean.TRUE)), chain.executor);
		// Holding the lock on allTasks keeps the list steady while each task is appended as the
		// next step on chain.executor.
		synchronized (chain.allTasks) {
			for (Callable<Boolean> callable : chain.allTasks) {
				result = Futures.transformAsync(result, new CancelOrSubmitFunction(chain, callable), chain.executor);
			}
		}
		// The future was just created, so set succeeds here and releases the first step; the
		// pipeline and chain then go to ChainRunnable on a new thread.
		if (start.set(Boolean.TRUE)) {
			new Thread(new ChainRunnable(chain, result)).start();
		}
		// Wrapped so that a caller cancelling the returned future does not cancel the pipeline
		// itself.
		return Futures.nonCancellationPropagating(result);
	}

	public static ListenableFuture<Boolean> runLoginChain() {
		CallableChain chain = loginChain;
		SettableFuture<Boolean> start = SettableFuture.create();
		ListenableFuture<Boolean> result = Futures.transformAsync(start,
				new CancelOrSubmitFunction(chain, Callables.returning(Boolean.TRUE)), chain.executor);
		synchronized (chain.allTasks) {
			for (Callable<Boolean> callable : chain.allTasks) {
				// Same structure as runUnlockChain; only the per-task function differs, while the
				// first step still uses CancelOrSubmitFunction.
				result = Futures.transformAsync(result, new PropagatingSubmitFunction(chain, callable), chain.executor);
			}
		}
		if (start.set(Boolean.TRUE)) {
			new Thread(new ChainRunnable(chain, result)).start();
		}
		return Futures.nonCancellationPropagating(result);
	}

	public static boolean isUnlockBypassAvailable(Context context) {
		Intent intent = getUnlockBypassIntent(context);

		// The intent is limited to this package, so the result is true only if this app declares a
		// receiver for the bypass action.
		List intents = context.getPackageManager().queryBroadcastReceivers(intent, 0);
		return !intents.isEmpty();
	}

	public static void launchHomeScreen(Context context, boolean forceLogin) {
		if (context == null) {
			return;
		}
		Intent intent = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
		// With no launch activity for the package, this falls back to a generic home-category
		// intent.
		if (null == intent) {
			intent = new Intent(Intent.ACTION_MAIN);
			intent.addCategory(Intent.CATEGORY_HOME);
		}
		// These flags start a fresh task and clear the existing one, so the user cannot navigate
		// back into the old screens.
		intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK
				| Intent.FLAG_ACTIVITY_CLEAR_TASK);
		if (forceLogin) {
			intent.putExtra("SHOW_PIN_WIZARD", true);
		}
		context.startActivity(intent);
	}

	/**
	 * Records user login
	 * @return whether a pin wizard will be shown next to the user
	 */
	public static boolean setLoggedIn(boolean freshLogin) {
		Logger.d2("IonAuthnHelper", "setLoggedIn");
		boolean isPinWizardShown = false;
		if (IonAuthnApplication.isSsoSession()) {
			String tenantId = null;
			synchronized (SSOAuthnStateTracker.class) {
				Logger.d2("SSOAuthnStateTracker", "onUserLogin");
				User user = IonAuthnSessionUtils.getCurrentUser();
				ProvisionedTenant tenant = IonAuthnSessionUtils.getProvisionedTenant();
				if (tenant != null) {
					tenantId = tenant.tenantId;
				}
				// If either the user or the tenant is missing, the login is ignored: the state is
				// unchanged and the method returns false.
				if (user != null && tenantId != null) {
					IonAuthnApplication ionAuthnApplication = (IonAuthnApplication) IonApplication.instance;
					// Updates the tracker's static state and the application state with the same
					// value in one step.
					ionAuthnApplication.setAuthnState(SSOAuthnStateTracker.state = AuthnState.LOGGED_IN);
					// Only receivers holding the INACTIVITY permission receive this broadcast.
					ionAuthnApplication.sendBroadcast(SharedInactivityReceiver.createUserBroadcast(
							user.getUsername(), user.getOpenId(), tenantId, true), "com.ixravio.ion.INACTIVITY");
					SSOActivityTransmitter.start();
					new IonAuthnRemoteErrorLog().flush(ionAuthnApplication);
					if (freshLogin) {
						isPinWizardShown = showLoginWizards(ionAuthnApplication);
					}
				} else {
					Logger.d2("SSOAuthnStateTracker",
							String.format("onUserLogin: user (%s) or tenant (%s) not set, ignoring login", user, tenantId));
				}
			}
		} else {
			synchronized (TimeoutTracker.class) {
				User user = IonAuthnSessionUtils.getCurrentUser();
				// A missing user leaves all TimeoutTracker fields untouched and returns false.
				if (user == null) {
					Logger.d2(TimeoutTracker.logTag, "onUserLogin: user not set, ignoring login");
				} else {
					IonAuthnApplication ionAuthnApplication = (IonAuthnApplication) IonApplication.instance;
					ionAuthnApplication.setAuthnState(AuthnState.LOGGED_IN);
					// Clears the previous activity time before a new timeout is scheduled for this
					// user.
					TimeoutTracker.lastActivityTime = 0L;
					Logger.d2(TimeoutTracker.logTag, "onUserLogin");
					Capabilities capabilities = IonAuthnSessionUtils.getAuthnResponse().getCapabilities();
					// When there are no capabilities, the previously configured timeouts stay in
					// effect.
					if (capabilities != null) {
						TimeoutTracker.updateTimeouts(capabilities.getInactivityLockTimeoutMs(),
								capabilities.getPersonalInactivityLockTimeoutMs(), capabilities.getSharedInactivityLockTimeoutMs(),
								capabilities.getKioskInactivityLockTimeoutMs());
					}
					String username = user.getUsername();
					ProvisionedTenant tenant = IonAuthnSessionUtils.getProvisionedTenant();
					// Unlike the SSO path, a missing tenant does not block login; the broadcast is
					// simply sent with a null tenant id.
					String tenantId = tenant != null ? tenant.tenantId : null;
					// elapsedRealtime counts from boot and ignores wall-clock changes, so the
					// start time survives manual clock adjustments.
					TimeoutTracker.timeoutRecord = new UserTimeoutRecord(username, user.getOpenId(),
							Long.valueOf(SystemClock.elapsedRealtime()), false);
					// This must run after updateTimeouts, because timeoutMillis may have just been
					// changed by it.
					TimeoutTracker.scheduleTimeout(ionAuthnApplication, TimeoutTracker.timeoutMillis, username);
					ionAuthnApplication.sendBroadcast(SharedInactivityReceiver.createUserBroadcast(
							username, user.getOpenId(), tenantId, true), "com.ixravio.ion.INACTIVITY");
					new IonAuthnRemoteErrorLog().flush(ionAuthnApplication);
					if (freshLogin) {
						isPinWizardShown = showLoginWizards(ionAuthnApplication);
					}
				}
			}
		}
		return isPinWizardShown;
	}

	// Shows the pin wizard, or the biometric modal where supported, on the current activity
	private static boolean showLoginWizards(IonAuthnApplication ionAuthnApplication) {
		boolean isPinWizardShown = false;
		IonActivity activity = (IonActivity) ionAuthnApplication.getCurrentActivity();
		// With no current activity, no wizard is shown and the method returns false.
		if (activity != null) {
			PinManager pinManager = PinManager.Factory.getInstance();
			isPinWizardShown = pinManager.showPinWizard(activity);
			// if the device supports Biometric Authentication, show the modal for enabling the same on 1st-Time-Login.
			ProvisionedTenant tenant = IonAuthnSessionUtils.getProvisionedTenant();
			// Requires API 28 or higher, biometric hardware, biometric unlock already enabled and
			// a non-null tenant that is not shared.
			if ((Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) &&
					BiometricUtils.hasBiometricHardware(IonApplication.instance.getApplicationContext()) &&
					BiometricUtils.isBiometricUnlockEnabled() && tenant != null && !tenant.isSharedTenant()) {
				//show modal only on personal Tenant of a supported device, When already in Biometric Login Mode.
				BiometricManager biometricManager = BiometricManager.Factory.getInstance();
				// The modal call is placed before the OR so it still runs when the PIN wizard was
				// already shown; reversing the operands would skip it. It targets
				// IonActivity.currentIONBaseActivity rather than the local activity.
				isPinWizardShown = biometricManager.showEnableBiometricModal(IonActivity.currentIONBaseActivity) || isPinWizardShown;
			}
		}
		return isPinWizardShown;
	}

	public static void startGettingStarted(IonActivity context) {
		Intent intent = new Intent(context, GettingStartedActivity.class);
		// The result comes back to this activity's onActivityResult with request code 12.
		context.startActivityForResult(intent, 12);
	}

	public static void startSessionEndedActivity(Context context, ProvisionedTenant lastProvisionedTenant,
	                                             boolean isUserInitiatedLogout) {
		if (context == null) {
			Logger.e2("IonAuthnHelper", "context is null");
			// This falls back to the application context; the NEW_TASK flag below lets a
			// non-activity context start the screen.
			context = IonApplication.instance.getApplicationContext();
		}
		Logger.d2("IonAuthnHelper", "startSSOSessionEndedActivity");
		Intent sessionEndIntent = new Intent(context, SSOSessionEndActivity.class);
		sessionEndIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK
				| Intent.FLAG_ACTIVITY_CLEAR_TASK);
		sessionEndIntent.putExtra("USER_INITIATED_EXTRA", isUserInitiatedLogout);
		// The tenant name extra is added only when a display value exists.
		if (lastProvisionedTenant != null && lastProvisionedTenant.tenantDisplay != null) {
			sessionEndIntent.putExtra("LAST_TENANT_EXTRA", lastProvisionedTenant.tenantDisplay);
		}
		context.startActivity(sessionEndIntent);
	}

}
