package com.oracle.ouaf.oem.ilm;

import java.util.ArrayList;
import java.util.List;

/**
 * Retention settings read from the TAS file: a default retention in months, plus retentions per
 * product owner flag and per table. The default is kept as text and never parsed here.
 */
public class TASData {
    /**
     * Not checked or parsed here. Callers that need a number must parse it and handle text that is
     * not one.
     */
    private String defaultRetentionInMonths;
    /**
     * Duplicates are allowed. Nothing here stops two entries for the same owner flag or table.
     */
    private List<ProductData> productData;
    private List<TableData> tableData;

    /**
     * The constructor starts both lists empty rather than null, so getProductData and
     * getTableData can be added to right away.
     */
    public TASData(String defaultRetentionInMonths) {
        this.defaultRetentionInMonths = defaultRetentionInMonths;
        this.productData = new ArrayList<>();
        this.tableData = new ArrayList<>();
    }

    public String getDefaultRetentionInMonths() {
        return defaultRetentionInMonths;
    }

    /**
     * Returns the list object itself, not a copy.
     */
    public List<ProductData> getProductData() {
        return productData;
    }

    /**
     * Returns the list object itself, not a copy.
     */
    public List<TableData> getTableData() {
        return tableData;
    }
}
