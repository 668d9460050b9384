package resourceids;

/**
 * Icon IDs used by StateService: iconVpn is decoded as the large icon, and iconNotification is used as
 * the small icon.
 */
public abstract class NotificationIds {
    public static int iconPrimary = 0x7f060001;
    public static int iconSecondary = 0x7f060002;
    public static int iconNotification = 0x7f060012;
    public static int iconWarning = 0x7f060016;
    public static int iconError = 0x7f060017;
    public static int iconSuccess = 0x7f060018;
    public static int iconVpn = 0x7f060019;
    public static int iconStatus = 0x7f06001c;
}
