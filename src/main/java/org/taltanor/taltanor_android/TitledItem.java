/*
 * Holds a title fixed at construction and an optional subtitle that stays null until setSubtitle
 * is called.
 */
package org.taltanor.taltanor_android;

public class TitledItem {
    private String title;
    private String subtitle;

    public TitledItem(String title) {
        this.title = title;
    }

    public String getTitle() {
        return title;
    }

    public String getSubtitle() {
        return subtitle;
    }

    public void setSubtitle(String subtitle) {
        this.subtitle = subtitle;
    }
}
