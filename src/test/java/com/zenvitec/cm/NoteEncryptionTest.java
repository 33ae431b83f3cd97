package com.zenvitec.cm;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.nio.file.Files;

/** A note exported with a password: its files are encrypted, and the importer checks the password first. */
@RunWith(RobolectricTestRunner.class)
public class NoteEncryptionTest {

    @Rule public TemporaryFolder tmp = new TemporaryFolder();

    private static boolean run(boolean encrypt, PBE pbe, File from, File to) throws Exception {
        FileInputStream in = new FileInputStream(from);
        FileOutputStream out = new FileOutputStream(to);
        try {
            return encrypt ? pbe.encryptStream(in, out) : pbe.decryptStream(in, out);
        } finally {
            in.close();
            out.close();
        }
    }

    @Test
    public void noteStreamRoundTripsAndWrongPasswordIsRejected() throws Exception {
        StringBuilder xml = new StringBuilder();
        for (int i = 0; i < 3000; i++) xml.append("<stroke id=\"").append(i).append("\"/>\n");
        byte[] note = xml.toString().getBytes("UTF-8");
        File plain = tmp.newFile("page.xml");
        Files.write(plain.toPath(), note);
        File sealed = tmp.newFile("page.xml.zz");
        File opened = tmp.newFile("page.xml.out");

        PBE writer = new PBE();
        writer.setPassword("pässword");
        assertTrue(run(true, writer, plain, sealed));
        byte[] check = writer.getEncryptedPassword();
        assertEquals(32, check.length);   // the importer reads the "encrypted" entry into byte[32]
        assertFalse(new String(Files.readAllBytes(sealed.toPath()), "ISO-8859-1").contains("<stroke"));

        PBE wrong = new PBE("password");
        assertFalse(wrong.checkPassword(check));
        assertFalse(run(false, wrong, sealed, opened));

        PBE reader = new PBE();
        reader.setPassword("pässword");
        assertTrue(reader.checkPassword(check));
        assertTrue(run(false, reader, sealed, opened));
        assertArrayEquals(note, Files.readAllBytes(opened.toPath()));
    }

    @Test
    public void encryptedStringsOpenOnlyWithTheSameSecret() {
        byte[] sealed = new PBE("init-secret").encryptString("user@example.com 日本語");
        assertEquals("user@example.com 日本語", new PBE("init-secret").decryptString(sealed));
        assertNull(new PBE("other-secret").decryptString(sealed));
    }
}
