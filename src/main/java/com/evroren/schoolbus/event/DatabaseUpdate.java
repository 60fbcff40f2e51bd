/*
 * Callback for code that reacts after the database has been updated.
 */
package com.evroren.schoolbus.event;

public interface DatabaseUpdate {
    void onDatabaseUpdate();
}
