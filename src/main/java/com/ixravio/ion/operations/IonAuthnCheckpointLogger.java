package com.ixravio.ion.operations;

import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;

import com.ixravio.ion.log.Logger;
import com.ixravio.ion.provisioning.ProvisionedTenant;
import com.ixravio.ion.request.security.IonSecurityRequestHelper;
import com.ixravio.ion.security.IonApplication;
import com.ixravio.ion.session.IonAuthnSessionUtils;
import com.ixravio.ion.session.User;
import com.ixravio.ion.util.CertUtil;
import com.google.gson.JsonObject;

/**
 * Checkpoint log utility that adds user, tenant, device and session info to each event.
 */
public final class IonAuthnCheckpointLogger extends CheckpointLogger
{

    /**
     * Logs a checkpoint event
     *
     * @param context The application context, or null to use the application instance
     * @param checkpoint The checkpoint to log
     * @param userId The user ID, or null to look up the current user
     */
    public static void logCheckpoint(Context context, Checkpoint checkpoint, String userId)
    {
        if (context == null)
        {
            context = IonApplication.instance;
        }

        // for safety, let's make sure the event name isn't empty: if it is, let's provide an alternate value
        if (TextUtils.isEmpty(checkpoint.eventName))
        {
            checkpoint = new Checkpoint("UNKNOWN_EVENT_NAME", checkpoint.subEventName, checkpoint.metaData);
        }

        Intent intent = new Intent(CheckpointService.serviceAction);

        // Restrict the intent to this application's package.
        intent.setPackage(context.getPackageName());

        final JsonObject json = buildEventJson(checkpoint, context);

        // look up a user if someone is still unknown
        if (userId == null)
        {
            User user = IonAuthnSessionUtils.getCurrentUser();
            if (user != null)
            {
                userId = user.getUsername();
            }
            else
            {
                userId = "";
            }
        }
        // set the user id to the json object
        json.addProperty("UserId", userId);

        // add Tenant Id to the log event
        String tenantId = "";
        String deviceId = "";
        ProvisionedTenant tenant = IonAuthnSessionUtils.getProvisionedTenant();
        if (tenant != null)
        {
            // look up device ID when a tenant is there
            deviceId = CertUtil.getCertificateSerialNumber(tenant.prod, tenant.regionId);
            tenantId = tenant.tenantId;
        }
        json.addProperty("TenantId", tenantId);
        json.addProperty("DeviceId", deviceId);
        // add current session ID
        String sessionId = IonSecurityRequestHelper.getSessionId();
        json.addProperty("SessionId", sessionId != null ? sessionId : "");

        CheckpointService.enqueue(json);

        try
        {
            context.startService(intent);
        }
        catch (IllegalStateException ex)
        {
            Logger.d2("IonAuthnCheckpointLogger", "Service start failed, however the checkpoints are queued.");
        }
    }

    /**
     * Logs a checkpoint event
     *
     * @param context The application context
     * @param eventName The name of the event
     */
    public static void logSimpleEvent(final Context context, final String eventName)
    {
        logCheckpoint(context, new Checkpoint(eventName, null, null), null);
    }

}
