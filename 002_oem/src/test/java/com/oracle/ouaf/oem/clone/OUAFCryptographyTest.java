/*
 * Runs OUAFCryptography as its own JVM and checks each encrypted output by decrypting it with
 * decryptIfNeeded in the test's own JVM.
 */
package com.oracle.ouaf.oem.clone;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.oracle.ouaf.oem.Tool;

import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class OUAFCryptographyTest {
    @TempDir
    Path dir;

    @Test
    void encryptsThePasswordFromStandardInputIntoTheFile() throws Exception {
        // The password comes from standard input, and with -f the encrypted form goes to the named
        // file in the working directory.
        Tool run = Tool.run(dir, "s3cret pw\n", OUAFCryptography.class.getName(), "-f", "pwd.txt");

        assertEquals(0, run.exitCode, run.toString());
        String stored = Files.readString(dir.resolve("pwd.txt")).trim();
        assertTrue(stored.matches("ENC\\(.+\\)"), stored);
        assertEquals("s3cret pw", OUAFCryptography.decryptIfNeeded(stored));
    }

    @Test
    void showsTheEncryptedPasswordWithoutAFile() throws Exception {
        // Without -f the encrypted text goes to standard output.
        Tool run = Tool.run(dir, "other pw\n", OUAFCryptography.class.getName());

        assertEquals(0, run.exitCode, run.toString());
        assertEquals("other pw", OUAFCryptography.decryptIfNeeded(run.output.trim()));

        // With -t the password comes from the argument, and standard input is left empty.
        Tool given = Tool.run(dir, "", OUAFCryptography.class.getName(), "-t", "given pw");
        assertEquals(0, given.exitCode, given.toString());
        assertEquals("given pw", OUAFCryptography.decryptIfNeeded(given.output.trim()));
    }
}
