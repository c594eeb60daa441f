package oracle.jdbc.driver;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Stand-in for the Oracle database: turns a statement in Oracle's SQL into the H2 statement that
 * does the same (or into nothing, for what only changes Oracle-internal state), and Oracle's
 * error codes. General rewrites only; see ../shared/oracle-standin.md.
 */
final class OracleSql {
    private static final int FLAGS = Pattern.CASE_INSENSITIVE | Pattern.DOTALL;
    private static final Pattern PLSQL_BLOCK = Pattern.compile("\\s*(BEGIN|DECLARE)\\b.*", FLAGS);
    private static final Pattern PACKAGE_CALL = Pattern.compile("\\s*\\{\\s*CALL\\s+(DBMS_|SYS\\.).*", FLAGS);
    private static final Pattern SET_SCHEMA = Pattern.compile(
            "\\s*ALTER\\s+SESSION\\s+SET\\s+CURRENT_SCHEMA\\s*=\\s*\"?(\\w+)\"?\\s*;?\\s*", FLAGS);
    private static final Pattern ALTER_SESSION = Pattern.compile("\\s*ALTER\\s+SESSION\\b.*", FLAGS);
    private static final Pattern EDITIONABLE = Pattern.compile("\\s*ALTER\\s+\\w+(\\s+BODY)?\\s+\\S+\\s+(NON)?EDITIONABLE\\s*;?\\s*", FLAGS);
    private static final Pattern GRANT = Pattern.compile(
            "\\s*(GRANT|REVOKE)\\s+(.+?)(\\s+ON\\s+\\S+)?\\s+(TO|FROM)\\s+(.+?)(\\s+WITH\\s+(GRANT|ADMIN)\\s+OPTION)?\\s*;?\\s*", FLAGS);
    private static final Pattern DDL = Pattern.compile("\\s*(CREATE|ALTER)\\b.*", FLAGS);
    private static final Pattern QUERY = Pattern.compile("\\s*(\\(\\s*)*(SELECT|WITH|VALUES|TABLE)\\b.*", FLAGS);
    private static final Pattern LITERAL = Pattern.compile("'(?:[^']|'')*'");
    private static final Pattern MASKED = Pattern.compile("\u0001(\\d+)\u0001");
    private static final Pattern INSTR = Pattern.compile("\\bINSTR\\s*\\(", Pattern.CASE_INSENSITIVE);
    /** storage-only clauses: removed before H2 sees the statement; STORAGE (…) and LOB (…) STORE AS … separately */
    private static final Pattern STORAGE_CLAUSES = Pattern.compile("\\b(" + String.join("|",
            "TABLESPACE\\s+\"?\\w+\"?", "(PCTFREE|PCTUSED|INITRANS|MAXTRANS)\\s+\\d+", "(NO)?LOGGING",
            "NOPARALLEL", "PARALLEL(\\s+\\d+)?", "NOCOMPRESS", "COMPRESS(\\s+(\\d+|BASIC|ADVANCED|FOR\\s+\\w+(\\s+\\w+)?))?",
            "ENABLE\\s+ROW\\s+MOVEMENT", "USING\\s+INDEX(?!\\s*\\()", "COMPUTE\\s+STATISTICS") + ")\\b", Pattern.CASE_INSENSITIVE);
    private static final Pattern STORAGE = Pattern.compile("\\bSTORAGE\\s*\\(", Pattern.CASE_INSENSITIVE);
    private static final Pattern LOB_STORE = Pattern.compile(
            "\\bLOB\\s*\\([^)]*\\)\\s*STORE\\s+AS(\\s+(SECUREFILE|BASICFILE))?(\\s+(?!\\()\\w+)?\\s*", Pattern.CASE_INSENSITIVE);

    private OracleSql() {
    }

    static boolean isQuery(String sql) {
        return QUERY.matcher(sql).matches();
    }

    /**
     * The H2 statement for an Oracle statement, or null when it only changes Oracle-internal state
     * (after any bookkeeping the stand-in keeps for it).
     */
    static String translate(Connection h2, String sql) throws SQLException {
        Matcher m;
        if (PLSQL_BLOCK.matcher(sql).matches() || PACKAGE_CALL.matcher(sql).matches()
                || EDITIONABLE.matcher(sql).matches()) {
            return null;
        }
        if ((m = SET_SCHEMA.matcher(sql)).matches()) {
            return "SET SCHEMA \"" + m.group(1).toUpperCase() + "\"";
        }
        if (ALTER_SESSION.matcher(sql).matches()) {
            return null;
        }
        if ((m = GRANT.matcher(sql)).matches()) {
            grant(h2, m.group(1).equalsIgnoreCase("GRANT"), m.group(3) == null ? m.group(2) : null, m.group(5));
            return null;
        }
        List<String> literals = new ArrayList<>();
        m = LITERAL.matcher(sql);
        StringBuilder masked = new StringBuilder();
        while (m.find()) {
            m.appendReplacement(masked, "\u0001" + literals.size() + "\u0001");
            literals.add(m.group());
        }
        m.appendTail(masked);
        String text = masked.toString();
        if (DDL.matcher(text).matches()) {
            text = removeStorage(text);
        }
        text = instr(text);
        m = MASKED.matcher(text);
        StringBuilder out = new StringBuilder();
        while (m.find()) {
            m.appendReplacement(out, Matcher.quoteReplacement(literals.get(Integer.parseInt(m.group(1)))));
        }
        m.appendTail(out);
        return out.toString();
    }

