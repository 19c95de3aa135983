package app.core;

public class FieldValue {
    public String username;
    public String hint;
    /**
     * password starts as an empty string, while iconsPath starts as null.
     */
    public String password = "";
    public int id;
    public String iconsPath = null;
}
