/*
 * Holds integer identifiers for five tab entries and the connection list menu.
 */
package resourceids;

public abstract class MenuIds {
    public static int idTabHome = 0x7f090000;
    public static int idTabProfiles = 0x7f090001;
    public static int idTabLog = 0x7f090002;
    public static int idTabEula = 0x7f090008;
    public static int idTabRoute = 0x7f09000b;
    public static int menu_connection_list = 0x7f050000;
}
