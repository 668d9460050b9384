/*
 * Holds integer identifiers for layouts: two general ones, seven dialogs, three activity screens
 * and one connection list row.
 */
package resourceids;

/**
 * The class is abstract and is only read through its static fields, which are not final, so they
 * are not compile-time constants and cannot be switch case labels.
 */
public abstract class LayoutIds {
    public static int layoutMain = 0x7f040002;
    public static int layoutDialog = 0x7f040005;
    public static int dialog_about = 0x7f090003;
    public static int dialog_server_address = 0x7f090004;
    public static int dialog_credentials = 0x7f090005;
    public static int dialog_certificate = 0x7f090006;
    public static int dialog_challenge = 0x7f090007;
    public static int dialog_connection_details = 0x7f090009;
    public static int dialog_remove_connection = 0x7f09000a;
    public static int activity_home = 0x7f090010;
    public static int activity_eula = 0x7f090011;
    public static int activity_license = 0x7f090012;
    public static int list_item_connection = 0x7f090013;
}
