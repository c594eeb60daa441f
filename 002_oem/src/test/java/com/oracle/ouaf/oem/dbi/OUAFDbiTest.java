/*
 * Runs OUAFDbi as its own JVM to check how it echoes the options it parsed and how it rejects an
 * incomplete set.
 */
package com.oracle.ouaf.oem.dbi;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.oracle.ouaf.oem.Tool;

import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class OUAFDbiTest {
    @TempDir
    Path dir;

    @Test
    void printsTheValuesReadWithThePasswordMasked() throws Exception {
        Tool run = Tool.run(dir, "", OUAFDbi.class.getName(), "-d", "ORCL,CISADM,secret,CISUSER,CISREAD,CIS_USER,CIS_READ",
                "-l", "1,2", "-q", "true", "-j", "/opt/java", "-f", "/opt/jars");

        assertEquals(0, run.exitCode, run.toString());
        // The third -d field, the password, is echoed as four asterisks and never appears in
        // clear.
        assertTrue(run.output.contains("ORCL,CISADM,****,CISUSER,CISREAD,CIS_USER,CIS_READ"), run.output);
        assertFalse(run.output.contains("secret"), run.output);
        assertTrue(run.output.contains("1,2") && run.output.contains("/opt/java") && run.output.contains("/opt/jars"), run.output);
    }

    @Test
    void aMissingOptionShowsTheUsage() throws Exception {
        // With a three-field -d and only -l, the run prints the usage and the error and exits 1.
        Tool run = Tool.run(dir, "", OUAFDbi.class.getName(), "-d", "ORCL,CISADM,secret", "-l", "1");

        assertEquals(1, run.exitCode);
        assertTrue(run.output.contains("usage:") && run.output.contains("Invalid parameters, Exiting program."), run.output);
    }
}
