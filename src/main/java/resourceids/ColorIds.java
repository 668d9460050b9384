/*
 * Holds integer ids for the primary and secondary background colours, read as static fields.
 */
package resourceids;

/**
 * Resource IDs must match the generated resource table. The fields are not final, so they cannot
 * be case labels.
 */
public abstract class ColorIds {
    public static int primary_background = 0x7f030000;
    public static int secondary_background = 0x7f030001;
}
