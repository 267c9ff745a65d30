/*
 * Holds a flat set of public int settings, one per barcode symbology plus a version, which callers
 * read and write directly and which can be passed through Java serialization as one object. Every
 * field gets its starting value at construction. Nothing in the class checks or limits the values,
 * so any int is accepted. toString renders every field for logging.
 */
package com.ixravio.scanning.datamodel;

import java.io.Serializable;

/**
 * No constructor is declared, so the implicit no-argument one is used and each new instance starts
 * with exactly the field values written below.
 */
public class ScannerConfig implements Serializable {
    /**
     * Starts at Integer.MAX_VALUE, the largest int, rather than 0, so on a fresh instance a test
     * such as version < x is false for every int x and version >= x is true.
     */
    public int version = Integer.MAX_VALUE;
    /**
     * Each symbology field below starts at either 1 or 0 and no other value is set here. Because
     * the fields are public and unchecked, code elsewhere may assign any int afterwards, and
     * nothing here keeps them in that range.
     */
    public int aztec = 1;
    public int codabar = 1;
    public int codablockA = 0;
    public int codablockF = 0;
    public int code11 = 1;
    public int code128 = 1;
    public int code39 = 1;
    public int code93 = 1;
    public int datamatrix = 1;
    public int eanUpc13 = 1;
    public int eanUpc8 = 1;
    public int eanUpcA = 1;
    public int eanUpcE = 1;
    public int eanUpcE1 = 1;
    public int gs1Composite = 1;
    public int gs1DataBarExpanded = 1;
    public int gs1DataBarLimited = 1;
    public int gs1DataBarOmniDirectional = 1;
    public int hanXin = 0;
    public int interleaved2Of5 = 1;
    public int matrix2Of5 = 0;
    public int maxicode = 1;
    public int pdf417 = 1;
    public int microPdf417 = 1;
    public int msi = 1;
    public int plessey = 0;
    public int qrCode = 1;
    public int standard2Of5 = 0;
    public int telepen = 0;
    public int tlc39 = 1;
    public int compositeAB = 0;
    public int compositeC = 0;
    public int discrete2Of5 = 0;
    public int microQr = 1;
    public int trioptic39 = 1;
    /**
     * Every field from upu through koreanPost3Of5 starts at 0, unlike most of the fields above it,
     * which start at 1.
     */
    public int upu = 0;
    public int intelligentMail = 0;
    public int planet = 0;
    public int postnet = 0;
    public int us4StateFics = 0;
    public int bnb = 0;
    public int bpo = 0;
    public int infomail = 0;
    public int canadaPost = 0;
    public int australianPost = 0;
    public int dutchPost = 0;
    public int swedenPost = 0;
    public int japanPost = 0;
    public int chinaPost2Of5 = 0;
    public int koreanPost3Of5 = 0;

    @Override
    public String toString() {
        // Concatenates each field once, in the same order as the declarations, into a single
        // ScannerConfig{...} line. A field added to the class does not appear here unless it is
        // added by hand. For example, a fresh instance begins "ScannerConfig{version=2147483647,
        // aztec=1, codabar=1, codablockA=0".
        return "ScannerConfig{" +
               "version=" + version +
               ", aztec=" + aztec +
               ", codabar=" + codabar +
               ", codablockA=" + codablockA +
               ", codablockF=" + codablockF +
               ", code11=" + code11 +
               ", code128=" + code128 +
               ", code39=" + code39 +
               ", code93=" + code93 +
               ", datamatrix=" + datamatrix +
               ", eanUpc13=" + eanUpc13 +
               ", eanUpc8=" + eanUpc8 +
               ", eanUpcA=" + eanUpcA +
               ", eanUpcE=" + eanUpcE +
               ", eanUpcE1=" + eanUpcE1 +
               ", gs1Composite=" + gs1Composite +
               ", gs1DataBarExpanded=" + gs1DataBarExpanded +
               ", gs1DataBarLimited=" + gs1DataBarLimited +
               ", gs1DataBarOmniDirectional=" + gs1DataBarOmniDirectional +
               ", hanXin=" + hanXin +
               ", interleaved2Of5=" + interleaved2Of5 +
               ", matrix2Of5=" + matrix2Of5 +
               ", maxicode=" + maxicode +
               ", pdf417=" + pdf417 +
               ", microPdf417=" + microPdf417 +
               ", msi=" + msi +
               ", plessey=" + plessey +
               ", qrCode=" + qrCode +
               ", standard2Of5=" + standard2Of5 +
               ", telepen=" + telepen +
               ", tlc39=" + tlc39 +
               ", compositeAB=" + compositeAB +
               ", compositeC=" + compositeC +
               ", discrete2Of5=" + discrete2Of5 +
               ", microQr=" + microQr +
               ", trioptic39=" + trioptic39 +
               ", upu=" + upu +
               ", intelligentMail=" + intelligentMail +
               ", planet=" + planet +
               ", postnet=" + postnet +
               ", us4StateFics=" + us4StateFics +
               ", bnb=" + bnb +
               ", bpo=" + bpo +
               ", infomail=" + infomail +
               ", canadaPost=" + canadaPost +
               ", australianPost=" + australianPost +
               ", dutchPost=" + dutchPost +
               ", swedenPost=" + swedenPost +
               ", japanPost=" + japanPost +
               ", chinaPost2Of5=" + chinaPost2Of5 +
               ", koreanPost3Of5=" + koreanPost3Of5 +
               '}';
    }
}
