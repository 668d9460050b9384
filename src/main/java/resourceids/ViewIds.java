/*
 * Holds integer identifiers for views inside the layouts, read as static fields. Fields carry
 * their dialog's name as a prefix (server_, credentials_, certificate_, challenge_, details_,
 * remove_), matching the dialog layouts in LayoutIds. The action_ fields belong to menu actions,
 * and the connection_ fields belong to the list row. No two fields in the class share a value.
 */
package resourceids;

/**
 * Abstract and never instantiated; its fields are not final, so they are not compile-time
 * constants.
 */
public abstract class ViewIds {
    public static int viewPanelFooter = 0x7f07003c;
    public static int viewPanelHeader = 0x7f07003d;
    public static int viewPanelBody = 0x7f07003e;
    /**
     * Not the same value as StringIds.about_information or StringIds.about_version, even though
     * the names match, so the class prefix decides which one is meant.
     */
    public static int about_information = 0x7f070000;
    public static int about_eula = 0x7f070001;
    public static int about_version = 0x7f070003;
    public static int viewInputPassword = 0x7f070008;
    public static int viewInputHost = 0x7f070009;
    public static int viewButtonConnect = 0x7f07000a;
    public static int server_host = 0x7f07000d;
    public static int server_port = 0x7f07000e;
    public static int credentials_password = 0x7f070011;
    public static int credentials_username = 0x7f070012;
    public static int certificate_hash = 0x7f070019;
    public static int certificate_subject = 0x7f07001a;
    public static int challenge_question = 0x7f07001b;
    public static int challenge_response = 0x7f07001c;
    public static int viewTextInfo = 0x7f070020;
    public static int remove_peers = 0x7f070021;
    public static int details_name = 0x7f070023;
    public static int details_peers = 0x7f070024;
    public static int viewProgressBar = 0x7f070028;
    public static int viewToolbar = 0x7f070032;
    public static int viewTabLayout = 0x7f070035;
    public static int viewMenuItem = 0x7f070036;
    public static int viewSwitchAuto = 0x7f070037;
    public static int viewRadioGroup = 0x7f070038;
    public static int viewScrollArea = 0x7f07003a;
    public static int viewFrame = 0x7f07003b;
    public static int eula_content = 0x7f070040;
    public static int licenses_content = 0x7f070041;
    /**
     * The three action_ identifiers have consecutive values, matching the disconnect, share and
     * about entries of a menu.
     */
    public static int action_disconnect = 0x7f070042;
    public static int action_share = 0x7f070043;
    public static int action_about = 0x7f070044;
    /**
     * The connection_ fields have consecutive values and name the parts of one connection list
     * row, including the layouts that wrap the created and configured fields.
     */
    public static int connection_title = 0x7f070045;
    public static int connection_details = 0x7f070046;
    public static int connection_status = 0x7f070047;
    public static int connection_created_layout = 0x7f070048;
    public static int connection_created = 0x7f070049;
    public static int connection_configured_layout = 0x7f07004a;
    public static int connection_host = 0x7f07004b;
    public static int connection_menu = 0x7f07004c;
    public static int connection_status_icon = 0x7f07004d;
}
