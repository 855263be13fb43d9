package standin;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Stands in for the network between the phone and the devices: the registry through which the
 * library stand-ins ({@link SsudpNet}, {@link VLinkNet}) reach a device stand-in by its cid. A
 * device stand-in is plugged in with {@link #add(Finder)}; while none answers for a cid, the
 * libraries report that device offline, as the real ones do for a device that is not on line.
 */
public final class Devices {
    private Devices() {
    }

    /** Finds the device stand-in of a cid (a {@link SsudpHost}, {@link VLinkHost}, ...), or null. */
    public interface Finder {
        Object find(String cid);
    }

    /** Any device: it knows its own password (the one the app saves with the device). */
    public interface Host {
        boolean checkPassword(String pwd);
    }

    /** A device that SSUDPClient reaches (cids that VDevice routes to SSUDP). */
    public interface SsudpHost extends Host {
        /** Opens a stream link to the device; null when it does not answer. */
        SsudpLink connect();
    }

    /** One SSUDP stream link: a byte stream each way, plus the device's datagrams. */
    public interface SsudpLink {
        /** Takes bytes of the app's stream (a copy the device may keep); returns their count, or -1 when the link is gone. */
        int send(byte[] data);

        /** Reads stream bytes into buf: the count (> 0), 0 when none came within waitMs, -1 when the link is gone. */
        int recv(byte[] buf, int off, int len, int waitMs);

        /** Copies one datagram (channel byte first, payload from byte 13) into buf: its length, or 0 when none came within waitMs. */
        int recvDatagram(byte[] buf, int len, int waitMs);

        void close();
    }

    /** A device that VLinkClient reaches (cids "D5".."D9", "T..."). */
    public interface VLinkHost extends Host {
        /** Opens a link for the app's uuid; the device hands its chunks to sink. Null when it does not answer. */
        VLinkLink connect(String uuid, Sink sink);
    }

    /**
     * What the VLink hosts ({@link VLinkDevice} and {@link IotDoor}) share: cid and password, being
     * on line, and the open links.
     */
    abstract static class VLinkHostBase<L extends VLinkDevice.Link> implements VLinkHost {
        final String cid;
        private final String pwd;
        volatile boolean online = true;
        final List<L> links = new ArrayList<>();

        VLinkHostBase(String cid, String pwd) {
            this.cid = cid;
            this.pwd = pwd;
        }

        /** A new link to the app. */
        abstract L newLink(Sink sink);

        /** Takes the host off line: its links drop and it no longer answers. */
        public void stop() {
            online = false;
            List<L> l;
            synchronized (this) {
                l = new ArrayList<>(links);
            }
            for (L k : l)
                k.drop();
        }

        public void start() {
            online = true;
        }

        @Override
        public boolean checkPassword(String p) {
            return pwd.equals(p);
        }

        @Override
        public VLinkLink connect(String uuid, Sink sink) {
            if (!online)
                return null;
            L l = newLink(sink);
            synchronized (this) {
                links.add(l);
            }
            return l;
        }
    }

    /**
     * Where a VLink device hands what it sends to the app. The app takes data only once it has
     * been told CONNECT, so hand chunks over in answer to the app, not from within connect().
     */
    public interface Sink {
        /** One chunk, as the device sends it (tag, mid, length, payload). */
        void data(byte[] chunk);

        /** The device dropped the link. */
        void closed();
    }

    /** One VLink link, as the app's side sees it. */
    public interface VLinkLink {
        /** Largest chunk, 5-byte header included. */
        int packetSize();

        /** Takes one chunk from the app (a copy the device may keep); returns its length, or -1 when the link is gone. */
        int send(byte[] chunk);

        void close();
    }

    private static final List<Finder> finders = new CopyOnWriteArrayList<>();

    public static void add(Finder f) {
        finders.add(f);
    }

    public static void remove(Finder f) {
        finders.remove(f);
    }

    /** The device stand-in of cid, or null when none is on line. */
    public static Object lookup(String cid) {
        for (Finder f : finders) {
            Object o = f.find(cid);
            if (o != null)
                return o;
        }
        return null;
    }
}
