package com.oracle.ouaf.oem.ilm;

import java.util.ArrayList;
import java.util.List;

/**
 * One maintenance object and the tables that belong to it. The first table added is the
 * maintenance object's parent table.
 */
public class MaintenanceObject {
    private String name;
    /**
     * Insertion order is kept and index 0 is the parent table, so nothing may be put in front of
     * it.
     */
    private List<Table> tables;

    /**
     * The constructor starts the table list empty rather than null, so getTables can be iterated
     * and added to right away.
     */
    public MaintenanceObject(String name) {
        this.name = name;
        this.tables = new ArrayList<>();
    }

    public String getName() {
        return name;
    }

    /**
     * Returns the list object itself, not a copy. Adding an item to the returned list changes this
     * maintenance object's tables.
     */
    public List<Table> getTables() {
        return tables;
    }
}
