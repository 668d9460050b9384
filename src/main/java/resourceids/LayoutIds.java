package resourceids;

/**
 * Resource IDs must match the generated resource table. The fields are not final, so they cannot
 * be case labels.
 */
public abstract class LayoutIds {
    public static int layoutMain = 0x7f040002;
    public static int layoutDialog = 0x7f040005;
    public static int activity_home = 0x7f090010;
    public static int activity_eula = 0x7f090011;
    public static int new_about_main = 0x7f090012;
    public static int list_item_connection = 0x7f090013;
}
