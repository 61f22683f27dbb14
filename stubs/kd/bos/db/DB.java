/*
 * Stand-in for the platform's database access: JDBC on MariaDB, its URL, user and password taken
 * from the settings mc.db.url, mc.db.user and mc.db.password. KSQL runs as written, translated where
 * MariaDB's dialect differs: an IF [NOT] EXISTS (query) guard runs its query first, EXEC of the
 * platform procedures becomes the matching ALTER or RENAME, and NCLOB, GETDATE() and CLUSTERED
 * become their MariaDB forms. The platform tables and catalogue views come from platform.sql.
 */
package kd.bos.db;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicLong;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.io.IOUtils;

public class DB {
    private static final Pattern GUARD = Pattern.compile(
            "(?is)^IF\\s+(NOT\\s+)?EXISTS\\s*\\((.*?)\\)\\s*((?:CREATE|ALTER|DROP)\\s.*)$");
    private static final Pattern EXEC = Pattern.compile("(?is)^EXEC\\s+(\\w+)\\s+(.*)$");
    private static final Pattern TABLE = Pattern.compile("(?i)\\bt_\\w+");
    private static final Pattern ARG = Pattern.compile("'((?:[^']|'')*)'");
    private static final AtomicLong IDS = new AtomicLong(System.currentTimeMillis() * 1000);
    private static volatile boolean prepared;

    public static boolean execute(DBRoute route, String sql) {
        return execute(route, sql, new Object[0]);
    }

    public static boolean execute(DBRoute route, String sql, Object[] params) {
        try (Connection connection = getConnection()) {
            return run(connection, sql, params);
        } catch (SQLException e) {
            throw new IllegalStateException(e.getMessage() + " SQL: " + sql, e);
        }
    }

    public static <T> T query(DBRoute route, String sql, Object[] params, ResultSetHandler<T> handler) {
        try (Connection connection = getConnection();
             PreparedStatement statement = prepare(connection, translate(sql), params);
             ResultSet resultSet = statement.executeQuery()) {
            return handler.handle(resultSet);
        } catch (Exception e) {
            throw new IllegalStateException(e.getMessage() + " SQL: " + sql, e);
        }
    }

    public static long genLongId(String tableName) {
        return IDS.incrementAndGet();
    }

    /**
     * Runs a script of statements that each end with a semicolon at the end of a line.
     */
    public static void executeScript(DBRoute route, String script) {
        try (Connection connection = getConnection(); Statement statement = connection.createStatement()) {
            for (String sql : script.split(";\\s*\\n")) {
                if (!sql.replaceAll("(?m)^\\s*--.*$", "").trim().isEmpty()) {
                    statement.execute(sql);
                }
            }
        } catch (SQLException e) {
            throw new IllegalStateException(e);
        }
    }

    private static Connection getConnection() throws SQLException {
        Connection connection = DriverManager.getConnection(System.getProperty("mc.db.url"),
                System.getProperty("mc.db.user"), System.getProperty("mc.db.password"));
        if (!prepared) {
            synchronized (DB.class) {
                if (!prepared) {
                    prepared = true;
                    try (InputStream in = DB.class.getResourceAsStream("platform.sql")) {
                        executeScript(DBRoute.base, IOUtils.toString(in, StandardCharsets.UTF_8));
                    } catch (IOException | RuntimeException e) {
                        prepared = false;
                        connection.close();
                        throw new SQLException("platform schema failed", e);
                    }
                }
            }
        }
        return connection;
    }

    private static boolean run(Connection connection, String sql, Object[] params) throws SQLException {
        String ksql = sql.trim().replaceAll(";$", "").trim();
        Matcher guard = GUARD.matcher(ksql);
        if (guard.matches()) {
            boolean exists;
            try (PreparedStatement statement = connection.prepareStatement(translate(guard.group(2)));
                 ResultSet resultSet = statement.executeQuery()) {
                exists = resultSet.next();
            }
            return exists == (guard.group(1) == null) && run(connection, guard.group(3), params);
        }
        try (PreparedStatement statement = prepare(connection, translate(ksql), params)) {
            statement.execute();
            return true;
        }
    }

    private static PreparedStatement prepare(Connection connection, String sql, Object[] params) throws SQLException {
        PreparedStatement statement = connection.prepareStatement(sql);
        for (int i = 0; params != null && i < params.length; i++) {
            statement.setObject(i + 1, params[i] instanceof java.util.Date && !(params[i] instanceof java.sql.Timestamp)
                    ? new java.sql.Timestamp(((java.util.Date) params[i]).getTime()) : params[i]);
        }
        return statement;
    }

    static String translate(String ksql) {
        // KSQL table names are case-insensitive, MariaDB's on Linux are not: all are kept in upper case.
        Matcher table = TABLE.matcher(ksql.trim().replaceAll(";$", "").trim());
        StringBuffer folded = new StringBuffer();
        while (table.find()) {
            table.appendReplacement(folded, table.group().toUpperCase());
        }
        String sql = table.appendTail(folded).toString();
        Matcher exec = EXEC.matcher(sql);
        if (exec.matches()) {
            List<String> args = new ArrayList<>();
            Matcher arg = ARG.matcher(exec.group(2));
            while (arg.find()) {
                args.add(arg.group(1).replace("''", "'"));
            }
            switch (exec.group(1).toUpperCase()) {
                case "P_ALTERPK":
                    return String.format("ALTER TABLE %s DROP INDEX IF EXISTS `PRIMARY`, ADD PRIMARY KEY (%s)",
                            args.get(1), args.get(2));
                case "P_ALTERCOLUMN":
                    return String.format("ALTER TABLE %s MODIFY %s %s %s DEFAULT %s",
                            args.get(0), args.get(1), args.get(2), args.get(3), args.get(5));
                case "P_MODIFYOBJECTNAME":
                    return String.format("RENAME TABLE %s TO %s", args.get(1), args.get(2));
                default:
                    throw new IllegalArgumentException("unknown procedure " + exec.group(1));
            }
        }
        return sql.replaceAll("(?i)\\bNCLOB\\b", "LONGTEXT")
                .replaceAll("(?i)GETDATE\\(\\)", "CURRENT_TIMESTAMP")
                .replaceAll("(?i)CREATE\\s+CLUSTERED\\s+INDEX", "CREATE INDEX");
    }
}
