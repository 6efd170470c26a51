/*
 * Builds and maintains the SQLite schema from a SchemaRegistry that maps entity classes to Table
 * objects. Creation runs each table's SQL, and an upgrade asks each table to migrate itself
 * between versions. Every callback does its work inside a single transaction, so a failure
 * part-way rolls back everything.
 */
package com.zx.sdk.internal;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.networkbench.agent.impl.instrumentation.NBSInstrumented;
import com.networkbench.agent.impl.instrumentation.NBSSQLiteInstrumentation;

@NBSInstrumented
public class SchemaOpenHelper extends SQLiteOpenHelper {
    public final SchemaRegistry tables;

    public SchemaOpenHelper(
            SchemaRegistry tables,
            Context context,
            String name,
            SQLiteDatabase.CursorFactory factory,
            int version
    ) {
        super(context, name, null, version);
        this.tables = tables;
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        // setTransactionSuccessful is reached only if every table's SQL runs; otherwise
        // endTransaction rolls back and no tables are left.
        db.beginTransaction();
        try {
            for (Class<?> type : tables.tablesByType.keySet()) {
                Table table = tables.tablesByType.get(type);
                if (db instanceof SQLiteDatabase) {
                    // The statement goes through the NBS wrapper, so it is recorded by the
                    // instrumentation.
                    NBSSQLiteInstrumentation.execSQL((SQLiteDatabase) db, table.sql());
                } else {
                    db.execSQL(table.sql());
                }
            }

            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
        }
    }

    /**
     * Overriding this replaces SQLiteOpenHelper's default, which throws when the stored version is
     * newer; here the transaction commits with no schema change.
     */
    @Override public void onDowngrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        db.beginTransaction();
        try {
            for (Class<?> type : tables.tablesByType.keySet()) {
                tables.tablesByType.get(type);
            }

            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
        }
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        db.beginTransaction();
        try {
            for (Class<?> type : tables.tablesByType.keySet()) {
                Table table = tables.tablesByType.get(type);
                // Each table gets the same version pair; an exception from any migrate skips
                // setTransactionSuccessful, so all tables roll back together.
                table.migrate(db, oldVersion, newVersion);
            }
            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
        }
    }
}
