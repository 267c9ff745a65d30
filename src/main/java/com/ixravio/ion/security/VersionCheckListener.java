package com.ixravio.ion.security;

import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.util.Log;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.ixravio.ion.apiclient.versioning.VersioningResponse;
import com.ixravio.ion.log.Logger;
import com.ixravio.ion.request.CernResponse;
import com.ixravio.ion.util.PreferenceHelperImpl;

/**
 * Listener for when we get responses from a version check.
 */
public final class VersionCheckListener implements Response.ErrorListener, Response.Listener {

    /**
     * This activity
     */
    public final IonActivity activity;

    /**
     * The listener to continue with if we didn't error or if the user clicks to continue
     */
    public final DialogInterface.OnClickListener onContinue;

    /**
     * Constructor
     *
     * @param activity   The activity that performed the check, and that we need to continue with.
     * @param onContinue The listener to continue with when the user clicks to continue.
     */
    public VersionCheckListener(IonActivity activity, DialogInterface.OnClickListener onContinue,
                                int haToGetBlocked) {
        this.activity = activity;
        this.onContinue = onContinue;
    }

    @Override
    public void onErrorResponse(VolleyError error) {
        IonActivity activity = this.activity;
        DialogInterface.OnClickListener listener1;

        listener1 = this.onContinue;
        Logger.log(Log.ERROR, "IonCommonResponseHandler", "Failed to retrieve version information",
                error);
        DialogController dialogController = activity.dialogs;
        if (dialogController != null) {
            dialogController.dismissProgressDialog();
        }

        VersionChecker
                .showUpdateRequiredDialog(activity, activity, false, null, listener1)
                .setCancelable(false);
    }

    @Override
    public void onResponse(Object cernResponse) {
        IonActivity activity = this.activity;
        DialogInterface.OnClickListener listener = this.onContinue;

        VersioningResponse response = null;

        CernResponse responseData = (CernResponse) cernResponse;
        Logger
                .d2("VersionChecker",
                        "version response: " +
                                (responseData == null ? null
                                        : (VersioningResponse) responseData.data));

        if (responseData != null) {
            response = (VersioningResponse) responseData.data;
        }

        if (response == null || response.isLatestVersion()) {
            Logger.d2("VersionChecker", "version check passed, continuing");
            DialogController dialogController = activity.dialogs;
            if (dialogController != null) {
                dialogController.dismissAll();
            }

            // remember when the version was last checked
            PreferenceHelperImpl preferenceHelper = (PreferenceHelperImpl) VersionChecker.preferenceHelper;
            SharedPreferences.Editor editor = preferenceHelper.preferences.edit();
            editor.putLong(PreferenceHelperImpl.lastVersionCheckKey, System.currentTimeMillis());
            editor.apply();

            if (listener != null) {
                listener.onClick(null, 0);
            }
        } else {
            VersionChecker
                    .showUpdateRequiredDialog(activity, activity, false,
                            response, listener);
        }
    }
}
