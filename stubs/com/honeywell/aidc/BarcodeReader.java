// Stand-in for the Honeywell AIDC SDK's BarcodeReader, under the obfuscated names HoneywellSetup calls:
// b() = claim, a(listener) = addBarcodeListener, f() = release, c() = close. It keeps the properties set on it;
// scan() hands a read to the listeners of every claimed reader whose trigger is not disabled.
package com.honeywell.aidc;

import aidc.BarcodeFailureEvent;
import aidc.BarcodeReadEvent;

import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

public final class BarcodeReader {
    /** Readers created and not closed. */
    public static final List<BarcodeReader> readers = new CopyOnWriteArrayList<>();

    public final Map<String, Object> properties = new ConcurrentHashMap<>();
    private final List<BarcodeListener> listeners = new CopyOnWriteArrayList<>();
    private boolean claimed;

    public interface BarcodeListener {
        void onBarcodeEvent(BarcodeReadEvent event);

        void onFailureEvent(BarcodeFailureEvent event);
    }

    BarcodeReader() {
        readers.add(this);
    }

    public void b() {
        claimed = true;
    }

    public void a(BarcodeListener listener) {
        listeners.add(listener);
    }

    public void f() {
        claimed = false;
    }

    public void c() {
        listeners.clear();
        readers.remove(this);
    }

    public void setProperties(Map<String, Object> values) {
        properties.putAll(values);
    }

    public void setProperty(String name, String value) {
        properties.put(name, value);
    }

    /** A barcode read by the scan engine: data and the Honeywell code id (e.g. "j" for Code 128). */
    public static void scan(String data, String codeId) {
        for (BarcodeReader reader : readers) {
            if (reader.claimed && !"disable".equals(reader.properties.get("TRIG_CONTROL_MODE"))) {
                for (BarcodeListener listener : reader.listeners) {
                    listener.onBarcodeEvent(new BarcodeReadEvent(data, codeId));
                }
            }
        }
    }
}
