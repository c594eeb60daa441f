/*
 * Reads five required command-line values for a database setup run with Apache Commons CLI, keeps
 * them in instance fields and echoes them to standard output with the schema owner password
 * masked. main prints START, then calls processArguments. On failure it prints a message and a
 * separator line and exits with status 1; otherwise it prints a separator followed by printArgs.
 * printArgs only shows meaningful values after processArguments has returned true, since every
 * string field starts empty.
 */
package com.oracle.ouaf.oem.dbi;

import org.apache.commons.cli.CommandLine;
import org.apache.commons.cli.CommandLineParser;
import org.apache.commons.cli.GnuParser;
import org.apache.commons.cli.HelpFormatter;
import org.apache.commons.cli.Options;
import org.apache.commons.cli.ParseException;

public class OUAFDbi {
    /**
     * Raw comma-separated -d value, stored exactly as given; its third field is the password that
     * printArgs masks.
     */
    private String dbConnectInfo = "";
    private String dbLanguageCodes = "";
    /**
     * Set from -q by Boolean.parseBoolean, so only "true" in any letter case gives true; "yes" or
     * "1" give false.
     */
    private boolean dbQuiteMode = false;
    private String dbJavaHome = "";
    private String dbJarFileLocation = "";
    private boolean dbHelp = false;


    public OUAFDbi() {
        super();
    }

    public static void main(String[] args) {
        OUAFDbi objOUAFDbi = new OUAFDbi();
        System.out.println("START");
        if (!objOUAFDbi.processArguments(args)) {
            System.out.println("Invalid parameters, Exiting program.");
            objOUAFDbi.printLine();
            // Status 1 lets a calling script detect bad arguments; printArgs is never reached on
            // this path.
            System.exit(1);
        }
        objOUAFDbi.printLine();
        objOUAFDbi.printArgs();
    }

    private void printLine() {
        System.out.println("----------------------------------------------------------------------");
    }

    /**
     * Example: "DB1,ADM,secret,USR" prints as "DB1,ADM,****,USR"; a value with fewer than three
     * comma fields does not match the pattern and prints unchanged.
     */
    private void printArgs() {
        // The third field of -d, the schema owner's password, is shown as ****.
        System.out.println("Database connect information d = " + dbConnectInfo.replaceFirst("^([^,]*,[^,]*),[^,]*", "$1,****"));
        System.out.println("Language codes l = " + dbLanguageCodes);
        System.out.println("Quiet mode q = " + dbQuiteMode);
        System.out.println("Java home j = " + dbJavaHome);
        System.out.println("Jar files location f = " + dbJarFileLocation);
        printLine();
    }

    /**
     * Only prints usage for all options under the heading CreateMetadata; the program ends in main
     * once processArguments returns false.
     */
    private static void exitWithCommandLineError(Options options) {
        HelpFormatter formatter = new HelpFormatter();
        formatter.printHelp("CreateMetadata ", options);
    }


    /**
     * Checks d, l, q, j and f in that order and returns false at the first missing one, so fields
     * read before it keep their new values. Returns true only when all five are present.
     */
    private boolean processArguments(String[] args) {
        CommandLineParser parser = new GnuParser();
        CommandLine commandLine;
        Options options = getCommandLineOptions();
        try {
            // With stopAtNonOption false, an unknown option or an option given without its value
            // throws ParseException, which becomes a false return here.
            commandLine = parser.parse(options, args, false);
        } catch (ParseException e) {
            exitWithCommandLineError(options);
            return false;
        }
        if (commandLine.hasOption('d')) { //DB Connect Info
            dbConnectInfo = commandLine.getOptionValue('d');
        } else {
            exitWithCommandLineError(options);
            return false;
        }
        if (commandLine.hasOption('l')) { //Language codes
            dbLanguageCodes = commandLine.getOptionValue('l');
        } else {
            exitWithCommandLineError(options);
            return false;
        }
        if (commandLine.hasOption('q')) { //Quite mode
            dbQuiteMode = Boolean.parseBoolean(commandLine.getOptionValue('q'));
        } else {
            exitWithCommandLineError(options);
            return false;
        }
        if (commandLine.hasOption('j')) { //Java home
            dbJavaHome = commandLine.getOptionValue('j');
        } else {
            exitWithCommandLineError(options);
            return false;
        }
        if (commandLine.hasOption('f')) { // Jar file location
            dbJarFileLocation = commandLine.getOptionValue('f');
        } else {
            exitWithCommandLineError(options);
            return false;
        }
        return true;
    }

    /**
     * Each of the six options is declared as taking a value; a new Options set is built on every
     * call.
     */
    private static Options getCommandLineOptions() {
        Options options = new Options();
        options.addOption("d", true, "Database connect information for the target database. Database Name, Schema Owner, Schema Owner password, Read-Write User, Read-Only user,Read-Write Role, Read-Only Role \ne.g. CD150SQA,CISADM,cisadmpswd,CISUSER,CISREAD,CIS_USER,CIS_READ");
        options.addOption("l", true, "A comma-separated list of language codes.");
        options.addOption("q", true, "Quiet mode. No permissions will be seeked for continuing.");
        options.addOption("j", true, "Java home (e.g. C:\\Java\\jdk1.6.0_18)");
        options.addOption("f", true, "Jarfiles location (e.g. C:\\TGBU\\Jarfiles)");
        options.addOption("h", true, "Help");
        return options;
    }
}
