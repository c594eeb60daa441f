/*
 * Describes one table's settings as plain strings: partitioning and subpartitioning, encryption,
 * historical and current compression, tablespace size and level, retention and subpartition
 * periods, and a reference table and column. It also carries the table's Index and IOT entries in
 * two lists. The constructor sets only the name and creates both lists empty, so entries can be
 * appended through getIndexes and getIots right away. Every string field stays null until its
 * setter runs.
 */
package com.oracle.ouaf.oem.ilm;

import java.util.ArrayList;
import java.util.List;

public class Table {
    private String name;
    private String subpartitionCount;
    private String partitionKey;
    private String subpartitionKey;
    private String encryptionAlgorithm;
    private String tablespaceCompressionHistorical;
    private String tablespaceCompressionCurrentMax;
    private String tablespaceInitSizeMB;
    private String tablespaceLevel;
    private String partitionType;
    private String retentionPeriod;
    private String subPartitionPeriods;
    private String subpartitionType;
    private String partitionCount;
    /**
     * Held together with referenceColumn; each has its own setter, so one may be set while the
     * other is still null.
     */
    private String referenceTable;
    private String referenceColumn;
    /**
     * Starts as an empty ArrayList; getIndexes returns this list itself, so adding to the result
     * changes the table.
     */
    private List<Index> indexes;
    private List<IOT> iots;

    /**
     * Creating the lists here means a fresh Table never returns null from getIndexes or getIots
     * unless a setter later passes null.
     */
    public Table(String name) {
        this.name = name;
        this.indexes = new ArrayList<>();
        this.iots = new ArrayList<>();
    }

    public String getReferenceTable() {
        return referenceTable;
    }

    public void setReferenceTable(String referenceTable) {
        this.referenceTable = referenceTable;
    }

    public String getReferenceColumn() {
        return referenceColumn;
    }

    public void setReferenceColumn(String referenceColumn) {
        this.referenceColumn = referenceColumn;
    }

    public String getPartitionCount() {
        return partitionCount;
    }

    public void setPartitionCount(String partitionCount) {
        this.partitionCount = partitionCount;
    }

    public String getPartitionType() {
        return partitionType;
    }

    public void setPartitionType(String partitionType) {
        this.partitionType = partitionType;
    }

    public String getSubpartitionType() {
        return subpartitionType;
    }

    public void setSubpartitionType(String subpartitionType) {
        this.subpartitionType = subpartitionType;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getSubpartitionCount() {
        return subpartitionCount;
    }

    public void setSubpartitionCount(String subpartitionCount) {
        this.subpartitionCount = subpartitionCount;
    }

    public String getPartitionKey() {
        return partitionKey;
    }

    public void setPartitionKey(String partitionKey) {
        this.partitionKey = partitionKey;
    }

    public String getSubpartitionKey() {
        return subpartitionKey;
    }

    public void setSubpartitionKey(String subpartitionKey) {
        this.subpartitionKey = subpartitionKey;
    }

    public String getEncryptionAlgorithm() {
        return encryptionAlgorithm;
    }

    public void setEncryptionAlgorithm(String encryptionAlgorithm) {
        this.encryptionAlgorithm = encryptionAlgorithm;
    }

    public String getTablespaceCompressionHistorical() {
        return tablespaceCompressionHistorical;
    }

    public void setTablespaceCompressionHistorical(String tablespaceCompressionHistorical) {
        this.tablespaceCompressionHistorical = tablespaceCompressionHistorical;
    }

    public String getTablespaceCompressionCurrentMax() {
        return tablespaceCompressionCurrentMax;
    }

    public void setTablespaceCompressionCurrentMax(String tablespaceCompressionCurrentMax) {
        this.tablespaceCompressionCurrentMax = tablespaceCompressionCurrentMax;
    }

    public String getTablespaceInitSizeMB() {
        return tablespaceInitSizeMB;
    }

    public void setTablespaceInitSizeMB(String tablespaceInitSizeMB) {
        this.tablespaceInitSizeMB = tablespaceInitSizeMB;
    }

    public String getTablespaceLevel() {
        return tablespaceLevel;
    }

    public void setTablespaceLevel(String tablespaceLevel) {
        this.tablespaceLevel = tablespaceLevel;
    }

    public String getRetentionPeriod() {
        return retentionPeriod;
    }

    public void setRetentionPeriod(String retentionPeriod) {
        this.retentionPeriod = retentionPeriod;
    }

    /**
     * Separate from retentionPeriod; both are free text and not parsed here.
     */
    public String getSubPartitionPeriods() {
        return subPartitionPeriods;
    }

    public void setSubPartitionPeriods(String subPartitionPeriods) {
        this.subPartitionPeriods = subPartitionPeriods;
    }

    public List<Index> getIndexes() {
        return indexes;
    }

    /**
     * Stores the given list reference without copying, so later changes made through the caller's
     * list show up here, and passing null makes getIndexes return null.
     */
    public void setIndexes(List<Index> indexes) {
        this.indexes = indexes;
    }

    public List<IOT> getIots() {
        return iots;
    }

    /**
     * As with setIndexes, the list is stored as passed, not copied.
     */
    public void setIots(List<IOT> iots) {
        this.iots = iots;
    }
}
