/*
 * Turns a parsed JSON value into a SecurityStatus, filling the audio and video stream descriptions
 * from dicts of the same shape. Missing or mistyped fields fall back to defaults: false, empty
 * strings, zero flags, the Unencrypted state and no key exchange. The zrtp part is set only when
 * present.
 */
package cz.dorvezo.softphone.util;

import androidx.annotation.Nullable;

import cz.dorvezo.ali.Json;
import cz.dorvezo.libsoftphone.data.SecurityStatus;
import cz.dorvezo.util.Types;

/**
 * Reads the "security" transient of a call: {"audio": stream, "video": stream}, a stream being {"active",
 * "state", "keyExchange", "cipherSuite", "zrtp": {"mitm", "pbxEnrollment", "confirmInfoValid", "confirmInfoSas",
 * "confirmInfoFromMitmSas", "cache": {"flags", "mismatch"}}}; states and key exchanges by their enum names.
 */
public class SecurityStatusParser {

    @Nullable
    public SecurityStatus parse(@Nullable Json json) {
        // A null input, or one for which asDict gives null, yields null rather than an empty
        // status.
        final Json.Dict dict = json == null ? null : json.asDict();
        if (dict == null) return null;
        final SecurityStatus status = new SecurityStatus();
        final SecurityStatus.Stream audio = parseStream(dict.get("audio"));
        // Audio is replaced only when present, otherwise keeping what the new SecurityStatus
        // holds; video is assigned either way and becomes null when absent.
        if (audio != null) status.audio = audio;
        status.video = parseStream(dict.get("video"));
        return status;
    }

    private static SecurityStatus.Stream parseStream(@Nullable Json json) {
        final Json.Dict dict = json == null ? null : json.asDict();
        if (dict == null) return null;
        final SecurityStatus.Stream stream = new SecurityStatus.Stream();
        stream.active = Types.asBool(dict.get("active"), false);
        stream.state = parseEnum(SecurityStatus.State.class, dict.get("state"), SecurityStatus.State.Unencrypted);
        stream.keyExchange = parseEnum(SecurityStatus.KeyExchange.class, dict.get("keyExchange"), SecurityStatus.KeyExchange.None);
        stream.cipherSuite.description = Types.getString(dict.get("cipherSuite"), "");
        // Without a zrtp dict, stream.zrtp keeps its constructor value; without a cache dict,
        // zrtp.cache keeps its own.
        final Json.Dict zrtp = dict.get("zrtp") == null ? null : dict.get("zrtp").asDict();
        if (zrtp != null) {
            stream.zrtp = new SecurityStatus.Zrtp();
            stream.zrtp.mitm = Types.asBool(zrtp.get("mitm"), false);
            stream.zrtp.pbxEnrollment = Types.asBool(zrtp.get("pbxEnrollment"), false);
            stream.zrtp.confirmInfoValid = Types.asBool(zrtp.get("confirmInfoValid"), false);
            stream.zrtp.confirmInfoSas = Types.getString(zrtp.get("confirmInfoSas"), "");
            stream.zrtp.confirmInfoFromMitmSas = Types.getString(zrtp.get("confirmInfoFromMitmSas"), "");
            final Json.Dict cache = zrtp.get("cache") == null ? null : zrtp.get("cache").asDict();
            if (cache != null) {
                final Integer flags = Types.toInt(cache.get("flags"));
                // Absent or non-integer flags become 0.
                stream.zrtp.cache.flags = flags == null ? 0 : flags;
                stream.zrtp.cache.mismatch = Types.asBool(cache.get("mismatch"), false);
            }
        }
        return stream;
    }

    /**
     * Matching ignores case, so "unencrypted" gives Unencrypted; a non-string or unknown name
     * gives the default.
     */
    private static <E extends Enum<E>> E parseEnum(Class<E> type, @Nullable Json json, E defaultValue) {
        final String name = Types.getString(json);
        if (name == null) return defaultValue;
        for (E value : type.getEnumConstants()) {
            if (value.name().equalsIgnoreCase(name)) return value;
        }
        return defaultValue;
    }
}
