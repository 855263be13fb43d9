package standin;

import android.util.Log;

import com.google.protobuf.ByteString;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import www.glinkwin.com.glink.usrmgr.CSCommOuterClass;

/**
 * Stands in for the maker's cloud account server and the account client of libssudp (the natives
 * of UsrMgr). The server runs in the process and is never dialled: it keeps accounts, passwords,
 * verification codes, bound devices, friends and share offers in files under the folder of the
 * system property "standin.dir" (default target/standin), so they survive a restart of the app.
 *
 * A client handle is a session (account, password, app key) made by Client; Login checks the
 * account and password against the store and opens the session, Close closes it (the same handle
 * can log in again) and Free drops it. A verification code is six random digits, valid ten
 * minutes; the server "texts" it by writing it to the log (tag AccountServer), as the real server
 * would send it to the phone or mailbox.
 *
 * Answer codes, as the screens read them: 0 ok; 10006 no such account or user; 10020 account
 * exists; 10019 wrong code; 10005 no code was asked for or it expired (enter a new one);
 * 1062 a code was sent to this account less than a minute ago. Codes no screen tests are this
 * stand-in's own: 10007 wrong password (Login shows any code above 1000 as "account or password
 * error"), 10001 not logged in, 10008 no such device, 10021 device bound to another account,
 * -1 unknown handle.
 */
public final class AccountServer {
    public static final String TAG = "AccountServer";
    public static final int OK = 0;
    public static final int NOT_LOGGED_IN = 10001;
    public static final int NO_CODE = 10005;
    public static final int NO_ACCOUNT = 10006;
    public static final int BAD_PASSWORD = 10007;
    public static final int NO_DEVICE = 10008;
    public static final int WRONG_CODE = 10019;
    public static final int EXISTS = 10020;
    public static final int DEVICE_TAKEN = 10021;
    public static final int TOO_SOON = 1062;
    public static final int BAD_HANDLE = -1;

    private static final long CODE_VALID_MS = 10 * 60 * 1000;
    private static final long CODE_INTERVAL_MS = 60 * 1000;

    private AccountServer() {
    }

    /** A client handle: what Client was given, and whether Login succeeded since. */
    private static final class Session {
        String account;
        String pwd;
        boolean loggedIn;
    }

    private static final Map<Long, Session> sessions = new HashMap<>();
    private static long nextHandle = 1;
    private static final SecureRandom random = new SecureRandom();

    private static String str(byte[] b) {
        return b == null ? "" : new String(b, StandardCharsets.UTF_8).trim();
    }

    private static Session session(long h) {
        return sessions.get(h);
    }

    public static synchronized long client(byte[] server, byte[] user, byte[] pwd) {
        Session s = new Session();
        s.account = str(user);
        s.pwd = str(pwd);
        long h = nextHandle++;
        sessions.put(h, s);
        return h;
    }

    public static synchronized int appKeyInit(long h, byte[] key, int mode) {
        Session s = session(h);
        if (s == null)
            return BAD_HANDLE;
        return OK;
    }

    public static synchronized int login(long h) {
        Session s = session(h);
        if (s == null)
            return BAD_HANDLE;
        s.loggedIn = false;
        User u = User.load(s.account);
        if (u == null)
            return NO_ACCOUNT;
        if (!u.pwd.equals(s.pwd))
            return BAD_PASSWORD;
        s.loggedIn = true;
        return OK;
    }

    public static synchronized int close(long h) {
        Session s = session(h);
        if (s == null)
            return BAD_HANDLE;
        s.loggedIn = false;
        return OK;
    }

    public static synchronized int free(long h) {
        return sessions.remove(h) == null ? BAD_HANDLE : OK;
    }

    // ---- registration and password reset, by verification code ----

    public static synchronized int registerReq(long h) {
        Session s = session(h);
        if (s == null)
            return BAD_HANDLE;
        if (User.load(s.account) != null)
            return EXISTS;
        return sendCode("register", s.account);
    }

    public static synchronized int register(long h, byte[] code) {
        Session s = session(h);
        if (s == null)
            return BAD_HANDLE;
        if (User.load(s.account) != null)
            return EXISTS;
        int rc = checkCode("register", s.account, str(code));
        if (rc != OK)
            return rc;
        User u = new User();
        u.account = s.account;
        u.pwd = s.pwd;
        u.save();
        Log.i(TAG, "registered account " + s.account);
        return OK;
    }

