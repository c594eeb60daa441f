package com.oracle.ouaf.oem;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.sql.Connection;
import java.sql.DriverManager;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** Starts a program as its own JVM, as a user would, in a working directory. */
public final class Tool {
    public final int exitCode;
    public final String output;

    private Tool(int exitCode, String output) {
        this.exitCode = exitCode;
        this.output = output;
    }

    /** The database URL the tests give the tools; the stand-in keeps it in dir/oradb. */
    public static final String DB = "localhost:1521/ORCL";

    public static Tool run(Path dir, String stdin, String mainClass, String... args)
            throws IOException, InterruptedException {
        List<String> command = new ArrayList<>(Arrays.asList(
                System.getProperty("java.home") + File.separator + "bin" + File.separator + "java",
                "-cp", System.getProperty("java.class.path"), "-Doracle.standin.dir=" + dir.resolve("oradb"), mainClass));
        command.addAll(Arrays.asList(args));
        Process process = new ProcessBuilder(command).directory(dir.toFile()).redirectErrorStream(true).start();
        process.getOutputStream().write(stdin.getBytes(StandardCharsets.UTF_8));
        process.getOutputStream().close();
        String output = new String(process.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
        return new Tool(process.waitFor(), output);
    }

    /** A connection to the database of dir, through the stand-in, as a user would open one. */
    public static Connection db(Path dir, String user, String password) throws Exception {
        Class.forName("oracle.jdbc.driver.OracleDriver");
        System.setProperty("oracle.standin.dir", dir.resolve("oradb").toString());
        return DriverManager.getConnection("jdbc:oracle:thin:@" + DB, user, password);
    }

    @Override
    public String toString() {
        return "exit " + exitCode + "\n" + output;
    }
}
