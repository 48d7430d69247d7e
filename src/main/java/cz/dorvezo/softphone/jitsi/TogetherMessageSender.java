/*
 * Builds JSON messages and sends them over the inherited IPC channel to a web view. Replies to
 * requests (token, config) start from buildBaseReply with the incoming request, while the
 * leave-room request starts from buildBaseMessage because nothing prompted it. Each public send
 * method serializes its dict with toString(false) and passes the string to the inherited
 * sendMessage.
 */
package cz.dorvezo.softphone.jitsi;

import cz.dorvezo.ali.Json;
import cz.dorvezo.ali.Log;
import cz.dorvezo.browser.IPCMessageCommunicator;
import cz.dorvezo.widget.WebView;

public class TogetherMessageSender extends IPCMessageCommunicator {
    private final static Log LOG = new Log(TogetherMessageSender.class);
    public static final String TYPE_DEFAULT = "default";
    /**
     * Cloud id supplied at construction and added to every hello reply under "cloudId".
     */
    private final String mCid;

    /**
     * Values sent as the "type" field of outgoing messages.
     */
    public interface MessageType {
        String HELLO = "HELLO";
        String TOKEN = "TOKEN";
        String CONFIG = "CONFIG";
        String JOINING_ROOM = "JOINING ROOM";
        String LEAVE_ROOM = "LEAVE ROOM";
        String LEAVING_ROOM = "LEAVING ROOM";

    }

    /**
     * Each level carries the lowercase string sent as "performanceProfile", so MID sends "mid".
     */
    public enum DevicePerformanceProfile {
        LOW("low"),
        MID("mid"),
        HIGH("high");

        public final String profile;

        DevicePerformanceProfile(String profile) {
            this.profile = profile;
        }
    }

    public TogetherMessageSender(String cid, WebView webView) {
        super(webView, "Dorvezo");
        mCid = cid;
    }

    @Override
    protected Json.Dict buildHelloResponse(Json.Dict request) {
        // Extends the parent's hello reply instead of replacing it, keeping its fields and adding
        // the cloud id.
        Json.Dict dict = super.buildHelloResponse(request);
        dict.put("cloudId", mCid);
        return dict;
    }

    private Json.Dict buildTokenRequestResponse(Json.Dict request, String token) {
        Json.Dict dict = buildBaseReply(request);
        dict.put("type", MessageType.TOKEN);
        dict.put("token", token);
        return dict;
    }

    private Json.Dict buildConfigResponse(Json.Dict request) {
        Json.Dict dict = buildBaseReply(request);
        dict.put("type", MessageType.CONFIG);

        // All three device preferences are fixed to TYPE_DEFAULT, whatever the request contains.
        dict.put("preferredCameraType", TYPE_DEFAULT);
        dict.put("preferredMicType", TYPE_DEFAULT);
        dict.put("preferredOutputType", TYPE_DEFAULT);

        return dict;

    }

    private Json.Dict buildLeaveRoomRequest() {
        Json.Dict dict = buildBaseMessage();
        dict.put("type", MessageType.LEAVE_ROOM);

        return dict;
    }

    public void sendTokenRequestResponse(Json.Dict request, String token) {
        Json.Dict dict = buildTokenRequestResponse(request, token);
        super.sendMessage(dict.toString(false));
    }

    public void sendConfigMessage(Json.Dict request, TogetherMessageSender.DevicePerformanceProfile profile) {
        Json.Dict dict = buildConfigResponse(request);
        // The profile is read after the reply is built, so a null profile throws
        // NullPointerException and nothing is sent.
        dict.put("performanceProfile", profile.profile);
        super.sendMessage(dict.toString(false));
    }

    public void sendLeaveRoomRequest() {
        Json.Dict dict = buildLeaveRoomRequest();
        super.sendMessage(dict.toString(false));
    }

}
