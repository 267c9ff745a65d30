package com.ixravio.ion.security;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.os.Bundle;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.android.volley.RequestQueue;
import com.ixravio.ion.app.BuildSettings;
import com.ixravio.ion.operations.IonExceptionReporter;
import com.ixravio.ion.util.Encryption;
import com.ixravio.ion.util.EncryptionException;
import com.ixravio.ion.util.EncryptionHelper;
import com.google.gson.JsonObject;

import java.lang.ref.WeakReference;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Base Application of the ION apps: build settings, request queue, encryption, crash reporting and
 * the tracking of the current activity.
 */
public abstract class IonApplication extends Application {
	public static IonApplication instance;

	public BuildSettings settings;
	public boolean debugEnabled;
	public boolean skipBaseUrlValidation;
	public boolean reserved;
	public boolean broadcastsEnabled = true;
	public RequestQueue requestQueue;
	public Encryption encryption;
	public WeakReference<Activity> currentActivityRef;
	public IonExceptionReporter exceptionReporter;
	/**
	 * Starts true, as no activity has started yet.
	 */
	public final AtomicBoolean appInBackground = new AtomicBoolean(true);

	public static IonApplication getInstance() {
		return instance;
	}

	@Override
	public void onCreate() {
		super.onCreate();
		// Set before everything below, so code reached from it and from initialize() can already
		// read IonApplication.instance.
		instance = this;
		settings = new BuildSettings(this);
		// Any value other than "true" (ignoring case), including null, leaves debug off.
		debugEnabled = Boolean.parseBoolean(settings.getStringValue("enableDebugSettings"));
		exceptionReporter = new IonExceptionReporter(this);
		// Installed before the lifecycle callbacks and initialize(), so crashes there are reported
		// too.
		Thread.setDefaultUncaughtExceptionHandler(exceptionReporter);
		registerActivityLifecycleCallbacks(createLifecycleCallbacks());
		initialize();
	}

	public abstract String getAppId();

	public abstract JsonObject newJsonObject();

	public abstract RequestQueue getRequestQueue();

	public abstract IonActivityLifecycleCallbacks createLifecycleCallbacks();

	public void initialize() {
	}

	public void reset() {
		currentActivityRef = null;
		requestQueue = null;
		encryption = null;
	}

	/**
	 * Synchronized so concurrent first calls build a single Encryption; after reset() the next
	 * call builds a new one from the package's seed.
	 */
	public synchronized Encryption getEncryption() throws EncryptionException {
		if (encryption == null) {
			encryption = new Encryption(EncryptionHelper.getOrCreateSeed(getPackageName(), this).toCharArray());
		}
		return encryption;
	}

	public Activity getCurrentActivity() {
		// Null when no activity is tracked or the activity has been garbage collected.
		return currentActivityRef != null ? currentActivityRef.get() : null;
	}

	/**
	 * Keeps the current activity and tells the app, through a local broadcast, when it goes to the
	 * background (no activity started) or comes back.
	 */
	public static class IonActivityLifecycleCallbacks implements ActivityLifecycleCallbacks {
		public final IonApplication application;
		/**
		 * Started minus stopped activities; the app counts as in background only while this is
		 * zero.
		 */
		public int startedActivities;

		public IonActivityLifecycleCallbacks(IonApplication application) {
			this.application = application;
		}

		@Override
		public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
			application.currentActivityRef = new WeakReference<>(activity);
		}

		@Override
		public void onActivityStarted(Activity activity) {
			// Post-increment: only the 0 to 1 transition reports the app in the foreground.
			if (startedActivities++ == 0) {
				setInBackground(false);
			}
		}

		@Override
		public void onActivityResumed(Activity activity) {
			application.currentActivityRef = new WeakReference<>(activity);
		}

		@Override
		public void onActivityPaused(Activity activity) {
		}

		@Override
		public void onActivityStopped(Activity activity) {
			// Only the 1 to 0 transition reports the app in the background.
			if (--startedActivities == 0) {
				setInBackground(true);
			}
		}

		@Override
		public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
		}

		@Override
		public void onActivityDestroyed(Activity activity) {
			// Clears the reference only if it still points at this activity, so a newer activity
			// stays tracked.
			if (application.getCurrentActivity() == activity) {
				application.currentActivityRef = null;
			}
		}

		public void setInBackground(boolean inBackground) {
			application.appInBackground.set(inBackground);
			Intent intent = new Intent("com.ixravio.ion.security.action.APP_IN_BACKGROUND");
			intent.putExtra("com.ixravio.ion.security.background.extra.IS_APP_IN_BACKGROUND", inBackground);
			LocalBroadcastManager.getInstance(application).sendBroadcast(intent);
		}
	}
}
