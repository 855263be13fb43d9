package www.glinkwin.com.glink.BindDevice;

/**
 * What the add-device screens hand each other while a new device is provisioned and bound:
 * Device_add picks the device, the config screen adds the home Wi-Fi and the name,
 * Device_bind_now writes them to the device and binds it to the account.
 */
public class Param {
    /** The hotspot or Bluetooth row picked in Device_add. */
    public static Device_add.Device dev;
    /** The device id: the Bluetooth name, then the id the device reports. */
    public static String cid;
    /** The device's new link password, made by Device_bind_now. */
    public static String usrpwd;
    /** Home Wi-Fi the device is to join. */
    public static String ssid;
    public static String psk;
    /** The home access point's MAC: 6 bytes for DeviceConfig, text for VLinkWifiConfig. */
    public static byte[] bssid;
    public static String strbssid;
    /** Name the device is bound under. */
    public static String devName;
}
