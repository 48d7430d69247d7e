/*
 * Loads the URI schemes the app accepts from an XML resource, keeps them as a flat list and
 * grouped by type, and works out which supported scheme a given URI belongs to. Parsing runs once
 * in onServiceCreated, which passes the service itself as the Context that supplies the resource.
 * If parsing fails, the error is logged and both collections stay unfilled, so every later lookup
 * finds nothing. tryResolveUri matches on the URI's scheme string. When several entries share that
 * string, it hands the choice to SupportedScheme.tryDetectSupportedScheme.
 */
package cz.dorvezo.deeplink;

import android.content.Context;
import android.content.res.XmlResourceParser;
import android.net.Uri;

import cz.dorvezo.ali.Log;
import cz.dorvezo.app.Application;
import cz.dorvezo.deeplink.entity.SupportedScheme;
import cz.dorvezo.gui.softphone.R;
import cz.dorvezo.libsoftphone.internal.ServiceManager;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public class DeeplinkServiceImpl extends ServiceManager.RuntimeService<Application.Service> implements DeeplinkService {

    private static final Log LOG = new Log(DeeplinkServiceImpl.class);
    protected RouterBase mDispatcher;

    /**
     * Flat list in resource order, which tryResolveUri filters by scheme string.
     */
    private final List<SupportedScheme> mSupportedSchemes = new ArrayList<>();
    /**
     * Same entries keyed by type, exposed read-only through getSupportedSchemes.
     */
    private final Map<SupportedScheme.Type, Set<SupportedScheme>> mMappedSupportedSchemes = new HashMap<>();

    @Override
    public void onServiceCreated() {
        try {
            List<SupportedScheme> supportedSchemes = parseSupportedSchemes(this, R.xml.supported_schemes);
            // Builds a comma-separated list of scheme values for the log line only.
            StringBuilder builder = new StringBuilder();
            for (SupportedScheme supportedScheme : supportedSchemes) {
                builder.append(supportedScheme.getValue());
                builder.append(", ");
            }
            LOG.info("Router supports: %s", builder.toString());

            // Filled only after the whole resource parsed, so a malformed file adds no partial
            // entries.
            mSupportedSchemes.addAll(supportedSchemes);
            // For example, two entries of the same type end up together in one set under that
            // type's key.
            mMappedSupportedSchemes.putAll(supportedSchemes.stream()
                    .collect(Collectors.groupingBy(SupportedScheme::getType, Collectors.toSet())));

        } catch (IllegalArgumentException e) {
            LOG.fail("Failed to parse supported schemes, reason: %s", e);
        }
    }

    // region Public API

    @Override
    public Map<SupportedScheme.Type, Set<SupportedScheme>>  getSupportedSchemes() {
        return Collections.unmodifiableMap(mMappedSupportedSchemes);
    }

    @Override
    public SupportedScheme tryResolveUri(Uri uri) {
        // This is an exact, case-sensitive string match. A URI whose scheme is written "SIP" does
        // not match a value "sip", and a URI without a scheme yields null, which matches nothing,
        // giving case 0.
        Set<SupportedScheme> correspondingSchemes =
                mSupportedSchemes.stream().filter(s -> s.getValue().equals(uri.getScheme())).collect(Collectors.toSet());
        SupportedScheme resultScheme = null;
        switch (correspondingSchemes.size()) {
            case 0:
                LOG.error("Can't find any supported scheme for uri : %s", uri);
                break;

            case 1:
                resultScheme = correspondingSchemes.stream().findFirst().get();
                break;

            // multiple contains same scheme
            default:
                LOG.warning("Found equal schemes (%s) with different use cases, trying to detect actual one for uri : %s",
                        uri.getScheme(), uri);
                // May return null, in which case the method returns null after the error log
                // below.
                resultScheme = SupportedScheme.tryDetectSupportedScheme(correspondingSchemes, uri);
                if (resultScheme == null) {
                    LOG.error("Can't detect uri use case due to scheme clash, scheme : %s; uri : %s",
                            uri.getScheme(), uri);
                }
                break;
        }

        return resultScheme;
    }

    // endregion Public API


    // region Private methods

    private static List<SupportedScheme> parseSupportedSchemes(
            Context context, int resourceId) throws IllegalArgumentException {
        try {
            XmlResourceParser parser = context.getResources().getXml(resourceId);

            boolean schemesTagDetected = false;
            List<SupportedScheme> supportedSchemes = new ArrayList<>();

            // Walks the pull-parser events, skipping everything except start tags.
            while (parser.getEventType() != XmlPullParser.END_DOCUMENT) {
                if (parser.getEventType() != XmlPullParser.START_TAG) {
                    parser.next();
                    continue;
                }

                switch (parser.getName()) {
                    case "schemes":
                        // Only one schemes tag is accepted. The continue skips the parser.next at
                        // the loop end because the parser has already been advanced here.
                        if (schemesTagDetected) {
                            throw new IllegalArgumentException("Multiple schemes tags");
                        } else {
                            schemesTagDetected = true;
                            parser.next();
                            continue;
                        }

                    case "scheme":
                        SupportedScheme.Type type = null;
                        String value = null;

                        // If an attribute is repeated, the later occurrence overwrites the earlier
                        // one.
                        for (int i = 0; i < parser.getAttributeCount(); ++i) {
                            switch (parser.getAttributeName(i)) {
                                case "type":
                                    type = SupportedScheme.Type.parse(parser.getAttributeValue(i));
                                    break;

                                case "value":
                                    value = parser.getAttributeValue(i);
                                    // The whole value must be lowercase letters, digits, dots,
                                    // underscores or hyphens. "tel" passes, while "Tel" or "my
                                    // scheme" abort the entire parse.
                                    if (!value.matches("([a-z0-9._-]+)")) {
                                        throw new IllegalArgumentException("Malformed value " + value);
                                    }
                                    break;

                                default:
                                    throw new IllegalArgumentException("Unexpected argument " + parser.getAttributeName(i));
                            }
                        }

                        // Both attributes are required, so a scheme tag lacking either one rejects
                        // the whole file rather than being skipped.
                        if (type == null) {
                            throw new IllegalArgumentException("Missing type attribute");
                        }

                        if (value == null) {
                            throw new IllegalArgumentException("Missing value attribute");
                        }

                        supportedSchemes.add(new SupportedScheme(type, value));
                        break;

                    default:
                        // Any tag other than schemes and scheme, including a differently named
                        // root, aborts parsing.
                        throw new IllegalArgumentException("Unexpected tag " + parser.getName());
                }

                parser.next();
            }

            return supportedSchemes;
        } catch (XmlPullParserException | IOException e) {
            // Parser and I/O errors are wrapped so the caller only has to catch
            // IllegalArgumentException.
            throw new IllegalArgumentException(e);
        }
    }
    // endregion Private methods
}
