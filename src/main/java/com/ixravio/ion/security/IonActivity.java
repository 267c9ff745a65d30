package com.ixravio.ion.security;

import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.WindowManager;

import androidx.appcompat.app.AppCompatActivity;

import com.android.volley.RequestQueue;
import com.ixravio.ion.request.CernRequest;
import com.ixravio.ion.request.security.IonRequestContext;
import com.ixravio.ion.util.RequestHelper;

import java.lang.reflect.Field;
import java.util.UUID;

/**
 * Base activity of the ION apps: dialogs, requests tagged with the activity, splash, secure window.
 */
public class IonActivity extends AppCompatActivity implements IonRequestContext {
	public static IonActivity currentIONBaseActivity;
	public static boolean allowInsecureWindowCapability;

	public DialogController dialogs;
	public final String requestTag = getClass().getCanonicalName() + UUID.randomUUID();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		dialogs = new DialogController(this);
	}

	@Override
	public void onResume() {
		super.onResume();
		currentIONBaseActivity = this;
		enableSecureWindow();
	}

	@Override
	protected void onPause() {
		super.onPause();
		if (currentIONBaseActivity == this) {
			currentIONBaseActivity = null;
		}
	}

	@Override
	protected void onDestroy() {
		dialogs.dismissAll();
		RequestHelper.cancelRequestsByTag(requestTag);
		RequestQueue requestQueue = IonApplication.instance.getRequestQueue();
		if (requestQueue != null) {
			requestQueue.cancelAll(requestTag);
		}
		super.onDestroy();
	}

	@Override
	public <T, S extends CernRequest<T>> S addRequest(S request) {
		request.setTag(requestTag);
		RequestQueue requestQueue = IonApplication.instance.getRequestQueue();
		if (requestQueue != null) {
			requestQueue.add(request);
		}
		return request;
	}

	@Override
	public Context getIonContext() {
		return this;
	}

	/**
	 * Hides the content behind the splash (the window background).
	 */
	public void showSplash() {
		findViewById(android.R.id.content).setVisibility(View.INVISIBLE);
	}

	public void hideSplash() {
		findViewById(android.R.id.content).setVisibility(View.VISIBLE);
	}

	/**
	 * Shows the overflow menu in the action bar even on devices with a menu key.
	 */
	public void forceOverflowMenu() {
		try {
			Field menuKeyField = ViewConfiguration.class.getDeclaredField("sHasPermanentMenuKey");
			menuKeyField.setAccessible(true);
			menuKeyField.setBoolean(ViewConfiguration.get(this), false);
		} catch (Exception e) {
			// the device shows its overflow menu its own way
		}
	}

	/**
	 * Prevents screen capture when the build settings ask for it and the session does not allow it.
	 */
	public void enableSecureWindow() {
		if (Boolean.parseBoolean(IonApplication.instance.settings.getStringValue("secureWindow"))
				&& !allowInsecureWindowCapability) {
			getWindow().addFlags(WindowManager.LayoutParams.FLAG_SECURE);
		} else {
			getWindow().clearFlags(WindowManager.LayoutParams.FLAG_SECURE);
		}
	}
}
