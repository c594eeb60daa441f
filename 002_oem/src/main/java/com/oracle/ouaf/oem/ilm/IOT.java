/*
 * Holds the settings of one IOT entry as plain strings: name, partition key, type and count,
 * encryption algorithm and initial tablespace size in MB. Either all six values arrive through the
 * full constructor or only the name does, with the rest filled later through setters. No value is
 * parsed or checked here.
 */
package com.oracle.ouaf.oem.ilm;

public class IOT {
    private String name;
    private String partitionKey;
    private String partitionType;
    /**
     * Kept as text; a caller needing a number must parse it and handle a non-numeric value.
     */
    private String partitionCount;
    private String encryptionAlgorithm;
    private String tablespaceInitSizeMB;

    public IOT(String name, String partitionKey, String partitionType, String partitionCount, String encryptionAlgorithm, String tablespaceInitSizeMB) {
        this.name = name;
        this.partitionKey = partitionKey;
        this.partitionType = partitionType;
        this.partitionCount = partitionCount;
        this.encryptionAlgorithm = encryptionAlgorithm;
        this.tablespaceInitSizeMB = tablespaceInitSizeMB;
    }

    /**
     * The other five fields stay null until their setters are called, so readers of a name-only
     * IOT must handle null.
     */
    public IOT(String name) {
        this.name = name;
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

    public String getTablespaceInitSizeMB() {
        return tablespaceInitSizeMB;
    }

    public void setTablespaceInitSizeMB(String tablespaceInitSizeMB) {
        this.tablespaceInitSizeMB = tablespaceInitSizeMB;
    }
}
