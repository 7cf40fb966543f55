/* Stand-in for the host platform's database route: the route is ignored, there is one database. */
package kd.bos.db;

public class DBRoute {
    public DBRoute(String name) {
    }

    public static DBRoute of(String name) {
        return new DBRoute(name);
    }
}
