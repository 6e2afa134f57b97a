/*
 * Both lists are touched only inside the synchronized methods, so the class lock guards them; free
 * is always a subset of all. borrowConnection reuses the most recently returned open connection
 * and opens a new one only when no idle one is usable. The settings are read once and then cached.
 * A caller borrows, uses and returns a connection, and closeConnections ends the cycle by closing
 * every connection opened so far, whether idle or still lent out.
 */
package librarymanager;

import java.io.IOException;
import java.io.InputStream;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;

/**
 * Hands out JDBC connections to the qtag database. Several can be borrowed at once; returned ones
 * are reused, and closeConnections closes them all. The settings (url, user, password) come from
 * db.properties on the classpath.
 */
public class DBConnection {

  /**
   * Every connection opened here and not yet found closed; closeConnections closes exactly these,
   * and returnConnection accepts only these.
   */
  private static final List<Connection> all = new ArrayList<>();
  private static final List<Connection> free = new ArrayList<>();
  /**
   * Stays null until the first successful load, so a missing file makes each later borrow try
   * again rather than caching a failure.
   */
  private static Properties settings = null;

  private static Properties settings() throws IOException {
    if (settings == null) {
      Properties p = new Properties();
      try (InputStream in = DBConnection.class.getClassLoader().getResourceAsStream("db.properties")) {
        // getResourceAsStream gives null for a missing resource, so it becomes an IOException that
        // borrowConnection wraps like a connect failure.
        if (in == null) {
          throw new IOException("db.properties is not on the classpath");
        }
        p.load(in);
      }
      settings = p;
    }
    return settings;
  }

  public static synchronized Connection borrowConnection() {
    try {
      // Idle connections that were closed meanwhile are dropped from both lists and the next one
      // is tried.
      while (!free.isEmpty()) {
        Connection conn = free.remove(free.size() - 1);
        if (!conn.isClosed()) {
          return conn;
        }
        all.remove(conn);
      }
      Properties p = settings();
      // A missing password falls back to an empty string; a missing url or user is passed as null.
      Connection conn = DriverManager.getConnection(p.getProperty("url"), p.getProperty("user"), p.getProperty("password", ""));
      all.add(conn);
      return conn;
    } catch (SQLException | IOException ex) {
      // Both failure kinds surface as one unchecked exception, so callers need no checked
      // handling.
      throw new IllegalStateException("Cannot connect to the database: " + ex.getMessage(), ex);
    }
  }

  public static synchronized void returnConnection(Connection conn) {
    // A second return of the same connection is ignored, so it can never sit twice in free and be
    // lent to two callers.
    if (conn != null && all.contains(conn) && !free.contains(conn)) {
      free.add(conn);
    }
  }

  public static synchronized void closeConnections() {
    for (Connection conn : all) {
      try {
        conn.close();
      } catch (SQLException ex) {
        Log.error("Error while closing a connection: " + ex.getMessage());
      }
    }
    // A close failure is logged and the loop goes on; clearing both lists afterwards makes the
    // next borrow open a fresh connection.
    all.clear();
    free.clear();
  }
}
