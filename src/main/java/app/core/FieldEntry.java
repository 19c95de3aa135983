package app.core;

public class FieldEntry {
    public String label;
    public int id;
    public String detail;
    /**
     * Both bounds start at -1 until a caller assigns them.
     */
    public int minValue = -1;
    public int maxValue = -1;
}
