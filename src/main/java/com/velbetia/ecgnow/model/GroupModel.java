/*
 * Plain mutable holder for one group's identifiers, name and image, all kept as strings with no
 * validation. Either constructor may be used: the no-argument one leaves every field null until
 * its setter runs, while the five-argument one fills all fields in a single call.
 */
package com.velbetia.ecgnow.model;

public class GroupModel {
    private String group_id;
    private String user_Id;
    private String member_Id;
    private String group_name;
    private String group_image;

    public GroupModel(){

    }
    /**
     * Arguments are stored in the same order as declared, so callers must pass the group id first
     * and the image last to avoid swapping values.
     */
    public GroupModel(String group_id, String user_Id, String member_Id, String group_name, String group_image) {
        this.group_id = group_id;
        this.user_Id = user_Id;
        this.member_Id = member_Id;
        this.group_name = group_name;
        this.group_image = group_image;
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

}
