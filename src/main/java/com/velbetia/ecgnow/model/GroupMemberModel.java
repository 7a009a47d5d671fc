/*
 * Holds one member's ten fields as strings in the constructor's order. Only id, name, email and
 * phone have getters, so the other fields are stored but cannot be read through this class.
 */
package com.velbetia.ecgnow.model;

/**
 * One member of a group as getAllgroup.php lists it.
 */
public class GroupMemberModel {
    private String id;
    private String name;
    private String email;
    private String phone;
    private String role;
    private String device_token;
    private String privacy;
    private String territory;
    private String purchase;
    private String created_date;

    /**
     * Every parameter is a String, so swapping two arguments still compiles but stores each value
     * under the wrong field; callers must keep this order.
     */
    public GroupMemberModel(String id, String name, String email, String phone, String role, String device_token,
                            String privacy, String territory, String purchase, String created_date) {
        this.id = id;
        this.name = name;
        this.email = email;
        this.phone = phone;
        this.role = role;
        this.device_token = device_token;
        this.privacy = privacy;
        this.territory = territory;
        this.purchase = purchase;
        this.created_date = created_date;
    }

    public String getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public String getEmail() {
        return email;
    }

    public String getPhone() {
        return phone;
    }
}
