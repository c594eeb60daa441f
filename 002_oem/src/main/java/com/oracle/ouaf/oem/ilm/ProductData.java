/*
 * Pairs a product owner flag with a retention period in months, both kept as strings set at
 * construction and replaceable through setters; no parsing or range checks are done.
 */
package com.oracle.ouaf.oem.ilm;

public class ProductData {
    private String productOwnerFlag;
    private String retentionInMonths;

    public ProductData(String productOwnerFlag, String retentionInMonths) {
        this.productOwnerFlag = productOwnerFlag;
        this.retentionInMonths = retentionInMonths;
    }

    public String getProductOwnerFlag() {
        return productOwnerFlag;
    }

    public void setProductOwnerFlag(String productOwnerFlag) {
        this.productOwnerFlag = productOwnerFlag;
    }

    public String getRetentionInMonths() {
        return retentionInMonths;
    }

    public void setRetentionInMonths(String retentionInMonths) {
        this.retentionInMonths = retentionInMonths;
    }
}
