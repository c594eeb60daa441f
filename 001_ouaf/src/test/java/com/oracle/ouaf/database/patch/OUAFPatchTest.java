/*
 * Runs OUAFPatch as a separate JVM against a schema that OraDBI installs into a fresh temporary
 * directory for each test, then checks the results through SQL. Patch runs use the package's
 * patches folder as working directory, while every query connects as the schema owner.
 */
package com.oracle.ouaf.database.patch;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.oracle.ouaf.oem.Tool;

import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class OUAFPatchTest {
    @TempDir
    Path dir;

    private List<String> query(String sql) throws Exception {
        return Tool.query(dir, "CISADM", "cisadm", sql);
    }

    private Tool patch(String... args) throws Exception {
        // The patches folder is the working directory, so names such as hibernate.properties and
        // the patch folders resolve there while the database stays the one under dir.
        return Tool.runIn(dir.resolve("patches"), dir, "", OUAFPatch.class.getName(), args);
    }

    @Test
    void printsItsHelp() throws Exception {
        Tool run = Tool.run(dir, "", OUAFPatch.class.getName(), "-h");

        assertEquals(0, run.exitCode, run.toString());
        assertTrue(run.output.contains("usage: OUAFPatch"), run.output);
        assertTrue(run.output.contains("-f <arg>     Configuration file in hibernate.properties format"), run.output);
        assertTrue(run.output.contains("End of DB Patch Help"), run.output);
    }

    @Test
    void appliesThePatchesAsTheStoredOwnerThenAgainFromTheProperties() throws Exception {
        assertEquals(0, Tool.install(dir).exitCode);
        // The release, maintenance pack and service name given here must come back combined in the
        // cloud product row, as checked below.
        Files.writeString(dir.resolve("patches").resolve("cloudversion.properties"),
                "release=1.0.0.0\nmpnumber=MP1\nservicename=\"Sample\"\n");

        // Connects as CISUSER with the SID form of the connection string; the patches still land
        // in the owner's schema, and each user named by -u gets a synonym.
        Tool asUser = patch("-t", "O", "-d", "CISUSER,localhost:1521:ORCL,userpw", "-q", "-u", "CISUSER,CISREAD",
                "-o", "CIS_USER,CIS_READ");
        assertEquals(0, asUser.exitCode, asUser.toString());
        assertEquals(List.of("20101", "20102"), query("SELECT PATCH_ID FROM CI_PATCH_LOG ORDER BY 1"));
        // Both patches are logged with flag 02, the value a completed run carries; the interrupted
        // run in a later test keeps 01.
        assertEquals(List.of("20101 02", "20102 02"), query("SELECT SR_NO || ' ' || RUN_STATUS_FLG FROM CI_UT_INSTL"
                + " WHERE SR_NO LIKE '201%' ORDER BY INSTL_LOG_ID"));
        assertEquals(List.of("CISREAD", "CISUSER"), query("SELECT OWNER FROM ALL_SYNONYMS WHERE SYNONYM_NAME = 'CI_PATCH_LOG' ORDER BY 1"));
        assertEquals(List.of("Sample = 1.0.0.0 MP1"), query("SELECT PRODUCT_NAME FROM CI_INSTALL_PROD WHERE OWNER_FLG = 'CL'"));

        // The second run takes its connection from hibernate.properties, and with these options
        // both patches run again, so CI_UT_INSTL grows from two rows to four.
        Tool fromProperties = patch("-t", "O", "-f", "hibernate.properties", "-q", "-r", "-n");
        assertEquals(0, fromProperties.exitCode, fromProperties.toString());
        assertTrue(fromProperties.output.contains("Applying 20102 ..."), fromProperties.output);
        assertEquals(List.of("4"), query("SELECT COUNT(*) FROM CI_UT_INSTL WHERE SR_NO LIKE '201%'"));
    }

    @Test
    void aFailingScriptAfterOneThatRanLeavesItsPatchUnapplied() throws Exception {
        assertEquals(0, Tool.install(dir).exitCode);
        Path scripts = dir.resolve("patches").resolve("20102").resolve("Scripts");
        // The added script commits first and then inserts ENG, a language key the install already
        // created, so it fails after its COMMIT has run.
        Files.writeString(scripts.resolve("CI_PATCH_20102B.sql"), "COMMIT\n/\nINSERT INTO CI_LANGUAGE (LANGUAGE_CD, DESCR) VALUES ('ENG', 'Again')\n/\n");
        Files.writeString(scripts.resolve("SqlPatch.lst"), "CI_PATCH_20102B.sql\n", StandardOpenOption.APPEND);

        Tool run = patch("-t", "O", "-d", "CISADM,localhost:1521:ORCL,cisadm", "-k", "-q");

        assertEquals(1, run.exitCode, run.toString());
        // NVL2 yields 1 when END_DTTM is set: 20101 ends with 02 and an end time, while 20102
        // stays at 01 without one.
        assertEquals(List.of("20101 02 1", "20102 01 0"), query("SELECT SR_NO || ' ' || RUN_STATUS_FLG || ' ' || NVL2(END_DTTM, 1, 0)"
                + " FROM CI_UT_INSTL WHERE SR_NO LIKE '201%' ORDER BY INSTL_LOG_ID"));
    }

    @Test
    void aPatchForAnotherReleaseIsRefused() throws Exception {
        assertEquals(0, Tool.install(dir).exitCode);
        Path ini = dir.resolve("patches").resolve("20102").resolve("sfix.ini");
        // The patch now declares a release other than the installed 1.0.0.0.
        Files.writeString(ini, Files.readString(ini).replace("VERSION=1.0.0.0", "VERSION=2.0.0.0"));

        Tool run = patch("-t", "O", "-d", "CISADM,localhost:1521:ORCL,cisadm", "-k", "-q");

        assertEquals(1, run.exitCode);
        assertTrue(run.output.contains("Patch in 20102 is meant for 2.0.0.0"), run.output);
        // No row for either patch, so the refusal comes before 20101 is logged.
        assertEquals(List.of("0"), query("SELECT COUNT(*) FROM CI_UT_INSTL WHERE SR_NO LIKE '201%'"));
    }
}
