/*
 * Decides whether the installed app version must be checked against the Versioning API, and shows
 * the update prompt that follows. checkVersion skips the network call when a stored check time is
 * under a day old and resumes the caller's continuation at once. Otherwise it hands listeners to
 * requestVersionInfo, which queues an uncached GET for the current version name.
 * showUpdateRequiredDialog turns a response into either a soft reminder with a Later button or a
 * hard block. A lazily created, class-locked preference helper is shared across calls, and the
 * static initializer needs a configured fallback update URL before any member can be used.
 */
package com.ixravio.ion.security;

import android.content.Context;
import android.content.DialogInterface;
import android.net.Uri;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.annotation.UiThread;
import androidx.appcompat.app.AlertDialog;

import com.android.volley.Request;
import com.android.volley.Response;
import com.ixravio.ion.apiclient.versioning.VersioningResponse;
import com.ixravio.ion.app.AppUtils;
import com.ixravio.ion.app.BuildSettings;
import com.ixravio.ion.log.Logger;
import com.ixravio.ion.operations.IonAuthnCheckpointLogger;
import com.ixravio.ion.provisioning.ProvisionedTenant;
import com.ixravio.ion.request.CernJsonRequest;
import com.ixravio.ion.request.CernResponse;
import com.ixravio.ion.request.security.IonSecurityRequestHelper;
import com.ixravio.ion.session.IonAuthnSessionUtils;
import com.ixravio.ion.util.PreferenceHelper;
import com.ixravio.ion.util.PreferenceHelperImpl;
import com.cernerpowerchart.inventory.R;

/**
 * Helper class that invokes Ion's Versioning API to see if the currently installed version
 * of the app is still supported. If not, the user is prompted to update the app.
 */
public final class VersionChecker
{
    private static final String TAG = "VersionChecker";

    public static final Uri fallbackUpdateUri;

    /**
     * Runs once at class load and reads through IonApplication.instance, so the application must
     * exist first. A missing setting throws here, which makes loading this class fail.
     */
    static
    {
        String fallbackUpdateUrl = new BuildSettings(IonApplication.instance).getStringValue("fallbackUpdateUrl");
        if(fallbackUpdateUrl == null)
        {
            throw new IllegalArgumentException("fallbackUpdateUrl must be configured in assets/buildsettings.json");
        }
        fallbackUpdateUri = Uri.parse(fallbackUpdateUrl);
    }

    /**
     * Performs a GET on the Versioning API to see if the installed version is not supported,
     * unless the version was already checked within the last day.
     */
    public static void checkVersion(@NonNull IonActivity activity, @NonNull DialogInterface.OnClickListener onClickListener)
    {
        Logger.d2(TAG, "checkVersion");

        // The -1 default marks that no check time has been stored.
        long lastVersionCheckTime = ((PreferenceHelperImpl) getPreferenceHelper(activity)).preferences.getLong(PreferenceHelperImpl.lastVersionCheckKey, -1L);
        // a check within the last day is still considered valid
        boolean validatedAppVersionRecently = lastVersionCheckTime != -1L && lastVersionCheckTime > System.currentTimeMillis() - 86400000L;
        // 86400000 ms is 24 hours. For example, with now at 100,000,000 the threshold is
        // 13,600,000, so a stored 20,000,000 counts as recent and the request is skipped.
        if(validatedAppVersionRecently)
        {
            Logger.d2(TAG,"already checked version recently, continuing without check");
            // The continuation is invoked directly with a null dialog and button 0, so the caller
            // proceeds as though a prompt had been dismissed.
            onClickListener.onClick(null, 0);
            return;
        }

        // Both listeners keep the activity and the continuation so that a reply or an error can
        // resume the same flow.
        Response.Listener<CernResponse<VersioningResponse>> listener = new VersionCheckListener(activity, onClickListener, 1);
        Response.ErrorListener errorListener = new VersionCheckErrorListener(activity, onClickListener, 1);

        Logger.d2(TAG, "performing version check");
        activity.dialogs.getProgressDialog();
        // On false nothing was queued and neither listener will ever fire, so control moves to the
        // home screen instead.
        if(!requestVersionInfo(listener, errorListener))
        {
            IonAuthnHelper.launchHomeScreen(IonApplication.instance.getBaseContext(), false);
        }
    }

