/*
 * Stand-in for the platform's database route: every route is the one MariaDB database of the
 * settings.
 */
package kd.bos.db;

public class DBRoute {
    public static final DBRoute base = new DBRoute();
}
