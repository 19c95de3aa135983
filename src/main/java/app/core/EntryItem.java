package app.core;

/**
 * Represents a single item in the list of items
 */
public class EntryItem implements Comparable<EntryItem> {

    public String title = "";

    public String data = null;

    public String fileName = null;

    public int state = 0;

    public int count;

    public int type;

    public int color;

    public int position;

    public long timestamp;

    public String[] searchTerms;

    public String[] keywords;

    public boolean[] checked;

    public String path;

    @Override
    public int compareTo(EntryItem o) {
        if (this.title != null&&o.title != null)
            return this.title.compareToIgnoreCase(o.title);
        else if (this.title == null && o.title == null)
            return 0;
        else if (o.title == null)
            return -1;
        return 1;
    }
}
