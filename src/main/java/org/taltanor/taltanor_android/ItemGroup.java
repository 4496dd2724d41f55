/*
 * Holds a header string and a list of child objects for an expandable list adapter. The adapter
 * reads the children through getChildItemList, which returns null until setItems is called, and
 * the group always starts collapsed.
 */
package org.taltanor.taltanor_android;

import com.bignerdranch.expandablerecyclerview.Model.ParentListItem;

import java.util.List;

public class ItemGroup implements ParentListItem {

    private String header;
    private List<Object> items;

    public String getHeader() {
        return header;
    }

    public void setHeader(String header) {
        this.header = header;
    }

    @Override
    public List<?> getChildItemList() {
        return items;
    }

    @Override
    public boolean isInitiallyExpanded() {
        return false;
    }

    public void setItems(List<Object> items) {
        this.items = items;
    }
}
