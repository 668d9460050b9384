package resourceids;

/**
 * Resource IDs must match the generated resource table. The fields are not final, so they cannot
 * be case labels.
 */
public abstract class LayoutIds {
    public static int layoutMain = 0x7f040002;
    public static int layoutDialog = 0x7f040005;
}
