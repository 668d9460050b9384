/*
 * Holds the single integer identifier for the default style.
 */
package resourceids;

public abstract class StyleIds {
    public static int styleDefault = 0x7f010000;
}
