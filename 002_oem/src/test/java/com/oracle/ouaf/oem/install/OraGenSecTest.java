/*
 * Runs the OraGenSec main class against a freshly installed package and checks which synonyms it
 * leaves for the named users, reading the catalog as CISADM. Each test installs into its own
 * temporary directory first, so every run sees the install's schema, including the CISREAD
 * synonyms made during install. The cases cover synonyms for every table and view, synonyms for a
 * listed set of objects, a DBA run whose fourth -d field names the schema, and a refused
 * connection.
 */
package com.oracle.ouaf.oem.install;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.oracle.ouaf.oem.Tool;

import java.nio.file.Path;
import java.util.List;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class OraGenSecTest {
    /**
     * The -d value is user, password and JDBC URL joined by commas, with no fourth field, so the
     * tool works in the schema of the user it logs in as.
     */
    private static final String D = "CISADM,cisadm,jdbc:oracle:thin:@" + Tool.DB;

    @TempDir
    Path dir;

    @BeforeEach
    void install() throws Exception {
        assertEquals(0, Tool.install(dir).exitCode);
    }

    private List<String> synonyms(String owner) throws Exception {
        // Only synonyms that point to a CISADM object of the same name are returned. The owner is
        // compared as written, so it must be upper case to match the catalog.
        return Tool.query(dir, "CISADM", "cisadm", "SELECT SYNONYM_NAME FROM ALL_SYNONYMS WHERE OWNER = '" + owner
                + "' AND TABLE_OWNER = 'CISADM' AND TABLE_NAME = SYNONYM_NAME ORDER BY 1");
    }

    @Test
    void givesTheUsersSynonymsForAllOrTheNamedObjects() throws Exception {
        List<String> tablesAndViews = Tool.query(dir, "CISADM", "cisadm",
                "SELECT OBJECT_NAME FROM ALL_OBJECTS WHERE OWNER = 'CISADM' AND OBJECT_TYPE IN ('TABLE', 'VIEW') ORDER BY 1");
        // The install already made CISREAD synonyms for every CISADM table and view, and that list
        // is the baseline the later runs are compared against.
        assertEquals(tablesAndViews, synonyms("CISREAD"), "OraDBI's ORAGENSEC step");

        Tool all = Tool.run(dir, "", OraGenSec.class.getName(), "-d", D, "-u", "APPUSER,APPREAD", "-p", "pw1,pw2",
                "-r", "CIS_USER,CIS_READ", "-a", "A", "-q");
        assertEquals(0, all.exitCode, all.toString());
        assertEquals(tablesAndViews, synonyms("APPUSER"));
        assertEquals(tablesAndViews, synonyms("APPREAD"));
        // The query through APPREAD with pw2 shows that users and passwords pair up by position,
        // and that the synonym lets the unqualified table name resolve.
        assertEquals(List.of("ENG", "GER"), Tool.query(dir, "APPREAD", "pw2", "SELECT LANGUAGE_CD FROM CI_LANGUAGE ORDER BY 1"));

        Tool named = Tool.run(dir, "", OraGenSec.class.getName(), "-d", D, "-u", "OTHERUSER,OTHERREAD", "-p", "pw1,pw2",
                "-r", "CIS_USER,CIS_READ", "-o", "CI_LANGUAGE,ci_new_vw", "-q");
        assertEquals(0, named.exitCode, named.toString());
        assertEquals(List.of("CI_LANGUAGE", "CI_NEW_VW"), synonyms("OTHERUSER"));
        assertEquals(List.of("CI_LANGUAGE", "CI_NEW_VW"), synonyms("OTHERREAD"));
    }

    @Test
    void aDbaSecuresTheSchemaOfTheFourthPart() throws Exception {
        Tool run = Tool.run(dir, "", OraGenSec.class.getName(), "-d", "SYSTEM,manager,jdbc:oracle:thin:@" + Tool.DB + ",CISADM",
                "-u", "APPUSER,APPREAD", "-p", "pw1,pw2", "-r", "CIS_USER,CIS_READ", "-o", "CI_LANGUAGE", "-q");

        assertEquals(0, run.exitCode, run.toString());
        assertEquals(List.of("CI_LANGUAGE"), synonyms("APPREAD"));
    }

    @Test
    void aWrongReadOnlyPasswordEndsTheRun() throws Exception {
        Tool run = Tool.run(dir, "", OraGenSec.class.getName(), "-d", D, "-u", "CISUSER,CISREAD", "-p", "userpw,wrong",
                "-r", "CIS_USER,CIS_READ", "-a", "A", "-q");

        assertEquals(1, run.exitCode);
        assertTrue(run.output.contains("Couldn't connect to database Oracle jdbc:oracle:thin:@" + Tool.DB + " CISREAD"),
                run.output);
    }
}
