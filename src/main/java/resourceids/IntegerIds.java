package resourceids;

/**
 * connect_timeout is read with getInteger and passed as the CONNECTION_STATE_CHECK delay.
 */
public abstract class IntegerIds {
    public static int connect_timeout = 0x7f080001;
}
