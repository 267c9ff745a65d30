// Stand-in for Zebra EMDK's barcode.Scanner: keeps its enabled / read-pending state and its config; scan()
// hands a read to the data listeners of every enabled scanner with a read pending, which ends that read (as in
// EMDK, the next barcode needs a new read()).
package com.symbol.emdk.barcode;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class Scanner {
    /** Scanners handed out and not released. */
    public static final List<Scanner> scanners = new CopyOnWriteArrayList<>();

    public interface DataListener {
        void onData(ScanDataCollection scanDataCollection);
    }

    public enum TriggerType { HARD }

    public TriggerType triggerType;
    private final List<DataListener> listeners = new CopyOnWriteArrayList<>();
    private ScannerConfig config = new ScannerConfig();
    private boolean enabled;
    private boolean readPending;

    Scanner() {
        scanners.add(this);
    }

    public void addDataListener(DataListener listener) {
        listeners.add(listener);
    }

    public void removeDataListener(DataListener listener) {
        listeners.remove(listener);
    }

    public synchronized void release() {
        enabled = false;
        readPending = false;
        scanners.remove(this);
    }

    public synchronized boolean isEnabled() {
        return enabled;
    }

    public synchronized void enable() {
        enabled = true;
    }

    public synchronized void disable() {
        enabled = false;
        readPending = false;
    }

    public synchronized boolean isReadPending() {
        return readPending;
    }

    /**
     * Reading a disabled scanner only leaves no read pending in this stub; EMDK's read() throws a
     * ScannerException instead.
     */
    public synchronized void read() {
        readPending = enabled;
    }

    public synchronized void cancelRead() {
        readPending = false;
    }

    public synchronized ScannerConfig getConfig() {
        return config;
    }

    public synchronized void setConfig(ScannerConfig config) {
        this.config = config;
    }

    /** A barcode read by the scan engine while a read is pending. */
    public static void scan(String data, ScanDataCollection.LabelType labelType) {
        for (Scanner scanner : scanners) {
            if (scanner.isReadPending()) {
                scanner.cancelRead();
                for (DataListener listener : scanner.listeners) {
                    listener.onData(new ScanDataCollection(ScannerResults.SUCCESS, data, labelType));
                }
            }
        }
    }
}
