/*
 * Carries the same five string fields as a plain group record plus a boolean selection flag. The
 * flag can be changed independently through its setter without touching the other fields. With the
 * no-argument constructor the strings start as null and the flag starts as false.
 */
package com.velbetia.ecgnow.model;

public class GroupPatientModel {

    private String group_id;
    private String user_Id;
    private String member_Id;
    private String group_name;
    private String group_image;
    /**
     * Defaults to false unless set through the six-argument constructor or setSelected.
     */
    private boolean selected;

    public GroupPatientModel(){

    }

    /**
     * The selection flag is the last argument, after the same five strings a plain group record
     * takes.
     */
    public GroupPatientModel(String group_id, String user_Id, String member_Id, String group_name, String group_image, boolean selected) {
        this.group_id = group_id;
        this.user_Id = user_Id;
        this.member_Id = member_Id;
        this.group_name = group_name;
        this.group_image = group_image;
        this.selected = selected;
    }

    public String getGroup_id() {
        return group_id;
    }

    public void setGroup_id(String group_id) {
        this.group_id = group_id;
    }

    public String getUser_Id() {
        return user_Id;
    }

    public void setUser_Id(String user_Id) {
        this.user_Id = user_Id;
    }

    public String getMember_Id() {
        return member_Id;
    }

    public void setMember_Id(String member_Id) {
        this.member_Id = member_Id;
    }

    public String getGroup_name() {
        return group_name;
    }

    public void setGroup_name(String group_name) {
        this.group_name = group_name;
    }

    public String getGroup_image() {
        return group_image;
    }

    public void setGroup_image(String group_image) {
        this.group_image = group_image;
    }
    public boolean isSelected() {
        return selected;
    }

    public void setSelected(boolean selected) {
        this.selected = selected;
    }


}
