/*
 * Names the three runtime permissions the app requests, so callers pass these constants to
 * PermissionRequest instead of the Manifest strings.
 */
package com.velbetia.ecgnow.permission;

import android.Manifest;

public class PermissionList {

    public static final String PERMISSION_CAMERA = Manifest.permission.CAMERA;
    public static final String PERMISSION_READ_EXTERNAL_STORAGE = Manifest.permission.READ_EXTERNAL_STORAGE;
    public static final String PERMISSION_WRITE_EXTERNAL_STORAGE = Manifest.permission.WRITE_EXTERNAL_STORAGE;
}
