package www.glinkwin.com.glink.BindDevice;

/**
 * Binding link type. It appears only as a field type (Device_bind_now); nothing creates or calls
 * it.
 */
public class BindComm {
}