    public static synchronized int modifyPwdReq(long h) {
        Session s = session(h);
        if (s == null)
            return BAD_HANDLE;
        if (User.load(s.account) == null)
            return NO_ACCOUNT;
        return sendCode("reset", s.account);
    }

    /** Sets the password the session was made with. */
    public static synchronized int modifyPwd(long h, byte[] code) {
        Session s = session(h);
        if (s == null)
            return BAD_HANDLE;
        User u = User.load(s.account);
        if (u == null)
            return NO_ACCOUNT;
        int rc = checkCode("reset", s.account, str(code));
        if (rc != OK)
            return rc;
        u.pwd = s.pwd;
        u.save();
        Log.i(TAG, "password changed for " + s.account);
        return OK;
    }

    private static int sendCode(String purpose, String account) {
        Properties codes = Store.read(Store.file("codes.properties"));
        String key = purpose + "." + Store.hex(account);
        long now = System.currentTimeMillis();
        long sent = Long.parseLong(codes.getProperty(key + ".time", "0"));
        if (now - sent < CODE_INTERVAL_MS)
            return TOO_SOON;
        String code = String.format("%06d", random.nextInt(1000000));
        codes.setProperty(key, code);
        codes.setProperty(key + ".time", Long.toString(now));
        Store.write(Store.file("codes.properties"), codes);
        Log.i(TAG, "verification code for " + account + " (" + purpose + "): " + code);
        return OK;
    }

    private static int checkCode(String purpose, String account, String code) {
        Properties codes = Store.read(Store.file("codes.properties"));
        String key = purpose + "." + Store.hex(account);
        String want = codes.getProperty(key);
        long sent = Long.parseLong(codes.getProperty(key + ".time", "0"));
        if (want == null || System.currentTimeMillis() - sent > CODE_VALID_MS)
            return NO_CODE;
        if (!want.equals(code))
            return WRONG_CODE;
        codes.remove(key);
        codes.remove(key + ".time");
        Store.write(Store.file("codes.properties"), codes);
        return OK;
    }

    // ---- the account's data: devices, friends, shares ----

    /** The logged-in user of the handle, or null (code in rc[0]). */
    private static User user(long h, int[] rc) {
        Session s = session(h);
        if (s == null) {
            rc[0] = BAD_HANDLE;
            return null;
        }
        if (!s.loggedIn) {
            rc[0] = NOT_LOGGED_IN;
            return null;
        }
        User u = User.load(s.account);
        if (u == null)
            rc[0] = NO_ACCOUNT;
        return u;
    }

    /** The account and its devices as CSComm.Account bytes; null unless logged in. */
    public static synchronized byte[] loadAccount(long h, byte[] previous) {
        User u = user(h, new int[1]);
        return u == null ? null : u.toAccount().toByteArray();
    }

    /** The server's copy of the account; never null (empty when not logged in). */
    public static synchronized byte[] accountRaw(long h) {
        User u = user(h, new int[1]);
        if (u == null)
            return new byte[0];
        return u.toAccount().toByteArray();
    }

    public static synchronized int bindDevice(long h, byte[] cidb, byte[] pwdb, byte[] nameb) {
        int[] rc = new int[1];
        User u = user(h, rc);
        if (u == null)
            return rc[0];
        String cid = str(cidb);
        String owner = Store.read(Store.file("devices.properties")).getProperty(cid);
        if (owner != null && !owner.equals(u.account))
            return DEVICE_TAKEN;
        String[] d = u.device(cid);
        if (d == null) {
            d = new String[4];
            u.devices.add(d);
        }
        d[0] = cid;
        d[1] = str(nameb);
        d[2] = str(pwdb);
        d[3] = "";
        u.syncId++;
        u.save();
        Properties owners = Store.read(Store.file("devices.properties"));
        owners.setProperty(cid, u.account);
        Store.write(Store.file("devices.properties"), owners);
        return OK;
    }

