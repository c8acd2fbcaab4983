/* Stand-in for xUtils 2's WhereBuilder (com.lidroid.xutils), which no registry serves: collects
 * raw SQL for a WHERE clause. b() starts empty; expr() appends its text as written and ignores
 * null or blank text, so an empty builder means "no WHERE clause". */
package com.lidroid.xutils.db.sqlite;

public class WhereBuilder {
    private final StringBuilder sql = new StringBuilder();

    private WhereBuilder() {
    }

    public static WhereBuilder b() {
        return new WhereBuilder();
    }

    public WhereBuilder expr(String expr) {
        if (expr != null && expr.trim().length() > 0) {
            if (sql.length() > 0) sql.append(' ');
            sql.append(expr);
        }
        return this;
    }

    /** The collected SQL, "" when nothing was added. */
    @Override
    public String toString() {
        return sql.toString();
    }
}
