/*
 * Tests the DES encryption and the hex encoding that the news-classify reply travels in. Hex must
 * turn each byte into two digits and back, and decrypt must undo encrypt.
 */
package com.zenrevik.tskit.utils.crypt;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import java.nio.charset.StandardCharsets;

import org.junit.Test;

/** The DES + hex encoding that the news-classify reply travels in. */
public class DESTest {
    @Test
    public void hexKeepsLeadingZerosAndNegativeBytes() {
        byte[] bytes = {0, 15, 16, -1, -128};
        // Each byte becomes two lowercase digits taken from its unsigned value: 0 gives 00, 15
        // gives 0f, 16 gives 10, -1 gives ff and -128 gives 80.
        assertEquals("000f10ff80", DES.toHex(bytes));
        assertArrayEquals(bytes, DES.fromHex("000f10ff80"));
    }

    @Test
    public void decryptUndoesEncryptThroughHex() throws Exception {
        // DES takes an 8-byte key, which these 8 ASCII characters give.
        byte[] key = "12345678".getBytes(StandardCharsets.UTF_8);
        byte[] plain = "{\"child\":[]}".getBytes(StandardCharsets.UTF_8);
        String hex = DES.toHex(DES.encrypt(plain, key));
        assertArrayEquals(plain, DES.decrypt(DES.fromHex(hex), key));
    }
}
