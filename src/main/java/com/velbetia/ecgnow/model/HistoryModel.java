/*
 * Mutable record of one incident's readings and its linked ECG, with every value, numeric ones
 * included, kept as a string. No parsing or range checking happens here, so any text a caller
 * supplies is returned unchanged by the getters. It can only be built through the seven-argument
 * constructor, since no no-argument constructor is declared.
 */
package com.velbetia.ecgnow.model;

public class HistoryModel {
    private String incidentId;
    private String age;
    private String bp;
    private String hr;
    private String painScale;
    private String ecgId;
    private String ecgImage;

    /**
     * All seven values are stored as given, so the argument order must match the field order.
     */
    public HistoryModel(String incidentId, String age, String bp, String hr, String painScale, String ecgId, String ecgImage) {
        this.incidentId = incidentId;
        this.age = age;
        this.bp = bp;
        this.hr = hr;
        this.painScale = painScale;
        this.ecgId = ecgId;
        this.ecgImage = ecgImage;
    }

    public String getIncidentId() {
        return incidentId;
    }

    public void setIncidentId(String incidentId) {
        this.incidentId = incidentId;
    }

    public String getAge() {
        return age;
    }

    public void setAge(String age) {
        this.age = age;
    }

    public String getBp() {
        return bp;
    }

    public void setBp(String bp) {
        this.bp = bp;
    }

    public String getHr() {
        return hr;
    }

    public void setHr(String hr) {
        this.hr = hr;
    }

    public String getPainScale() {
        return painScale;
    }

    public void setPainScale(String painScale) {
        this.painScale = painScale;
    }

    public String getEcgId() {
        return ecgId;
    }

    public void setEcgId(String ecgId) {
        this.ecgId = ecgId;
    }

    public String getEcgImage() {
        return ecgImage;
    }

    public void setEcgImage(String ecgImage) {
        this.ecgImage = ecgImage;
    }
}
