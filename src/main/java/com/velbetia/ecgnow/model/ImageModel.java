/*
 * Plain holder filled once through the constructor; only created_date, name and thumb can be read
 * back, while image is stored without a getter.
 */
package com.velbetia.ecgnow.model;

/**
 * One ECG picture shared to a group, as getAllimages.php lists it.
 */
public class ImageModel {
    private String image;
    private String created_date;
    private String name;
    private String thumb;

    /**
     * All four are kept as the strings the server sends; created_date is not parsed into a date.
     */
    public ImageModel(String image, String created_date, String name, String thumb) {
        this.image = image;
        this.created_date = created_date;
        this.name = name;
        this.thumb = thumb;
    }

    public String getCreated_date() {
        return created_date;
    }

    public String getName() {
        return name;
    }

    public String getThumb() {
        return thumb;
    }
}
