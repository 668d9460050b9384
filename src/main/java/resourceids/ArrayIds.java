/*
 * Holds integer ids for the two action arrays, referenced from code as static fields.
 */
package resourceids;

/**
 * Resource IDs must match the generated resource table. The fields are not final, so they cannot
 * be case labels.
 */
public abstract class ArrayIds {
    public static int actions_active = 0x7f020000;
    public static int actions_saved = 0x7f020001;
}
