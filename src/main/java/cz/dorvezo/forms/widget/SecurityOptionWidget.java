/*
 * Shows a draggable list of cipher suites or elliptic curves for TLS, SDES or DTLS, split into
 * enabled and disabled groups. All available names come from the security layer as a
 * comma-separated string, and the enabled ones are those named in the widget's comma-separated
 * value. Reordering calls valueChanged, and on save the disabled names are written to the matching
 * GuiContext preference before the base class saves the value.
 */
package cz.dorvezo.forms.widget;

import cz.dorvezo.ali.AndroidUtil;
import cz.dorvezo.ali.Json;
import cz.dorvezo.ali.Log;
import cz.dorvezo.content.GuiContext;
import cz.dorvezo.data.ItemData;
import cz.dorvezo.data.ItemsList;
import cz.dorvezo.forms.storage.Storage;
import cz.dorvezo.libsoftphone.Instance;
import cz.dorvezo.settings.DraggableAdapter;
import cz.dorvezo.settings.ItemAdapter;
import cz.dorvezo.util.Types;

public class SecurityOptionWidget extends Item {
    private static final Log LOG = Widget.createLog(SecurityOptionWidget.class);

    public static class Attributes extends Item.Attributes {
        public static final String PROTOCOL = "protocol";
        public static final String TYPE = "type";
    }

    public static class Protocol {
        public static final String TLS = "tls";
        public static final String SDES = "sdes";
        public static final String DTLS = "dtls";
    }

    public static class Type {
        public static final String CIPHER_SUITES = "cipher";
        public static final String ELLIPTIC_CURVES = "elliptic";
    }

    protected String mProtocol;
    /**
     * Selects curves instead of cipher suites; it matters only for TLS, since SDES and DTLS always
     * list cipher suites.
     */
    protected String mType;

    /**
     * Protocol is required and a null JSON leaves it null, so both cases throw; type defaults to
     * cipher suites.
     */
    public SecurityOptionWidget(Json.Dict json) {
        super(LOG, json);
        if (json != null) {
            mProtocol = Types.getString(json.get(Attributes.PROTOCOL));
        }
        if (json != null) {
            mType = Types.getString(json.get(Attributes.TYPE), Type.CIPHER_SUITES);
        }

        if (mProtocol == null) {
            throw new IllegalArgumentException("Protocol type required");
        }
    }

    @Override
    public void onOrderChanged(String identifier) {
        // The identifier passed by the adapter becomes the new value, which drives later saves.
        valueChanged(identifier);
    }

    @Override
    protected ItemsList<String> loadItems() {
        ItemsList.Builder<String> builder = new ItemsList.Builder<>();

        String allItemsString = null;

        switch (mProtocol) {
            case Protocol.TLS:
                if (mType.equals(Type.ELLIPTIC_CURVES)) {
                    allItemsString = Instance.Security.TLS.getAllNamedEllipticCurves();
                } else {
                    allItemsString = Instance.Security.TLS.getAllCipherSuites();
                }
                break;
            case Protocol.SDES:
                allItemsString = Instance.Security.SDES.getAllCipherSuites();
                break;
            case Protocol.DTLS:
                allItemsString = Instance.Security.DTLS.getAllCipherSuites();
                break;
        }

        // Unknown protocols have no items
        String[] allItems = allItemsString != null ? allItemsString.split(",") : new String[0];
        // An absent value becomes "" and splits to a single empty string, so normally no item is
        // enabled. Example: available "A,B,C" and value "C,A" put A and C in the enabled group and
        // B in the disabled one, in the order of the available list.
        String[] enabledItems = Types.toString(getValue(), "").split(",");

        for (String item : allItems) {
            boolean isEnabled = false;
            for (String enabledItem : enabledItems) {
                if (item.equals(enabledItem)) {
                    isEnabled = true;
                    break;
                }
            }
            if (isEnabled) {
                builder.addEnabledItem(new ItemData<>(item, item, false));
            } else {
                builder.addDisabledItem(new ItemData<>(item, item, false));
            }
        }

        return builder.build();
    }

    /**
     * Joins disabled names with a trailing comma, e.g. disabled B and D give "B,D,", and no
     * disabled items give an empty string. An unknown protocol writes nothing. Without a current
     * list nothing is written at all.
     */
    private void disablePrefKeysUpdate() {
        getCurrentItemsList().ifPresent(list -> {
            StringBuilder disableItemsString = new StringBuilder();
            for (ItemData<String> item : list.getDisabledItems()) {
                disableItemsString.append(item.getValue()).append(",");
            }
            String disableItemsCurated = disableItemsString.toString();
            switch (mProtocol) {
                case Protocol.TLS:
                    if (mType.equals(Type.ELLIPTIC_CURVES)) {
                        GuiContext.instance().tlsDisabledNamedEllipticCurves.set(disableItemsCurated);
                    } else {
                        GuiContext.instance().tlsDisabledCipherSuites.set(disableItemsCurated);
                    }
                    break;
                case Protocol.SDES:
                    GuiContext.instance().sdesDisabledCipherSuites.set(disableItemsCurated);
                    break;
                case Protocol.DTLS:
                    GuiContext.instance().dtlsDisabledCipherSuites.set(disableItemsCurated);
                    break;
            }
        });
    }

    @Override
    public void save(Storage storage) {
        // Runs first so that the disabled-name preference is updated before the base class stores
        // the widget value.
        disablePrefKeysUpdate();
        super.save(storage);
    }

    @Override
    protected DraggableAdapter getAdapter() {
        ItemAdapter adapter = new ItemAdapter(
            AndroidUtil.getContext(),
            mDragStartListener,
            getTitleEnabled(),
            getTitleDisabled(),
            null);

        // Registers this widget for drag reorder events so that they reach onOrderChanged.
        adapter.setOnItemOrderChanged(this);
        return adapter;
    }
}
