/*
 * Holds integer identifiers for drawables: a VPN icon, two list item backgrounds and four list
 * item states with consecutive values.
 */
package resourceids;

public abstract class DrawableIds {
    public static int ic_vpn = 0x7f060020;
    public static int list_item_background_primary = 0x7f060021;
    public static int list_item_background_secondary = 0x7f060022;
    public static int connected_listitem = 0x7f060023;
    public static int busy_listitem = 0x7f060024;
    public static int offline_listitem = 0x7f060025;
    public static int configured_listitem = 0x7f060026;
}
