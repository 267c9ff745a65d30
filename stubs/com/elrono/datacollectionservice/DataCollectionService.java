// Stand-in for Elrono's on-device DataCollectionService (the binder it returns): it answers the JSON-RPC calls
// the scanner client sends ("scanner.iscp" settings, "device.setEnabled") and keeps their state; a scan handed to
// scan() goes, as a notification, to the registered listeners while the imager is enabled; notice() sends them a
// notification that carries no read.
package com.elrono.datacollectionservice;

import android.os.RemoteException;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

import listener.DataCollectionListener;

public class DataCollectionService extends IDataCollectionService.Stub {
    /** ISCP settings by "device/code/field" (e.g. "dcs.scanner.imager/112/65", the imager on/off), and device states. */
    public final Map<String, Boolean> settings = new ConcurrentHashMap<>();
    final List<DataCollectionListener> listeners = new CopyOnWriteArrayList<>();

    @Override
    public void addDataCollectionListener(DataCollectionListener listener) {
        listeners.add(listener);
    }

    @Override
    public void removeDataCollectionListener(DataCollectionListener listener) {
        listeners.remove(listener);
    }

    @Override
    public String sendJsonRpc(String request) throws RemoteException {
        try {
            JSONObject rpc = new JSONObject(request);
            JSONObject params = rpc.getJSONObject("params");
            JSONObject reply = new JSONObject().put("id", rpc.getInt("id"));
            if ("scanner.iscp".equals(rpc.getString("method"))) {
                JSONArray iscp = params.getJSONArray("iscp");
                settings.put(params.getString("device") + "/" + iscp.getInt(1) + "/" + iscp.getInt(2), iscp.getInt(3) == 1);
                return reply.put("result", new JSONArray().put(81).put(0)).toString();
            }
            settings.put(params.getString("device"), params.getBoolean("state"));
            return reply.put("result", params.getBoolean("state")).toString();
        } catch (JSONException e) {
            throw new RemoteException(e.getMessage());
        }
    }

    /** A barcode read by the imager, reported to the listeners unless the imager is disabled. */
    public void scan(String data, String symbology) throws JSONException, RemoteException {
        if (Boolean.FALSE.equals(settings.get("dcs.scanner.imager/112/65"))) {
            return;
        }
        String event = new JSONObject().put("device", "dcs.scanner.imager")
                .put("barcode", new JSONObject().put("data", data).put("symbology", symbology)).toString();
        for (DataCollectionListener listener : listeners) {
            listener.onEvent(event);
        }
    }

    /** A notification without a barcode (e.g. {"device":"dcs.scanner.imager"}), reported to the listeners. */
    public void notice(String event) throws RemoteException {
        for (DataCollectionListener listener : listeners) {
            listener.onEvent(event);
        }
    }
}
