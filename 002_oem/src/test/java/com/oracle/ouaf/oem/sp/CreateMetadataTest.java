/*
 * Builds a service-pack zip holding a .par file, a shell script and a jar with one entry, then
 * runs CreateMetadata on it with scripted answers. One test checks that Metadata.xml is written to
 * the output folder with the answers in it, and that it is added to the zip while the jar's bytes
 * stay unchanged. The other test gives a path that isn't in the zip first, then checks that the
 * tool asks again and keeps the second answer.
 */
package com.oracle.ouaf.oem.sp;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.oracle.ouaf.oem.Tool;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.zip.ZipFile;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class CreateMetadataTest {
    @TempDir
    Path dir;
    Path zip;

    @BeforeEach
    void servicePack() throws IOException {
        // ISO-8859-1 maps each byte to exactly one char, so the jar's bytes can be passed as a
        // String entry.
        String jar = new String(Tool.zipOf("x/y.txt", "hello"), StandardCharsets.ISO_8859_1);
        zip = dir.resolve("sp.zip");
        Files.write(zip, Tool.zipOf("OraDBI/OraDBI.par", "Owner=F1", "bin/installSP.sh", "#!/bin/sh", "lib/app.jar", jar));
    }

    private Tool createMetadata(String fwInstallAnswers) throws Exception {
        // The paths name entries of the zip, and /lib/app.jar/x/y.txt names one inside the jar by
        // going on past the jar's name; fwInstallAnswers is spliced in after the fifth answer.
        String answers = "Product\n1.0\nORA\nALL\nN\n" + fwInstallAnswers + "\n/lib/app.jar/x/y.txt\n\nN\n/bin/installSP.sh\n\n\nN\n";
        return Tool.run(dir, answers, CreateMetadata.class.getName(), "-f", zip.toString(), "-o", dir.toString());
    }

    @Test
    void writesTheAnswersIntoMetadataXmlAndAddsItToTheZip() throws Exception {
        byte[] jarBefore;
        try (ZipFile before = new ZipFile(zip.toFile())) {
            jarBefore = before.getInputStream(before.getEntry("lib/app.jar")).readAllBytes();
        }

        Tool run = createMetadata("/OraDBI/OraDBI.par\n");

        assertEquals(0, run.exitCode, run.toString());
        String metadata = Files.readString(dir.resolve("Metadata.xml"));
        assertTrue(metadata.contains("<product>Product</product><version>1.0</version>"), metadata);
        assertTrue(metadata.contains("<FW><InstallFile>/OraDBI/OraDBI.par</InstallFile>"), metadata);
        assertTrue(metadata.contains("<EdgeProduct><InstallFile>/lib/app.jar/x/y.txt</InstallFile>"), metadata);
        try (ZipFile after = new ZipFile(zip.toFile())) {
            assertEquals(metadata, new String(after.getInputStream(after.getEntry("Metadata.xml")).readAllBytes(),
                    StandardCharsets.UTF_8));
            assertArrayEquals(jarBefore, after.getInputStream(after.getEntry("lib/app.jar")).readAllBytes());
            // The three original entries plus Metadata.xml.
            assertEquals(4, after.size());
        }
    }

    @Test
    void asksAgainForAFileThatIsNotInTheZip() throws Exception {
        Tool run = createMetadata("/OraDBI/missing.par\n/OraDBI/OraDBI.par\n");

        assertTrue(run.output.contains("Your input file path is invalid, Please enter again"), run.output);
        assertTrue(Files.readString(dir.resolve("Metadata.xml")).contains("<FW><InstallFile>/OraDBI/OraDBI.par<"));
    }
}