    public static synchronized int unbindDevice(long h, byte[] cidb) {
        int[] rc = new int[1];
        User u = user(h, rc);
        if (u == null)
            return rc[0];
        String cid = str(cidb);
        String[] d = u.device(cid);
        if (d == null)
            return NO_DEVICE;
        u.devices.remove(d);
        u.syncId++;
        u.save();
        Properties owners = Store.read(Store.file("devices.properties"));
        if (u.account.equals(owners.getProperty(cid))) {
            owners.remove(cid);
            Store.write(Store.file("devices.properties"), owners);
            // the owner's device leaves the accounts it was shared with
            for (User other : User.all()) {
                String[] sd = other.device(cid);
                if (sd != null && u.account.equals(sd[3])) {
                    other.devices.remove(sd);
                    other.syncId++;
                    other.save();
                }
            }
        }
        return OK;
    }

    public static synchronized int addFriend(long h, byte[] userb) {
        int[] rc = new int[1];
        User u = user(h, rc);
        if (u == null)
            return rc[0];
        String friend = str(userb);
        if (friend.equals(u.account) || User.load(friend) == null)
            return NO_ACCOUNT;
        if (!u.friends.contains(friend)) {
            u.friends.add(friend);
            u.syncId++;
            u.save();
        }
        return OK;
    }

    public static synchronized int removeFriend(long h, byte[] userb) {
        int[] rc = new int[1];
        User u = user(h, rc);
        if (u == null)
            return rc[0];
        if (!u.friends.remove(str(userb)))
            return NO_ACCOUNT;
        u.syncId++;
        u.save();
        return OK;
    }

    /**
     * Offers one of the account's own devices to another user; the offer waits in that user's
     * account until AcceptSharedDevice takes or drops it.
     */
    public static synchronized int shareDevice(long h, byte[] usrb, byte[] cidb, int child) {
        int[] rc = new int[1];
        User u = user(h, rc);
        if (u == null)
            return rc[0];
        User to = User.load(str(usrb));
        if (to == null || to.account.equals(u.account))
            return NO_ACCOUNT;
        String[] d = u.device(str(cidb));
        if (d == null || !d[3].isEmpty())
            return NO_DEVICE;
        to.offers.removeIf(o -> o[0].equals(u.account) && o[1].equals(d[0]));
        to.offers.add(new String[] {u.account, d[0], d[1], d[2], Integer.toString(child)});
        to.save();
        Log.i(TAG, "share offer to " + to.account + ": <share from=\"" + u.account + "\" cid=\"" + d[0] + "\"/>");
        return OK;
    }

    private static final Pattern CID = Pattern.compile("cid\\s*(?:=\\s*\"([^\"]*)\"|>\\s*([^<\\s]*)\\s*<)");
    private static final Pattern FROM = Pattern.compile("(?:from|usr|user)\\s*(?:=\\s*\"([^\"]*)\"|>\\s*([^<\\s]*)\\s*<)");

    private static String xmlValue(Pattern p, String xml) {
        Matcher m = p.matcher(xml);
        if (!m.find())
            return null;
        return m.group(1) != null ? m.group(1) : m.group(2);
    }

    /**
     * Answers a share offer, named by the XML message (cid="..." or &lt;cid&gt;...&lt;/cid&gt;,
     * optionally from="..."): flag 1 (UsrMgr's "delete") drops it, anything else takes the device
     * into the account.
     */
    public static synchronized int acceptSharedDevice(long h, byte[] msg, int flag) {
        int[] rc = new int[1];
        User u = user(h, rc);
        if (u == null)
            return rc[0];
        String xml = str(msg);
        String cid = xmlValue(CID, xml);
        String from = xmlValue(FROM, xml);
        String[] offer = null;
        for (String[] o : u.offers)
            if (o[1].equals(cid) && (from == null || o[0].equals(from)))
                offer = o;
        if (offer == null)
            return NO_DEVICE;
        u.offers.remove(offer);
        if (flag != 1 && u.device(offer[1]) == null) {
            u.devices.add(new String[] {offer[1], offer[2], offer[3], offer[0]});
            u.syncId++;
        }
        u.save();
        return OK;
    }

    /** One account of the store: a properties file named after the account. */
    private static final class User {
        String account;
        String pwd;
        int syncId;
        /** cid, name, device password, account it was shared from ("" for own). */
        List<String[]> devices = new ArrayList<>();
        List<String> friends = new ArrayList<>();
        /** from, cid, name, device password, child flag. */
        List<String[]> offers = new ArrayList<>();

        String[] device(String cid) {
            for (String[] d : devices)
                if (d[0].equals(cid))
                    return d;
            return null;
        }

