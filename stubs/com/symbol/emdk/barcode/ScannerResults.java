// Stand-in for Zebra EMDK's barcode.ScannerResults: the result of a read.
package com.symbol.emdk.barcode;

public enum ScannerResults { SUCCESS }
