/*
 * Callback notified when a login has completed successfully.
 */
package com.evroren.schoolbus.event;

public interface LoginListener {
    void onLoginSuccess();
}
