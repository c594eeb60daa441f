/*
 * Runs OraILMUpg, alone and from inside OraDBI, to check how the CI_BILL tables are partitioned
 * from PartitionConfig.json. Without -u it only prints the DDL. With -u it creates the CM
 * tablespaces and rebuilds the tables. An unknown table or a malformed config stops the run with
 * exit 1 before any table is dropped.
 */
package com.oracle.ouaf.oem.install;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.oracle.ouaf.oem.Tool;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class OraILMUpgTest {
    /**
     * -d takes user, password and then the full JDBC URL, an order different from OraDBI's -d.
     */
    private static final String D = "CISADM,cisadm,jdbc:oracle:thin:@" + Tool.DB;
    /**
     * The five tablespaces a modifying run must leave, in name order.
     */
    private static final List<String> TABLESPACES = List.of("CM_D1T304_ADC", "CM_D1T304_HCC", "CM_IDX_IOT", "CM_PART_ADC", "CM_PART_HCC");

    @TempDir
    Path dir;

    private List<String> query(String sql) throws Exception {
        return Tool.query(dir, "CISADM", "cisadm", sql);
    }

    private List<String> keys() throws Exception {
        // Lists each CI_BILL* constraint with its type and its index, or for a foreign key the
        // constraint it references, so the keys can be compared across a rebuild.
        return query("SELECT CONSTRAINT_NAME || ' ' || CONSTRAINT_TYPE || ' ' || NVL(INDEX_NAME, R_CONSTRAINT_NAME)"
                + " FROM USER_CONSTRAINTS WHERE TABLE_NAME LIKE 'CI_BILL%' ORDER BY 1");
    }

    @Test
    void partitionsTheConfiguredTablesOnlyWithU() throws Exception {
        assertEquals(0, Tool.install(dir).exitCode);
        List<String> keys = keys();

        // -t passes a fixed run date, from which the partition names follow.
        Tool verify = Tool.run(dir, "", OraILMUpg.class.getName(), "-d", D, "-q", "-t", "15/06/2026");
        assertEquals(0, verify.exitCode, verify.toString());
        assertTrue(verify.output.contains("CREATE BIGFILE TABLESPACE CM_PART_ADC"), verify.output);
        // CI_BILL is range-partitioned on BILL_DT, and CI_BILL_LINE is partitioned by reference
        // through its foreign key.
        assertTrue(verify.output.contains("PARTITION BY RANGE (BILL_DT)(PARTITION \"P2026APR\""), verify.output);
        assertTrue(verify.output.contains("PARTITION BY REFERENCE (CI_BILL_LINE_FK)"), verify.output);
        // The verify run changed nothing: the keys are the same and no CM tablespace exists.
        assertEquals(keys, keys());
        assertTrue(query("SELECT TABLESPACE_NAME FROM USER_TABLESPACES WHERE TABLESPACE_NAME LIKE 'CM%'").isEmpty());

        // a table that fails its checks stops the run before any table of its MO is dropped
        Path config = dir.resolve("PartitionConfig.json");
        String shipped = Files.readString(config);
        // The replace depends on the shipped file's exact text and indentation; without a match
        // the config stays unchanged and the run would not halt.
        Files.writeString(config, shipped.replace("\"LOCAL\"}]\n        }", "\"LOCAL\"}]\n        },\n        {\"tableName\": \"CI_NO_SUCH\"}"));
        Tool halted = Tool.run(dir, "", OraILMUpg.class.getName(), "-d", D, "-q", "-u", "-t", "15/06/2026");
        assertEquals(1, halted.exitCode, halted.toString());
        assertTrue(halted.output.contains("PK VALUE not found for: CI_NO_SUCH"), halted.output);
        // Both CI_BILL tables remain after the halted run.
        assertEquals(List.of("CI_BILL", "CI_BILL_LINE"), query("SELECT TABLE_NAME FROM USER_TABLES WHERE TABLE_NAME LIKE 'CI_BILL%' ORDER BY 1"));
        Files.writeString(config, shipped);

        // -w names the TAS file with the retention settings.
        Tool modify = Tool.run(dir, "", OraILMUpg.class.getName(), "-d", D, "-q", "-u", "-t", "15/06/2026", "-w", "TAS.json");
        assertEquals(0, modify.exitCode, modify.toString());
        assertEquals(TABLESPACES, query("SELECT TABLESPACE_NAME FROM USER_TABLESPACES WHERE TABLESPACE_NAME LIKE 'CM%' ORDER BY 1"));
        // After the rebuild each primary key uses an index of its own name, and CI_BILL_LINE_FK
        // again references CI_BILLP0.
        assertEquals(List.of("CI_BILLP0 P CI_BILLP0", "CI_BILL_LINEP0 P CI_BILL_LINEP0", "CI_BILL_LINE_FK R CI_BILLP0"), keys());
        // The rebuilt CI_BILL keeps its original column order.
        assertEquals(List.of("BILL_ID", "ACCT_ID", "BILL_DT", "BILL_STAT_FLG", "VERSION"),
                query("SELECT COLUMN_NAME FROM USER_TAB_COLUMNS WHERE TABLE_NAME = 'CI_BILL' ORDER BY COLUMN_ID"));

        // retentionPeriod as a number instead of a string counts as a format error.
        Files.writeString(config, shipped.replace("\"retentionPeriod\": \"3\"", "\"retentionPeriod\": 3"));
        Tool badConfig = Tool.run(dir, "", OraILMUpg.class.getName(), "-d", D, "-q");
        assertEquals(1, badConfig.exitCode);
        assertTrue(badConfig.output.contains("JSON file format is incorrect"), badConfig.output);
    }

    @Test
    void runsInsideOraDBIWithT() throws Exception {
        Tool.copyPackage(dir);
        List<String> args = new ArrayList<>(List.of(Tool.INSTALL_ARGS));
        // With -t and -w among its arguments, OraDBI also runs OraILMUpg.
        args.addAll(List.of("-q", "-t", "15/06/2026", "-w", "TAS.json"));

        Tool install = Tool.run(dir, "", OraDBI.class.getName(), args.toArray(new String[0]));

        assertEquals(0, install.exitCode, install.toString());
        assertTrue(install.output.contains("ILM Flag found, running OraILMUpg"), install.output);
        // With TAS.json the first partition is one month earlier than in the verify run, which
        // used the config's retention of 3.
        assertTrue(install.output.contains("PARTITION \"P2026MAR\""), "retention 4 from the TAS file");
        assertEquals(TABLESPACES, query("SELECT TABLESPACE_NAME FROM USER_TABLESPACES WHERE TABLESPACE_NAME LIKE 'CM%' ORDER BY 1"));
        assertTrue(keys().contains("CI_BILL_LINE_FK R CI_BILLP0"), keys().toString());

        Tool again = Tool.run(dir, "", OraILMUpg.class.getName(), "-d", D, "-q", "-u", "-t", "15/06/2026");
        assertEquals(0, again.exitCode, again.toString());
        // The second run finds CI_BILL partitioned, skips it and still exits 0.
        assertTrue(again.output.contains("Table is either partitioned or consists data in it, hence skipping ILM process for CI_BILL"),
                again.output);
    }
}
