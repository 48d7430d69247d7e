/*
 * Serves Android string resources from a StringsHolder of translations and falls back to the
 * wrapped resources when no translation applies. Each lookup maps the id to its entry name, skips
 * names accepted by isSystemValue, and asks the holder using the base resources' current locales.
 * getString and getQuantityString build on the text methods and format with the first of those
 * locales. When LocaleUtil reports translation mode, results become the resource name between
 * marker characters, or a single marker when the lookup threw. Instances come from create, which
 * rejects null arguments.
 */
package cz.dorvezo.theme.res;

import android.content.res.Resources;
import android.content.res.ThemedResourcesWrapper;

import androidx.annotation.NonNull;

import cz.dorvezo.ali.Log;
import cz.dorvezo.commons.collections.LazyMap;
import cz.dorvezo.libsoftphone.compat.ResourcesCompat;
import cz.dorvezo.libsoftphone.translations.StringsHolder;
import cz.dorvezo.util.LocaleUtil;

import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.function.Function;

/**
 * <p>Brings in translations over {@linkplain R.string string resources}
 * by overriding {@link #getString} and {@link #getText}.
 * <p>Sometimes it's simpler just to {@linkplain android.content.Context#getResources() get resources}
 * directly, and look up the translation when needed, that is what this class does.
 *
 * @see StringsHolder
 */
public final class ResourcesProvider extends ThemedResourcesWrapper {

    private static final Log LOG = new Log(ResourcesProvider.class);
    private static final String EXCLAMATION_EMOJI = "\u2757";
    private static final String HEAVY_CHECKMARK_EMOJI = "\u2714\uFE0F";
    private static final String SKULL_EMOJI = "\uD83D\uDC80";
    private static final String DOUBLE_EXCLAMATION_EMOJI = "\u203C\uFE0F";
    /**
     * Source of translations, queried by resource entry name together with the current locale
     * list.
     */
    private final StringsHolder mStringsHolder;
    /**
     * Maps a resource id to its entry name, backed by getResourceEntryName through LazyMap.
     */
    private final Map<Integer, String> mResIdCache;

    ResourcesProvider(Resources resources, StringsHolder stringsHolder) {
        // The wrapped resources become the base used for fallbacks and for locale queries.
        super(resources);
        mResIdCache = LazyMap.empty(this::getResourceEntryName);
        mStringsHolder = stringsHolder;
    }

    /**
     * Creates an instance of resources provider bootstrapped with a string holder.
     * <pre>
     *     Resources resources = ResourcesProvider.create(Application.getContext().getResources(), myStringsHolderImpl);
     * </pre>
     *
     * @param resources     The resources object to be contained in this wrapper.
     * @param stringsHolder The string holder instance containing translations
     * @return an instance of resources with bootstrapped translations
     * @throws NullPointerException if any argument is null
     */
    public static ResourcesProvider create(@NonNull Resources resources,
                                           @NonNull StringsHolder stringsHolder) {
        Objects.requireNonNull(resources, "resources are null");
        Objects.requireNonNull(stringsHolder, "stringsHolder is null");
        return new ResourcesProvider(resources, stringsHolder);
    }

    @Override
    public String getString(int id) throws NotFoundException {
        // Goes through getText, so translations and translation-mode markers also apply to plain
        // strings.
        return getText(id).toString();
    }

    @Override
    public String getString(int id, Object... formatArgs) throws NotFoundException {
        // The pattern is the translated string, and formatting uses the first entry of the base
        // resources' current locale list. For example, with a German first locale "%.1f" of 2.5
        // yields "2,5".
        String raw = getString(id);
        return String.format(
                (Locale) ResourcesCompat.getInstance().getCurrentLocales(getBaseResources()).get(0),
                raw, formatArgs);
    }

    @Override
    public String getQuantityString(int id, int quantity, Object... formatArgs) throws NotFoundException {
        String raw = getQuantityText(id, quantity).toString();
        return String.format(
                (Locale) ResourcesCompat.getInstance().getCurrentLocales(getBaseResources()).get(0),
                raw, formatArgs);
    }

    @Override
    public String getQuantityString(int id, int quantity) throws NotFoundException {
        // Returns the quantity text as is, with no formatting applied.
        return getQuantityText(id, quantity).toString();
    }

    @Override
    public CharSequence getText(int id) throws NotFoundException {
        // In translation mode a missing plain string is marked with EXCLAMATION_EMOJI, while
        // quantity strings use DOUBLE_EXCLAMATION_EMOJI.
        CharSequence result = getTextInternal(id,
                resName -> this.mStringsHolder.getText(ResourcesCompat.getInstance()
                        .getCurrentLocales(getBaseResources()), resName),
                EXCLAMATION_EMOJI);
        // Null from getTextInternal means there is no result to show and translation mode is off,
        // so the base resources answer.
        if (result == null) {
            return super.getText(id);
        }
        return result;
    }

    @Override
    public CharSequence getQuantityText(int id, int quantity) throws NotFoundException {
        CharSequence result = getTextInternal(id,
                resName -> this.mStringsHolder.getQuantityText(ResourcesCompat.getInstance()
                                .getCurrentLocales(getBaseResources()),
                        resName, quantity), DOUBLE_EXCLAMATION_EMOJI);
        if (result == null) {
            return super.getQuantityText(id, quantity);
        }
        return result;
    }

