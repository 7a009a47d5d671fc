/*
 * A caller builds one object per permission and calls checkPermission. When the system dialog is
 * needed, the activity must pass its onRequestPermissionsResult arguments to this object's method
 * of the same name, which then calls onGranted or shows errorMsg.
 */
package com.velbetia.ecgnow.permission;

import android.app.Activity;
import android.content.pm.PackageManager;
import android.widget.Toast;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

/**
 * Checks one runtime permission. Granted: onGranted with the request code as type. Not granted:
 * asks the activity, whose result comes back through onRequestPermissionsResult.
 */
public class PermissionRequest {

    private Activity activity;
    private String permission;
    /**
     * Serves both as the system request code and as the type in PermissionResponse, so two
     * requests alive at once need different codes.
     */
    private int code;
    /**
     * neededMsg and errorMsg are string resource ids, handed straight to Toast.makeText.
     */
    private int neededMsg;
    private int errorMsg;
    private PermissionInterface permissionInterface;

    public PermissionRequest() {
    }

    public PermissionRequest(Activity activity, String permission, int code, int neededMsg, int errorMsg,
                             PermissionInterface permissionInterface) {
        this.activity = activity;
        this.permission = permission;
        this.code = code;
        this.neededMsg = neededMsg;
        this.errorMsg = errorMsg;
        this.permissionInterface = permissionInterface;
    }

    public void checkPermission() {
        if (ContextCompat.checkSelfPermission(activity, permission) == PackageManager.PERMISSION_GRANTED) {
            permissionInterface.onGranted(new PermissionResponse(code));
        } else {
            // True after an earlier refusal; the toast explains the need, and the system dialog is
            // still requested after it.
            if (ActivityCompat.shouldShowRequestPermissionRationale(activity, permission)) {
                Toast.makeText(activity, neededMsg, Toast.LENGTH_SHORT).show();
            }
            ActivityCompat.requestPermissions(activity, new String[]{permission}, code);
        }
    }

    /**
     * requestCode is not compared with code, so the caller must route only this request's result
     * here; an empty grantResults, as on a cancelled request, counts as refused.
     */
    public void onRequestPermissionsResult(Activity activity, int requestCode, int[] grantResults) {
        if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            permissionInterface.onGranted(new PermissionResponse(code));
        } else {
            Toast.makeText(activity, errorMsg, Toast.LENGTH_SHORT).show();
        }
    }
}
