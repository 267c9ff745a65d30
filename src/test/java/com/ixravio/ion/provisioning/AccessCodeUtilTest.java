package com.ixravio.ion.provisioning;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;

import org.junit.Test;

public class AccessCodeUtilTest {
    /** The region comes from the last two characters, offset by the leading ones; malformed codes have none. */
    @Test
    public void decodesTheRegionOfAWellFormedCode() {
        assertEquals("1", AccessCodeUtil.decodeRegion("AAAAAAB"));
        assertEquals("2", AccessCodeUtil.decodeRegion("aaaaaad"));
        assertThrows(IllegalArgumentException.class, () -> AccessCodeUtil.decodeRegion("NORTH-01")); // length
        assertThrows(IllegalArgumentException.class, () -> AccessCodeUtil.decodeRegion("baaaaaa")); // version sum even
        assertThrows(IllegalArgumentException.class, () -> AccessCodeUtil.decodeRegion("aaaaal1")); // not in the alphabet
    }
}