    /**
     * Requests the version info of the installed version. Returns false if no provisioned tenant is available.
     */
    public static Boolean requestVersionInfo(@NonNull Response.Listener<CernResponse<VersioningResponse>> listener, @NonNull Response.ErrorListener errorListener)
    {
        IonApplication ionApplication = IonApplication.instance;
        // The version name becomes the last path segment, e.g.
        // "<region>/application/versions/5.2".
        String versionName = AppUtils.getVersionName(ionApplication.getApplicationContext());

        ProvisionedTenant provisionedTenant = IonAuthnSessionUtils.getProvisionedTenantFromWorkflow();
        if(provisionedTenant == null)
        {
            Logger.d2(TAG, "ProvisionedTenant was null, could not get version");
            return false;
        }

        String url = String.format("%s/application/versions/%s", IonSecurityRequestHelper.getRegionUrl(provisionedTenant.prod, provisionedTenant.regionId), versionName);
        // A GET with a null body whose JSON reply is parsed into VersioningResponse.
        Request<?> request = new CernJsonRequest<>(Request.Method.GET, url, listener, errorListener, null, VersioningResponse.class, ionApplication.getApplicationContext());
        Logger.d2(TAG, "getVersionInfo calling GET on " + url);
        // Caching is off so each check reaches the server instead of reusing an earlier answer.
        request.setShouldCache(false);
        // Queuing is asynchronous: true means the request was sent, not that it succeeded.
        ionApplication.getRequestQueue().add(request);
        return true;
    }

    /**
     * Public and static, so a value assigned here before the first check is used instead of a new
     * one. checkVersion casts it, so it must be a PreferenceHelperImpl.
     */
    public static PreferenceHelper preferenceHelper;

    private static PreferenceHelper getPreferenceHelper(@NonNull Context context)
    {
        // Locking on the class lets concurrent first callers create only one helper, which keeps
        // the first caller's context.
        synchronized (VersionChecker.class) {
            if (preferenceHelper == null) {
                preferenceHelper = new PreferenceHelperImpl(context);
            }
            return preferenceHelper;
        }
    }

    @UiThread
    public static AlertDialog showUpdateRequiredDialog(@NonNull IonActivity activity, @Nullable IonActivity activityToFinish, boolean loginInProgress, @Nullable VersioningResponse response, @NonNull DialogInterface.OnClickListener onClickListener)
    {
        Logger.d2(TAG, "showUpdateRequiredDialog");
        String title = activity.getString(R.string.version_expired_title);
        String message;
        String negativeButtonText = null;

        // If the response includes how many days are left before the version expires, show a reminder with that count and a "Later" option. Otherwise show the hard-block "you must update"
        if(response != null && response.getDaysTillExpired() > 0)
        {
            // The Later button exists only in this branch. In the hard-block case the negative
            // label stays null.
            negativeButtonText = activity.getString(R.string.version_later_button_label);
            // The day count is passed both to choose the plural form and as its format argument.
            // loginInProgress selects the wording for unsaved work.
            message = loginInProgress ? activity.getResources().getQuantityString(R.plurals.version_expiring_body_unsaved, response.getDaysTillExpired(), response.getDaysTillExpired()) : activity.getResources().getQuantityString(R.plurals.version_expiring_body, response.getDaysTillExpired(), response.getDaysTillExpired());
            IonAuthnCheckpointLogger.logSimpleEvent(activity, "APP_VERSION_SUPPORTED_ALERT_DISPLAYED");
        }
        else
        {
            message = loginInProgress ? activity.getString(R.string.version_expired_body_unsaved) : activity.getString(R.string.version_expired_body);
            IonAuthnCheckpointLogger.logSimpleEvent(activity, "APP_VERSION_EXPIRED_ALERT_DISPLAYED");
        }

        String positiveButtonText = activity.getString(R.string.version_update_button_label);

        // The response may be null here, in the hard-block case.
        UpdateNowClickListener listener = new UpdateNowClickListener(response, activity, activityToFinish);
        // Dismissing the dialog is routed through this wrapper so the caller's continuation still
        // runs.
        MultiStepClickListener cancelListener = new MultiStepClickListener(onClickListener,activity);

        return activity.dialogs.createAlertDialogWithButtons(title, message, negativeButtonText, cancelListener, positiveButtonText, listener, null, null);
    }
}
