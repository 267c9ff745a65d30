package com.ixravio.ion.security;

import android.content.DialogInterface;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.ixravio.ion.apiclient.provisioning.ProvisioningDialogListener;
import com.ixravio.ion.apiclient.versioning.VersioningResponse;
import com.ixravio.ion.request.CernResponse;
import com.ixravio.ion.request.CernVolley;
import com.ixravio.ion.util.RequestHelper;

/**
 * Listener for when we get responses from a version check.
 */
public final class VersionCheckErrorListener implements Response.Listener, Response.ErrorListener {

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
    public VersionCheckErrorListener(IonActivity activity, DialogInterface.OnClickListener onContinue,
                                     int haToGetBlocked) {
        this.activity = activity;
        this.onContinue = onContinue;

    }

    @Override
    public void onErrorResponse(VolleyError error) {
        IonActivity activity = this.activity;
        DialogInterface.OnClickListener listener;

        listener = this.onContinue;

        CernVolley.logVolleyError("error checking version", error);
        MultiActionClickListener onClickListener = new MultiActionClickListener(activity, listener);
        DialogController dialogController = activity.dialogs;
        ProvisioningDialogListener closeActivityListener = new ProvisioningDialogListener(activity, 6);

        if (!RequestHelper.hasNoNetworkResponse(error)) {
            dialogController.createServerErrorDialog(closeActivityListener, onClickListener,
                    null);
        } else {
            dialogController.createNetworkErrorDialogWithDismiss(closeActivityListener,
                    onClickListener, null);
        }
    }

    @Override
    public void onResponse(Object object) {
        IonActivity activity = this.activity;
        DialogInterface.OnClickListener listener;

        listener = this.onContinue;

        CernResponse response = (CernResponse) object;

        IonCommonResponseHandler.NetworkStateReceiver networkStateReceiver =
                IonCommonResponseHandler.networkStateReceiver;
        DialogController dialogController = activity.dialogs;
        if (dialogController != null) {
            dialogController.dismissProgressDialog();
        }

        VersionChecker.showUpdateRequiredDialog(activity, activity, false,
                (VersioningResponse) response.data, listener)
                .setCancelable(false);
    }
}
