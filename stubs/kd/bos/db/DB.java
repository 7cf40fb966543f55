/* Stand-in for the host platform's plain SQL access: one embedded H2 database per JVM (autocommit, pooled). */
package kd.bos.db;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;

import org.h2.jdbcx.JdbcConnectionPool;

import kd.bos.exception.ErrorCode;
import kd.bos.exception.KDBizException;

/**
 * Sends every call to one H2 connection pool, which is created on first use and loaded with a
 * schema script from the classpath, and ignores the route argument, whereas the platform uses the
 * route to pick the target database.
 */
public class DB {
    private static volatile JdbcConnectionPool pool;

    public static <T> T query(DBRoute route, String sql, Object[] params, ResultSetHandler<T> handler) {
        try (Connection c = connection(); PreparedStatement ps = prepare(c, sql, params); ResultSet rs = ps.executeQuery()) {
            return handler.handle(rs);
        } catch (SQLException e) {
            throw fail(e, sql);
        }
    }

    public static boolean execute(DBRoute route, String sql) {
        try (Connection c = connection(); Statement st = c.createStatement()) {
            return st.execute(sql);
        } catch (SQLException e) {
            throw fail(e, sql);
        } finally {
            DataStore.schemaChanged(sql);
        }
    }

    public static int update(DBRoute route, String sql, Object[] params) {
        try (Connection c = connection(); PreparedStatement ps = prepare(c, sql, params)) {
            return ps.executeUpdate();
        } catch (SQLException e) {
            throw fail(e, sql);
        } finally {
            DataStore.schemaChanged(sql);
        }
    }

    private static PreparedStatement prepare(Connection c, String sql, Object[] params) throws SQLException {
        PreparedStatement ps = c.prepareStatement(sql);
        for (int i = 0; params != null && i < params.length; i++) {
            ps.setObject(i + 1, DataStore.sqlValue(params[i]));
        }
        return ps;
    }

    private static KDBizException fail(SQLException e, String sql) {
        return new KDBizException(e, new ErrorCode("bos.db", e.getMessage() + " [SQL: " + sql + "]"));
    }

    private static Connection connection() throws SQLException {
        JdbcConnectionPool p = pool;
        if (p == null) {
            synchronized (DB.class) {
                if (pool == null) {
                    p = JdbcConnectionPool.create(System.getProperty("mrp.db.url", "jdbc:h2:mem:mrp;DB_CLOSE_DELAY=-1"), "sa", "");
                    p.setMaxConnections(64);
                    try (Connection c = p.getConnection(); Statement st = c.createStatement()) {
                        st.execute("RUNSCRIPT FROM 'classpath:/mrp-schema.sql' CHARSET 'UTF-8'");
                    }
                    pool = p;
                }
                p = pool;
            }
        }
        return p.getConnection();
    }
}
