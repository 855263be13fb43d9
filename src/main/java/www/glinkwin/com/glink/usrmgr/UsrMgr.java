/*
 * Wraps a native "ssudp" client handle (m_obj) for account work: registration, login, password
 * change, friends, device binding and device sharing. One shared instance is made through
 * getInstance, which loads cached account protobufs from the app's storage. Credentials are kept
 * in GlobalValue. The expected order is newClient to create the handle, Login, the operations,
 * then Close. getUserData fetches the account from the server and writes two files: account.pb
 * holds the raw record with its password, and account_src.pb holds the full account. m_account_raw
 * is what gets sent back to the server, while m_account is what callers read.
 */
package www.glinkwin.com.glink.usrmgr;

import ObveRa.ObveRa_2;

import android.content.Context;
import android.util.Log;

import com.google.protobuf.ByteString;
import com.google.protobuf.InvalidProtocolBufferException;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.net.InetAddress;
import java.net.UnknownHostException;

import www.glinkwin.com.glink.ui.FilePathManager;

public class UsrMgr {
    /**
     * This context is static and is overwritten on every getInstance call, so the file paths
     * follow the most recent context.
     */
    private static Context mctx;
    public String usr_account;
    public String usr_pwd;
    public CSCommOuterClass.Account m_account;
    private CSCommOuterClass.Account m_account_raw;
    public CSCommOuterClass.CSComm m_comm;
    /**
     * Set once account data has been read or stored.
     */
    private boolean valued = false;
    public UsrMgr(Context mctx) {
        // The constructor only restores the saved account and password strings. getInstance loads
        // the protobuf files.
        UsrMgr.mctx = mctx;
        usr_account = GlobalValue.Read(mctx, "Account");
        usr_pwd = GlobalValue.Read(mctx, "UsrPwd");
    }

    public static void Exit() {
        // The next getInstance call then builds a new instance and rereads both files.
        singleton = null;
    }

    public static UsrMgr getInstance(Context mctx) {
        if (singleton == null) {
            singleton = new UsrMgr(mctx);
            // readAccount runs only when the instance is first created, not on later calls.
            singleton.readAccount();
        }
        UsrMgr.mctx = mctx;
        return singleton;
    }

    /**
     * Returns null when the host cannot be resolved.
     */
    public  String GetInetAddress(String host){
        try{
            return InetAddress.getByName(host).getHostAddress();
        }
        catch(UnknownHostException e){
            return null;
        }
    }
    public void saveAccountPwd(Context mctx, String user, String pwd) {
        pwd = pwd.trim();
        user = user.trim();
        setAccount(mctx, user);
        setPwd(mctx, pwd);
    }
    public void setAccount(Context mctx, String user) {
        usr_account = user;
        GlobalValue.Write(mctx, "Account", user);
    }
    public void setPwd(Context mctx, String pwd) {
        usr_pwd = pwd;
        GlobalValue.Write(mctx, "UsrPwd", pwd);
    }

    /**
     * Normalizes the account, creates a new native handle and applies the app key. The old handle
     * is freed only after m_obj already points at the new one. Examples: "+86-13800000000" becomes
     * "13800000000", and "+44-123" stays unchanged. "123" becomes "+44-123" when
     * ObveRa_2.countryCode is 44. An empty user makes charAt throw, the exception is swallowed,
     * and the account stays empty.
     */
    public void newClient(String user, String pwd) {
        pwd = pwd.trim();
        user = user.trim();
        long oldObj = m_obj;
        String Account = user;
        // "+86-" prefixes are stripped, other local numbers get the configured country code
        try{
            if (Account.charAt(0) == '+') {
                int posLp = Account.lastIndexOf('-');
                if (posLp >= 0) {
                    String code = Account.substring(1, posLp);
                    if ((code.equals("86"))) {
                        Account = Account.substring(posLp + 1);
                    }
                }
            }
            else {
                if ((Account.indexOf('@') < 0) && (ObveRa_2.countryCode != 86)) {
                    Account = "+" + ObveRa_2.countryCode + "-" + Account;
                }
            }
        }
        catch (Exception e){
        }

        user = Account;
        usr_account = user;
        usr_pwd = pwd;
        Log.e("login1", usr_account);
        m_obj = Client("203.0.113.10".getBytes(), usr_account.getBytes(), usr_pwd.getBytes());
        // Both named types use mode 1, and every other type uses mode 3.
        if(ObveRa_2.type==ObveRa_2.AIDOOR){
            AppKeyInit(m_obj,"APP_KEY_PLACEHOLDER".getBytes(),1);
        }else if(ObveRa_2.type==ObveRa_2.OMKER) {
            AppKeyInit(m_obj, "APP_KEY_PLACEHOLDER".getBytes(), 1);
        }else{
            AppKeyInit(m_obj, "APP_KEY_PLACEHOLDER".getBytes(), 3);
        }
        if (oldObj != 0) {
            Free(oldObj);
        }
        clientClosed = false;
    }

