/*
 * Holds one index's settings as plain strings: its key, partitioning, encryption, compression,
 * locality, and initial tablespace size and compression. Only the name is set at construction;
 * every other field is filled through its setter in any order. Nothing is parsed or validated, so
 * callers decide what each string means.
 */
package com.oracle.ouaf.oem.ilm;

public class Index {
    private String name;
    /**
     * Kept separate from partitionKey; the two are set independently and may differ.
     */
    private String indexKey;
    private String partitionKey;
    private String partitionType;
    private String partitionCount;
    private String encryptionAlgorithm;
    private String indexCompression;
    private String indexLocality;
    /**
     * Size in MB held as text, as in IOT and Table; any numeric use needs parsing by the caller.
     */
    private String tablespaceInitSizeMB;
    private String tablespaceCompression;

    /**
     * All nine other fields start null, so a getter called before its setter returns null.
     */
    public Index(String name) {
        this.name = name;
    }

    public String getIndexKey() {
        return indexKey;
    }

    public void setIndexKey(String indexKey) {
        this.indexKey = indexKey;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getPartitionKey() {
        return partitionKey;
    }

    public void setPartitionKey(String partitionKey) {
        this.partitionKey = partitionKey;
    }

    public String getPartitionType() {
        return partitionType;
    }

    public void setPartitionType(String partitionType) {
        this.partitionType = partitionType;
    }

    public String getPartitionCount() {
        return partitionCount;
    }

    public void setPartitionCount(String partitionCount) {
        this.partitionCount = partitionCount;
    }

    public String getEncryptionAlgorithm() {
        return encryptionAlgorithm;
    }

    public void setEncryptionAlgorithm(String encryptionAlgorithm) {
        this.encryptionAlgorithm = encryptionAlgorithm;
    }

    public String getIndexCompression() {
        return indexCompression;
    }

    public void setIndexCompression(String indexCompression) {
        this.indexCompression = indexCompression;
    }

    public String getIndexLocality() {
        return indexLocality;
    }

    public void setIndexLocality(String indexLocality) {
        this.indexLocality = indexLocality;
    }

    public String getTablespaceInitSizeMB() {
        return tablespaceInitSizeMB;
    }

    public void setTablespaceInitSizeMB(String tablespaceInitSizeMB) {
        this.tablespaceInitSizeMB = tablespaceInitSizeMB;
    }

    public String getTablespaceCompression() {
        return tablespaceCompression;
    }

    public void setTablespaceCompression(String tablespaceCompression) {
        this.tablespaceCompression = tablespaceCompression;
    }
}
