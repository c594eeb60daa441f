/*
 * Runs CommandLineParser through Tool.run with -d x -t O -s, and checks that it ends with exit
 * code 0 and that its output shows O for t and true for the flag s.
 */
package com.oracle.ouaf.oem.util;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.oracle.ouaf.oem.Tool;

import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class CommandLineParserTest {
    @TempDir
    Path dir;

    @Test
    void logsTheValueOfTAndTheFlagS() throws Exception {
        Tool run = Tool.run(dir, "", CommandLineParser.class.getName(), "-d", "x", "-t", "O", "-s");

        assertEquals(0, run.exitCode, run.toString());
        assertTrue(run.output.contains("t: O") && run.output.contains("s: true"), run.output);
    }
}
