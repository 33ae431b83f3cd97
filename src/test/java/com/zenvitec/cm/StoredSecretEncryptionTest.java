/*
 * Round-trips a string through PBE: encryptString under one secret gives bytes that decryptString,
 * on a fresh PBE built from the same secret, turns back into the exact text, non-ASCII characters
 * included.
 */
package com.zenvitec.cm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * Secrets kept on the device (the cloud account's id, mail and password, secure files) are
 * encrypted strings that open only with the same secret. (A note's password: OpenOutsideContentTest.)
 */
@RunWith(RobolectricTestRunner.class)
public class StoredSecretEncryptionTest {

    @Test
    public void encryptedStringsOpenOnlyWithTheSameSecret() {
        byte[] sealed = new PBE("init-secret").encryptString("user@example.com 日本語");
        assertEquals("user@example.com 日本語", new PBE("init-secret").decryptString(sealed));
        // A different secret does not throw here; decryptString answers null, which is what the
        // assertion relies on.
        assertNull(new PBE("other-secret").decryptString(sealed));
    }
}
