/*
 * Holds integer identifiers for text resources, read as static fields and grouped by prefix:
 * button_ captions, title_ and message_ dialog texts, error_ input messages, status_ connection
 * and certificate states, plus log, notification and about texts. No two fields in the class share
 * a value.
 */
package resourceids;

/**
 * The fields are mutable static ints, not final, so code can reassign them and they cannot be used
 * as switch case labels.
 */
public abstract class StringIds {
    /**
     * The two log file names sit next to each other with consecutive values, apart from
     * log_archive further down.
     */
    public static int log_file_rotated = 0x7f0b002c;
    public static int log_file = 0x7f0b002d;
    public static int stringButtonHelp = 0x7f0b002e;
    public static int stringButtonAbout = 0x7f0b0033;
    public static int button_remove = 0x7f0b0034;
    public static int title_remove = 0x7f0b0035;
    public static int stringButtonLogout = 0x7f0b0037;
    public static int button_disconnect = 0x7f0b0038;
    public static int message_disconnect = 0x7f0b0039;
    public static int title_disconnect = 0x7f0b003a;
    /**
     * ViewIds also has fields named about_information and about_version with different values, so
     * a reference has to name its class or it picks up the wrong identifier.
     */
    public static int about_information = 0x7f0b0000;
    public static int about_version = 0x7f0b0002;
    public static int stringNotificationConnected = 0x7f0b0003;
    public static int notification_title = 0x7f0b0004;
    public static int error_host_empty = 0x7f0b0005;
    public static int error_host_unknown = 0x7f0b0008;
    public static int button_connect = 0x7f0b0009;
    public static int error_port = 0x7f0b000c;
    public static int button_sign_in = 0x7f0b000f;
    public static int title_credentials_error = 0x7f0b0010;
    public static int notification_ask_auth = 0x7f0b0011;
    public static int button_accept = 0x7f0b0015;
    public static int title_certificate = 0x7f0b0016;
    /**
     * The four certificate status strings are separate identifiers, and the code that uses them
     * picks one for each certificate outcome.
     */
    public static int status_certificate_untrusted = 0x7f0b001a;
    public static int status_certificate_mismatch = 0x7f0b001b;
    public static int status_certificate_invalid = 0x7f0b001c;
    public static int button_send = 0x7f0b001d;
    public static int stringHintUser = 0x7f0b001e;
    public static int stringHintPassword = 0x7f0b001f;
    public static int stringToastUnknownHost = 0x7f0b0020;
    public static int stringLabelEula = 0x7f0b0023;
    public static int button_cancel = 0x7f0b0025;
    public static int status_certificate_error = 0x7f0b0026;
    public static int button_close = 0x7f0b0027;
    public static int button_reject = 0x7f0b0028;
    public static int log_archive = 0x7f0b002b;
    public static int share_log = 0x7f0b0040;
    /**
     * These status_ strings share their wording with the connection list row and the empty list
     * message, and they have consecutive values from status_offline on.
     */
    public static int status_offline = 0x7f0b0041;
    public static int empty_connections = 0x7f0b0042;
    public static int status_connecting = 0x7f0b0043;
    public static int message_reconnect_pending = 0x7f0b0044;
    public static int status_connected = 0x7f0b0045;
    public static int status_authentication_required = 0x7f0b0046;
}
