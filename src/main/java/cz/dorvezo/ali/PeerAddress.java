package cz.dorvezo.ali;

import android.net.Uri;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.util.Locale;

/**
 * Address of a SIP peer, parsed from a URI such as {@code "Bob" <sip:+420123@example.com;user=phone>},
 * {@code sips:bob@example.com:5061}, {@code tel:+420123;phone-context=example.com} or a bare {@code 123}.
 * {@link #get()} gives the peer's number or user name, which is what a phone shows and dials.
 */
public final class PeerAddress {
    private static final String[] SCHEMES = {"sip:", "sips:", "tel:"};

    private final String mAddress;

    public PeerAddress(@Nullable String uri) {
        mAddress = parse(uri);
    }

    @NonNull
    public String get() {
        return mAddress;
    }

    @NonNull
    @Override
    public String toString() {
        return mAddress;
    }

    private static String parse(@Nullable String uri) {
        if (uri == null) return "";
        String s = uri.trim();
        // name-addr form: "Display Name" <sip:user@host>
        final int open = s.lastIndexOf('<');
        final int close = s.lastIndexOf('>');
        if (open >= 0 && close > open) s = s.substring(open + 1, close).trim();
        final String lower = s.toLowerCase(Locale.ROOT);
        for (String scheme : SCHEMES) {
            if (lower.startsWith(scheme)) {
                s = s.substring(scheme.length());
                break;
            }
        }
        final int headers = s.indexOf('?');
        if (headers >= 0) s = s.substring(0, headers);
        final int at = s.indexOf('@');
        String user;
        if (at >= 0) {
            user = s.substring(0, at);
            final int password = user.indexOf(':');
            if (password >= 0) user = user.substring(0, password);
            if (user.isEmpty()) user = hostOf(s.substring(at + 1));
            final int params = user.indexOf(';');
            if (params >= 0) user = user.substring(0, params);
        } else {
            user = hostOf(s);
        }
        return Uri.decode(user).trim();
    }

    /** The host (or a user without host) without URI parameters and port. */
    private static String hostOf(String hostPart) {
        final int params = hostPart.indexOf(';');
        String host = params >= 0 ? hostPart.substring(0, params) : hostPart;
        final int port = host.lastIndexOf(':');
        if (port >= 0 && host.indexOf(']') < port) host = host.substring(0, port);
        return host;
    }
}
