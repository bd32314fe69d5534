/*
 * One device setting with title, id, alert text, type, option list and a current selection or
 * on/off state. Only selected and state have setters; the other fields have no setter or
 * constructor, so they are filled reflectively.
 */
package com.teltetix.usbdisplay.device;

import java.util.List;

public class DeviceSetting {
    private String title;
    private String id;
    private String alert;
    private String type;
    private List<String> params;
    private String selected;
    private boolean state;

    public String getAlert() {
        return alert;
    }

    public String getId() {
        return id;
    }

    public List<String> getParams() {
        return params;
    }

    public String getSelected() {
        return selected;
    }

    public boolean getState() {
        return state;
    }

    public String getTitle() {
        return title;
    }

    public String getType() {
        return type;
    }

    /**
     * Changes only this object.
     */
    public void setSelected(String selected) {
        this.selected = selected;
    }

    public void setState(boolean state) {
        this.state = state;
    }
}
