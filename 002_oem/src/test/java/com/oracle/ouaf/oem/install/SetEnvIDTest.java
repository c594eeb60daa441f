/*
 * Runs the SetEnvID main class against a one-row F1_INSTALLATION table that is made before each
 * test, then reads back its ENV_ID. The tests show that -u writes a value, a repeat run keeps that
 * value unless -r is also given, and -r alone writes nothing. They also show that a fourth -d
 * field sets the current schema and that a refused login exits with 1.
 */
package com.oracle.ouaf.oem.install;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.oracle.ouaf.oem.Tool;

import java.nio.file.Path;
import java.sql.Connection;
import java.sql.ResultSet;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class SetEnvIDTest {
    private static final String DB = "jdbc:oracle:thin:@" + Tool.DB;

    @TempDir
    Path dir;

    @BeforeEach
    void installationTable() throws Exception {
        try (Connection c = Tool.db(dir, "CISADM", "pw")) {
            c.createStatement().execute("CREATE TABLE F1_INSTALLATION (OWNER_FLG CHAR(2) NOT NULL)");
            // Exactly one row is inserted, so envId can read the first row without searching.
            c.createStatement().execute("INSERT INTO F1_INSTALLATION VALUES ('F1')");
        }
    }

    private String envId() throws Exception {
        try (Connection c = Tool.db(dir, "CISADM", "pw")) {
            ResultSet rs = c.createStatement().executeQuery("SELECT ENV_ID FROM F1_INSTALLATION");
            // The return of next() is not checked because setup guarantees the single row.
            rs.next();
            return rs.getString(1);
        }
    }

    private Tool setEnvId(String... args) throws Exception {
        return Tool.run(dir, "", SetEnvID.class.getName(), args);
    }

    @Test
    void setsTheEnvironmentIdOnceAndAgainOnlyWithR() throws Exception {
        assertEquals(0, setEnvId("-q", "-u", "-d", "cisadm,pw," + DB).exitCode);
        String first = envId();
        // The value must be a number from 1 to 999999 with no leading zero: "42" passes, while
        // "042" and "0" do not.
        assertTrue(first.matches("[1-9]\\d{0,5}"), first);

        // Without -r, a second -u run only reports the value that is already set.
        assertTrue(setEnvId("-q", "-u", "-d", "cisadm,pw," + DB).output.contains("already set to " + first));
        assertEquals(first, envId());

        Tool verify = setEnvId("-q", "-r", "-d", "cisadm,pw," + DB);
        // -r alone must neither change the value nor report setting one, since writing needs -u.
        assertEquals(first, envId(), "without -u nothing changes");
        assertFalse(verify.output.contains("Environment ID set to"), verify.output);

        Tool reset = setEnvId("-q", "-u", "-r", "-d", "cisadm,pw," + DB);
        assertTrue(reset.output.contains("Environment ID set to"), reset.toString());
        // -u together with -r writes a fresh value, which must differ from the first.
        assertNotEquals(first, envId());
    }

    @Test
    void aDbaSetsTheSchemaOfTheFourthField() throws Exception {
        Tool run = setEnvId("-q", "-u", "-d", "system,syspw," + DB + ",CISADM");

        assertTrue(run.output.contains("Setting Current Schema to CISADM"), run.toString());
        assertTrue(envId().matches("[1-9]\\d{0,5}"));
    }

    @Test
    void aWrongPasswordEndsTheRun() throws Exception {
        Tool run = setEnvId("-q", "-u", "-d", "cisadm,wrong," + DB);

        assertEquals(1, run.exitCode);
        assertTrue(run.output.contains("Couldn't connect to database"), run.toString());
        // ORA-01017 is the database's invalid-login error, and the tool's output must pass it
        // through.
        assertTrue(run.output.contains("ORA-01017"), run.toString());
    }
}
