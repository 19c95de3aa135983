/*
 * Seed data as parallel arrays: the same index across categoryIds, categoryNames, categoryFields
 * and categoryIcons describes one of eight categories, and the same index across the account
 * arrays describes one of five sample accounts. accountCategoryIds links each account to a
 * category id, e.g. "My Bank Details" at index 4 maps to 50, which is "Banking" at index 3 of the
 * category arrays, and "Office Address" maps to 40, "Address".
 */
package app.core;

public class Defaults {
    public static int[] categoryIds = {20, 30, 40, 50, 60, 70, 80, 90};
    public static final int[] accountCategoryIds = {20, 20, 20, 40, 50};
    public static String[] categoryNames = {"Web", "Personal", "Address", "Banking", "Serial Number", "Contact", "Birthday", "Insurance"};
    public static String[][] categoryFields = {
        {"URL", "User name", "Password"}, 
        {"Field 1", "Field 2", "Field 3", "Field 4", "Field 5"},
        {"Street", "City", "State", "Zip Code"},
        {"Url", "Account no.", "User Id", "Password", "Transaction Password"}, 
        {"Name", "Serial No", "Date of Purchase"},
        {"Name", "Mobile", "Landline", "eMail", "Fax"},
        {"Name", "DOB"},
        {"Policy Name", "Type", "Insurance Company", "Duration", "Premium Amount", "Premium Period"}
    };

    public static int[] categoryIcons = {3, 5, 2, 40, 11, 1, 10, 9};

    public static String[] accountNames = {"Google Account", "FB Account", "Twitter", "Office Address", "My Bank Details"};
    public static String[][] accountFields = {
        {"URL", "Username", "Password"}, 
        {"URL", "Username", "Password"}, 
        {"URL", "Username", "Password"},
        {"Street", "City", "State", "Zip Code"},
        {"Url", "Account no.", "User Id", "Password", "Transaction Password"}
    };
    public static String[][] accountValues = {
        {"www.google.com", "user_name", "password"}, 
        {"www.facebook.com", "user_name", "password"}, 
        {"www.twitter.com", "user_name", "password"},
        {"MG Road", "San Diego", "California", "92128"},
        {"www.google.com", "111", "userid", "password", "transaction_password"}
    };
    public static int[] accountIcons = {12, 13, 14, 2, 40};
    public static int[] accountStarred = {0, 1, 1, 0, 0};
    public static String[] accountNotes = {"Notes here.", "", "", "", ""};
    
    /**
     * Each string holds one account's masking flags joined by "^#&#^", one flag per entry of the
     * matching accountFields row; e.g. index 0 has three flags with only Password masked, and
     * index 4 masks both Password and Transaction Password.
     */
    public static String[] accountFieldMasking = {
        "false^#&#^false^#&#^true",
        "false^#&#^false^#&#^true",
        "false^#&#^false^#&#^true",
        "false^#&#^false^#&#^false^#&#^false",
        "false^#&#^false^#&#^false^#&#^true^#&#^true"
    };
}
