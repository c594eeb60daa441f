/*
 * Runs the OUAFPatch main class from the package's patches directory and checks its effect through
 * CISADM queries on CI_PATCH_LOG, CI_LANGUAGE, CI_UT_INSTL and the synonyms. The main test takes
 * one package through a sequence: a first apply, a repeat that skips applied patches, a -r run
 * that picks up a newly added script, and a new patch whose second script fails. Each step depends
 * on the rows left by the step before, so the steps must run in this order. A DB2 target is
 * checked to stop with a message.
 */
package com.oracle.ouaf.oem.patch;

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

    private Tool patch(String... more) throws Exception {
        // These arguments are shared by every run: the Oracle target, a -d value holding the
        // schema and connect string but no password, quiet mode, the Patches.lst list, the user
        // pair and the role pair. Any extra options are appended after them.
        List<String> args = new java.util.ArrayList<>(List.of("-t", "O", "-d", "CISADM,localhost:1521:ORCL", "-q",
                "-p", "Patches.lst", "-u", "CISUSER,CISREAD", "-o", "CIS_USER,CIS_READ"));
        args.addAll(List.of(more));
        // Runs with the patches folder as the first path, where the test puts Patches.lst, and
        // passes the text cisadm plus a newline as the run's input.
        return Tool.runIn(dir.resolve("patches"), dir, "cisadm\n", OUAFPatch.class.getName(), args.toArray(new String[0]));
    }

    @Test
    void appliesThePatchesOnceAndAgainWithR() throws Exception {
        assertEquals(0, Tool.install(dir).exitCode);
        Path patches = dir.resolve("patches");
        // The package's CDXPatch.ini becomes the list file that -p names.
        Files.move(patches.resolve("CDXPatch.ini"), patches.resolve("Patches.lst"));

        Tool first = patch();
        assertEquals(0, first.exitCode, first.toString());
        assertEquals(List.of("20101", "20102"), query("SELECT PATCH_ID FROM CI_PATCH_LOG ORDER BY 1"));
        assertEquals(List.of("Spanish (Spain)"), query("SELECT DESCR FROM CI_LANGUAGE WHERE LANGUAGE_CD = 'SPA'"));
        // Each patch leaves one CI_UT_INSTL row with status 02, in the order the patches ran.
        assertEquals(List.of("20101 02", "20102 02"), query("SELECT SR_NO || ' ' || RUN_STATUS_FLG FROM CI_UT_INSTL"
                + " WHERE SR_NO LIKE '201%' ORDER BY INSTL_LOG_ID"));
        // Both users named by -u get a synonym for the patch's new table.
        assertEquals(List.of("CISREAD", "CISUSER"), query("SELECT OWNER FROM ALL_SYNONYMS WHERE SYNONYM_NAME = 'CI_PATCH_LOG' ORDER BY 1"));

        Tool second = patch();
        assertEquals(0, second.exitCode, second.toString());
        assertTrue(second.output.contains("Fix for 20101 already applied. To be skipped..."), second.output);
        // The repeat adds no CI_UT_INSTL rows, so the count stays at 2.
        assertEquals(List.of("2"), query("SELECT COUNT(*) FROM CI_UT_INSTL WHERE SR_NO LIKE '201%'"));

        // a script added to a patch after its scripts were applied runs when the patch is applied again
        Path scripts = patches.resolve("20102").resolve("Scripts");
        Files.writeString(scripts.resolve("CI_PATCH_20102B.sql"), "INSERT INTO CI_PATCH_LOG VALUES ('2010B', 'Added')\n/\n");
        Files.writeString(scripts.resolve("SqlPatch.lst"), "CI_PATCH_20102B.sql\n", StandardOpenOption.APPEND);
        Tool again = patch("-r");
        assertEquals(0, again.exitCode, again.toString());
        assertEquals(List.of("20101", "20102", "2010B"), query("SELECT PATCH_ID FROM CI_PATCH_LOG ORDER BY 1"));
        // The -r run adds two more CI_UT_INSTL rows, bringing the count to 4, and the new script's
        // row joins the log.
        assertEquals(List.of("4"), query("SELECT COUNT(*) FROM CI_UT_INSTL WHERE SR_NO LIKE '201%'"));

        // a failing script after one that ran aborts the quiet run, and its patch is not logged as applied
        Path failing = Files.createDirectories(patches.resolve("20103").resolve("Scripts"));
        for (String file : List.of("sfix.ini", "CDXPatch.lang")) {
            // The new patch gets copies of the sfix.ini and CDXPatch.lang files from 20101, placed
            // beside its Scripts folder.
            Files.copy(patches.resolve("20101").resolve(file), failing.resolveSibling(file));
        }
        Files.writeString(failing.resolve("CI_PATCH_20103.sql"), "INSERT INTO CI_LANGUAGE (LANGUAGE_CD, DESCR) VALUES ('ENG', 'Again')\n/\n");
        Files.writeString(failing.resolve("CI_PATCH_20103A.sql"), "INSERT INTO CI_PATCH_LOG VALUES ('20103', 'First')\n/\nCOMMIT\n/\n");
        // The order in SqlPatch.lst runs the 20103A script, which logs and commits, before the
        // script that inserts ENG again; that second insert is expected to fail because ENG
        // already exists.
        Files.writeString(failing.resolve("SqlPatch.lst"), "CI_PATCH_20103A.sql\nCI_PATCH_20103.sql\n");
        Files.writeString(patches.resolve("Patches.lst"), "20103\n");
        Tool failed = patch();
        assertEquals(1, failed.exitCode, failed.toString());
        assertTrue(failed.output.contains("--Error Occured, Process being aborted ..."), failed.output);
        // "01 0" means the install row keeps status 01, and NVL2 gives 0 because END_DTTM is still
        // null.
        assertEquals(List.of("01 0"), query("SELECT RUN_STATUS_FLG || ' ' || NVL2(END_DTTM, 1, 0) FROM CI_UT_INSTL WHERE SR_NO = '20103'"));
    }

    @Test
    void aDb2TargetEndsTheRunWithAMessage() throws Exception {
        Tool.copyPackage(dir);
        // Target type D is refused with exit code 1 and a message saying only Oracle is supported.
        Tool run = Tool.runIn(dir.resolve("patches"), dir, "cisadm\n", OUAFPatch.class.getName(), "-t", "D", "-d", "CISADM,X,cisadm,CISADM", "-q");

        assertEquals(1, run.exitCode);
        assertTrue(run.output.contains("Couldn't connect to database DB2: only Oracle is supported"), run.output);
    }
}
