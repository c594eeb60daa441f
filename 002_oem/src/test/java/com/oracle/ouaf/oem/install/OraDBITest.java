/*
 * Runs the OraDBI installer as its own JVM: a quiet first install, an interactive upgrade fed by
 * piped answers, a rerun of the same build, and refused runs that must leave the schema empty.
 * Tool.install copies the package and runs with INSTALL_ARGS plus -q, and every check is an SQL
 * query made as CISADM.
 */
package com.oracle.ouaf.oem.install;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.oracle.ouaf.oem.Tool;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class OraDBITest {
    @TempDir
    Path dir;

    private List<String> query(String sql) throws Exception {
        return Tool.query(dir, "CISADM", "cisadm", sql);
    }

    @Test
    void installsQuietlyThenUpgradesInteractively() throws Exception {
        Tool install = Tool.install(dir);
        assertEquals(0, install.exitCode, install.toString());
        assertTrue(install.output.contains("Performing initial install of Database Rel.1.0.0.0 1"), install.output);
        assertEquals(List.of("1.0.0.0 1"), query("SELECT RELEASE_ID || ' ' || BUILD_NBR FROM CI_INSTALL_PROD"));
        assertEquals(List.of("ENG English (UK)", "GER German"), query("SELECT LANGUAGE_CD || ' ' || DESCR FROM CI_LANGUAGE ORDER BY 1"));
        // ENV_ID must be a positive integer with no leading zero, and the F1DP option value is
        // stored in ENC(...) form.
        assertTrue(query("SELECT ENV_ID FROM F1_INSTALLATION").get(0).matches("[1-9]\\d*"));
        assertTrue(query("SELECT WFM_OPT_VAL FROM CI_WFM_OPT WHERE EXT_OPT_TYPE = 'F1DP'").get(0).startsWith("ENC("));

        Path par = dir.resolve("OraDBI.par");
        Files.writeString(par, Files.readString(par).replace("TOVERSION=1.0.0.0", "TOVERSION=1.1.0.0")
                .replace("BLDNUMBER=1", "BLDNUMBER=2"));
        // The answers follow the values of INSTALL_ARGS in prompt order: host, port, SID, owner
        // and password, two users each with a password, the next two names, and the owner again; 0
        // and Y answer the last two prompts.
        String answers = "localhost\n1521\nORCL\ncisadm\ncisadm\ncisuser\nuserpw\ncisread\nreadpw\ncis_user\ncis_read\ncisadm\n"
                + "0\nY\n";
        Tool upgrade = Tool.run(dir, answers, OraDBI.class.getName());
        assertEquals(0, upgrade.exitCode, upgrade.toString());
        assertTrue(upgrade.output.contains("Ready to upgrade the target database from 1.0.0.0 1 to 1.1.0.0 2"), upgrade.output);

        assertEquals(List.of("1.1.0.0 2"), query("SELECT RELEASE_ID || ' ' || BUILD_NBR FROM CI_INSTALL_PROD"));
        // Each install or upgrade leaves one CI_UT_INSTL row with SR_NO '*', and both runs here
        // end with 02.
        assertEquals(List.of("1.0.0.0 02", "1.1.0.0 02"),
                query("SELECT TARGET_VER_ID || ' ' || RUN_STATUS_FLG FROM CI_UT_INSTL WHERE SR_NO = '*' ORDER BY INSTL_LOG_ID"));
        List<String> steps = query(
                "SELECT SCRIPT_FILE_NAME || ' ' || RUN_STATUS_FLG FROM CI_UT_INSTL_DTL WHERE INSTL_LOG_ID = "
                + "(SELECT INSTL_LOG_ID FROM CI_UT_INSTL WHERE TARGET_VER_ID = '1.1.0.0' AND SR_NO = '*') ORDER BY SEQ_NUM");
        // In SEQ_NUM order the upgrade begins with the two table scripts and ORASCHUPG, and every
        // step, SETENVID included, ends with 02.
        assertEquals(List.of("CREATEINSTALLTABLES.SQL 02", "CREATEAPPTABLES.SQL 02", "ORASCHUPG 02"), steps.subList(0, 3));
        assertTrue(steps.contains("SETENVID 02") && steps.stream().allMatch(step -> step.endsWith(" 02")), steps.toString());
    }

    @Test
    void aRerunOfTheSameBuildSkips() throws Exception {
        assertEquals(0, Tool.install(dir).exitCode);

        // These are the same four arguments as the install, passed after -q.
        Tool rerun = Tool.run(dir, "", OraDBI.class.getName(), "-q", Tool.INSTALL_ARGS[0], Tool.INSTALL_ARGS[1],
                Tool.INSTALL_ARGS[2], Tool.INSTALL_ARGS[3]);

        assertEquals(0, rerun.exitCode, rerun.toString());
        assertTrue(rerun.output.contains("Hence skipping blueprint application"), rerun.output);
        // Still one '*' row, so the skipped rerun logs no new install.
        assertEquals(List.of("1"), query("SELECT COUNT(*) FROM CI_UT_INSTL WHERE SR_NO = '*'"));
    }

    @Test
    void aWrongPasswordOrDFormatChangesNothing() throws Exception {
        Tool.copyPackage(dir);
        // Opens one session as CISADM before any run; the final check expects this schema to hold
        // no tables.
        Tool.query(dir, "CISADM", "cisadm", "SELECT 1 FROM DUAL");

        Tool wrongPassword = Tool.run(dir, "", OraDBI.class.getName(), "-q", "-p", "userpw,readpw",
                "-d", Tool.DB + ",CISADM,wrong,CISUSER,CISREAD,CIS_USER,CIS_READ,CISADM");
        assertEquals(1, wrongPassword.exitCode);
        assertTrue(wrongPassword.output.contains("Couldn't connect to database"), wrongPassword.output);

        // -d gives only four of its eight comma-separated fields, which fails the format check
        // before any connection.
        Tool wrongFormat = Tool.run(dir, "", OraDBI.class.getName(), "-q", "-p", "userpw,readpw",
                "-d", Tool.DB + ",CISADM,cisadm,CISUSER");
        assertEquals(1, wrongFormat.exitCode);
        assertTrue(wrongFormat.output.contains("Parameter '-d' has invalid format"), wrongFormat.output);

        // Neither refused run created a table.
        assertEquals(List.of(), query("SELECT TABLE_NAME FROM USER_TABLES"));
    }
}
