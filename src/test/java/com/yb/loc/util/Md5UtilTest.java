package com.yb.loc.util;

import static org.junit.Assert.*;

import org.junit.Test;

public class Md5UtilTest
{
    /** Hex is high nibble first; the signature hashes type, time and salt, so another time gives another one. */
    @Test
    public void signatureFollowsTime()
    {
        assertEquals("900150983cd24fb0d6963f7d28e17f72", Md5Util.toMd5Hex("abc".getBytes()));
        String first = new String(Md5Util.buildSignature("1", "1700000000"));
        assertTrue(first.matches("[0-9a-f]{8}"));
        assertNotEquals(first, new String(Md5Util.buildSignature("1", "1700000001")));
    }
}
