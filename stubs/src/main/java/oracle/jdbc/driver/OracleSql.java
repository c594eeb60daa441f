package oracle.jdbc.driver;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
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
    private static final Pattern TRIGGER = Pattern.compile("\\s*CREATE\\s+(?:OR\\s+REPLACE\\s+)?TRIGGER\\s+(.*)", FLAGS);
    private static final Pattern TRIGGER_BODY = Pattern.compile("\\b(DECLARE|BEGIN|CALL)\\b", Pattern.CASE_INSENSITIVE);
    private static final Pattern WHEN = Pattern.compile("\\sWHEN\\s*\\(", Pattern.CASE_INSENSITIVE);
    private static final Pattern TRIGGER_STATUS = Pattern.compile(
            "\\s*ALTER\\s+TABLE\\s+(\\S+)\\s+(ENABLE|DISABLE)\\s+ALL\\s+TRIGGERS\\s*;?\\s*", FLAGS);
    private static final Pattern VIEW = Pattern.compile(
            "\\s*CREATE\\s+(?:OR\\s+REPLACE\\s+)?(?:NO\\s*FORCE\\s+|FORCE\\s+)?VIEW\\s+(\\S+?)\\s*(?:\\([^)]*\\))?\\s*AS\\s+(.*?)\\s*", FLAGS);
    private static final Pattern ALTER_TABLE = Pattern.compile("\\s*ALTER\\s+TABLE\\s+(\\S+)\\s.*", FLAGS);
    private static final Pattern SYNONYM = Pattern.compile(
            "\\s*CREATE\\s+(?:OR\\s+REPLACE\\s+)?SYNONYM\\s+(\\S+)\\s+FOR\\s+(\\S+?)\\s*;?\\s*", FLAGS);
    private static final Pattern DROP_INDEX = Pattern.compile("\\s*DROP\\s+INDEX\\s+(\\S+)\\s*", FLAGS);
    private static final Pattern DROP_TABLE = Pattern.compile("\\s*DROP\\s+TABLE\\s+([^\\s;]+).*", FLAGS);
    /** a CREATE TABLE (group 1) or a CREATE INDEX (group 2) on a table (group 3) */
    private static final Pattern CREATE_TABLE_OR_INDEX = Pattern.compile("\\s*CREATE\\s+(?:GLOBAL\\s+TEMPORARY\\s+)?"
            + "(?:TABLE\\s+([^\\s(]+)|(?:UNIQUE\\s+|BITMAP\\s+)?INDEX\\s+(\\S+)\\s+ON\\s+([^\\s(]+))", FLAGS);
    private static final Pattern PARTITION_NAME = Pattern.compile("\\bPARTITION\\s+(\"?\\w+\"?)", Pattern.CASE_INSENSITIVE);
    private static final Pattern LOCAL_INDEX = Pattern.compile("\\bLOCAL\\b(?!\\s+TEMPORARY)", Pattern.CASE_INSENSITIVE);
    private static final Pattern IOT = Pattern.compile("\\s*CREATE\\s+TABLE\\s+(\\S+).*?\\)\\s*(ORGANIZATION\\s+INDEX)\\b", FLAGS);
    private static final Pattern USING_INDEX = Pattern.compile(
            "\\s*USING\\s+INDEX\\s*\\(\\s*(CREATE\\s+UNIQUE\\s+INDEX\\s+[^()]*\\([^()]*\\))\\s*\\)", FLAGS);
    private static final Pattern SEQUENCE = Pattern.compile("\\s*(CREATE|ALTER)\\s+SEQUENCE\\s+(\\S+)(.*)", FLAGS);
    private static final Pattern MODIFY = Pattern.compile("\\s*ALTER\\s+TABLE\\s+(\\S+)\\s+MODIFY\\s+(.*?)\\s*", FLAGS);
    private static final Pattern NULLABLE = Pattern.compile("(.*?)\\s*\\b(NOT\\s+NULL|NULL)", FLAGS);
    private static final Pattern ADD_PRIMARY_KEY = Pattern.compile(
            "\\s*ALTER\\s+TABLE\\s+(\\S+)\\s+ADD\\s+(?:CONSTRAINT\\s+\\S+\\s+)?PRIMARY\\s+KEY\\s*\\(([^)]*)\\)", FLAGS);
    private static final Pattern DROP_PRIMARY_KEY = Pattern.compile(
            "\\s*ALTER\\s+TABLE\\s+(\\S+)\\s+DROP\\s+PRIMARY\\s+KEY(?:\\s+CASCADE)?(\\s+DROP\\s+INDEX)?(?:\\s+KEEP\\s+INDEX)?\\s*", FLAGS);
    private static final Pattern TWO_TABLES = Pattern.compile(
            "\\s+FROM\\s+(\\w+)\\s+(\\w+)\\s*,\\s*(\\w+)\\s+(\\w+)\\s+WHERE\\s+", Pattern.CASE_INSENSITIVE);
    private static final Pattern AND = Pattern.compile("\\sAND\\s", Pattern.CASE_INSENSITIVE);
    private static final Pattern QUERY = Pattern.compile("\\s*(\\(\\s*)*(SELECT|WITH|VALUES|TABLE)\\b.*", FLAGS);
    private static final Pattern LITERAL = Pattern.compile("'(?:[^']|'')*'");
    private static final Pattern MASKED = Pattern.compile("\uE000(\\d+)\uE000");
    private static final Pattern DECODE = Pattern.compile("\\bDECODE\\s*\\(", Pattern.CASE_INSENSITIVE);
    /** xmltype(…) and xmltype.getclobval(…): XMLTYPE columns are kept as text */
    private static final Pattern XMLTYPE = Pattern.compile("\\bXMLTYPE(\\.GETCLOBVAL)?\\s*\\(", Pattern.CASE_INSENSITIVE);
    /** an IN list of text literals */
    private static final Pattern IN_LIST = Pattern.compile(
            "\\bIN\\s*\\(\\s*\uE000\\d+\uE000(\\s*,\\s*\uE000\\d+\uE000)*\\s*\\)", Pattern.CASE_INSENSITIVE);
    private static final Pattern INSTR = Pattern.compile("\\bINSTR\\s*\\(", Pattern.CASE_INSENSITIVE);
    /** storage-only clauses: removed before H2 sees the statement; STORAGE (…) and LOB (…) STORE AS … separately */
    private static final Pattern STORAGE_CLAUSES = Pattern.compile("\\b(" + String.join("|",
            "TABLESPACE\\s+\"?\\w+\"?", "(PCTFREE|PCTUSED|INITRANS|MAXTRANS)\\s+\\d+", "(NO)?LOGGING",
            "NOPARALLEL", "PARALLEL(\\s+\\d+)?", "NOCOMPRESS", "COMPRESS(\\s+(\\d+|BASIC|ADVANCED|FOR\\s+\\w+(\\s+\\w+)?))?",
            "ENABLE\\s+ROW\\s+MOVEMENT", "USING\\s+INDEX(?!\\s*\\()", "COMPUTE\\s+STATISTICS", "LOCAL(?!\\s+TEMPORARY)")
            + ")\\b", Pattern.CASE_INSENSITIVE);
    private static final Pattern STORAGE = Pattern.compile("\\bSTORAGE\\s*\\(", Pattern.CASE_INSENSITIVE);
    private static final Pattern PARTITION_BY = Pattern.compile("\\bPARTITION\\s+BY\\s+\\w+\\s*\\(", Pattern.CASE_INSENSITIVE);
    /** what may follow a PARTITION BY: a parenthesised part (group 1) or a partition count */
    private static final Pattern PARTITION_PARTS = Pattern.compile("\\s*(?:(SUBPARTITION\\s+BY\\s+\\w+\\s*\\(|"
            + "SUBPARTITION\\s+TEMPLATE\\s*\\(|\\()|(?:SUB)?PARTITIONS\\s+\\d+)", Pattern.CASE_INSENSITIVE);
    private static final Pattern XMLTYPE_STORE = Pattern.compile(
            "\\bXMLTYPE\\s+COLUMN\\s+\\S+\\s+STORE\\s+AS\\s+(\\w+\\s+)*\\(", Pattern.CASE_INSENSITIVE);
    private static final Pattern TABLESPACE = Pattern.compile(
            "\\s*CREATE\\s+(?:BIGFILE\\s+|SMALLFILE\\s+)?TABLESPACE\\s+\"?(\\w+)\"?(.*)", FLAGS);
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
        // A PL/SQL block, a DBMS_ or SYS. package call, or an ALTER … EDITIONABLE runs nothing in
        // this stub, while Oracle executes it; so none of its effects on data or schema happen
        // here.
        if (PLSQL_BLOCK.matcher(sql).matches() || PACKAGE_CALL.matcher(sql).matches()
                || EDITIONABLE.matcher(sql).matches()) {
            return null;
        }
        if ((m = SET_SCHEMA.matcher(sql)).matches()) {
            return "SET SCHEMA \"" + m.group(1).toUpperCase() + "\"";
        }
        // Every other ALTER SESSION, such as an NLS setting, is ignored here, where Oracle applies
        // it to the session.
        if (ALTER_SESSION.matcher(sql).matches()) {
            return null;
        }
        // Only role grants are recorded and nothing is enforced. A grant with ON, or of a
        // privilege that isn't a recorded role, changes nothing. A grantee that is neither PUBLIC
        // nor a known user is made a role, where Oracle fails with ORA-01917.
        if ((m = GRANT.matcher(sql)).matches()) {
            grant(h2, m.group(1).equalsIgnoreCase("GRANT"), m.group(3) == null ? m.group(2) : null, m.group(5));
            return null;
        }
        List<String> literals = new ArrayList<>();
        m = LITERAL.matcher(sql);
        StringBuilder masked = new StringBuilder();
        while (m.find()) {
            m.appendReplacement(masked, "\uE000" + literals.size() + "\uE000");
            literals.add(m.group());
        }
        m.appendTail(masked);
        String text = masked.toString();
        // Only the name, and whether ENCRYPTION appears, are recorded; no datafile is made, and
        // since TABLESPACE clauses are removed from other DDL, no table is placed in it.
        if ((m = TABLESPACE.matcher(text)).matches()) {
            // kept for USER_TABLESPACES and DBA_TABLESPACES; H2 has no tablespaces
            if (exists(h2, "SELECT 1 FROM SYS.STANDIN_TABLESPACES WHERE TABLESPACE_NAME = ?", m.group(1).toUpperCase())) {
                throw error(1543, "tablespace '" + m.group(1).toUpperCase() + "' already exists");
            }
            update(h2, "INSERT INTO SYS.STANDIN_TABLESPACES VALUES (?, ?)", m.group(1).toUpperCase(),
                    m.group(2).matches("(?is).*\\bENCRYPTION\\b.*") ? "YES" : "NO");
            return null;
        }
        // The trigger is only recorded, with status ENABLED; unlike in Oracle, it never fires on
        // DML here.
        if ((m = TRIGGER.matcher(text)).matches()) {
            trigger(h2, m, literals);
            return null;
        }
        // Only the recorded status changes; no trigger runs either way.
        if ((m = TRIGGER_STATUS.matcher(text)).matches()) {
            String[] table = name(h2, m.group(1));
            if (!exists(h2, "SELECT 1 FROM INFORMATION_SCHEMA.TABLES WHERE TABLE_SCHEMA = ? AND TABLE_NAME = ?", table)) {
                throw error(942, "table or view does not exist");
            }
            update(h2, "UPDATE SYS.STANDIN_TRIGGERS SET STATUS = ? WHERE OWNER = ? AND TABLE_NAME = ?",
                    m.group(2).toUpperCase() + "D", table[0], table[1]);
            return null;
        }
        if ((m = VIEW.matcher(text)).matches()) {
            String[] view = name(h2, m.group(1));
            update(h2, "MERGE INTO SYS.STANDIN_VIEWS KEY(OWNER, VIEW_NAME) VALUES (?, ?, ?)", view[0], view[1],
                    unmask(m.group(2), literals));
        }
        if ((m = SYNONYM.matcher(text)).matches()) {
            // H2 takes synonyms for tables and views; Oracle's for a sequence is accepted and runs nothing here
            String[] target = name(h2, m.group(2));
            if (exists(h2, "SELECT 1 FROM INFORMATION_SCHEMA.SEQUENCES WHERE SEQUENCE_SCHEMA = ? AND SEQUENCE_NAME = ?", target)) {
                return null;
            }
        }
        if ((m = DROP_INDEX.matcher(text)).matches()) {
            String[] index = name(h2, m.group(1));
            if (exists(h2, "SELECT 1 FROM SYS.STANDIN_INDEXES WHERE OWNER = ? AND INDEX_NAME = ? AND KEY_NAME IS NOT NULL", index)) {
                throw error(2429, "cannot drop index used for enforcement of unique/primary key");
            }
            update(h2, "DELETE FROM SYS.STANDIN_PARTITIONS WHERE OWNER = ? AND INDEX_NAME = ?", index);
        }
        if ((m = DROP_TABLE.matcher(text)).matches()) {
            // H2 drops the synonyms with their table; Oracle's outlive it, so they are kept for a table of that name
            String[] table = name(h2, m.group(1));
            update(h2, "MERGE INTO SYS.STANDIN_SYNONYMS KEY(OWNER, SYNONYM_NAME) SELECT SYNONYM_SCHEMA, SYNONYM_NAME,"
                    + " SYNONYM_FOR_SCHEMA, SYNONYM_FOR FROM INFORMATION_SCHEMA.SYNONYMS WHERE SYNONYM_FOR_SCHEMA = ? AND SYNONYM_FOR = ?", table);
            update(h2, "DELETE FROM SYS.STANDIN_PARTITIONS WHERE OWNER = ? AND TABLE_NAME = ?", table);
        }
        // Storage clauses, STORAGE (…), LOB storage and PARTITION BY with its partitions are
        // removed before H2 runs the statement. So, unlike in Oracle, the table is not
        // partitioned; only the partition names are kept, in STANDIN_PARTITIONS.
        if (DDL.matcher(text).matches()) {
            partitions(h2, text);
            String restore = keptSynonyms(h2, text);
            // an XMLTYPE column is kept as text
            text = ddl(h2, removeStorage(text).replaceAll("(?i)\\bXMLTYPE\\b(?!\\s*[.(])", "CLOB"));
            if (text == null) {
                return null;
            }
            text += restore;
        } else if (text.contains("(+)")) {
            text = outerJoin(text);
        }
        // xmltype(…) and xmltype.getclobval(…) shrink to a plain parenthesis and XMLTYPE columns
        // are CLOB, so text that is not well-formed XML is stored here where Oracle would reject
        // it.
        return unmask(XMLTYPE.matcher(decode(instr(inList(text, literals)))).replaceAll("("), literals);
    }

    /**
     * Oracle compares a CHAR value with a text literal blank-padded, in an IN list as with =; H2
     * does so only for =, unless the literals of the list are CHAR themselves (of their own length,
     * so that a VARCHAR2 value still compares unpadded).
     */
    private static String inList(String text, List<String> literals) {
        Matcher m = IN_LIST.matcher(text);
        StringBuilder out = new StringBuilder();
        while (m.find()) {
            Matcher literal = MASKED.matcher(m.group());
            StringBuilder list = new StringBuilder();
            while (literal.find()) {
                int length = literals.get(Integer.parseInt(literal.group(1))).replace("''", "'").length() - 2;
                literal.appendReplacement(list, length == 0 ? "$0" : "CAST($0 AS CHAR(" + length + "))");
            }
            m.appendReplacement(out, Matcher.quoteReplacement(literal.appendTail(list).toString()));
        }
        return m.appendTail(out).toString();
    }

    /**
     * Oracle's DECODE gives the type of its first result: where that is text, the other results
     * become text too (H2 would take the numbers' type and fail on the text).
     */
    private static String decode(String text) {
        Matcher m = DECODE.matcher(text);
        StringBuilder out = new StringBuilder();
        int from = 0;
        while (m.find(from)) {
            int close = closing(text, m.end() - 1);
            List<String> args = split(text.substring(m.end(), close), ',');
            args.replaceAll(OracleSql::decode);
            if (args.size() > 2 && MASKED.matcher(args.get(2).strip()).matches()) {
                // the results: every second argument from the third, and the default at the end
                for (int i = 2; i < args.size(); i++) {
                    String result = args.get(i).strip();
                    if ((i % 2 == 0 || i == args.size() - 1) && !MASKED.matcher(result).matches()
                            && !result.equalsIgnoreCase("NULL")) {
                        args.set(i, "TO_CHAR(" + result + ")");
                    }
                }
            }
            out.append(text, from, m.end()).append(String.join(",", args)).append(')');
            from = close + 1;
        }
        return out.append(text.substring(Math.min(from, text.length()))).toString();
    }

    private static String unmask(String text, List<String> literals) {
        Matcher m = MASKED.matcher(text);
        StringBuilder out = new StringBuilder();
        while (m.find()) {
            m.appendReplacement(out, Matcher.quoteReplacement(literals.get(Integer.parseInt(m.group(1)))));
        }
        m.appendTail(out);
        return out.toString();
    }

    /**
     * Records the partitions that a CREATE TABLE or CREATE INDEX names, before its partitioning is
     * removed: those of its partition list, the parent's for PARTITION BY REFERENCE, the table's for
     * a LOCAL index.
     */
    private static void partitions(Connection h2, String text) throws SQLException {
        Matcher m = CREATE_TABLE_OR_INDEX.matcher(text);
        if (!m.lookingAt()) {
            return;
        }
        String[] table = name(h2, m.group(1) != null ? m.group(1) : m.group(3));
        String[] index = m.group(2) == null ? new String[] {table[0], null} : name(h2, m.group(2));
        String[] parent = null;
        List<String> names = new ArrayList<>();
        Matcher by = PARTITION_BY.matcher(text);
        if (by.find()) {
            int end = closing(text, by.end() - 1) + 1;
            if (by.group().toUpperCase().contains("REFERENCE")) {
                Matcher fk = Pattern.compile("\\bCONSTRAINT\\s+\"?" + Pattern.quote(unquote(text.substring(by.end(), end - 1).trim()))
                        + "\"?\\s+FOREIGN\\s+KEY\\s*\\([^)]*\\)\\s*REFERENCES\\s+([^\\s(]+)", FLAGS).matcher(text);
                parent = fk.find() ? name(h2, fk.group(1)) : null;
            }
            partitionParts(text, end, names);
        } else if (m.group(2) != null && LOCAL_INDEX.matcher(text).find()) {
            parent = table;
        }
        if (parent != null || !names.isEmpty()) {
            update(h2, "DELETE FROM SYS.STANDIN_PARTITIONS WHERE OWNER = ? AND TABLE_NAME = ? AND INDEX_NAME IS NOT DISTINCT FROM ?",
                    index[0], table[1], index[1]);
        }
        if (parent != null) {
            update(h2, "INSERT INTO SYS.STANDIN_PARTITIONS SELECT ?, ?, CAST(? AS VARCHAR), PARTITION_NAME FROM SYS.STANDIN_PARTITIONS"
                    + " WHERE OWNER = ? AND TABLE_NAME = ? AND INDEX_NAME IS NULL", index[0], table[1], index[1], parent[0], parent[1]);
        }
        for (String partition : names) {
            update(h2, "INSERT INTO SYS.STANDIN_PARTITIONS VALUES (?, ?, ?, ?)", index[0], table[1], index[1], partition);
        }
    }

    /** For a CREATE TABLE, the statements that make the synonyms kept for its name again. */
    private static String keptSynonyms(Connection h2, String text) throws SQLException {
        Matcher m = CREATE_TABLE_OR_INDEX.matcher(text);
        StringBuilder restore = new StringBuilder();
        if (m.lookingAt() && m.group(1) != null) {
            String[] table = name(h2, m.group(1));
            try (PreparedStatement ps = prepare(h2, "SELECT OWNER, SYNONYM_NAME FROM SYS.STANDIN_SYNONYMS WHERE TABLE_OWNER = ? AND TABLE_NAME = ?", table)) {
                ResultSet rs = ps.executeQuery();
                while (rs.next()) {
                    restore.append(";\nCREATE OR REPLACE SYNONYM \"").append(rs.getString(1)).append("\".\"").append(rs.getString(2))
                            .append("\" FOR \"").append(table[0]).append("\".\"").append(table[1]).append('"');
                }
            }
            update(h2, "DELETE FROM SYS.STANDIN_SYNONYMS WHERE TABLE_OWNER = ? AND TABLE_NAME = ?", table);
        }
        return restore.toString();
    }

    /** The rewrites of CREATE and ALTER statements that H2 takes in other forms. */
    private static String ddl(Connection h2, String text) throws SQLException {
        Matcher m;
        if ((m = USING_INDEX.matcher(text)).find()) {
            // the key's index as USING INDEX names it: H2 makes it as a statement of its own, after the table
            return text.substring(0, m.start()) + text.substring(m.end()) + ";\n" + m.group(1);
        }
        if ((m = IOT.matcher(text)).find()) {
            String[] table = name(h2, m.group(1));
            update(h2, "MERGE INTO SYS.STANDIN_IOTS KEY(OWNER, TABLE_NAME) VALUES (?, ?)", table);
            return text.substring(0, m.start(2)) + text.substring(m.end(2));
        }
        if ((m = SEQUENCE.matcher(text)).matches()) {
            String rest = m.group(3).replaceAll("(?i)\\b(NO)?ORDER\\b", " ");
            return m.group(1).equalsIgnoreCase("ALTER") && rest.isBlank() ? null : m.group(1) + " SEQUENCE " + m.group(2) + rest;
        }
        if ((m = MODIFY.matcher(text)).matches()) {
            String body = m.group(2).trim();
            if (body.startsWith("(") && closing(body, 0) == body.length() - 1) {
                body = body.substring(1, body.length() - 1);
            }
            List<String> out = new ArrayList<>();
            for (String column : split(body, ',')) {
                modify(out, "ALTER TABLE " + m.group(1) + " ALTER COLUMN ", column.trim());
            }
            return String.join(";\n", out);
        }
        if ((m = ADD_PRIMARY_KEY.matcher(text)).find()) {
            // Oracle makes the columns of a primary key NOT NULL
            StringBuilder out = new StringBuilder();
            for (String column : m.group(2).split(",")) {
                out.append("ALTER TABLE ").append(m.group(1)).append(" ALTER COLUMN ").append(column.trim()).append(" SET NOT NULL;\n");
            }
            return out.append(text).toString();
        }
        if ((m = DROP_PRIMARY_KEY.matcher(text)).matches()) {
            String[] table = name(h2, m.group(1));
            String drop = "ALTER TABLE " + m.group(1) + " DROP PRIMARY KEY";
            try (PreparedStatement ps = prepare(h2, "SELECT K.USER_INDEX FROM SYS.STANDIN_KEYS K JOIN INFORMATION_SCHEMA.TABLE_CONSTRAINTS C"
                    + " ON C.CONSTRAINT_SCHEMA = K.OWNER AND C.CONSTRAINT_NAME = K.CONSTRAINT_NAME WHERE K.OWNER = ?"
                    + " AND K.TABLE_NAME = ? AND C.CONSTRAINT_TYPE = 'PRIMARY KEY' AND K.USER_INDEX IS NOT NULL", table)) {
                ResultSet rs = ps.executeQuery();
                // the user's index that served the key goes too when DROP INDEX asks for it
                if (m.group(2) == null || !rs.next()) {
                    return drop;
                }
                update(h2, "DELETE FROM SYS.STANDIN_PARTITIONS WHERE OWNER = ? AND INDEX_NAME = ?", table[0], rs.getString(1));
                return drop + ";\nDROP INDEX \"" + table[0] + "\".\"" + rs.getString(1) + "\"";
            }
        }
        return text;
    }

    /** One column of ALTER TABLE … MODIFY: its type, default and NULL / NOT NULL, each as H2 takes it. */
    private static void modify(List<String> out, String alter, String column) {
        String name = column.split("\\s+")[0];
        String rest = column.substring(name.length()).trim();
        alter += name;
        String nullable = null;
        Matcher n = NULLABLE.matcher(rest);
        if (n.matches() && !n.group(1).matches("(?is).*\\bDEFAULT")) {
            nullable = n.group(2).toUpperCase().replaceAll("\\s+", " ");
            rest = n.group(1).trim();
        }
        Matcher d = Pattern.compile("\\bDEFAULT\\b", Pattern.CASE_INSENSITIVE).matcher(rest);
        boolean withDefault = d.find();
        String type = withDefault ? rest.substring(0, d.start()).trim() : rest;
        if (!type.isEmpty()) {
            out.add(alter + " SET DATA TYPE " + type);
        }
        if (withDefault) {
            String value = rest.substring(d.end()).trim();
            out.add(alter + (value.equalsIgnoreCase("NULL") ? " DROP DEFAULT" : " SET DEFAULT " + value));
        }
        if (nullable != null) {
            out.add(alter + " SET " + nullable);
        }
    }

    /** Oracle's (+) in a two-table FROM list, as the LEFT JOIN that H2 takes. */
    private static String outerJoin(String text) {
        Matcher m = TWO_TABLES.matcher(text);
        if (!m.find()) {
            return text;
        }
        int end = text.length();
        Matcher tail = Pattern.compile("\\b(ORDER|GROUP)\\s+BY\\b", Pattern.CASE_INSENSITIVE).matcher(text);
        if (tail.find(m.end())) {
            end = tail.start();
        }
        List<String> on = new ArrayList<>();
        List<String> where = new ArrayList<>();
        String outer = null;
        for (String condition : split(text.substring(m.end(), end), '&')) {
            Matcher plus = Pattern.compile("(\\w+)\\.\\w+\\s*\\(\\+\\)").matcher(condition);
            if (plus.find()) {
                outer = plus.group(1);
                on.add(condition.replace("(+)", "").trim());
            } else {
                where.add(condition.trim());
            }
        }
        boolean secondOuter = m.group(4).equalsIgnoreCase(outer);
        String inner = secondOuter ? m.group(1) + " " + m.group(2) : m.group(3) + " " + m.group(4);
        String optional = secondOuter ? m.group(3) + " " + m.group(4) : m.group(1) + " " + m.group(2);
        return text.substring(0, m.start()) + " FROM " + inner + " LEFT JOIN " + optional + " ON " + String.join(" AND ", on)
                + (where.isEmpty() ? " " : " WHERE " + String.join(" AND ", where) + " ") + text.substring(end);
    }

    /** The parts of a text between its top-level separators: a character, or '&' for the word AND. */
    private static List<String> split(String text, char separator) {
        List<String> parts = new ArrayList<>();
        int depth = 0;
        int from = 0;
        Matcher and = AND.matcher(text);
        for (int i = 0; i < text.length(); i++) {
            char c = text.charAt(i);
            depth += c == '(' ? 1 : c == ')' ? -1 : 0;
            if (depth == 0 && (separator == '&' ? and.region(i, text.length()).lookingAt() : c == separator)) {
                parts.add(text.substring(from, i));
                from = separator == '&' ? and.end() : i + 1;
                i = from - 1;
            }
        }
        parts.add(text.substring(from));
        return parts;
    }

    /** Keeps a created trigger's description, WHEN clause, body and status, for ALL_TRIGGERS; H2 runs no PL/SQL. */
    private static void trigger(Connection h2, Matcher m, List<String> literals) throws SQLException {
        String text = m.group(1);
        Matcher body = TRIGGER_BODY.matcher(text);
        int start = body.find() ? body.start() : text.length();
        String description = text.substring(0, start);
        String when = null;
        Matcher w = WHEN.matcher(description);
        if (w.find()) {
            int open = w.end() - 1;
            when = unmask(description.substring(open + 1, closing(description, open)), literals);
            description = description.substring(0, w.start());
        }
        String[] trigger = name(h2, description.trim().split("\\s+")[0]);
        Matcher on = Pattern.compile("\\bON\\s+(\\S+)", Pattern.CASE_INSENSITIVE).matcher(description);
        String table = on.find() ? name(h2, on.group(1))[1] : null;
        update(h2, "MERGE INTO SYS.STANDIN_TRIGGERS KEY(OWNER, TRIGGER_NAME) VALUES (?, ?, ?, ?, ?, ?, 'ENABLED')", trigger[0],
                trigger[1], table, unmask(description, literals), when, unmask(text.substring(start), literals));
    }

    /** The owner and name of a schema object named in a statement, the current schema when it has none. */
    private static String[] name(Connection h2, String name) throws SQLException {
        String[] parts = name.split("\\.");
        if (parts.length > 1) {
            return new String[] {unquote(parts[0]), unquote(parts[1])};
        }
        try (ResultSet rs = h2.createStatement().executeQuery("SELECT CURRENT_SCHEMA")) {
            rs.next();
            return new String[] {rs.getString(1), unquote(name)};
        }
    }

    static SQLException error(int code, String text) {
        return new SQLException(String.format("ORA-%05d: %s", code, text), "42000", code);
    }

    /**
     * H2 can't alter a table that synonyms name (it copies the table): the synonyms of the table
     * an ALTER TABLE names are dropped, and the statements that make them again are returned.
     */
    static List<String> dropSynonyms(Connection h2, String sql) throws SQLException {
        List<String> recreate = new ArrayList<>();
        Matcher m = ALTER_TABLE.matcher(sql);
        if (m.matches()) {
            String[] table = name(h2, m.group(1));
            try (PreparedStatement ps = prepare(h2, "SELECT SYNONYM_SCHEMA, SYNONYM_NAME FROM INFORMATION_SCHEMA.SYNONYMS"
                    + " WHERE SYNONYM_FOR_SCHEMA = ? AND SYNONYM_FOR = ?", table); Statement st = h2.createStatement()) {
                ResultSet rs = ps.executeQuery();
                while (rs.next()) {
                    String synonym = "\"" + rs.getString(1) + "\".\"" + rs.getString(2) + "\"";
                    st.execute("DROP SYNONYM " + synonym);
                    recreate.add("CREATE SYNONYM " + synonym + " FOR \"" + table[0] + "\".\"" + table[1] + "\"");
                }
            }
        }
        return recreate;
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
        Matcher m = PARTITION_BY.matcher(text);
        while (m.find()) {
            // the partitioning, with its subpartitioning, template and partition list
            int end = partitionParts(text, closing(text, m.end() - 1) + 1, new ArrayList<>());
            text = text.substring(0, m.start()) + " " + text.substring(end);
            m = PARTITION_BY.matcher(text);
        }
        text = removeParenthesised(text, XMLTYPE_STORE);
        text = STORAGE_CLAUSES.matcher(text).replaceAll(" ");
        text = removeParenthesised(text, STORAGE);
        m = LOB_STORE.matcher(text);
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
    /**
     * The end of the parts that follow a PARTITION BY's key, from end on; the partitions that its
     * partition list names are added to names.
     */
    private static int partitionParts(String text, int end, List<String> names) {
        Matcher next = PARTITION_PARTS.matcher(text);
        while (next.region(end, text.length()).lookingAt()) {
            end = next.group(1) != null ? closing(text, next.end() - 1) + 1 : next.end();
            Matcher partition = PARTITION_NAME.matcher(next.group().trim().equals("(") ? text.substring(next.end(), end) : "");
            while (partition.find()) {
                names.add(unquote(partition.group(1)));
            }
        }
        return end;
    }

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
        // Only the H2 codes listed become ORA- errors; any other H2 error reaches the caller with
        // H2's own code, state and message, where Oracle would report an ORA- code.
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
        // H2's first message line is added in parentheses, text that Oracle's message does not
        // carry.
        return new SQLException(String.format("ORA-%05d: %s (%s)", code, text, detail), e.getSQLState(), code, e);
    }
}
