/*
 * Holds one saved entry's title, icon details, flags, id, timestamp, note and arrays of field
 * names, values and masking flags, and orders entries by title.
 */
package app.core;

/**
 * Represents a single item in the list of items
 */
public class EntryItem implements Comparable<EntryItem> {

    public String title = "";

    public String iconFileName = null;

    public String iconPath = null;

    public int hasCustomIcon = 0;

    public int iconIndex;

    public int type;

    public int starred;

    public int id;

    public long timestamp;

    public String[] fieldValues;

    public String[] fieldNames;

    public boolean[] fieldMasking;

    public String note;

    @Override
    public int compareTo(EntryItem o) {
        // Titles compare ignoring case, so "apple" sorts before "Banana"; a null title sorts after
        // any non-null one, and two null titles are equal.
        if (this.title != null&&o.title != null)
            return this.title.compareToIgnoreCase(o.title);
        else if (this.title == null && o.title == null)
            return 0;
        else if (o.title == null)
            return -1;
        return 1;
    }
}
