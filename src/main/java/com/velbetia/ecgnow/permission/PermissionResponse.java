/*
 * Wraps one public, mutable int that the constructor sets.
 */
package com.velbetia.ecgnow.permission;

public class PermissionResponse {

    public int type;


    public PermissionResponse(int type) {

        this.type = type;


    }


}
