/*
 * Stand-in for the LitePal ORM library, repackaged in this project under
 * com.ellelor.communication.base.statistical.litepal. It covers only the members this project
 * calls, written over Android's SQLite.
 */
package com.ellelor.communication.base.statistical.litepal.crud;

import java.util.List;

/**
 * A query begun by DataSupport.where(...): optionally limited, then run on a model's table. Rows
 * come in id order.
 */
public class ClusterQuery {

    private final String[] conditions;
    private String limit;

    ClusterQuery(String[] conditions) {
        this.conditions = conditions;
    }

    public ClusterQuery limit(int value) {
        limit = String.valueOf(value);
        return this;
    }

    public <T> List<T> find(Class<T> modelClass) {
        return DataSupport.find(modelClass, conditions, limit);
    }
}
