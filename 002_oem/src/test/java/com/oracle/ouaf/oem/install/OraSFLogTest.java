/*
 * Runs OraSFLog against the database that Tool.install sets up and checks what it writes to
 * CI_UT_INSTL and CI_UT_INSTL_DTL. Without -u the run succeeds but records nothing. With -u each
 * fix of fixes.inp is logged with run status 02 and one upper-cased detail row per comma-separated
 * script. A second -u run leaves the rows as they were, and the '#' and '--' lines of the file
 * give no rows.
 */
package com.oracle.ouaf.oem.install;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.oracle.ouaf.oem.Tool;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class OraSFLogTest {
    @TempDir
    Path dir;

    /**
     * The LIKE '2%' filter leaves out rows 10001 and 10002 that install writes, so only this
     * test's fixes are listed.
     */
    private List<String> logged() throws Exception {
        return Tool.query(dir, "CISADM", "cisadm", "SELECT U.SR_NO || ' ' || U.TARGET_VER_ID || ' ' || U.RUN_STATUS_FLG || ' '"
                + " || D.SCRIPT_FILE_NAME FROM CI_UT_INSTL U JOIN CI_UT_INSTL_DTL D ON D.INSTL_LOG_ID = U.INSTL_LOG_ID"
                + " WHERE U.SR_NO LIKE '2%' ORDER BY U.SR_NO, D.SEQ_NUM");
    }

    @Test
    void logsEachFixOnceAndOnlyWithU() throws Exception {
        assertEquals(0, Tool.install(dir).exitCode);
        assertEquals(List.of("2"), Tool.query(dir, "CISADM", "cisadm",
                "SELECT COUNT(*) FROM CI_UT_INSTL WHERE SR_NO IN ('10001', '10002')"), "OraDBI's ORASFLOG step");
        Files.writeString(dir.resolve("fixes.inp"), "# fixes\n20001:1.0.0.0:a.sql,b.sql:F1\n-- none\n20002:1.0.0.0:c.sql:F1\n");
        String[] args = {"-d", "cisadm,cisadm,jdbc:oracle:thin:@" + Tool.DB, "-i", "fixes.inp", "-q"};

        assertEquals(0, Tool.run(dir, "", OraSFLog.class.getName(), args).exitCode);
        assertEquals(List.of(), logged());

        String[] withU = {args[0], args[1], args[2], args[3], args[4], "-u"};
        assertEquals(0, Tool.run(dir, "", OraSFLog.class.getName(), withU).exitCode);
        List<String> fixes = List.of("20001 1.0.0.0 02 A.SQL", "20001 1.0.0.0 02 B.SQL", "20002 1.0.0.0 02 C.SQL");
        assertEquals(fixes, logged());

        assertEquals(0, Tool.run(dir, "", OraSFLog.class.getName(), withU).exitCode);
        assertEquals(fixes, logged());
    }
}
