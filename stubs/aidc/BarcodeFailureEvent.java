// Stand-in for the Honeywell AIDC SDK's BarcodeFailureEvent (obfuscated package aidc); HoneywellSetup reads nothing from it.
package aidc;

public final class BarcodeFailureEvent {
}
