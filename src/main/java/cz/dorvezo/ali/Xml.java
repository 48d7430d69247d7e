/*
 * Builds an XML element tree from a pull parser and writes it back as text. parse walks the
 * parser's events with a stack of open elements beside a stack of text buffers, so each end tag
 * closes the innermost element and sets its value. toXml builds a one-level tree from a map. No
 * public method changes an element after parse or toXml has filled it, and the getters give
 * read-only access.
 */
package cz.dorvezo.ali;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * An XML element: a name, attributes, text value and child elements.
 */
public final class Xml {
    private static final Log LOG = new Log(Xml.class);

    private final String mName;
    /**
     * LinkedHashMap keeps the attributes in document order, which write reproduces.
     */
    private final Map<String, String> mAttributes = new LinkedHashMap<>();
    private final List<Xml> mChildren = new ArrayList<>();
    private String mValue = "";

    private Xml(@NonNull String name) {
        mName = name;
    }

    @Nullable
    public static Xml parse(@NonNull InputStream stream) {
        // The try-with-resources closes the caller's stream whether parsing succeeds or fails.
        try (InputStream in = stream) {
            final XmlPullParser parser = android.util.Xml.newPullParser();
            // A null encoding lets the parser detect it from the document.
            parser.setInput(in, null);
            Xml root = null;
            // open and texts are parallel stacks: each start tag pushes to both and each end tag
            // pops both. The top buffer therefore collects the text of the innermost open element.
            final List<Xml> open = new ArrayList<>();
            final List<StringBuilder> texts = new ArrayList<>();
            for (int event = parser.next(); event != XmlPullParser.END_DOCUMENT; event = parser.next()) {
                if (event == XmlPullParser.START_TAG) {
                    final Xml element = new Xml(parser.getName());
                    for (int i = 0; i < parser.getAttributeCount(); i++) {
                        element.mAttributes.put(parser.getAttributeName(i), parser.getAttributeValue(i));
                    }
                    // The element opened while no other is open becomes the root; later ones
                    // attach to the current top of the stack.
                    if (open.isEmpty()) root = element;
                    else open.get(open.size() - 1).mChildren.add(element);
                    open.add(element);
                    texts.add(new StringBuilder());
                } else if (event == XmlPullParser.TEXT && !open.isEmpty()) {
                    // Text outside any element is skipped by the !open.isEmpty() check. Text split
                    // by child elements lands in the same buffer, so <a>x<b/>y</a> gives a the
                    // value "xy".
                    texts.get(texts.size() - 1).append(parser.getText());
                } else if (event == XmlPullParser.END_TAG) {
                    final Xml element = open.remove(open.size() - 1);
                    // A leaf keeps even blank text, so <a> </a> has the value " ". In <a> <b/>
                    // </a>, a gets the empty value.
                    final String text = texts.remove(texts.size() - 1).toString();
                    // whitespace between child elements is formatting, not a value
                    element.mValue = element.mChildren.isEmpty() || !text.trim().isEmpty() ? text : "";
                }
            }
            // Stays null when no start tag came before the end of the document.
            return root;
        } catch (XmlPullParserException | IOException e) {
            // Parse and read errors are logged, not thrown; the caller sees null.
            LOG.warning("Failed to parse XML: %s", e);
            return null;
        }
    }

    /**
     * Builds a root named name with one child per map entry, in the map's iteration order, each
     * child holding the entry's value. A null value becomes an empty string, so write emits
     * <key/>.
     */
    @NonNull
    public static Xml toXml(@NonNull String name, @NonNull Map<String, String> values) {
        final Xml xml = new Xml(name);
        for (Map.Entry<String, String> entry : values.entrySet()) {
            final Xml child = new Xml(entry.getKey());
            child.mValue = entry.getValue() == null ? "" : entry.getValue();
            xml.mChildren.add(child);
        }
        return xml;
    }

    @NonNull
    public String getName() {
        return mName;
    }

    @NonNull
    public List<Xml> getChildren() {
        // Callers cannot add or remove children through the returned list.
        return Collections.unmodifiableList(mChildren);
    }

    /**
     * Returns the value of the first child with that name, "" for a child with no text, or null
     * when no child has that name.
     */
    @Nullable
    public String getChildValue(@NonNull String name) {
        for (Xml child : mChildren) {
            if (child.mName.equals(name)) return child.mValue;
        }
        return null;
    }

    @NonNull
    @Override
    public String toString() {
        final StringBuilder sb = new StringBuilder();
        write(sb);
        return sb.toString();
    }

    /**
     * Writes the attributes, then the value, then the children. Text that stood after a child in
     * the parsed document therefore comes out before it.
     */
    private void write(StringBuilder sb) {
        sb.append('<').append(mName);
        for (Map.Entry<String, String> attribute : mAttributes.entrySet()) {
            sb.append(' ').append(attribute.getKey()).append("=\"");
            escape(sb, attribute.getValue());
            sb.append('"');
        }
        // An element with neither value nor children is written self-closing, as <name/>.
        if (mValue.isEmpty() && mChildren.isEmpty()) {
            sb.append("/>");
            return;
        }
        sb.append('>');
        escape(sb, mValue);
        for (Xml child : mChildren) child.write(sb);
        sb.append("</").append(mName).append('>');
    }

    /**
     * Escapes all five predefined XML entities, so the same routine serves attribute values inside
     * double quotes and element text.
     */
    private static void escape(StringBuilder sb, String text) {
        for (int i = 0; i < text.length(); i++) {
            final char c = text.charAt(i);
            switch (c) {
                case '&': sb.append("&amp;"); break;
                case '<': sb.append("&lt;"); break;
                case '>': sb.append("&gt;"); break;
                case '"': sb.append("&quot;"); break;
                case '\'': sb.append("&apos;"); break;
                default: sb.append(c);
            }
        }
    }
}
