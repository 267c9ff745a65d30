package com.ixravio.ion.operations;

import android.content.Context;
import android.content.Intent;

import com.ixravio.ion.log.Logger;
import com.ixravio.ion.provisioning.ProvisionedTenant;
import com.ixravio.ion.request.security.IonSecurityRequestHelper;
import com.ixravio.ion.security.IonApplication;
import com.ixravio.ion.session.IonAuthnSessionUtils;
import com.ixravio.ion.session.User;
import com.ixravio.ion.util.CertUtil;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.newrelic.agent.android.instrumentation.GsonInstrumentation;
import com.newrelic.agent.android.instrumentation.Instrumented;

/**
 * RemoteErrorLog that adds user, tenant, device and session info to the error report.
 */
@Instrumented
public class IonAuthnRemoteErrorLog extends RemoteErrorLog {

    /**
     * Used to convert objects to json.
     */
    public final Gson prettyGson;

    public IonAuthnRemoteErrorLog()
    {
        // Pretty printing with HTML escaping off keeps characters such as < > & = literal in the
        // stored report.
        GsonBuilder builder = new GsonBuilder();
        builder.setPrettyPrinting();
        builder.disableHtmlEscaping();
        this.prettyGson = builder.create();
    }

    @Override
    public JsonArray createReport(Context context, String tag, Thread thread, Throwable throwable,
            boolean isUncaught)
    {
        Logger.i("IonAuthnRemoteErrorLog", "createReport");

        // The parent report must hold an inner array whose first element is an object. Only that
        // first event gets the user, tenant and session fields.
        JsonArray json = super.createReport(context, tag, thread, throwable, isUncaught);

        // Logging has three layers, In array -> In array -> In object
        // [[{},{},{},{}]]
        JsonObject event = json.get(0).getAsJsonArray().get(0).getAsJsonObject();

        // Inject User Info.
        User user = IonAuthnSessionUtils.getCurrentUser();
        // A missing user, tenant or session becomes an empty string, so every added field is
        // always a string.
        String userName = (user != null) ? user.getUsername() : "";
        event.addProperty("UserId", userName);
        // inject tenant Info
        String tenantId = "";
        String deviceCertId = "";
        String regionId = "";
        ProvisionedTenant tenant = IonAuthnSessionUtils.getProvisionedTenant();
        // Without a provisioned tenant, TenantId, DeviceId and RegionId all stay empty.
        if (tenant != null)
        {
            tenantId = tenant.tenantId;
            // DeviceId is the certificate serial number for the tenant's prod flag and region.
            deviceCertId = CertUtil.getCertificateSerialNumber(tenant.prod, tenant.regionId);
            regionId = tenant.regionId;
        }
        event.addProperty("TenantId", tenantId);
        event.addProperty("DeviceId", deviceCertId);
        event.addProperty("RegionId", regionId);
        // and finally inject current session ID (can be null)
        String sessionId = IonSecurityRequestHelper.getSessionId();
        event.addProperty("SessionId", sessionId != null ? sessionId : "");

        return json;
    }

    @Override
    public void sendReport(Context context, JsonArray report)
    {
        Logger.i("IonAuthnRemoteErrorLog", "reportData start");

        // The service is started even when nothing was stored. The extra is "appId;sessionId", and
        // a null session id yields the text "null".
        Intent intent = new Intent(ReportingService.serviceAction);

        // Don't bother storing anything if there's no logs to flush.
        if ((report != null) && (report.size() != 0))
        {
            // prettyGson is set once in the constructor and is a Gson, so this always serializes
            // through GsonInstrumentation.toJson.
            ReportingService.storeReport(context, !(prettyGson instanceof Gson) ? prettyGson.toJson(report) : GsonInstrumentation.toJson(prettyGson, report));
        }

        // stash the app ID and session ID into the intent
        intent.putExtra(ReportingService.appSessionExtra, IonApplication.instance.getAppId() + ";" + IonSecurityRequestHelper.getSessionId());

        // Restrict the intent to this application's package.
        intent.setPackage(context.getPackageName());

        try
        {
            // A failed background start is only logged, and any report stored above stays stored.
            context.startService(intent);
        }
        catch (IllegalStateException ex)
        {
            // This fails because we called this from a backgrounded context.
            Logger.d2("IonAuthnRemoteErrorLog", "Reporting service called from backgrounded app.");
        }

        Logger.i("IonAuthnRemoteErrorLog", "reportData finish");
    }
}
