/*
 * Shows the inventory web page at the "/supplychain/inventory" URL component and forwards device
 * events to it as JavaScript notification messages. After authentication it registers itself in
 * ScanTargetHolder, binds the scanning service through ScanManager's shared connection and
 * attaches a keyboard-visibility listener to the drawer layout. Scans arrive through
 * onBarcodeScanned and actions through handleAction; both build a JsonObject and pass it to
 * sendNotification.
 */
package com.ixravio.supplychain.inventory;

import android.content.Intent;
import android.view.View;

import com.ixravio.android.orion.NavBarActivity;
import com.ixravio.ion.webview.JSMessage;
import com.ixravio.scanning.datamodel.Barcode;
import com.ixravio.scanning.service.ScanningService;
import com.cernerpowerchart.inventory.R;
import com.google.gson.JsonObject;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

import scanning.ScanListener;
import scanning.ScanManager;
import scanning.ScanTargetHolder;
import scanning.SoftKeyboardListener;

/**
 * The inventory web app's screen: scans from the scanning service and the soft keyboard's state are
 * reported to the page.
 */
public class MainActivity extends NavBarActivity implements ScanListener {

    @Override
    public List<String> navigationItems() {
        return new ArrayList<>();
    }

    @Override
    public String primaryUrlComponent() {
        return "/supplychain/inventory";
    }

    @Override
    public void onAuthnCreate() {
        super.onAuthnCreate();
        // Weak references let the holder reach this activity without keeping it alive after it is
        // destroyed.
        ScanTargetHolder.getInstance().activityRef = new WeakReference<>(this);
        ScanTargetHolder.getInstance().scanListenerRef = new WeakReference<ScanListener>(this);
        bindService(new Intent(this, ScanningService.class), ScanManager.serviceConnection, BIND_AUTO_CREATE);

        View rootView = findViewById(R.id.drawer_layout);
        // The listener reports only changes, when the hidden screen height crosses a sixth of the
        // root view's height.
        rootView.getViewTreeObserver().addOnGlobalLayoutListener(
                new KeyboardVisibilityListener(rootView, new SoftKeyboardListener(this)));
    }

    @Override
    public void onDestroy() {
        // Releases the scan binding before the superclass tears the activity down.
        ScanManager.release(this);
        super.onDestroy();
    }

    @Override
    public void onBarcodeScanned(Barcode barcode) {
        // A scan becomes metadata of the form {"barcode": data, "format": format}.
        JsonObject scan = new JsonObject();
        scan.addProperty("barcode", barcode.getBarcodeData());
        scan.addProperty("format", barcode.getBarcodeFormat());
        sendNotification(scan);
    }

    @Override
    public Class<?> getAcceptanceType() {
        return MainActivity.class;
    }

    public void handleAction(ActionType actionType, String value) {
        JsonObject action = new JsonObject();
        // The enum constant's name is sent, e.g. "SOFT_KEYBOARD_UP".
        action.addProperty("action", actionType.name());
        action.addProperty("value", value);
        sendNotification(action);
    }

    public void sendNotification(JsonObject metaData) {
        JSMessage message = new JSMessage();
        message.setMessageType("notification");
        message.setMetaData(metaData);
        // Notifications sent before the web view exists are dropped.
        if (mainWebView != null) {
            mainWebView.sendJsMessage(message);
        }
    }
}
