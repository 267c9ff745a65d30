// Stand-in for Zebra EMDK's barcode.ScannerConfig: the scan and decoder parameters MotorolaSetup sets.
package com.symbol.emdk.barcode;

public class ScannerConfig {
    public enum AudioStreamType { ALARAMS }

    public enum VerifyCheckDigit { TWO }

    public final ScanParams scanParams = new ScanParams();
    public final DecoderParams decoderParams = new DecoderParams();

    public static class ScanParams {
        public AudioStreamType audioStreamType;
        public boolean decodeHapticFeedback;
        public boolean decodeLEDFeedback;
        public int decodeLEDTime;
    }

    public static class Decoder {
        public boolean enabled;
    }

    public static class Code11 extends Decoder {
        public VerifyCheckDigit verifyCheckDigit;
    }

    public static class I2of5 extends Decoder {
        public int length1;
        public int length2;
    }

    public static class DecoderParams {
        public final Decoder aztec = new Decoder(), codaBar = new Decoder(), code128 = new Decoder(),
                code39 = new Decoder(), code93 = new Decoder(), dataMatrix = new Decoder(), ean13 = new Decoder(),
                ean8 = new Decoder(), upca = new Decoder(), upce0 = new Decoder(), upce1 = new Decoder(),
                gs1Databar = new Decoder(), gs1DatabarExp = new Decoder(), gs1DatabarLim = new Decoder(),
                matrix2of5 = new Decoder(), maxiCode = new Decoder(), pdf417 = new Decoder(), microPDF = new Decoder(),
                msi = new Decoder(), qrCode = new Decoder(), tlc39 = new Decoder(), compositeAB = new Decoder(),
                compositeC = new Decoder(), d2of5 = new Decoder(), microQR = new Decoder(), triOptic39 = new Decoder(),
                hanXin = new Decoder(), us4State = new Decoder(), usPlanet = new Decoder(), usPostNet = new Decoder(),
                us4StateFics = new Decoder(), ukPostal = new Decoder(), canadianPostal = new Decoder(),
                australianPostal = new Decoder(), dutchPostal = new Decoder(), japanesePostal = new Decoder(),
                chinese2of5 = new Decoder(), korean3of5 = new Decoder();
        public final Code11 code11 = new Code11();
        public final I2of5 i2of5 = new I2of5();
    }
}
