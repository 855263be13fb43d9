package www.glinkwin.com.glink.ssudp;

/**
 * Link settings of one device, handed whole to the native ssudpNewClient, which reads the fields
 * by name. struuid is the app user's id; its first 16 bytes are sent as the login UUID.
 */
public class ClientConfig {
	public String strcid;
	public String strpwd;
	public String struuid;
	/** Phone's Wi-Fi address as DhcpInfo gives it (first octet in the low byte). */
	public int self_addr_ip;

	public ClientConfig(String cid, String pwd, String uuid) {
		strcid = cid;
		strpwd = pwd;
		struuid = uuid;
		self_addr_ip = 0;
	}
}
