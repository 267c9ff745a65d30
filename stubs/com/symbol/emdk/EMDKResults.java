// Stand-in for Zebra EMDK's EMDKResults: the status of an EMDK request.
package com.symbol.emdk;

public class EMDKResults {
    public enum STATUS_CODE { SUCCESS }

    public STATUS_CODE statusCode;

    EMDKResults(STATUS_CODE statusCode) {
        this.statusCode = statusCode;
    }
}
