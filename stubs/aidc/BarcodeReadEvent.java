// Stand-in for the Honeywell AIDC SDK's BarcodeReadEvent as HoneywellSetup sees it (obfuscated package aidc):
// a = the barcode data, b = the code id.
package aidc;

public final class BarcodeReadEvent {
    public final String a;
    public final String b;

    public BarcodeReadEvent(String data, String codeId) {
        a = data;
        b = codeId;
    }
}
