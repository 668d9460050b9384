package resourceids;

/**
 * String resource IDs must match the generated resource table. The fields are not final, so they
 * cannot be switch case labels.
 */
public abstract class StringIds {
    public static int stringButtonConnect = 0x7f0b002c;
    public static int stringButtonDisconnect = 0x7f0b002d;
    public static int stringButtonHelp = 0x7f0b002e;
    public static int stringButtonAbout = 0x7f0b0033;
    public static int stringButtonRetry = 0x7f0b0034;
    public static int stringButtonClose = 0x7f0b0035;
    public static int stringButtonLogout = 0x7f0b0037;
    public static int stringButtonRefresh = 0x7f0b0038;
    public static int stringButtonDelete = 0x7f0b0039;
    public static int stringButtonEdit = 0x7f0b003a;
    public static int stringTitleMain = 0x7f0b0000;
    public static int stringTitleLogin = 0x7f0b0002;
    /**
     * Format string that takes the gateway name as its argument.
     */
    public static int stringNotificationConnected = 0x7f0b0003;
    public static int stringNotificationAskAuth = 0x7f0b0004;
    public static int stringButtonOk = 0x7f0b0005;
    public static int stringButtonCancel = 0x7f0b0008;
    public static int stringButtonSave = 0x7f0b0009;
    public static int stringLabelUser = 0x7f0b000c;
    public static int stringLabelPassword = 0x7f0b000f;
    public static int stringLabelHost = 0x7f0b0010;
    /**
     * Format string that takes the gateway name as its argument; used in the ask-auth
     * notification.
     */
    public static int stringConnectingTo = 0x7f0b0011;
    public static int stringLabelPort = 0x7f0b0015;
    public static int stringLabelProfile = 0x7f0b0016;
    public static int stringMessageError = 0x7f0b001a;
    public static int stringMessageInfo = 0x7f0b001b;
    public static int stringMessageWarning = 0x7f0b001c;
    public static int stringMessageSuccess = 0x7f0b001d;
    public static int stringHintUser = 0x7f0b001e;
    public static int stringHintPassword = 0x7f0b001f;
    /**
     * Shown as a short toast when resolving the hostname fails.
     */
    public static int stringToastUnknownHost = 0x7f0b0020;
    public static int stringLabelEula = 0x7f0b0023;
    public static int stringLabelRemember = 0x7f0b0025;
    public static int stringLabelAuto = 0x7f0b0026;
    public static int stringLabelProxy = 0x7f0b0027;
    public static int stringLabelRoute = 0x7f0b0028;
    public static int stringLabelCert = 0x7f0b002b;
    public static int label_eula = 0x7f0b0040;
    public static int button_about = 0x7f0b0041;
    public static int button_help = 0x7f0b0042;
    public static int hint_username = 0x7f0b0043;
    public static int message_reconnect_pending = 0x7f0b0044;
    public static int summary_profile_remember = 0x7f0b0045;
    public static int toast_authentication_required = 0x7f0b0046;
}
