package app.core;

public class FieldValue {
    public String title;
    public String value;
    /**
     * description starts as an empty string, while extraInfo starts as null.
     */
    public String description = "";
    public int id;
    public String extraInfo = null;
}