    public static final int RST_OK = 0;
    private static UsrMgr singleton = null;

    /**
     * Zero means no native client has been created yet.
     */
    private long m_obj = 0;
    private byte[] m_uuid = new byte[16];
    private boolean clientClosed = true;
    public int RegisterReq() {
        Log.e("RegisterReq", usr_account);
        return RegisterReq(m_obj);
    }

    public int RegisterNow(byte[] code) {
        return Register(m_obj, code);
    }

    /**
     * Returns the native code, and callers treat 0 as success.
     */
    public int Login() {
        int ret = Login(m_obj);
        Log.e("login", "ret=" + ret);
        return ret;
    }

    /**
     * Sends the raw record and gets the full account back. On null, nothing changes and false is
     * returned. Otherwise m_account takes the response with the current account and password
     * written over it, the native raw record is stored to account.pb with the password, and the
     * response is stored to account_src.pb.
     */
    public boolean getUserData() {
        byte[] rst = LoadAccount(m_obj, m_account_raw.toByteArray());
        if (rst == null) {
            return false;
        }
        valued = true;
        setAccount(rst, usr_account, usr_pwd);
        saveRawData(GetAccountRaw(m_obj), false);
        saveAccountData(rst, false);
        return true;
    }

    public String usrAccount() {
        return usr_account;
    }
    public String usrPasswd() {
        return usr_pwd;
    }

    /**
     * Passing true sends 1 to the native call, and false sends 0.
     */
    public int acceptSharedDevice(byte[] xml, boolean delete) {
        if (delete)
            return AcceptSharedDevice(m_obj, xml, 1);
        return AcceptSharedDevice(m_obj, xml, 0);
    }

    /**
     * Passing true for child sends 1, and false sends 0.
     */
    public int sharedDevice(byte[] usr, byte[] cid, boolean child) {
        if (child)
            return SharedDevice(m_obj, usr, cid, 1);
        return SharedDevice(m_obj, usr, cid, 0);
    }

    public int ModifyUsrPwdReq() {
        return ModifyUsrPwdReq(m_obj);
    }

    public int ModifyUsrPwd(byte[] code) {
        return ModifyUsrPwd(m_obj, code);
    }

    public int addFriends(byte[] usr) {
        return AddFriends(m_obj, usr);
    }

    public int removeFriends(byte[] usr) {
        return RemoveFriends(m_obj, usr);
    }

    /**
     * Changes local data only: it appends the device to m_account, rewrites account_src.pb and
     * always returns 0. No native call is made.
     */
    public int AddDevice(String cid, String pwd, String name) {
        CSCommOuterClass.Device.Builder builder = CSCommOuterClass.Device.newBuilder();
        builder.setDevName(ByteString.copyFromUtf8(name));
        builder.setCid(ByteString.copyFromUtf8(cid));
        builder.setP2PPwd(ByteString.copyFromUtf8(pwd));
        m_account = m_account.toBuilder().addOwnDev(builder.build()).build();
        valued = true;
        saveAccountData(m_account.toByteArray(), false);
        return 0;
    }

    public int BindDevice(String cid, String pwd, String name) {
        return BindDevice(m_obj, cid.getBytes(), pwd.getBytes(), name.getBytes());
    }

    public int UnBindDevice(String cid) {
        return UnBindDevice(m_obj, cid.getBytes());
    }

    /**
     * Ends the native session. The handle itself is only released by a later newClient.
     */
    public int Close() {
        int ret;
        ret = Close(m_obj);
        clientClosed = true;
        return ret;
    }

    /**
     * Removes only the first device whose CID, decoded with the default charset, matches. The
     * change stays in memory and is not written to disk.
     */
    public boolean removeDeviceOfCID(String cid) {
        try {
            for (int i = 0; i < m_account.getOwnDevCount(); i++) {
                if (new String(m_account.getOwnDev(i).getCid().toByteArray()).equals(cid)) {
                    CSCommOuterClass.Account.Builder b = m_account.toBuilder();
                    b.removeOwnDev(i);
                    m_account = b.build();
                    return true;
                }
            }
        } catch (Exception e) {
        }
        return false;
    }

    static {
        // Runs once when the class loads, before any native method can be called.
        System.loadLibrary("ssudp");
    }
    private String getPBPath() {
        // When ObveRa_2.nouser is set, the files go to the shared device database directory
        // instead of the app's files directory.
        if (ObveRa_2.nouser) {
            return FilePathManager.deviceDatabasePath + "/account.pb";
        }
        return mctx.getFilesDir().getPath() + "/account.pb";
    }

    private String getSrcPBPath() {
        if (ObveRa_2.nouser) {
            return FilePathManager.deviceDatabasePath + "/account_src.pb";
        }
        return mctx.getFilesDir().getPath() + "/account_src.pb";
    }

