package resourceids;

/**
 * integerMaxRetries is read with getInteger and passed as the CONNECTION_STATE_CHECK delay.
 */
public abstract class IntegerIds {
    public static int integerMaxRetries = 0x7f080001;
}
