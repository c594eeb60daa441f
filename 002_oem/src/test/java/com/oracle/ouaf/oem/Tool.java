package com.oracle.ouaf.oem;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.sql.Connection;
import java.sql.DriverManager;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.stream.Stream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

/** Starts a program as its own JVM, as a user would, in a working directory. */
public final class Tool {
    /**
     * The child JVM's exit status, as returned by waitFor.
     */
    public final int exitCode;
    public final String output;

    private Tool(int exitCode, String output) {
        this.exitCode = exitCode;
        this.output = output;
    }

    /** The database URL the tests give the tools; the stand-in keeps it in dir/oradb. */
    public static final String DB = "localhost:1521/ORCL";

    /**
     * Uses dir as both the working directory and the database directory.
     */
    public static Tool run(Path dir, String stdin, String mainClass, String... args)
            throws IOException, InterruptedException {
        return runIn(dir, dir, stdin, mainClass, args);
    }

    /** Runs the program in workDir on the database of dir. */
    public static Tool runIn(Path workDir, Path dir, String stdin, String mainClass, String... args)
            throws IOException, InterruptedException {
        // Uses this JVM's java binary and class path, so the child runs the same classes. The
        // property gives each test's temp dir its own database under oradb.
        List<String> command = new ArrayList<>(Arrays.asList(
                System.getProperty("java.home") + File.separator + "bin" + File.separator + "java",
                "-cp", System.getProperty("java.class.path"), "-Doracle.standin.dir=" + dir.resolve("oradb"), mainClass));
        command.addAll(Arrays.asList(args));
        Process process = new ProcessBuilder(command).directory(workDir.toFile()).redirectErrorStream(true).start();
        // All of stdin is written and closed up front. A program that prompts past the given
        // answers then reads end of input.
        process.getOutputStream().write(stdin.getBytes(StandardCharsets.UTF_8));
        process.getOutputStream().close();
        // stderr is merged into stdout, and the output is read to its end before waitFor.
        String output = new String(process.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
        return new Tool(process.waitFor(), output);
    }

    /** OraDBI's -d and -p for the shipped package's users, in the tests' database. */
    public static final String[] INSTALL_ARGS = {"-d", DB + ",CISADM,cisadm,CISUSER,CISREAD,CIS_USER,CIS_READ,CISADM",
            "-p", "userpw,readpw"};

    /** Copies the shipped install package (002_oem/package) into dir. */
    public static void copyPackage(Path dir) throws IOException {
        // Resolved against the test JVM's working directory, so tests must run from a module
        // directory beside 002_oem.
        Path pkg = Paths.get("..", "002_oem", "package");
        try (Stream<Path> files = Files.walk(pkg)) {
            for (Path file : (Iterable<Path>) files::iterator) {
                Path copy = dir.resolve(pkg.relativize(file).toString());
                // Files already in dir are kept. Directories come before their contents in the
                // walk, so each one exists before its files are copied.
                if (!Files.exists(copy)) {
                    Files.copy(file, copy);
                }
            }
        }
    }

    /** Copies the package into dir and installs it quietly with OraDBI, leaving out the steps of the named programs. */
    public static Tool install(Path dir, String... leftOut) throws Exception {
        copyPackage(dir);
        Path psq = dir.resolve("OraDBI.psq");
        for (String program : leftOut) {
            // Drops each OraDBI.psq line that starts with the program name and a space. The name
            // is used as a regex.
            Files.writeString(psq, Files.readString(psq).replaceAll("(?m)^" + program + " .*\n", ""));
        }
        List<String> args = new ArrayList<>(Arrays.asList(INSTALL_ARGS));
        // Quiet mode, since stdin is empty.
        args.add("-q");
        return run(dir, "", "com.oracle.ouaf.oem.install.OraDBI", args.toArray(new String[0]));
    }

    /** The first column of each row a query gives, through the stand-in. */
    public static List<String> query(Path dir, String user, String password, String sql) throws Exception {
        List<String> values = new ArrayList<>();
        try (Connection c = db(dir, user, password)) {
            // Values come back as text, and a SQL NULL gives a null entry.
            java.sql.ResultSet rs = c.createStatement().executeQuery(sql);
            while (rs.next()) {
                values.add(rs.getString(1));
            }
        }
        return values;
    }

    /** A zip holding the given entries: name, content (ISO-8859-1), name, content, … */
    public static byte[] zipOf(String... namesAndContents) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (ZipOutputStream out = new ZipOutputStream(bytes)) {
            // Arguments go in pairs. An odd count throws ArrayIndexOutOfBoundsException on the
            // last name.
            for (int i = 0; i < namesAndContents.length; i += 2) {
                out.putNextEntry(new ZipEntry(namesAndContents[i]));
                // ISO-8859-1 maps chars 0 to 255 to single bytes, so a nested zip passed as a
                // string keeps its exact bytes.
                out.write(namesAndContents[i + 1].getBytes(StandardCharsets.ISO_8859_1));
            }
        }
        return bytes.toByteArray();
    }

    /** A connection to the database of dir, through the stand-in, as a user would open one. */
    public static Connection db(Path dir, String user, String password) throws Exception {
        // Loads the driver class so DriverManager can find it.
        Class.forName("oracle.jdbc.driver.OracleDriver");
        // Set in this JVM's properties, so later connections in the same test JVM use it until it
        // is changed.
        System.setProperty("oracle.standin.dir", dir.resolve("oradb").toString());
        return DriverManager.getConnection("jdbc:oracle:thin:@" + DB, user, password);
    }

    @Override
    public String toString() {
        return "exit " + exitCode + "\n" + output;
    }
}
