/*
 * Records a named event with optional sub-event and metadata, stamped with both wall-clock time
 * and an offset measured on the elapsed-realtime clock.
 */
package com.ixravio.ion.operations;

import android.os.SystemClock;

import java.util.concurrent.TimeUnit;

public class Checkpoint
{
    public final String eventName;
    public final String subEventName;
    public long offsetNanos;
    public long timestamp;
    public String metaData;

    public Checkpoint(final String eventName, final String subEventName, final String metaData)
    {
        // Wall clock time for the event.
        this.timestamp = System.currentTimeMillis();
        long startTimestamp = CheckpointService.processStartElapsedRealtime;
        long elapsedTimestamp = SystemClock.elapsedRealtime();
        // elapsedRealtime keeps counting through deep sleep and ignores wall-clock changes, so the
        // offset stays monotonic.
        long offsetMillis = elapsedTimestamp - startTimestamp;
        // The offset keeps millisecond resolution even though stored in nanoseconds, so 1500 ms
        // becomes 1,500,000,000 ns.
        this.offsetNanos = TimeUnit.NANOSECONDS.convert(offsetMillis, TimeUnit.MILLISECONDS);
        this.eventName = eventName;
        this.subEventName = subEventName;
        this.metaData = metaData;
    }
}
