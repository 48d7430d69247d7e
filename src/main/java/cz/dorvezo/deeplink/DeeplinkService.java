package cz.dorvezo.deeplink;

import android.net.Uri;

import cz.dorvezo.app.Application;
import cz.dorvezo.deeplink.entity.SupportedScheme;

import java.util.Map;
import java.util.Set;

/**
 * Service to provide common methods for deep linking
 */
public interface DeeplinkService extends Application.Service {
    /**
     * @return Map Key: {@link SupportedScheme.Type}; Value: set of all SupportSchemes within the same {@link SupportedScheme.Type}
     * */
    Map<SupportedScheme.Type, Set<SupportedScheme>> getSupportedSchemes();

    /**
     * Resolves corresponding SupportedScheme to given uri
     * @param uri Deep link URI
     * @return {@link SupportedScheme} that is suitable for resolving this deep link uri,
     * null if the deep link uri can't be resolved
     */
    SupportedScheme tryResolveUri(Uri uri);
}
