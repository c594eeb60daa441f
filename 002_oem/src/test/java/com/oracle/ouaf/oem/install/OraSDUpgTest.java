/*
 * Checks OraSDUpg and OraDelUpg against the OraSDBp blueprint on a schema installed without their
 * OraDBI steps, comparing CI_LANGUAGE before and after each run. Without -u neither program
 * changes the rows. With -u OraSDUpg makes the rows match the blueprint and OraDelUpg only
 * deletes.
 */
package com.oracle.ouaf.oem.install;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.oracle.ouaf.oem.Tool;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** OraSDUpg and OraDelUpg on the package's data blueprint, OraSDBp. */
class OraSDUpgTest {
    /**
     * User, password and JDBC URL; OraDelUpg's -d also gets CISADM appended as a fourth field.
     */
    private static final String D = "cisadm,cisadm,jdbc:oracle:thin:@" + Tool.DB;
    /**
     * The rows as installed: ENG and FRA, each with a display order and no locale.
     */
    private static final List<String> INSTALLED = List.of("ENG English 1 NULL", "FRA French 2 NULL");

    @TempDir
    Path dir;

    @BeforeEach
    void installWithoutTheDataSteps() throws Exception {
        // Removes the ORADELUPG and ORASDUPG lines from OraDBI.psq, so the install leaves
        // CI_LANGUAGE as the test expects it.
        assertEquals(0, Tool.install(dir, "ORADELUPG", "ORASDUPG").exitCode);
        assertEquals(INSTALLED, languages());
    }

    private List<String> languages() throws Exception {
        // NVL shows a null as the text NULL, so nulls take part in the comparison.
        return Tool.query(dir, "CISADM", "cisadm", "SELECT LANGUAGE_CD || ' ' || DESCR || ' ' || NVL(TO_CHAR(DISPLAY_ORDER), 'NULL')"
                + " || ' ' || NVL(LOCALE_CD, 'NULL') FROM CI_LANGUAGE ORDER BY 1");
    }

    @Test
    void oraSDUpgMakesTheRowsMatchTheBlueprint() throws Exception {
        assertEquals(0, Tool.run(dir, "", OraSDUpg.class.getName(), "-d", D, "-i", "OraSDBp", "-p", "OraSDUpg.inp", "-q").exitCode);
        assertEquals(INSTALLED, languages());

        Tool run = Tool.run(dir, "", OraSDUpg.class.getName(), "-d", D, "-i", "OraSDBp", "-p", "OraSDUpg.inp", "-q", "-u");
        assertEquals(0, run.exitCode, run.toString());
        // ENG gets the blueprint's description and locale, GER is added without either, and FRA is
        // gone.
        assertEquals(List.of("ENG English (UK) 1 en-GB", "GER German NULL NULL"), languages());
    }

    @Test
    void aSecondRuleOfATableStillSeesTheBlueprintRows() throws Exception {
        // Two rules for the same table, the second restricted to ENG by its WHERE clause; the
        // result must equal the single-rule run.
        Files.writeString(dir.resolve("OraSDUpg.inp"), "CI_LANGUAGE;1;;T;T;T;T\nCI_LANGUAGE;2;LANGUAGE_CD = 'ENG';F;F;T;F\n");

        Tool run = Tool.run(dir, "", OraSDUpg.class.getName(), "-d", D, "-i", "OraSDBp", "-p", "OraSDUpg.inp", "-q", "-u");

        assertEquals(0, run.exitCode, run.toString());
        assertEquals(List.of("ENG English (UK) 1 en-GB", "GER German NULL NULL"), languages());
    }

    @Test
    void oraDelUpgDeletesTheRowsTheBlueprintLacks() throws Exception {
        assertEquals(0, Tool.run(dir, "", OraDelUpg.class.getName(), "-d", D, "-i", "OraSDBp", "-p", "OraDelUpg.inp", "-q").exitCode);
        assertEquals(INSTALLED, languages());

        Tool run = Tool.run(dir, "", OraDelUpg.class.getName(), "-d", D + ",CISADM", "-i", "OraSDBp", "-p", "OraDelUpg.inp", "-q", "-u");
        assertEquals(0, run.exitCode, run.toString());
        // Only FRA is deleted; ENG keeps its installed values and GER is not added.
        assertEquals(List.of("ENG English 1 NULL"), languages());
    }

    @Test
    void aBlueprintOfAnotherCharacterSetIsRefused() throws Exception {
        // Puts another character set into the copied blueprint.
        Files.writeString(dir.resolve("OtherBp"), Files.readString(dir.resolve("OraSDBp")).replace("08AL32UTF8", "12WE8ISO8859P1"));

        Tool run = Tool.run(dir, "", OraSDUpg.class.getName(), "-d", D, "-i", "OtherBp", "-p", "OraSDUpg.inp", "-q", "-u");

        assertEquals(1, run.exitCode);
        assertTrue(run.output.contains("Possible characterset conversion can cause data corruption."), run.output);
        // The refused run left every row as installed.
        assertEquals(INSTALLED, languages());
    }
}
