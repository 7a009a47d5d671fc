/*
 * Single-method callback that is handed a PermissionResponse.
 */
package com.velbetia.ecgnow.permission;

public interface PermissionInterface {
    void onGranted(final PermissionResponse response);
}
