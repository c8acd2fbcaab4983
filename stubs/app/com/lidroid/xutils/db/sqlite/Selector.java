/* Stand-in for xUtils 2's Selector (com.lidroid.xutils), which no registry serves: builds
 * "SELECT * FROM table [WHERE expr] [ORDER BY col [DESC], ...] [LIMIT n OFFSET m]" for an entity class. */
package com.lidroid.xutils.db.sqlite;

import com.lidroid.xutils.db.table.TableInfo;

import java.util.ArrayList;
import java.util.List;

public class Selector {
    private final Class<?> entityType;
    private WhereBuilder where;
    private final List<String> orderBy = new ArrayList<String>();
    private int limit = 0;
    private int offset = 0;

    private Selector(Class<?> entityType) {
        this.entityType = entityType;
    }

    public static Selector from(Class<?> entityType) {
        return new Selector(entityType);
    }

    public Selector where(WhereBuilder where) {
        this.where = where;
        return this;
    }

    /** Adds one ORDER BY term; the column text is used as written. Blank names are ignored. */
    public Selector orderBy(String column, boolean desc) {
        if (column != null && column.trim().length() > 0) orderBy.add(desc ? column + " DESC" : column);
        return this;
    }

    /** A limit of 0 or less adds no LIMIT (and no OFFSET), as in xUtils. */
    public Selector limit(int limit) {
        this.limit = limit;
        return this;
    }

    public Selector offset(int offset) {
        this.offset = offset;
        return this;
    }

    public Class<?> getEntityType() {
        return entityType;
    }

    @Override
    public String toString() {
        StringBuilder sql = new StringBuilder("SELECT * FROM ")
                .append(TableInfo.quote(TableInfo.get(entityType).name));
        String whereSql = where == null ? "" : where.toString();
        if (whereSql.trim().length() > 0) sql.append(" WHERE ").append(whereSql);
        for (int i = 0; i < orderBy.size(); i++) {
            sql.append(i == 0 ? " ORDER BY " : ", ").append(orderBy.get(i));
        }
        if (limit > 0) sql.append(" LIMIT ").append(limit).append(" OFFSET ").append(offset);
        return sql.toString();
    }
}
