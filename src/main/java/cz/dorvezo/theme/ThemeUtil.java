package cz.dorvezo.theme;

import cz.dorvezo.app.Activity;
import cz.dorvezo.app.Application;
import cz.dorvezo.util.UnzipUtil;

import java.io.File;

/**
 * Helper functions for querying and applying themes
 * or translations.
 */
public final class ThemeUtil {
    private ThemeUtil() {
    }

    public static final String TRANSLATIONS_HOT_RELOAD = "cz.dorvezo.translations.hot_reload";
    public final static String THEME_PATH_PROPERTY = "theme_path";

    /**
     * Returns theme directory or {@code null} if not set.
     *
     * The value is taken from 'theme_path' property of the current {@linkplain Application#PROPERTIES application properties}
     *
     * @see Theme#reload()
     */
    public static File getThemePath() {
        String themePath = Application.PROPERTIES.getProperty(THEME_PATH_PROPERTY);
        return (themePath == null) ? null : new File(themePath);
    }

    /**
     * Unzips given zip file content to {@link #getThemePath()}
     *
     * @return true if successful or if no theme path is set, false otherwise
     * @see #getThemePath()
     * @see #reloadAndRefresh()
     * @see #apply()
     */
    public static boolean extract(File zipFile) {
        File themePath = getThemePath();
        return (themePath == null) || UnzipUtil.unzip(zipFile, themePath);
    }

    /**
     * Tells the app to use latest changes in theme URL
     * and immediately applies them to all initiated GUI elements.
     *
     * @see #reloadAndRefresh()
     * @see #getThemePath()
     */
    public static void apply() {
        Theme.instance().reload();
        Activity.forEach(a -> {
            if (a instanceof Activity) {
                ((Activity) a).applyTheme();
            }
        });
    }

    /**
     * Tells the app to use latest changes in theme URL
     * and recreates all running activities immediately.
     *
     * This is alternative approach to {@link #apply()}; the whole
     * app gets refreshed.
     *
     * @see #apply()
     * @see #getThemePath()
     */
    public static void reloadAndRefresh() {
        Theme.instance().reload();
        Activity.forEach(android.app.Activity::recreate);
    }

    /**
     * Same as {@link #reloadAndRefresh()},
     * but can be disabled using dynamic meta data
     * {@linkplain #TRANSLATIONS_HOT_RELOAD}
     *
     * @see #reloadAndRefresh()
     */
    public static void translationsHotReload() {
        Theme.instance().reload();
        Activity.forEach(a -> {
            if (a instanceof Activity && ((Activity) a).getMetaData().getBoolean(TRANSLATIONS_HOT_RELOAD, true)) {
                a.recreate();
            }
        });
    }
}
