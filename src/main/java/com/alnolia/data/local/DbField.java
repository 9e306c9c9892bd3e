/*
 * Read at run time by reflection to decide which public fields are columns and how each column is
 * declared.
 */
package com.alnolia.data.local;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Marks a public field as a column of its class's table (see KankanDatabaseHelper.createTable).
 */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.FIELD)
public @interface DbField {

    /**
     * Column name; empty means the field name.
     */
    String name() default "";

    DataType type();

    /**
     * Defaults to true, so a column is nullable unless its field sets isNull = false.
     */
    boolean isNull() default true;

    boolean isPrimaryKey() default false;

    boolean isAutoIncrement() default false;

    /**
     * Written into the CREATE TABLE statement as is.
     */
    enum DataType {
        INTEGER, TEXT, REAL
    }
}
