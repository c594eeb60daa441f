package oracle.jdbc.driver;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.math.BigDecimal;
import java.nio.charset.StandardCharsets;
import java.sql.CallableStatement;
import java.sql.Connection;
import java.sql.Driver;
import java.sql.DriverManager;
import java.sql.DriverPropertyInfo;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.SQLFeatureNotSupportedException;
import java.sql.Statement;
import java.util.List;
import java.util.Properties;
import java.util.logging.Logger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.h2.tools.SimpleResultSet;

/**
 * Stand-in for the Oracle database and its JDBC driver (see ../shared/oracle-standin.md): takes
 * the tools' jdbc:oracle:thin:@ URLs and hands every statement on to an embedded H2 database in
 * Oracle mode. The sid or service names an H2 file in the folder of the system property
 * oracle.standin.dir (default: oradb under the working directory); host and port are never
 * contacted. An Oracle user is a schema of the same name, created at its first login.
 */
public class OracleDriver implements Driver {
    private static final String PREFIX = "jdbc:oracle:thin:@";
    private static final Pattern DESCRIPTOR = Pattern.compile("(?://)?[^:/]+:\\d+[:/]([\\w.$#-]+)");

    static {
        try {
            DriverManager.registerDriver(new OracleDriver());
        } catch (SQLException e) {
            throw new ExceptionInInitializerError(e);
        }
    }

    @Override
    public boolean acceptsURL(String url) {
        return url != null && url.startsWith(PREFIX);
    }

    @Override
    public Connection connect(String url, Properties info) throws SQLException {
        if (!acceptsURL(url)) {
            return null;
        }
        Matcher m = DESCRIPTOR.matcher(url.substring(PREFIX.length()).trim());
        // Only host:port:sid and //host:port/service are accepted here; a full (DESCRIPTION=…)
        // connect descriptor, which Oracle's thin driver takes, fails in this stub with ORA-12154.
        if (!m.matches()) {
            throw new SQLException("ORA-12154: TNS:could not resolve the connect identifier specified", "08001", 12154);
        }
        File dir = new File(System.getProperty("oracle.standin.dir", "oradb")).getAbsoluteFile();
        // Host and port are only matched, never contacted, and the sid or service names an H2
        // file; Oracle's thin driver opens a network session to the listener there instead.
        Connection h2 = DriverManager.getConnection("jdbc:h2:file:" + new File(dir, m.group(1).toUpperCase())
                + ";MODE=Oracle;NON_KEYWORDS=VALUE;DEFAULT_NULL_ORDERING=HIGH", "SA", "");
        try {
            login(h2, OracleSql.unquote(info.getProperty("user", "")), info.getProperty("password", ""));
        } catch (SQLException e) {
            h2.close();
            throw e;
        }
        return (Connection) wrap(Connection.class, h2, null);
    }

    private static synchronized void login(Connection h2, String user, String password) throws SQLException {
        try (Statement st = h2.createStatement()) {
            if (!OracleSql.exists(h2, "SELECT 1 FROM INFORMATION_SCHEMA.SCHEMATA WHERE SCHEMA_NAME = 'SYS'")) {
                for (String sql : dictionary().split(";\\s*\n")) {
                    if (!sql.replaceAll("(?m)^--.*$", "").isBlank()) {
                        st.execute(sql);
                    }
                }
            }
            try (PreparedStatement ps = h2.prepareStatement("SELECT PASSWORD FROM SYS.STANDIN_USERS WHERE USERNAME = ?")) {
                ps.setString(1, user);
                ResultSet rs = ps.executeQuery();
                // An unknown user is created at its first login, with the given password and a
                // schema of its own, whereas Oracle refuses the logon with ORA-01017.
                if (!rs.next()) {
                    OracleSql.update(h2, "INSERT INTO SYS.STANDIN_USERS VALUES (?, ?)", user, password);
                    st.execute("CREATE SCHEMA IF NOT EXISTS \"" + user + "\"");
                } else if (!rs.getString(1).equals(password)) {
                    throw new SQLException("ORA-01017: invalid username/password; logon denied", "72000", 1017);
                }
            }
            st.execute("SET SCHEMA \"" + user + "\"");
            st.execute("SET SCHEMA_SEARCH_PATH SYS");
            OracleSql.update(h2, "CALL SET(@ORA_USER, ?)", user);
        }
    }

    private static String dictionary() throws SQLException {
        try (InputStream in = OracleDriver.class.getResourceAsStream("dictionary.sql")) {
            return new String(in.readAllBytes(), StandardCharsets.UTF_8);
        } catch (IOException e) {
            throw new SQLException("The stand-in's dictionary can't be read", e);
        }
    }

    /** A JDBC object of the stand-in: the H2 one, with Oracle's SQL, errors and numbers. */
    private static Object wrap(Class<?> type, Object target, Handler parent) {
        return Proxy.newProxyInstance(OracleDriver.class.getClassLoader(), new Class<?>[] {type},
                new Handler(target, parent));
    }