    /** Records the roles a GRANT gives or a REVOKE takes; a role no user or role names yet is created. */
    private static void grant(Connection h2, boolean give, String roles, String grantees) throws SQLException {
        for (String grantee : grantees.split(",")) {
            grantee = unquote(grantee);
            if (!grantee.equals("PUBLIC") && !exists(h2, "SELECT 1 FROM SYS.STANDIN_USERS WHERE USERNAME = ?", grantee)) {
                update(h2, "MERGE INTO SYS.STANDIN_ROLES KEY(ROLE) VALUES (?)", grantee);
            }
            for (String role : roles == null ? new String[0] : roles.split(",")) {
                role = unquote(role);
                if (exists(h2, "SELECT 1 FROM SYS.STANDIN_ROLES WHERE ROLE = ?", role)) {
                    update(h2, give ? "MERGE INTO SYS.STANDIN_ROLE_GRANTS KEY(GRANTEE, ROLE) VALUES (?, ?)"
                            : "DELETE FROM SYS.STANDIN_ROLE_GRANTS WHERE GRANTEE = ? AND ROLE = ?", grantee, role);
                }
            }
        }
    }

    private static String removeStorage(String text) {
        text = STORAGE_CLAUSES.matcher(text).replaceAll(" ");
        text = removeParenthesised(text, STORAGE);
        Matcher m = LOB_STORE.matcher(text);
        while (m.find()) {
            int end = m.end();
            if (end < text.length() && text.charAt(end) == '(') {
                end = closing(text, end) + 1;
            }
            text = text.substring(0, m.start()) + " " + text.substring(end);
            m = LOB_STORE.matcher(text);
        }
        return text;
    }

    /** Removes each match of the pattern (which ends at an opening parenthesis) with its parenthesised part. */
    private static String removeParenthesised(String text, Pattern start) {
        Matcher m = start.matcher(text);
        while (m.find()) {
            text = text.substring(0, m.start()) + " " + text.substring(closing(text, m.end() - 1) + 1);
            m = start.matcher(text);
        }
        return text;
    }

    /** INSTR with four arguments (H2's takes three) goes to the dictionary's ORA_INSTR. */
    private static String instr(String text) {
        Matcher m = INSTR.matcher(text);
        StringBuilder out = new StringBuilder();
        int from = 0;
        while (m.find()) {
            int close = closing(text, m.end() - 1);
            int commas = 0;
            int depth = 0;
            for (int i = m.end(); i < close; i++) {
                char c = text.charAt(i);
                depth += c == '(' ? 1 : c == ')' ? -1 : 0;
                commas += c == ',' && depth == 0 ? 1 : 0;
            }
            out.append(text, from, m.start()).append(commas == 3 ? "SYS.ORA_INSTR(" : m.group());
            from = m.end();
        }
        return out.append(text.substring(from)).toString();
    }

    /** The index of the parenthesis that closes the one at open (or the end of the text). */
    private static int closing(String text, int open) {
        int depth = 0;
        for (int i = open; i < text.length(); i++) {
            char c = text.charAt(i);
            if (c == '(') {
                depth++;
            } else if (c == ')' && --depth == 0) {
                return i;
            }
        }
        return text.length() - 1;
    }

    static String unquote(String name) {
        name = name.trim();
        return name.startsWith("\"") ? name.substring(1, name.length() - 1) : name.toUpperCase();
    }

    static boolean exists(Connection h2, String sql, String... values) throws SQLException {
        try (PreparedStatement ps = prepare(h2, sql, values)) {
            return ps.executeQuery().next();
        }
    }

    static void update(Connection h2, String sql, String... values) throws SQLException {
        try (PreparedStatement ps = prepare(h2, sql, values)) {
            ps.execute();
        }
    }

    private static PreparedStatement prepare(Connection h2, String sql, String... values) throws SQLException {
        PreparedStatement ps = h2.prepareStatement(sql);
        for (int i = 0; i < values.length; i++) {
            ps.setString(i + 1, values[i]);
        }
        return ps;
    }

    /** An H2 error as Oracle reports it: Oracle's code and an "ORA-nnnnn: " message. */
    static SQLException oracleError(SQLException e) {
        int code;
        String text;
        switch (e.getErrorCode()) {
            case 42102: case 42103: case 42104: case 90037:
                code = 942; text = "table or view does not exist"; break;
            case 42101: case 42111: case 90035: case 90038: case 90041:
                code = 955; text = "name is already used by an existing object"; break;
            case 90045: code = 2264; text = "name already used by an existing constraint"; break;
            case 42121: code = 1430; text = "column being added already exists in table"; break;
            case 42112: code = 1418; text = "specified index does not exist"; break;
            case 90017: code = 2260; text = "table can have only one primary key"; break;
            case 90085: code = 2429; text = "cannot drop index used for enforcement of unique/primary key"; break;
            case 23505: code = 1; text = "unique constraint violated"; break;
            case 42122: case 90022: code = 904; text = "invalid identifier"; break;
            case 90036: code = 2289; text = "sequence does not exist"; break;
            case 90057: code = 2443; text = "Cannot drop constraint  - nonexistent constraint"; break;
            case 23502: code = 1400; text = "cannot insert NULL"; break;
            case 23503: code = 2292; text = "integrity constraint violated - child record found"; break;
            case 23506: code = 2291; text = "integrity constraint violated - parent key not found"; break;
            case 22001: code = 12899; text = "value too large for column"; break;
            case 90079: code = 1435; text = "user does not exist"; break;
            default: return e;
        }
        String detail = e.getMessage() == null ? "" : e.getMessage().split("\n")[0];
        return new SQLException(String.format("ORA-%05d: %s (%s)", code, text, detail), e.getSQLState(), code, e);
    }
}
