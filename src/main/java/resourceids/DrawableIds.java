package resourceids;

/**
 * Resource IDs must match the generated resource table. The fields are not final, so they cannot
 * be case labels.
 */
public abstract class DrawableIds {
    public static int drawableLogo = 0x7f020000;
    public static int drawableAlert = 0x7f020001;
}
