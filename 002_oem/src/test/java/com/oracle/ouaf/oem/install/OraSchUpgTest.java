/*
 * Runs the OraSchUpg main class against a package installed without its ORASCHUPG step, then
 * compares the schema through dictionary queries as CISADM. A run without -u must report
 * verification mode and leave the schema unchanged. With -u, the run brings the OraSchBp
 * blueprint's columns, indexes, constraint, sequence, view and trigger into the schema, and a
 * second -u run changes nothing more. Other cases write an OraSchUpg.inp rule file into the
 * working directory before the run, and check the -d format and an unknown blueprint name.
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

class OraSchUpgTest {
    private static final String D = "cisadm,cisadm,jdbc:oracle:thin:@" + Tool.DB;

    @TempDir
    Path dir;

    private List<String> query(String sql) throws Exception {
        return Tool.query(dir, "CISADM", "cisadm", sql);
    }

    private Tool oraSchUpg(String... args) throws Exception {
        return Tool.run(dir, "", OraSchUpg.class.getName(), args);
    }

    /** The package installed without its ORASCHUPG step: the schema the blueprint upgrades. */
    private void installWithoutSchemaStep() throws Exception {
        assertEquals(0, Tool.install(dir, "ORASCHUPG").exitCode);
    }

    private List<String> schema() throws Exception {
        // Flattens the relevant parts of the catalog into one list of strings, so two snapshots
        // can be compared with a single equals. A column row reads like "CI_NEW.NAME VARCHAR2 30
        // Y", that is table.column, type, length and nullable flag.
        List<String> schema = query("SELECT TABLE_NAME || '.' || COLUMN_NAME || ' ' || DATA_TYPE || ' ' || DATA_LENGTH"
                + " || ' ' || NULLABLE FROM USER_TAB_COLUMNS WHERE TABLE_NAME IN ('CI_NEW', 'CI_ACCT', 'CI_LANGUAGE')"
                + " ORDER BY TABLE_NAME, COLUMN_ID");
        schema.addAll(query("SELECT INDEX_NAME || ' ' || UNIQUENESS FROM USER_INDEXES WHERE TABLE_NAME = 'CI_NEW' ORDER BY 1"));
        // Each row pairs a constraint name with the index behind it, and the primary-key check
        // below relies on this pairing.
        schema.addAll(query("SELECT CONSTRAINT_NAME || ' ' || INDEX_NAME FROM USER_CONSTRAINTS WHERE TABLE_NAME = 'CI_NEW'"));
        // The sequence, view and trigger queries are not limited to one table, so they cover every
        // such object CISADM can see.
        schema.addAll(query("SELECT SEQUENCE_NAME || ' ' || MAX_VALUE || ' ' || CACHE_SIZE FROM ALL_SEQUENCES"));
        schema.addAll(query("SELECT VIEW_NAME || ': ' || TEXT FROM ALL_VIEWS"));
        schema.addAll(query("SELECT TRIGGER_NAME || ' ' || TABLE_NAME FROM ALL_TRIGGERS"));
        return schema;
    }

    @Test
    void verifiesThenUpgradesThenFindsNothingLeft() throws Exception {
        installWithoutSchemaStep();
        List<String> before = schema();

        Tool verify = oraSchUpg("-d", D, "-i", "OraSchBp", "-z", "CISUSER,CISREAD", "-q");
        assertEquals(0, verify.exitCode, verify.toString());
        assertTrue(verify.output.contains("Verification Mode"), verify.output);
        // Verification must leave every captured column, index, constraint, sequence, view and
        // trigger exactly as it was before.
        assertEquals(before, schema());

        Tool upgrade = oraSchUpg("-d", D, "-i", "OraSchBp", "-z", "CISUSER,CISREAD", "-q", "-u");
        assertEquals(0, upgrade.exitCode, upgrade.toString());
        List<String> after = schema();
        // "CI_NEW.NEW_ID NUMBER 22 N" is a NUMBER column with catalog length 22 that is not
        // nullable. "CI_NEW_SEQ 999999 20" is the sequence's maximum value followed by its cache
        // size.
        assertTrue(after.containsAll(List.of("CI_ACCT.DESCR VARCHAR2 100 N", "CI_LANGUAGE.LOCALE_CD VARCHAR2 10 Y",
                "CI_NEW.NEW_ID NUMBER 22 N", "CI_NEW.NAME VARCHAR2 30 Y", "CI_NEW.STATUS_FLG CHAR 2 N",
                "CI_NEW_PK UNIQUE", "CI_NEW_S1 NONUNIQUE", "CI_NEW_SEQ 999999 20",
                "CI_NEW_VW: SELECT NEW_ID, NAME FROM CI_NEW WHERE STATUS_FLG = '10'", "CI_NEW_TRG CI_NEW")), after.toString());
        // The constraint's name is not fixed by the test, so any word-character name backed by the
        // CI_NEW_PK index is accepted.
        assertTrue(after.stream().anyMatch(line -> line.matches("\\w+ CI_NEW_PK")), after.toString());
        // The blueprint's trigger is created but must be left disabled.
        assertEquals(List.of("DISABLED"), query("SELECT STATUS FROM ALL_TRIGGERS"));

        Tool again = oraSchUpg("-d", D, "-i", "OraSchBp", "-z", "CISUSER,CISREAD", "-q", "-u");
        assertEquals(0, again.exitCode, again.toString());
        // A repeated upgrade must find nothing left to change, so the snapshot stays identical.
        assertEquals(after, schema());
    }

    @Test
    void rulesWithTwoOwnersAndBothTableKeysOrAnOwnerAloneAreUsed() throws Exception {
        installWithoutSchemaStep();

        // The rule file lists two owners and a '+TABLE' line beside TABLE. CI_NEW must still end
        // up with its three columns, so these rules still let the blueprint's table be built.
        Files.writeString(dir.resolve("OraSchUpg.inp"), "OWNER: 'F1','CM'\nTABLE: 'CI_%'\n+TABLE: 'F1_%'\nINDEX: 'CI_%'\nVIEW: 'CI_%'\n");
        Tool twoOwners = oraSchUpg("-d", D, "-i", "OraSchBp", "-z", "CISUSER,CISREAD", "-q", "-u");
        assertEquals(0, twoOwners.exitCode, twoOwners.toString());
        assertEquals(List.of("3"), query("SELECT COUNT(*) FROM USER_TAB_COLUMNS WHERE TABLE_NAME = 'CI_NEW'"));

        Files.writeString(dir.resolve("OraSchUpg.inp"), "OWNER: 'F1'\n");
        // A file with only an OWNER line must also be accepted; this run has no -u, so it only
        // verifies.
        Tool ownerOnly = oraSchUpg("-d", D, "-i", "OraSchBp", "-z", "CISUSER,CISREAD", "-q");
        assertEquals(0, ownerOnly.exitCode, ownerOnly.toString());
    }

    @Test
    void theDOptionNamesUserPasswordDatabaseAndSchema() throws Exception {
        installWithoutSchemaStep();

        // A fourth -d field makes the tool switch its current schema to that name after logging
        // in, and the tool reports the switch.
        Tool withSchema = oraSchUpg("-d", D + ",CISADM", "-i", "OraSchBp", "-z", "CISUSER,CISREAD", "-q", "-u");
        assertEquals(0, withSchema.exitCode, withSchema.toString());
        assertTrue(withSchema.output.contains("Setting Current Schema to CISADM"), withSchema.output);
        assertEquals(List.of("3"), query("SELECT COUNT(*) FROM USER_TAB_COLUMNS WHERE TABLE_NAME = 'CI_NEW'"));

        // Two fields, with no JDBC URL, are rejected with exit code 1 before any blueprint work.
        Tool twoFields = oraSchUpg("-d", "cisadm,cisadm", "-i", "OraSchBp", "-z", "CISUSER,CISREAD", "-q");
        assertEquals(1, twoFields.exitCode);
        assertTrue(twoFields.output.contains("input DB details is in invalid format"), twoFields.output);

        Tool noBlueprint = oraSchUpg("-d", D, "-i", "NoSuchBp", "-z", "CISUSER,CISREAD", "-q");
        assertEquals(1, noBlueprint.exitCode);
        assertTrue(noBlueprint.output.contains("Unable to find Blueprint file: NoSuchBp"), noBlueprint.output);
    }
}
