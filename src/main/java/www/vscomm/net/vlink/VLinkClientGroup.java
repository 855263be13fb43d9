/*
 * Keeps one VLinkClient per cid in a shared map reached through getInstance. addClient creates and
 * stores a client only for a cid not yet present, and removeClient drops the entry and destroys
 * the native object.
 */
package www.vscomm.net.vlink;

import java.util.HashMap;

public class VLinkClientGroup {
    HashMap<String,VLinkClient> clientHashMap = new HashMap<String, VLinkClient>();
    public static VLinkClientGroup instance;
    public VLinkClientGroup(){

    }
    public static synchronized VLinkClientGroup getInstance(){
        if(instance==null){
            instance = new VLinkClientGroup();
        }
        return instance;
    }
    public VLinkClient getClient(String cid){
        return clientHashMap.get(cid);
    }
    /**
     * Returns false without creating anything when the cid already has a client.
     */
    public boolean addClient(String cid,String pwd,String uuid){
        synchronized (this){
            if(clientHashMap.get(cid)!=null){
                return false;
            }
            VLinkClient newClient = new VLinkClient(cid,pwd,uuid);
            clientHashMap.put(cid,newClient);
            return true;
        }
    }
    /**
     * Takes the entry out of the map before destroying the client, so getClient no longer returns
     * it.
     */
    public boolean removeClient(String cid){
        synchronized (this){
            if(clientHashMap.get(cid)!=null){
                VLinkClient client = clientHashMap.get(cid);
                clientHashMap.remove(cid);
                client.destroy();
                return true;
            }
            return false;
        }

    }
    public int size(){
        return clientHashMap.size();
    }
}
