package www.glinkwin.com.glink.common;

/**
 * Flags a child screen leaves for the main screen, which reads them in onActivityResult.
 * logout 88 means the account was changed or left: the account is cleared and the app restarts.
 * restart_camera_list above 0 means the device list must be loaded again.
 */
public class ActivityResultCode {
    public static int logout = 0;
    public static int restart_camera_list = 0;

    public static void setLogout(int code) {
        logout = code;
    }

    public static void setRestartMainList(int restart) {
        restart_camera_list = restart;
    }
}
