package com.oracle.ouaf.database.patch;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.oracle.ouaf.oem.Tool;

import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class OUAFPatchTest {
    @TempDir
    Path dir;

    @Test
    void printsItsHelp() throws Exception {
        Tool run = Tool.run(dir, "", OUAFPatch.class.getName(), "-h");

        assertEquals(0, run.exitCode, run.toString());
        assertTrue(run.output.contains("usage: OUAFPatch"), run.output);
        assertTrue(run.output.contains("-f <arg>     Configuration file in hibernate.properties format"), run.output);
        assertTrue(run.output.contains("End of DB Patch Help"), run.output);
    }
}
