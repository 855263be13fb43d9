/*
 * Builds the JSON request objects that VLinkClient sends to a device, by default under tag
 * TAGID_JSON. Each builder returns a new object whose "REQ" field names the request, plus the
 * fields that request takes. The builders share no state, and each can throw JSONException from
 * put.
 */
package www.vscomm.net.vlink;

import org.json.JSONException;
import org.json.JSONObject;

public class VLinkCommand {

    /**
     * VLinkClient sends this request on its own as the first packet after every connect.
     */
    public static JSONObject uuid(String UUID) throws JSONException {
        JSONObject jObj = new JSONObject();
        jObj.put("REQ", "ConnectUUID");
        jObj.put("uuid", UUID);
        return jObj;
    }

    /**
     * The two-argument form adds VideoChannel.
     */
    public static JSONObject startRealVideo(int enable) throws JSONException {
        JSONObject jObj = new JSONObject();
        jObj.put("REQ", "MediaStream");
        jObj.put("VideoEnable", enable);
        return jObj;
    }

    public static JSONObject startRealVideo(int channel, int enable) throws JSONException {
        JSONObject jObj = new JSONObject();
        jObj.put("REQ", "MediaStream");
        jObj.put("VideoChannel", channel);
        jObj.put("VideoEnable", enable);
        return jObj;
    }

    public static JSONObject startRealAudio(int enable) throws JSONException {
        JSONObject jObj = new JSONObject();
        jObj.put("REQ", "MediaStream");
        jObj.put("AudioEnable", enable);
        return jObj;
    }

    public static JSONObject deviceMotorCtrl(String direction, float step) throws JSONException {
        JSONObject jObj = new JSONObject();
        jObj.put("REQ", "MotorCtrl");
        jObj.put("Name", direction);
        jObj.put("Steps", step);
        return jObj;
    }

    public static JSONObject deviceMotorCtrl(String direction, float step, int speed) throws JSONException {
        JSONObject jObj = new JSONObject();
        jObj.put("REQ", "MotorCtrl");
        jObj.put("Name", direction);
        jObj.put("Steps", step);
        jObj.put("Speed", speed);
        return jObj;
    }

    /**
     * The one-argument RF send uses RFUID 304, the value also used by the add and read requests.
     */
    public static JSONObject rfSend(int txcode) throws JSONException {
        JSONObject jObj = new JSONObject();
        jObj.put("SET", "RF");
        jObj.put("RFUID", 304);
        jObj.put("txcode", txcode);
        jObj.put("REQ", "RFSend");
        return jObj;
    }

    /**
     * This form uses RFUID 305 and nests the given trans object unchanged.
     */
    public static JSONObject rfSend(int txcode, JSONObject trans) throws JSONException {
        JSONObject jObj = new JSONObject();
        jObj.put("SET", "RF");
        jObj.put("RFUID", 305);
        jObj.put("txcode", txcode);
        jObj.put("trans", trans);
        jObj.put("REQ", "RFSend");
        return jObj;
    }

    public static JSONObject rfSaveInfo(JSONObject jInfo) throws JSONException {
        JSONObject jObj = new JSONObject();
        jObj.put("SET", "RF");
        jObj.put("RFUID", 304);
        jObj.put("REQ", "RFAdd");
        jObj.put("data", jInfo);
        return jObj;
    }

    public static JSONObject rfReadInfo() throws JSONException {
        JSONObject jObj = new JSONObject();
        jObj.put("SET", "RF");
        jObj.put("RFUID", 304);
        jObj.put("REQ", "RFRead");
        return jObj;
    }

    /**
     * Wraps a GetSwitch request as the nested "Data" object of a UartComm request with DataType
     * "json".
     */
    public static JSONObject rfGetSwitchStatus() throws JSONException {
        JSONObject jObj = new JSONObject();
        JSONObject jComm = new JSONObject();
        jComm.put("REQ", "GetSwitch");
        jObj.put("DataType", "json");
        jObj.put("REQ", "UartComm");
        jObj.put("Data", jComm);
        return jObj;
    }
}
