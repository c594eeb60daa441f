/*
 * Pairs a table name with a retention period in months, both held as strings from the constructor
 * and replaceable by setters; nothing is parsed or checked.
 */
package com.oracle.ouaf.oem.ilm;

public class TableData {
    private String tableName;
    private String retentionInMonths;

    public TableData(String tableName, String retentionInMonths) {
        this.tableName = tableName;
        this.retentionInMonths = retentionInMonths;
    }

    public String getTableName() {
        return tableName;
    }

    public void setTableName(String tableName) {
        this.tableName = tableName;
    }

    public String getRetentionInMonths() {
        return retentionInMonths;
    }

    public void setRetentionInMonths(String retentionInMonths) {
        this.retentionInMonths = retentionInMonths;
    }
}
