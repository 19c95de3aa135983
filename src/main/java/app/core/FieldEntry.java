package app.core;

public class FieldEntry {
    public String path;
    public int id;
    public String fileName;
    /**
     * Both start at -1 until a caller assigns them; customIndex stays -1 for a built-in icon.
     */
    public int customIndex = -1;
    public int resId = -1;
}