    /**
     * Overwrites account_src.pb entirely. Write errors are printed and otherwise ignored.
     */
    private void saveAccountData(byte[] account, boolean del) {
        String path = getSrcPBPath();
        try {
            File file = new File(path);
            FileOutputStream fos = new FileOutputStream(file, false);
            fos.write(account);
            fos.close();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * The password is replaced with a single space when cleanPWD is set, or with the current
     * usr_pwd otherwise. If raw cannot be parsed, m_account_raw keeps its previous value and that
     * value is what gets written to account.pb.
     */
    private void saveRawData(byte[] raw, boolean cleanPWD) {
        try {
            CSCommOuterClass.Account.Builder b =
                    CSCommOuterClass.Account.newBuilder();
            b.mergeFrom(raw);
            if (cleanPWD) {
                b.setPwd(ByteString.copyFrom(" ".getBytes()));
            } else {
                b.setPwd(ByteString.copyFrom(usr_pwd.getBytes()));
            }
            m_account_raw = b.build();
        } catch (InvalidProtocolBufferException e) {
            e.printStackTrace();
        }

        String path = getPBPath();
        try {
            File file = new File(path);
            FileOutputStream fos = new FileOutputStream(file, false);
            fos.write(m_account_raw.toByteArray());
            fos.close();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Blanks the password in account.pb and deletes account_src.pb, so localAccountValued returns
     * false afterwards.
     */
    public boolean clearAccount() {
        CSCommOuterClass.Account.Builder builder =
                CSCommOuterClass.Account.newBuilder();
        try {
            builder.mergeFrom(m_account_raw.toByteArray());
            builder.setPwd(ByteString.copyFrom(" ".getBytes()));
            m_account_raw = builder.build();
            saveRawData(m_account_raw.toByteArray(), true);
            File file = new File(getSrcPBPath());
            if(file.isFile()&&file.exists()) {
                file.delete();
            }
        } catch (InvalidProtocolBufferException e) {
            e.printStackTrace();
        }
        // The start logs in with the stored password (UsrPwd), so it is cleared too
        setPwd(mctx, "");

        return true;
    }
    /**
     * Merges the server bytes, then forces the given account and password into the record. On a
     * parse error, m_account is left unchanged and false is returned.
     */
    public boolean setAccount(byte[] account, String accountStr, String pwdStr) {
        try {
            CSCommOuterClass.Account.Builder builder =
                    CSCommOuterClass.Account.newBuilder();
            builder.mergeFrom(account);
            builder.setAccount(ByteString.copyFrom(accountStr.getBytes()));
            builder.setPwd(ByteString.copyFrom(pwdStr.getBytes()));
            m_account = builder.build();
            return true;
        } catch (InvalidProtocolBufferException e) {
            e.printStackTrace();
        }
        return false;
    }
    /**
     * Tests only whether account_src.pb exists. The file's contents are never checked.
     */
    public boolean localAccountValued(){
        boolean ret = false;
        try{
            File file = new File(getSrcPBPath());
            if(file.exists())
                ret = true;
        }catch (Exception e){
        }

        return ret;
    }
    /**
     * Both fields start as default instances so they are never null. account.pb fills both fields,
     * and account_src.pb, if present, then replaces m_account. A read or parse error sets valued
     * to false, and the fields keep whatever was loaded before the failure.
     */
    private boolean readAccount() {
        String path = getPBPath();
        m_account_raw = CSCommOuterClass.Account.getDefaultInstance();
        m_account = CSCommOuterClass.Account.getDefaultInstance();
        try {
            if (new File(path).exists()) {
                FileInputStream fis = new FileInputStream(path);
                m_account = CSCommOuterClass.Account.parseFrom(fis);
                fis.close();
                valued = true;
                m_account_raw = m_account;
            }

            if(new File(getSrcPBPath()).exists()){
                FileInputStream fis = new FileInputStream(getSrcPBPath());
                m_account = CSCommOuterClass.Account.parseFrom(fis);
                fis.close();
                valued = true;
            }
        } catch (Exception e) {
            valued = false;
            return false;
        }
        return true;
    }

    /**
     * Creates the native client, and every other native method takes the returned handle as obj.
     */
    private native long Client(byte[] server, byte[] user, byte[] pwd);

    private native int RegisterReq(long obj);

    private native int Register(long obj, byte[] code);

    private native int Login(long obj);

    private native int Free(long obj);

    private native int BindDevice(long obj, byte[] cid, byte[] pwd, byte[] name);

    private native int ModifyUsrPwdReq(long obj);

    private native int ModifyUsrPwd(long obj, byte[] code);

    private native int UnBindDevice(long obj, byte[] cid);

    private native int Close(long obj);

    private native byte[] LoadAccount(long obj, byte[] account);

    private native int SharedDevice(long obj, byte[] usr, byte[] dev, int child);

    private native int AcceptSharedDevice(long obj, byte[] msg, int accept);

    private native int AddFriends(long obj, byte[] user);

    private native int RemoveFriends(long obj, byte[] user);

    private native int AppKeyInit(long obj, byte[] key, int mode);
    private native byte[] GetAccountRaw(long obj);
}
