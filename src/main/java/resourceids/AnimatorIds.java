/*
 * Holds integer identifiers for two animations as static fields.
 */
package resourceids;

public abstract class AnimatorIds {
    public static int animatorFadeIn = 0x7f0a0000;
    public static int pulsing_background = 0x7f0a0001;
}
