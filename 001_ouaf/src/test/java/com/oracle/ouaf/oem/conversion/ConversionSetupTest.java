/*
 * Runs ConversionSetup as its own JVM on a freshly installed schema, first checking the SQL
 * scripts it writes and then applying and reverting them on a staging schema. -o names the output
 * folder, -s gives the staging user, its password and the conversion user, -a applies and -r
 * reverts.
 */
package com.oracle.ouaf.oem.conversion;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.oracle.ouaf.oem.Tool;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class ConversionSetupTest {
    /**
     * The thirteen scripts that each generation must write, non-empty, in both the placeholder run
     * and the named run.
     */
    private static final String[] SCRIPTS = {"mainFile.sql", "create_cxviews.sql", "create_ctlviews.sql",
        "restore_ctltbls.sql", "createck_tbls.sql", "createck_pkix.sql", "createck_secix.sql", "createcr_tbls.sql",
        "create_schgrants.sql", "create_stggrants.sql", "drop_cxviews.sql", "drop_tables.sql", "create_ztablesgrants.sql"};

    @TempDir
    Path dir;

    @BeforeEach
    void install() throws Exception {
        assertEquals(0, Tool.install(dir).exitCode);
    }

    private Tool conversionSetup(String... args) throws Exception {
        return Tool.run(dir, "", ConversionSetup.class.getName(), args);
    }

    private String script(String folder, String name) throws Exception {
        return Files.readString(dir.resolve(folder).resolve(name));
    }

    @Test
    void generatesTheScriptsWithPlaceholdersOrTheGivenNames() throws Exception {
        // NOTES becomes an XML field first, so the generated CR_ACCT table must declare that
        // column as XMLTYPE.
        Tool.query(dir, "CISADM", "cisadm", "UPDATE CI_MD_FLD SET DATA_TYPE_FLG = 'XML' WHERE FLD_NAME = 'NOTES'");
        // Without -s the staging names are unknown, so the scripts keep ${...} placeholders, such
        // as the login named in mainFile.sql.
        assertEquals(0, conversionSetup("-d", Tool.DB, "-p", "CISADM,cisadm", "-o", "gen").exitCode);
        for (String name : SCRIPTS) {
            assertTrue(Files.size(dir.resolve("gen").resolve(name)) > 0, name);
        }
        // The CX views select from the owner through a PL/SQL variable, and control tables such as
        // CI_LANGUAGE are renamed to CIZLANGUAGE.
        assertTrue(script("gen", "create_cxviews.sql").contains(".CX_ACCT as select * from '||l_objects_owner_schema||'.CI_ACCT"));
        assertTrue(script("gen", "create_ctlviews.sql").contains(".CI_LANGUAGE rename to CIZLANGUAGE"));
        // Each CK table starts with a CX_ID CHAR(30) key column, while each CR table repeats the
        // source columns.
        assertTrue(script("gen", "createck_tbls.sql").contains(".CK_ACCT(CX_ID CHAR(30) NOT NULL"));
        assertTrue(script("gen", "createcr_tbls.sql").contains(".CR_ACCT(ACCT_ID CHAR(10) NOT NULL, NOTES XMLTYPE"));
        assertTrue(script("gen", "drop_tables.sql").contains("CR_ACCT"));
        assertTrue(script("gen", "mainFile.sql").contains("-- LOGIN AS [${secrets.ccs-db-admin.username}]: create_schgrants.sql"));

        // With -s every placeholder is filled: owner steps log in as CISADM and staging steps as
        // STGADM.
        assertEquals(0, conversionSetup("-d", Tool.DB, "-p", "CISADM,cisadm", "-s", "STGADM,stgpw,CONVUSER", "-o", "named").exitCode);
        for (String name : SCRIPTS) {
            assertFalse(script("named", name).contains("${"), name);
        }
        assertTrue(script("named", "mainFile.sql").contains("-- LOGIN AS [CISADM]: create_schgrants.sql"));
        assertTrue(script("named", "mainFile.sql").contains("-- LOGIN AS [STGADM]: createck_tbls.sql"));
        assertTrue(script("named", "create_stggrants.sql").contains("l_objects_conv_user VARCHAR2 (30) := 'CONVUSER'"));
    }

    @Test
    void appliesTheSetupOnStagingThenRevertsIt() throws Exception {
        // Staging gets its own CI_LANGUAGE copy, which the apply has to rename and the revert has
        // to bring back.
        Tool.query(dir, "STGADM", "stgpw", "CREATE TABLE CI_LANGUAGE AS SELECT * FROM CISADM.CI_LANGUAGE");
        Tool.query(dir, "CONVUSER", "convpw", "SELECT 1 FROM DUAL");
        String objects = "SELECT OBJECT_NAME || ' ' || OBJECT_TYPE FROM USER_OBJECTS WHERE OBJECT_TYPE IN ('TABLE', 'VIEW') ORDER BY 1";
        List<String> before = Tool.query(dir, "STGADM", "stgpw", objects);

        Tool apply = conversionSetup("-d", Tool.DB, "-p", "CISADM,cisadm", "-s", "STGADM,stgpw,CONVUSER", "-a", "-o", "out");
        assertEquals(0, apply.exitCode, apply.toString());
        // After the apply, the copied table is CIZLANGUAGE with a CI_LANGUAGE view in its place,
        // next to the CK, CR and CX objects and two F1_CNV tables.
        assertEquals(List.of("CIZLANGUAGE TABLE", "CI_LANGUAGE VIEW", "CK_ACCT TABLE", "CR_ACCT TABLE", "CX_ACCT VIEW",
                "F1_CNV_DUP_KEY TABLE", "F1_CNV_KEY_TMP TABLE"), Tool.query(dir, "STGADM", "stgpw", objects));
        assertEquals(List.of("CK_ACCTP0", "CK_ACCTS1", "CR_ACCTP0"), Tool.query(dir, "STGADM", "stgpw",
                "SELECT INDEX_NAME FROM USER_INDEXES WHERE TABLE_NAME IN ('CK_ACCT', 'CR_ACCT') ORDER BY 1"));
        // CONVUSER can read the owner's account row through the staging CX view, so the grants
        // took effect.
        assertEquals(List.of("First account"), Tool.query(dir, "CONVUSER", "convpw", "SELECT DESCR FROM STGADM.CX_ACCT"));

        Tool revert = conversionSetup("-d", Tool.DB, "-p", "CISADM,cisadm", "-s", "STGADM,stgpw,CONVUSER", "-r");
        assertEquals(0, revert.exitCode, revert.toString());
        List<String> after = Tool.query(dir, "STGADM", "stgpw", objects);
        // The two F1_CNV tables remain after the revert, so they are left out; everything else
        // must match the state before the apply.
        after.removeAll(List.of("F1_CNV_DUP_KEY TABLE", "F1_CNV_KEY_TMP TABLE"));
        assertEquals(before, after);

        // Asking for apply and revert together exits with status 1 and names both options.
        Tool both = conversionSetup("-d", Tool.DB, "-p", "CISADM,cisadm", "-s", "STGADM,stgpw,CONVUSER", "-a", "-r");
        assertEquals(1, both.exitCode);
        assertTrue(both.output.contains("'-a' and '-r' are not allowed together!"), both.output);
    }
}