        CSCommOuterClass.Account toAccount() {
            CSCommOuterClass.Account.Builder b = CSCommOuterClass.Account.newBuilder()
                    .setAccount(ByteString.copyFromUtf8(account))
                    .setSyncId(syncId);
            for (String[] d : devices)
                b.addOwnDev(CSCommOuterClass.Device.newBuilder()
                        .setCid(ByteString.copyFromUtf8(d[0]))
                        .setDevName(ByteString.copyFromUtf8(d[1]))
                        .setP2PPwd(ByteString.copyFromUtf8(d[2])));
            return b.build();
        }

        static File file(String account) {
            return Store.file("accounts/" + Store.hex(account) + ".properties");
        }

        static User load(String account) {
            File f = file(account);
            return f.exists() ? from(Store.read(f)) : null;
        }

        static List<User> all() {
            List<User> users = new ArrayList<>();
            File[] files = Store.file("accounts").listFiles();
            if (files != null)
                for (File f : files)
                    if (f.getName().endsWith(".properties"))
                        users.add(from(Store.read(f)));
            return users;
        }

        static User from(Properties p) {
            User u = new User();
            u.account = p.getProperty("account", "");
            u.pwd = p.getProperty("pwd", "");
            u.syncId = Integer.parseInt(p.getProperty("sync_id", "0"));
            for (int i = 0; p.getProperty("dev." + i + ".cid") != null; i++)
                u.devices.add(new String[] {p.getProperty("dev." + i + ".cid"),
                        p.getProperty("dev." + i + ".name", ""), p.getProperty("dev." + i + ".pwd", ""),
                        p.getProperty("dev." + i + ".from", "")});
            for (int i = 0; p.getProperty("friend." + i) != null; i++)
                u.friends.add(p.getProperty("friend." + i));
            for (int i = 0; p.getProperty("offer." + i + ".cid") != null; i++)
                u.offers.add(new String[] {p.getProperty("offer." + i + ".from", ""),
                        p.getProperty("offer." + i + ".cid"), p.getProperty("offer." + i + ".name", ""),
                        p.getProperty("offer." + i + ".pwd", ""), p.getProperty("offer." + i + ".child", "0")});
            return u;
        }

        void save() {
            Properties p = new Properties();
            p.setProperty("account", account);
            p.setProperty("pwd", pwd);
            p.setProperty("sync_id", Integer.toString(syncId));
            for (int i = 0; i < devices.size(); i++) {
                String[] d = devices.get(i);
                p.setProperty("dev." + i + ".cid", d[0]);
                p.setProperty("dev." + i + ".name", d[1]);
                p.setProperty("dev." + i + ".pwd", d[2]);
                p.setProperty("dev." + i + ".from", d[3]);
            }
            for (int i = 0; i < friends.size(); i++)
                p.setProperty("friend." + i, friends.get(i));
            for (int i = 0; i < offers.size(); i++) {
                String[] o = offers.get(i);
                p.setProperty("offer." + i + ".from", o[0]);
                p.setProperty("offer." + i + ".cid", o[1]);
                p.setProperty("offer." + i + ".name", o[2]);
                p.setProperty("offer." + i + ".pwd", o[3]);
                p.setProperty("offer." + i + ".child", o[4]);
            }
            Store.write(file(account), p);
        }
    }

    /** The server's folder: plain properties files, each written whole and renamed into place. */
    static final class Store {
        static File file(String name) {
            return new File(new File(System.getProperty("standin.dir", "target/standin"), "account-server"), name);
        }

        static String hex(String s) {
            StringBuilder b = new StringBuilder();
            for (byte c : s.getBytes(StandardCharsets.UTF_8))
                b.append(String.format("%02x", c & 0xff));
            return b.toString();
        }

        static Properties read(File f) {
            Properties p = new Properties();
            if (f.exists()) {
                try (InputStream in = new FileInputStream(f)) {
                    p.load(in);
                } catch (IOException e) {
                    throw new IllegalStateException("account store: can't read " + f, e);
                }
            }
            return p;
        }

        static void write(File f, Properties p) {
            File tmp = new File(f.getPath() + ".tmp");
            f.getParentFile().mkdirs();
            try (OutputStream out = new FileOutputStream(tmp)) {
                p.store(out, null);
            } catch (IOException e) {
                throw new IllegalStateException("account store: can't write " + f, e);
            }
            if (!tmp.renameTo(f))
                throw new IllegalStateException("account store: can't write " + f);
        }
    }
}
