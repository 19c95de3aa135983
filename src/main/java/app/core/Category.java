/*
 * Holds one category record and orders categories by name without regard to case. toString returns
 * the name, so adapters can show a Category directly.
 */
package app.core;

public class Category implements Comparable<Category> {
    public String name;
    public int id;
    public long timestamp;
    public String[] fieldNames;
    public boolean[] fieldMasking;
    public int iconIndex;
    public int hasCustomIcon = 0;
    public String iconFileName = null;
    public String iconPath = null;

    public Category() {
    }

    @Override
    public int compareTo(Category other) {
        // Null names sort after non-null ones: if only other.name is null the result is -1, so
        // "Web" comes before a nameless category, and two null names compare equal.
        if (this.name != null && other.name != null)
            return this.name.compareToIgnoreCase(other.name);
        else if (this.name == null && other.name == null)
            return 0;
        else
            return (other.name == null ? -1 : +1);
    }

    @Override
    public String toString() {
        return name;
    }
}
