/*
 * Stand-in for the LitePal ORM library, repackaged in this project under
 * com.ellelor.communication.base.statistical.litepal. It covers only the members this project
 * calls, written over Android's SQLite.
 */
package com.ellelor.communication.base.statistical.litepal;

import java.util.ArrayList;
import java.util.List;

/**
 * A database to open: its file name, its version and the fully qualified names of the model
 * classes that get a table.
 */
public class LitePalDB {

    private final String dbName;
    private final int version;
    private List<String> classNames = new ArrayList<String>();

    public LitePalDB(String dbName, int version) {
        this.dbName = dbName;
        this.version = version;
    }

    public void setClassNames(List<String> classNames) {
        this.classNames = classNames;
    }

    String getDbName() {
        return dbName;
    }

    int getVersion() {
        return version;
    }

    List<String> getClassNames() {
        return classNames;
    }
}