    private static final class Handler implements InvocationHandler {
        private final Object target;
        private final Handler parent;
        private Object self;
        /** the translated statement of a PreparedStatement; null when it runs nothing */
        private String prepared;
        private boolean noop;

        Handler(Object target, Handler parent) {
            this.target = target;
            this.parent = parent;
        }

        @Override
        public Object invoke(Object proxy, Method method, Object[] args) throws Throwable {
            self = proxy;
            String name = method.getName();
            try {
                if (target instanceof Connection) {
                    return connection(name, method, args);
                }
                if (target instanceof Statement) {
                    return statement(name, method, args);
                }
                if (name.equals("getString") && target instanceof ResultSet) {
                    ResultSet rs = (ResultSet) target;
                    Object value = args[0] instanceof Integer ? rs.getObject((Integer) args[0]) : rs.getObject((String) args[0]);
                    if (value instanceof BigDecimal) {
                        BigDecimal number = ((BigDecimal) value).stripTrailingZeros();
                        return (number.scale() < 0 ? number.setScale(0) : number).toPlainString();
                    }
                }
                return call(method, args);
            } catch (SQLException e) {
                throw OracleSql.oracleError(e);
            }
        }

        private Object call(Method method, Object[] args) throws Throwable {
            try {
                return method.invoke(target, args);
            } catch (InvocationTargetException e) {
                throw e.getCause();
            }
        }

        private Object connection(String name, Method method, Object[] args) throws Throwable {
            Connection h2 = (Connection) target;
            if (name.equals("createStatement")) {
                return wrap(Statement.class, call(method, args), this);
            }
            if (name.equals("prepareStatement") || name.equals("prepareCall") || name.equals("nativeSQL")) {
                String sql = OracleSql.translate(h2, (String) args[0]);
                if (name.equals("nativeSQL")) {
                    return sql;
                }
                Object[] rest = args.clone();
                rest[0] = sql == null ? "SELECT 1 FROM DUAL" : sql;
                Handler handler = new Handler(call(method, rest), this);
                handler.prepared = sql;
                handler.noop = sql == null;
                Class<?> type = name.equals("prepareCall") ? CallableStatement.class : PreparedStatement.class;
                return Proxy.newProxyInstance(OracleDriver.class.getClassLoader(), new Class<?>[] {type}, handler);
            }
            return call(method, args);
        }

        private Object statement(String name, Method method, Object[] args) throws Throwable {
            if (name.equals("getConnection")) {
                return parent.self;
            }
            boolean withSql = args != null && args.length > 0 && args[0] instanceof String
                    && (name.startsWith("execute") || name.equals("addBatch"));
            String sql = prepared;
            if (withSql) {
                sql = OracleSql.translate(((Statement) target).getConnection(), (String) args[0]);
                if (sql == null) {
                    return name.equals("executeQuery") ? empty() : name.equals("execute") ? false
                            : name.startsWith("execute") ? 0 : null;
                }
                args = args.clone();
                args[0] = sql;
            } else if (noop) {
                if (name.startsWith("set") || name.startsWith("clear") || name.equals("addBatch")
                        || name.equals("registerOutParameter")) {
                    return null;
                }
                if (name.startsWith("execute")) {
                    return name.equals("executeQuery") ? empty() : name.equals("execute") ? false
                            : name.equals("executeBatch") ? new int[0] : 0;
                }
            }
            Connection h2 = name.startsWith("execute") && sql != null ? ((Statement) target).getConnection() : null;
            List<String> synonyms = h2 != null ? OracleSql.dropSynonyms(h2, sql) : List.of();
            try {
                if (name.equals("executeQuery") && !OracleSql.isQuery(sql)) {
                    // Oracle's driver runs DDL or DML handed to executeQuery and returns no rows
                    if (withSql) {
                        ((Statement) target).execute(sql);
                    } else {
                        ((PreparedStatement) target).execute();
                    }
                    return empty();
                }
                Object result = call(method, args);
                return result instanceof ResultSet ? wrap(ResultSet.class, result, this) : result;
            } finally {
                for (String synonym : synonyms) {
                    try (Statement st = h2.createStatement()) {
                        st.execute(synonym);
                    }
                }
            }
        }

        private ResultSet empty() {
            return new SimpleResultSet();
        }
    }

    @Override
    public DriverPropertyInfo[] getPropertyInfo(String url, Properties info) {
        return new DriverPropertyInfo[0];
    }

    @Override
    public int getMajorVersion() {
        // Fixed at 19 whatever the connection; Oracle's driver reports its own release.
        return 19;
    }

    @Override
    public int getMinorVersion() {
        return 0;
    }

    @Override
    public boolean jdbcCompliant() {
        return false;
    }

    @Override
    public Logger getParentLogger() throws SQLFeatureNotSupportedException {
        throw new SQLFeatureNotSupportedException();
    }
}
