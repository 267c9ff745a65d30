package com.ixravio.ion.security;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.PermissionGroupInfo;
import android.content.pm.PermissionInfo;
import android.provider.Settings;
import android.view.View;
import android.widget.TextView;

import com.cernerpowerchart.inventory.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowPackageManager;

@RunWith(RobolectricTestRunner.class)
public class PermissionActivityTest {
    /** J13: a denied permission is listed by its group; Settings opens the app's details in the system settings. */
    @Test
    public void listsADeniedPermissionAndOpensSettings() {
        // Android 10 and older: the manifest's storage permission applies; the platform knows it as dangerous
        String storage = Manifest.permission.WRITE_EXTERNAL_STORAGE;
        ShadowPackageManager packages = shadowOf(RuntimeEnvironment.getApplication().getPackageManager());
        packages.getInternalMutablePackageInfo(RuntimeEnvironment.getApplication().getPackageName())
                .requestedPermissions = new String[] {storage};
        PermissionInfo permission = new PermissionInfo();
        permission.name = storage;
        permission.protectionLevel = PermissionInfo.PROTECTION_DANGEROUS;
        // Registered as dangerous, so the screen treats it as a runtime permission to request.
        packages.addPermissionInfo(permission);
        PermissionGroupInfo group = new PermissionGroupInfo();
        group.name = Manifest.permission_group.STORAGE;
        group.nonLocalizedLabel = "Storage";
        group.icon = android.R.drawable.ic_menu_save;
        // The screen lists the permission under this group's label, "Storage".
        packages.addPermissionGroupInfo(group);

        PermissionActivity screen = Robolectric.buildActivity(PermissionActivity.class).setup().get();
        // The screen requests the permission as soon as it is set up.
        assertArrayEquals(new String[] {storage}, shadowOf(screen).getLastRequestedPermission().requestedPermissions);
        // The denial is delivered directly, since no system dialog runs under Robolectric.
        screen.onRequestPermissionsResult(0, new String[] {storage}, new int[] {PackageManager.PERMISSION_DENIED});

        assertEquals("Storage", ((TextView) screen.viewHolder.permissionList.getChildAt(0)).getText().toString());
        assertEquals("Inventory needs the permission above. Turn it on in Settings.",
                ((TextView) screen.findViewById(R.id.permissionExplanation)).getText().toString());
        View settings = screen.findViewById(R.id.settingsButton);
        assertEquals(View.VISIBLE, settings.getVisibility());
        settings.performClick();
        Intent opened = shadowOf(screen).getNextStartedActivity();
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, opened.getAction());
        // The settings page is addressed by the app's own package URI.
        assertEquals("package:com.cernerpowerchart.inventory", opened.getDataString());
    }
}
