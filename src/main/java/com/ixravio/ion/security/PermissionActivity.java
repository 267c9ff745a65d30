/*
 * Requests the permissions that PermissionUtils.getMissingPermissions returns as soon as the
 * activity is created, then lists the ones the user did not grant, grouped by platform permission
 * group with each group's label and icon. onCreate inflates the layout, builds the ViewHolder and
 * makes the request, and the platform then calls onRequestPermissionsResult. That callback turns
 * each denied permission into a group label and icon through PERMISSION_GROUPS and the
 * PackageManager. It then either finishes the activity when nothing is left to show, or fills the
 * list, the explanation and the settings button. buttonState is carried across activity recreation
 * through the saved instance Bundle.
 */
package com.ixravio.ion.security;

import android.Manifest;
import android.content.pm.PackageManager;
import android.content.pm.PermissionGroupInfo;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.DrawableRes;
import androidx.appcompat.app.ActionBar;
import androidx.core.content.ContextCompat;

import com.ixravio.ion.log.Logger;
import com.ixravio.ion.util.PermissionUtils;
import com.cernerpowerchart.inventory.R;

import java.util.HashMap;
import java.util.Map;

import app.ui.click.ScreenButtonClickListener;

/**
 *  This activity shows the app's permissions that are set to 'deny'.
 */
public class PermissionActivity extends IonActivity {
    /**
     * Bundle key under which buttonState is saved and restored.
     */
    private static final String BTN_STATE_KEY = "buttonStateKey";

