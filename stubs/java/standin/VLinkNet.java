package standin;

import android.util.Log;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

/**
 * Stands in for the VLink part of libssudp (the natives of VLinkClient): clients, links ("cs")
 * and the events the library raises by calling the app's VLinkClient.onEvent(cs, ev, dat, len)
 * from its own thread, one thread per client. Devices are reached through {@link Devices}.
 *
 * A new client reports IDLE; once connecting is enabled it tries the device: none on line gives
 * HOST_OFFLINE (tried again every few seconds), a wrong password PWD_ERROR, a device that answers
 * NEW_CS, HOST_ONLINE and CONNECT, then DATA for each chunk it sends and DISCONNECT when the link
 * ends. Handles are small ints (0 = none).
 */
public final class VLinkNet {
    private VLinkNet() {
    }

    private static final int EV_DATA = 0;
    private static final int EV_CONNECT = 1;
    private static final int EV_TRY_CONNECT = 2;
    private static final int EV_NEW_CS = 3;
    private static final int EV_HOST_ONLINE = 6;
    private static final int EV_HOST_OFFLINE = 7;
    private static final int EV_IDLE = 20;
    private static final int EV_DISCONNECT = -1;
    private static final int EV_PWD_ERROR = -10;

    /** Chunk size, header included, when the device does not say. */
    private static final int PACKET_SIZE = 1024;
    /** The new client's first event waits this long (the app builds its handler after create). */
    private static final int FIRST_EVENT_MS = 100;
    /** How long a try to reach a device that is not there takes. */
    private static final int TRY_MS = 300;
    /** Time between tries while the device can't be reached. */
    private static final int RETRY_MS = 3000;

    private static int maxClient = 512;
    private static int nextId = 1;
    private static final Map<Integer, Client> clients = new HashMap<>();
    private static final Map<Integer, Cs> links = new HashMap<>();

    private static final class Cs {
        int id;
        Client client;
        Devices.VLinkLink dev;
        int refs;
        volatile boolean open = true;
    }

    private static final class Client implements Runnable {
        int id;
        Object app;
        Method onEvent;
        String cid, pwd, uuid;
        boolean enabled, destroyed;
        Cs cs;
        /** Last host state reported (HOST_ONLINE, HOST_OFFLINE, PWD_ERROR), 0 none. */
        int hostState;
        /** When the last link ended; the next try waits a little after it. */
        long lastEnd;

        /** Calls the app's onEvent; never while holding the lock (the app calls back in). */
        void event(int cs, int ev, byte[] dat) {
            if (onEvent == null)
                return;
            try {
                onEvent.invoke(app, cs, ev, dat, dat.length);
            } catch (InvocationTargetException e) {
                Log.e("VLinkNet", "onEvent(" + cs + ", " + ev + ") threw", e.getCause());
            } catch (IllegalAccessException e) {
                Log.e("VLinkNet", "onEvent not callable", e);
            }
        }

        void hostState(int ev) {
            synchronized (VLinkNet.class) {
                if (hostState == ev)
                    return;
                hostState = ev;
            }
            event(id, ev, new byte[0]);
        }

        /** Waits up to ms, or until connect/destroy/link end wakes the client. */
        void pause(int ms) {
            synchronized (VLinkNet.class) {
                if (destroyed)
                    return;
                try {
                    VLinkNet.class.wait(ms);
                } catch (InterruptedException e) {
                    destroyed = true;
                }
            }
        }

        @Override
        public void run() {
            SsudpNet.sleep(FIRST_EVENT_MS);
            event(id, EV_IDLE, new byte[0]);
            while (true) {
                String cid, pwd, uuid;
                synchronized (VLinkNet.class) {
                    if (destroyed)
                        return;
                    long wait = lastEnd + TRY_MS - System.currentTimeMillis();
                    if (!enabled || cs != null || wait > 0) {
                        try {
                            VLinkNet.class.wait(Math.max(wait, 0));
                        } catch (InterruptedException e) {
                            return;
                        }
                        continue;
                    }
                    cid = this.cid;
                    pwd = this.pwd;
                    uuid = this.uuid;
                }
                event(id, EV_TRY_CONNECT, new byte[0]);
                Object o = Devices.lookup(cid);
                Devices.VLinkHost host = o instanceof Devices.VLinkHost ? (Devices.VLinkHost) o : null;
                if (host != null && !host.checkPassword(pwd)) {
                    hostState(EV_PWD_ERROR);
                    pause(RETRY_MS);
                    continue;
                }
                Cs c = new Cs();
                c.client = this;
                synchronized (VLinkNet.class) {
                    c.id = nextId++;
                }
                Devices.VLinkLink dev = host == null ? null : host.connect(uuid, new Devices.Sink() {
                    @Override
                    public void data(byte[] chunk) {
                        if (c.open)
                            event(c.id, EV_DATA, chunk.clone());
                    }

                    @Override
                    public void closed() {
                        ended(c);
                    }
                });
                if (dev == null) {
                    SsudpNet.sleep(TRY_MS);
                    hostState(EV_HOST_OFFLINE);
                    pause(RETRY_MS);
                    continue;
                }
                boolean keep;
                synchronized (VLinkNet.class) {
                    c.dev = dev;
                    keep = c.open && enabled && !destroyed;
                    if (keep) {
                        links.put(c.id, c);
                        cs = c;
                    }
                }
                if (!keep) {
                    // connecting was stopped meanwhile, or the device dropped the link at once
                    dev.close();
                    continue;
                }
                event(c.id, EV_NEW_CS, new byte[0]);
                hostState(EV_HOST_ONLINE);
                event(c.id, EV_CONNECT, new byte[0]);
            }
        }
    }

