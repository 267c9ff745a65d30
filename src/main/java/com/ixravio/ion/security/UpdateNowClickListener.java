package com.ixravio.ion.security;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;

import com.ixravio.ion.apiclient.versioning.VersioningResponse;
import com.ixravio.ion.operations.IonAuthnCheckpointLogger;

/**
 * listener for when the user clicks update now
 */
public final class UpdateNowClickListener implements DialogInterface.OnClickListener {

    /**
     * The versioning response
     */
    public final VersioningResponse versioningResponse;

    /**
     * The activity we were opened from
     */
    public final IonActivity activity;

    /**
     * The version activity
     */
    public final IonActivity hostActivity;

    /**
     * Constructor
     *
     * @param versioningResponse The versioning response
     * @param activity           activity we were opened from
     * @param hostActivity       The version activity
     */
    public UpdateNowClickListener(VersioningResponse versioningResponse, IonActivity activity,
                                  IonActivity hostActivity) {
        this.versioningResponse = versioningResponse;
        this.activity = activity;
        this.hostActivity = hostActivity;
    }

    @Override
    public final void onClick(DialogInterface dialog, int which) {
        VersioningResponse versioningResponse = this.versioningResponse;
        Activity activity = this.activity;
        IonActivity hostActivity = this.hostActivity;
        Intent updateAppIntent = new Intent(Intent.ACTION_VIEW, VersionChecker.fallbackUpdateUri);
        if (versioningResponse != null) {
            if (versioningResponse.getUpdateUrl() != null) {
                PackageManager pm = activity.getPackageManager();
                updateAppIntent.setData(Uri.parse(versioningResponse.getUpdateUrl()));
                if (pm.queryIntentActivities(updateAppIntent, 0).isEmpty()) { //redirect to "store"
                    updateAppIntent.setData(VersionChecker.fallbackUpdateUri);
                }
            }
        }
        IonAuthnCheckpointLogger.logSimpleEvent(activity, "APP_VERSION_SUPPORTED_UPDATE_NOW");
        hostActivity.startActivity(updateAppIntent);
        hostActivity.finish(); //finished with this activity
    }
}