    /**
     * Double-brace initialization creates an anonymous HashMap subclass, hence the serial warning
     * suppression; the map sends each permission name to its group name, and many permissions
     * share one group.
     */
    @SuppressWarnings("serial")
    public static final HashMap<String, String> PERMISSION_GROUPS = new HashMap<String, String>() {
        {
            put(Manifest.permission.READ_CONTACTS, Manifest.permission_group.CONTACTS);
            put(Manifest.permission.WRITE_CONTACTS, Manifest.permission_group.CONTACTS);
            put(Manifest.permission.READ_CALENDAR, Manifest.permission_group.CALENDAR);
            put(Manifest.permission.WRITE_CALENDAR, Manifest.permission_group.CALENDAR);
            put(Manifest.permission.SEND_SMS, Manifest.permission_group.SMS);
            put(Manifest.permission.RECEIVE_SMS, Manifest.permission_group.SMS);
            put(Manifest.permission.READ_SMS, Manifest.permission_group.SMS);
            put(Manifest.permission.RECEIVE_WAP_PUSH, Manifest.permission_group.SMS);
            put(Manifest.permission.RECEIVE_MMS, Manifest.permission_group.SMS);
            put("android.permission.READ_CELL_BROADCASTS", Manifest.permission_group.SMS);
            put(Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission_group.STORAGE);
            put(Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission_group.STORAGE);
            put(Manifest.permission.ACCESS_MEDIA_LOCATION, Manifest.permission_group.STORAGE);
            put(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission_group.LOCATION);
            put(Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission_group.LOCATION);
            put(Manifest.permission.ACCESS_BACKGROUND_LOCATION, Manifest.permission_group.LOCATION);
            put(Manifest.permission.READ_CALL_LOG, Manifest.permission_group.CALL_LOG);
            put(Manifest.permission.WRITE_CALL_LOG, Manifest.permission_group.CALL_LOG);
            put(Manifest.permission.PROCESS_OUTGOING_CALLS, Manifest.permission_group.CALL_LOG);
            put(Manifest.permission.READ_PHONE_STATE, Manifest.permission_group.PHONE);
            put(Manifest.permission.READ_PHONE_NUMBERS, Manifest.permission_group.PHONE);
            put(Manifest.permission.CALL_PHONE, Manifest.permission_group.PHONE);
            put(Manifest.permission.ADD_VOICEMAIL, Manifest.permission_group.PHONE);
            put(Manifest.permission.USE_SIP, Manifest.permission_group.PHONE);
            put(Manifest.permission.ANSWER_PHONE_CALLS, Manifest.permission_group.PHONE);
            put(Manifest.permission.ACCEPT_HANDOVER, Manifest.permission_group.PHONE);
            put(Manifest.permission.RECORD_AUDIO, Manifest.permission_group.MICROPHONE);
            put(Manifest.permission.ACTIVITY_RECOGNITION, Manifest.permission_group.ACTIVITY_RECOGNITION);
            put(Manifest.permission.CAMERA, Manifest.permission_group.CAMERA);
            put(Manifest.permission.BODY_SENSORS, Manifest.permission_group.SENSORS);
            put(Manifest.permission.GET_ACCOUNTS, Manifest.permission_group.STORAGE);
        }
    };
    /**
     * Set in onCreate before permissions are requested, so it exists by the time
     * onRequestPermissionsResult reads it.
     */
    public transient ViewHolder viewHolder;
    public boolean buttonState;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.permissions_screen);
        // ViewHolder throws IllegalArgumentException if the layout lacks any required view, which
        // stops onCreate here.
        viewHolder = new ViewHolder(findViewById(android.R.id.content));
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setTitle(R.string.permissions_title);
        }
        // The request code 0 is not checked in onRequestPermissionsResult, which handles every
        // result the same way.
        requestPermissions(PermissionUtils.getMissingPermissions(this).toArray(new String[0]), 0);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        final PackageManager packageManager = getPackageManager();
        // Keyed by group label, so denied permissions in the same group collapse into one row; for
        // example, denying both READ_SMS and SEND_SMS yields a single SMS entry. The value is the
        // group's icon resource id.
        final HashMap<String, Integer> permissionLabels = new HashMap<>();
        for (int i = 0; i < permissions.length; i++) {
            // grantResults is indexed in step with permissions, so entry i is the result for
            // permissions[i].
            if (grantResults[i] != PackageManager.PERMISSION_GRANTED) {
                try {
                    // The returned info is discarded; the call only makes unknown permission names
                    // throw NameNotFoundException, so they are skipped before any group lookup.
                    packageManager.getPermissionInfo(permissions[i], PackageManager.GET_META_DATA);
                    String permissionGroup = PERMISSION_GROUPS.get(permissions[i]);
                    // A permission missing from PERMISSION_GROUPS gets an empty group name instead
                    // of null for the group lookup.
                    if (permissionGroup == null) {
                        permissionGroup = "";
                    }
                    final PermissionGroupInfo permissionGroupInfo = packageManager.getPermissionGroupInfo(
                            permissionGroup, PackageManager.GET_META_DATA);
                    // A later permission with the same label overwrites the earlier entry, which
                    // keeps the map at one entry per group.
                    permissionLabels.put((String) permissionGroupInfo.loadLabel(packageManager),
                            permissionGroupInfo.icon);
                } catch ( PackageManager.NameNotFoundException | IllegalArgumentException e) {
                    // A failure only drops this one permission, and the loop goes on with the
                    // rest.
                    Logger.d("PermissionActivity",
                            "Permission name was not found or an error occurred retrieving the permission or group");
                }
            }
        }

        // With no denied group left to show, both views are hidden and the activity closes.
        if (permissionLabels.isEmpty()) {
            viewHolder.container.setVisibility(View.GONE);
            viewHolder.settingsButton.setVisibility(View.GONE);
            this.finish();
        } else {
            // Clears rows from any earlier callback so groups are not listed twice.
            viewHolder.permissionList.removeAllViews();
            for (Map.Entry<String, Integer> entry : permissionLabels.entrySet()) {
                TextView permissionView = new TextView(this);
                @DrawableRes int icon = entry.getValue();
                Drawable drawable = ContextCompat.getDrawable(this, icon);
                // If the icon cannot be loaded, the tint is skipped and the row shows text with no
                // drawable.
                if (drawable != null) {
                    drawable.setTint(ContextCompat.getColor(this, R.color.ContentActive));
                }
                permissionView.setCompoundDrawablesRelativeWithIntrinsicBounds(drawable, null, null, null);
                // setCompoundDrawablePadding takes pixels, so this gap does not scale with screen
                // density.
                permissionView.setCompoundDrawablePadding(16);
                permissionView.setGravity(Gravity.CENTER_VERTICAL);
                permissionView.setText(entry.getKey());
                viewHolder.permissionList.addView(permissionView);
            }
            CharSequence appName = packageManager.getApplicationLabel(this.getApplicationInfo());
            // The count chooses the plural form and is also a format argument next to the app
            // name; for example, two denied groups select the form for 2 and pass 2 as the number.
            String explanation = getResources().getQuantityString(R.plurals.permissions_explanation,
                    permissionLabels.size(), appName, permissionLabels.size());
            viewHolder.explanation.setText(explanation);
            viewHolder.container.setVisibility(View.VISIBLE);
            viewHolder.settingsButton.setVisibility(View.VISIBLE);
            // The listener is set only when there is something to show, after the list and
            // explanation are filled.
            viewHolder.settingsButton.setOnClickListener(new ScreenButtonClickListener(this));
        }
    }

    @Override
    public void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
        // The platform calls this only when a saved Bundle exists, so savedInstanceState is
        // non-null here.
        buttonState = savedInstanceState.getBoolean(BTN_STATE_KEY);
    }

    @Override
    public void onSaveInstanceState(Bundle saveButtonState) {
        // The flag is written into the same Bundle that super then saves, so
        // onRestoreInstanceState reads it back after recreation.
        saveButtonState.putBoolean(BTN_STATE_KEY, buttonState);
        super.onSaveInstanceState(saveButtonState);
    }

    public static class ViewHolder {
        public FrameLayout container;
        public TextView header;
        public LinearLayout permissionList;
        public TextView explanation;
        public Button settingsButton;

        /**
         * Looks up all five views under the given root and fails fast if any is absent, so callers
         * can use the fields without null checks.
         */
        public ViewHolder(View root) {
            container = root.findViewById(R.id.permission_container);
            header = root.findViewById(R.id.permissionHeader);
            permissionList = root.findViewById(R.id.permissionList);
            explanation = root.findViewById(R.id.permissionExplanation);
            settingsButton = root.findViewById(R.id.settingsButton);
            if (container == null || header == null || permissionList == null
                    || explanation == null || settingsButton == null) {
                throw new IllegalArgumentException("Not all views could be found");
            }
        }
    }
}
