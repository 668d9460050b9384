package resourceids;

/**
 * Resource IDs must match the generated resource table. The fields are not final, so they cannot
 * be case labels.
 */
public abstract class DrawableIds {
    public static int drawableLogo = 0x7f020000;
    public static int drawableAlert = 0x7f020001;
    public static int ic_vpn = 0x7f060020;
    public static int list_item_background_primary = 0x7f060021;
    public static int list_item_background_secondary = 0x7f060022;
    public static int connected_listitem_gif = 0x7f060023;
    public static int busy_listitem_gif = 0x7f060024;
    public static int offline_listitem_pdf = 0x7f060025;
    public static int configured_listitem_pdf = 0x7f060026;
}
