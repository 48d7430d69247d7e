package cz.dorvezo.forms.storage;

/**
 * Where the keyed widgets of a form read and write their values.
 */
public interface Storage {
    Object get(String key);

    void set(String key, Object value);
}
