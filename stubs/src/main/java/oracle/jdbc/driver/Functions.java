package oracle.jdbc.driver;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;

/**
 * Stand-in for the Oracle database: the Oracle functions H2 lacks, registered in the dictionary
 * (dictionary.sql). H2 hands each its session's connection.
 */
public final class Functions {

    private Functions() {
    }

    /** SYS_CONTEXT('USERENV', 'CURRENT_SCHEMA' | 'SESSION_USER' | 'CURRENT_USER' | 'SESSIONID') */
    public static String sysContext(Connection conn, String namespace, String parameter) throws SQLException {
        if (!"USERENV".equalsIgnoreCase(namespace)) {
            return null;
        }
        switch (parameter.toUpperCase()) {
            case "CURRENT_SCHEMA":
                return query(conn, "SELECT CURRENT_SCHEMA");
            case "SESSION_USER":
            case "CURRENT_USER":
                return query(conn, "SELECT @ORA_USER");
            case "SESSIONID":
                return query(conn, "SELECT SESSION_ID()");
            default:
                // Other USERENV parameters give null in this stub; Oracle raises ORA-02003.
                return null;
        }
    }

    /** USERENV('SESSIONID' | …): as SYS_CONTEXT('USERENV', …) */
    public static String userenv(Connection conn, String parameter) throws SQLException {
        return sysContext(conn, "USERENV", parameter);
    }

    /** INSTR with a start position (negative: from the end, searching backwards) and an occurrence. */
    public static Integer instr(String string, String search, Integer position, Integer occurrence) {
        if (string == null || search == null || position == null || occurrence == null || position == 0
                || occurrence < 1) {
            // An occurrence below 1 gives null here; Oracle raises ORA-01428.
            return null;
        }
        int found = -1;
        int from = position > 0 ? position - 1 : string.length() + position;
        for (int n = 0; n < occurrence; n++) {
            found = position > 0 ? string.indexOf(search, from) : string.lastIndexOf(search, from);
            if (found < 0) {
                return 0;
            }
            from = position > 0 ? found + 1 : found - 1;
        }
        return found + 1;
    }

    private static String query(Connection conn, String sql) throws SQLException {
        try (ResultSet rs = conn.createStatement().executeQuery(sql)) {
            return rs.next() ? rs.getString(1) : null;
        }
    }
}
