// Stand-in for Zebra EMDK's EMDKBase, the base of the feature managers EMDKManager.getInstance returns.
package com.symbol.emdk;

public class EMDKBase {
}
