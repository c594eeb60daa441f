/*
 * Checks that CalcDisk counts a nested zip both as a stored file and by the unpacked size of its
 * entries.
 */
package com.oracle.ouaf.oem.common;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.oracle.ouaf.oem.Tool;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class CalcDiskTest {
    @TempDir
    Path dir;

    @Test
    void addsTheUnpackedSizeOfNestedZips() throws Exception {
        byte[] inner = Tool.zipOf("a.txt", "x".repeat(50));
        // ISO-8859-1 maps each byte to one char and back, so the inner zip's bytes reach the outer
        // entry unchanged.
        Files.write(dir.resolve("sp.zip"), Tool.zipOf("b.txt", "y".repeat(100),
                "inner.zip", new String(inner, StandardCharsets.ISO_8859_1)));

        Tool run = Tool.run(dir, "", CalcDisk.class.getName(), "sp.zip");

        assertEquals(0, run.exitCode, run.toString());
        // Expected: 100 bytes of b.txt, plus the inner zip's own length, plus the 50 bytes of
        // a.txt inside it.
        assertTrue(run.output.contains("Estimated size on disk: " + (100 + inner.length + 50)), run.output);
    }
}