    /**
     * Returns base text for system names, a translation, a marker-wrapped name or SKULL_EMOJI in
     * translation mode, or null to tell the caller to fall back. For example, with translation
     * mode on and the holder returning null for "call_label", the result is marker + "call_label"
     * + marker.
     */
    private CharSequence getTextInternal(int id, Function<String, String> typeFunction, String marker) {
        try {
            String resName = getResName(id);
            // System names return base text directly, bypassing the holder and every
            // translation-mode marker.
            if (isSystemValue(resName)) {
                return super.getText(id);
            }

            String translation = typeFunction.apply(resName);

            // 1. translation found, return it but in checkmarks if we are in translation mode
            if (translation != null) {
                // Translation mode hides the translation itself and shows the name between
                // HEAVY_CHECKMARK_EMOJI markers instead.
                if (LocaleUtil.isTranslationModeEnabled()) {
                    translation = HEAVY_CHECKMARK_EMOJI + resName + HEAVY_CHECKMARK_EMOJI;
                }
                return translation;
            }

            // 2. translation not found, return the resource name instead, surrounded with exclamation marks
            if (LocaleUtil.isTranslationModeEnabled()) {
                return marker + resName + marker;
            }
        } catch (UnsatisfiedLinkError ignore) {
            // native translations are not available
        } catch (Throwable t) {
            // Any other error is logged. After either catch, execution continues to the
            // skull-or-null result below.
            LOG.error(t);
        }
        // 3. lookup failed, show a skull in translation mode
        if (LocaleUtil.isTranslationModeEnabled()) {
            return SKULL_EMOJI;
        }
        // Without translation mode, this is reached when the holder returned nothing or the lookup
        // threw, and the caller then uses the base resources.
        return null;
    }

    @SuppressWarnings("deprecation")
    @Override
    public CharSequence getText(int id, CharSequence def) {
        try {
            // A not-found id yields def instead of throwing. Native-library and other errors fall
            // through to the base two-argument getText.
            CharSequence result = getText(id);
            if (result != null) {
                return result;
            }
            return def;
        } catch (NotFoundException ignore) {
            return def;
        } catch (UnsatisfiedLinkError ignore) {
            // native translations are not available
        } catch (Throwable t) {
            LOG.error(t);
        }
        return super.getText(id, def);
    }

    /**
     * Tells whether the resource is never looked up in translations.
     */
    public static boolean isSystemValue(String resName) {
        // Exact names and prefixes such as "font_", "abc_", "mtrl_" and "config_" always resolve
        // from the base resources. Adding a name here removes it from translation and from
        // translation-mode markers. Matching is case-sensitive.
        return "app_name".equals(resName)
                || "safety_net_api_key".equals(resName)
                || "reset_intent_action".equals(resName)
                || "softphone_contact_authority".equals(resName)
                || "force_reset_intent_action".equals(resName)
                || "recording_format_ulaw".equals(resName)
                || "recording_format_pcm16".equals(resName)
                || "recording_format_opus".equals(resName)
                || "release_secret".equals(resName)
                || "cloud_cred_placeholder".equals(resName)
                || "google_map_key".equals(resName)
                || "backup_config_ext".equals(resName)
                || "softphone_account_type".equals(resName)
                || "google_contacts_client_id".equals(resName)
                || "file_uploads".equals(resName)
                || "file_group_photos".equals(resName)
                || "place_holder_previews".equals(resName)
                || "place_holder_files".equals(resName)
                || "dir_download".equals(resName)
                || "dir_camera".equals(resName)
                || resName.startsWith("font_")
                // Firebase config
                || "google_app_id".equals(resName)
                || "google_api_key".equals(resName)
                || "firebase_database_url".equals(resName)
                || "gcm_defaultSenderId".equals(resName)
                || "google_storage_bucket".equals(resName)
                || "project_id".equals(resName)
                || "com.crashlytics.android.build_id".equals(resName)
                // third-party library resources
                || "search_menu_title".equals(resName)
                || resName.startsWith("abc_")
                || "chip_text".equals(resName)
                || resName.startsWith("common_google_play_services_")
                || resName.startsWith("com.google.firebase.")
                || resName.startsWith("androidx_")
                || resName.startsWith("mtrl_")
                || resName.startsWith("material_")
                || resName.startsWith("path_password_")
                || "appbar_scrolling_view_behavior".equals(resName)
                || "bottomsheet_action_expand_halfway".equals(resName)
                || "bottom_sheet_behavior".equals(resName)
                || "character_counter_pattern".equals(resName)
                || "character_counter_content_description".equals(resName)
                || "character_counter_overflowed_content_description".equals(resName)
                || "clear_text_end_icon_content_description".equals(resName)
                || "error_icon_content_description".equals(resName)
                || "exposed_dropdown_menu_content_description".equals(resName)
                || "icon_content_description".equals(resName)
                || "item_view_role_description".equals(resName)
                || "password_toggle_content_description".equals(resName)
                || resName.startsWith("config_")
                || "common_signin_button_text".equals(resName)
                || "common_signin_button_text_long".equals(resName)
                || "common_open_on_phone".equals(resName)
                || "status_bar_notification_info_overflow".equals(resName);
    }

    private String getResName(int id) {
        // Id-to-name lookups go through mResIdCache instead of calling getResourceEntryName
        // directly.
        return mResIdCache.get(id);
    }
}
