package org.taltanor.taltanor_android;

import com.a.a.b.a_2;

import java.util.List;

public class ItemGroup implements a_2 {

    private String header;
    private List<Object> items;

    public String getHeader() {
        return header;
    }

    public void setHeader(String header) {
        this.header = header;
    }

    /**
     * Returns the list given to setItems, or null if none was set.
     */
    @Override
    public List<?> a() {
        return items;
    }

    /**
     * Always false.
     */
    @Override
    public boolean b() {
        return false;
    }

    public void setItems(List<Object> items) {
        this.items = items;
    }
}
