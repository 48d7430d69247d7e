// Stand-in for the libsoftphone engine's Java API: the settings of an account, as its XML holds them.
package cz.dorvezo.libsoftphone.account;

import android.text.TextUtils;

import androidx.annotation.NonNull;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.UUID;

import cz.dorvezo.ali.Xml;

/**
 * An account: the values of the child elements of its &lt;account&gt; element (e.g. "title", "username",
 * "host", "type"). An account without an "id" gets one made of its user and host. Closing it releases the
 * values; {@link #clone()} gives a copy of its own.
 */
public class AccountXml implements AutoCloseable, Cloneable {
    private Map<String, String> mValues = new LinkedHashMap<>();

    public AccountXml(@NonNull Xml account) {
        for (Xml child : account.getChildren()) {
            final String value = account.getChildValue(child.getName());
            mValues.put(child.getName(), value == null ? "" : value);
        }
        if (TextUtils.isEmpty(mValues.get("id"))) {
            final String username = getString("username");
            final String host = getString("host");
            final String id = !username.isEmpty() && !host.isEmpty() ? username + "@" + host
                    : !getString("title").isEmpty() ? getString("title") : UUID.randomUUID().toString();
            mValues.put("id", id);
        }
    }

    @NonNull
    public String getString(@NonNull String key) {
        final String value = mValues.get(key);
        return value == null ? "" : value;
    }

    @NonNull
    public String getId() {
        return getString("id");
    }

    @NonNull
    public String getTypeId() {
        final String type = getString("type");
        return type.isEmpty() ? "sip" : type;
    }

    @NonNull
    public String getType() {
        return getTypeId();
    }

    @NonNull
    public Xml getXml() {
        return Xml.toXml("account", mValues);
    }

    @NonNull
    @Override
    public AccountXml clone() {
        try {
            final AccountXml copy = (AccountXml) super.clone();
            copy.mValues = new LinkedHashMap<>(mValues);
            return copy;
        } catch (CloneNotSupportedException e) {
            throw new AssertionError(e);
        }
    }

    @Override
    public void close() {
        mValues = new LinkedHashMap<>();
    }

    @NonNull
    @Override
    public String toString() {
        return getXml().toString();
    }
}
