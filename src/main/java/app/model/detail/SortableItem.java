/*
 * Item with id, name and code that compares its own name to a plain string. Case is ignored after
 * AppUtils.normalize is applied to both sides.
 */
package app.model.detail;

import app.core.AppUtils;

public class SortableItem implements Comparable<String> {

    public int id;
    public String name;
    public String code;

    @Override
    public int compareTo(String comp) {
        return AppUtils.normalize(this.getName()).compareToIgnoreCase(AppUtils.normalize(comp));
    }

    public int getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public String getCode() { return code; }
}