    /** The link ended on the device's side or the client's: the app is told DISCONNECT. */
    private static void ended(Cs c) {
        Client cl = c.client;
        synchronized (VLinkNet.class) {
            if (!c.open)
                return;
            c.open = false;
            if (cl.cs == c)
                cl.cs = null;
            cl.lastEnd = System.currentTimeMillis();
            VLinkNet.class.notifyAll();
            if (c.dev == null)
                return;
        }
        c.dev.close();
        cl.event(c.id, EV_DISCONNECT, new byte[0]);
    }

    public static synchronized int globalInit(int max, int country) {
        maxClient = max;
        return 0;
    }

    /** A client for the device cid; app is the VLinkClient whose onEvent gets the events. */
    public static int create(Object app, byte[] cid, byte[] pwd, byte[] uuid) {
        Client c = new Client();
        c.app = app;
        c.cid = new String(cid);
        c.pwd = new String(pwd);
        c.uuid = new String(uuid);
        for (Class<?> k = app.getClass(); k != null && c.onEvent == null; k = k.getSuperclass()) {
            try {
                c.onEvent = k.getDeclaredMethod("onEvent", int.class, int.class, byte[].class, int.class);
                c.onEvent.setAccessible(true);
            } catch (NoSuchMethodException e) {
                // look in the superclass
            }
        }
        synchronized (VLinkNet.class) {
            if (clients.size() >= maxClient)
                return 0;
            c.id = nextId++;
            clients.put(c.id, c);
        }
        Thread t = new Thread(c, "vlink-" + c.cid);
        t.setDaemon(true);
        t.start();
        return c.id;
    }


    /** endis 1 starts connecting (and keeps the link), 0 stops and drops the link. */
    public static int connect(int obj, int endis) {
        Cs drop;
        synchronized (VLinkNet.class) {
            Client c = clients.get(obj);
            if (c == null)
                return -1;
            c.enabled = endis != 0;
            drop = c.enabled ? null : c.cs;
            VLinkNet.class.notifyAll();
        }
        if (drop != null)
            ended(drop);
        return 0;
    }

    public static void destroy(int obj) {
        Cs drop;
        synchronized (VLinkNet.class) {
            Client c = clients.remove(obj);
            if (c == null)
                return;
            c.destroyed = true;
            c.enabled = false;
            drop = c.cs;
            VLinkNet.class.notifyAll();
        }
        if (drop != null)
            ended(drop);
    }

    public static synchronized int packetSize(int cs) {
        Cs c = links.get(cs);
        return c == null ? PACKET_SIZE : c.dev.packetSize();
    }

    /** Sends one chunk: its length, or -1 when the link is gone. */
    public static int send(int cs, byte[] buf, int len) {
        Cs c;
        synchronized (VLinkNet.class) {
            c = links.get(cs);
        }
        if (c == null || !c.open)
            return -1;
        return c.dev.send(Arrays.copyOf(buf, Math.max(0, Math.min(len, buf.length))));
    }

    public static synchronized int retain(int cs) {
        Cs c = links.get(cs);
        return c == null ? -1 : ++c.refs;
    }

    public static synchronized int release(int cs) {
        Cs c = links.get(cs);
        if (c == null || c.refs == 0)
            return -1;
        return --c.refs;
    }

    /** Forgets a link (the app closes each one it is told has ended); closes it if still open. */
    public static int close(int cs) {
        Cs c;
        synchronized (VLinkNet.class) {
            c = links.remove(cs);
            if (c == null || !c.open)
                return c == null ? -1 : 0;
            c.open = false;
            if (c.client.cs == c)
                c.client.cs = null;
            c.client.lastEnd = System.currentTimeMillis();
            VLinkNet.class.notifyAll();
        }
        c.dev.close();
        return 0;
    }
}
