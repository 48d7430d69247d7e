/*
 * Holds one shared theme configuration read from theme.json in the theme directory, and resolves
 * colors, strings, drawables and forms from it, falling back to the application's resources or
 * assets. Lookups go through config(), which loads the file on first use; reload() reads it again
 * and drops old values. apply() walks a view tree and turns each view's "views" entry into rules,
 * and views that implement OnThemeListener may take a rule themselves. Load state is guarded by
 * the instance lock, while file reads happen outside it.
 */
package cz.dorvezo.theme;

import android.content.res.Resources;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import cz.dorvezo.ali.AndroidUtil;
import cz.dorvezo.ali.Json;
import cz.dorvezo.ali.Log;
import cz.dorvezo.theme.rule.ColorRule;
import cz.dorvezo.theme.rule.Rule;
import cz.dorvezo.theme.rule.TextRule;
import cz.dorvezo.util.Types;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

/**
 * The look of the application: colors, drawables, texts and forms that a theme may override.
 *
 * <p>A theme is a directory ({@link ThemeUtil#getThemePath()}) holding {@code theme.json}:
 * <pre>{@code
 * {
 *     "colors":    { "status_bar": "#ff202020", "toolbar_background": "@status_bar" },
 *     "strings":   { "welcome": "Hello" },
 *     "drawables": { "avatar": "images/avatar.png" },
 *     "views":     { "submit": { "color": "@toolbar_background", "text": "@welcome" } }
 * }
 * }</pre>
 * next to its files, e.g. {@code forms/<name>.json} and {@code drawables/<name>.png}.
 * A reference {@code "@name"} names a theme value; one the theme does not define falls back to the
 * application resource of that name (R.color.name, R.string.name, R.drawable.name).
 * The rules under "views" are applied by {@link #apply(View)} to the views with that id.
 */
public final class Theme {
    private static final Log LOG = createLog(Theme.class);
    private static final String THEME_FILE = "theme.json";
    /**
     * Tried in this order when a drawable file has no extension; the first file that exists wins.
     */
    private static final String[] IMAGE_EXTENSIONS = {"png", "webp", "jpg", "jpeg", "gif"};
    /**
     * The static lookups all read this single instance's configuration.
     */
    private static final Theme sInstance = new Theme();

    /**
     * The theme directory as of the last reload; when it is null, every open() returns null.
     */
    private File mPath;
    private Json.Dict mConfig = new Json.Dict();
    /**
     * Set before theme.json is read, so a missing or invalid file still counts as loaded and is
     * not retried until reload() is called.
     */
    private boolean mLoaded;

    private Theme() {
    }

    public static Theme instance() {
        return sInstance;
    }

    public static Log createLog(Class<?> klass) {
        return new Log("Theme." + klass.getSimpleName());
    }

    /**
     * The config is reset to empty first, so a missing or invalid theme.json leaves no stale
     * values from an earlier load. The read runs under the lock, and open() takes that lock again
     * reentrantly.
     */
    public synchronized void reload() {
        mPath = ThemeUtil.getThemePath();
        mConfig = new Json.Dict();
        mLoaded = true;
        final InputStream stream = open(null, "theme", new String[]{"json"});
        if (stream == null) {
            return;
        }
        final Json json = Json.parse(readText(stream));
        if (json != null && json.asDict() != null) {
            mConfig = json.asDict();
        } else {
            LOG.error("Invalid %s in %s", THEME_FILE, mPath);
        }
    }

    private synchronized Json.Dict config() {
        if (!mLoaded) {
            reload();
        }
        return mConfig;
    }

    @Nullable
    public InputStream open(@Nullable String directory, @NonNull String name, @NonNull String[] extensions) {
        File dir;
        synchronized (this) {
            // A request for the root theme file skips the lazy reload, because reload() reads
            // theme.json through this method.
            if (!mLoaded && !(directory == null && "theme".equals(name))) {
                reload();
            }
            dir = mPath;
        }
        // With no theme directory every lookup misses, and getDrawable and getForm use their
        // fallbacks.
        if (dir == null) {
            return null;
        }
        if (directory != null) {
            dir = new File(dir, directory);
        }
        // Extensions are tried in the given order; a file that exists but cannot be opened is
        // logged and the next extension is tried.
        for (String extension : extensions) {
            final File file = new File(dir, name + "." + extension);
            if (file.isFile()) {
                try {
                    return new FileInputStream(file);
                } catch (FileNotFoundException e) {
                    LOG.warning("Cannot open %s: %s", file, e);
                }
            }
        }
        return null;
    }

    public void apply(@NonNull View root) {
        final Json.Dict views = dict(config(), "views");
        if (views == null) {
            return;
        }
        applyTo(root, views);
    }

    /**
     * Depth first: a view's own rules are applied before its children are visited. Views that
     * share an id entry name all get the same rules.
     */
    private void applyTo(View view, Json.Dict views) {
        final String name = getIdName(view);
        if (name != null) {
            final Json.Dict rules = dict(views, name);
            if (rules != null) {
                for (Rule rule : createRules(rules)) {
                    // A view implementing OnThemeListener sees each rule first; returning true
                    // means it handled the rule and rule.apply is skipped.
                    if (!(view instanceof OnThemeListener) || !((OnThemeListener) view).onTheme(rule)) {
                        rule.apply(view);
                    }
                }
            }
        }
        if (view instanceof ViewGroup) {
            final ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                applyTo(group.getChildAt(i), views);
            }
        }
    }

    /**
     * Builds at most a color rule followed by a text rule; other keys in the entry are ignored.
     */
    private static List<Rule> createRules(Json.Dict rules) {
        final List<Rule> result = new ArrayList<>();
        final String color = Types.getString(rules.get("color"));
        if (color != null) {
            result.add(new ColorRule(getColor(color)));
        }
        if (rules.get("text") != null) {
            result.add(new TextRule(getString(rules.get("text"))));
        }
        return result;
    }

    @Nullable
    private static String getIdName(View view) {
        // Maps the id to its resource entry name, e.g. R.id.submit to "submit". Views with no id,
        // or an id that names no resource, get null and no rules.
        final int id = view.getId();
        if (id == View.NO_ID) {
            return null;
        }
        try {
            return view.getResources().getResourceEntryName(id);
        } catch (Resources.NotFoundException e) {
            return null;
        }
    }

    @Nullable
    public static Integer getColor(String name) {
        return resolveColor(name, 0);
    }

    private static Integer resolveColor(String value, int depth) {
        if (TextUtils.isEmpty(value) || depth > 8) {
            return null;
        }
        if (!value.startsWith("@")) {
            try {
                // Takes #RRGGBB, #AARRGGBB or a known color name; anything else is logged and
                // yields null.
                return Color.parseColor(value);
            } catch (IllegalArgumentException e) {
                LOG.error("Invalid color %s", value);
                return null;
            }
        }
        final String name = value.substring(1);
        final String themed = Types.getString(entry("colors", name));
        if (themed != null) {
            return resolveColor(themed, depth + 1);
        }
        final int id = getResourceId(name, "color");
        // getIdentifier returns 0 when no resource has that name, so unknown names yield null.
        return id == 0 ? null : AndroidUtil.getResources().getColor(id, null);
    }

    public static int getColorInt(String name) {
        final Integer color = getColor(name);
        // Unresolved colors become Color.TRANSPARENT (0), which callers cannot tell from a themed
        // fully transparent color.
        return color == null ? Color.TRANSPARENT : color;
    }

    @Nullable
    public static Drawable getDrawable(String name) {
        // Three sources in order: the file named under "drawables" in theme.json, then
        // drawables/<key>.<ext> in the theme directory, then the app's drawable resource. The
        // entry "images/avatar.png" splits at the last dot into directory "images", name "avatar"
        // and extension "png". An entry with no dot, such as "avatar", has no parent, so it is
        // tried in the theme root with every image extension.
        if (TextUtils.isEmpty(name)) {
            return null;
        }
        final String key = name.startsWith("@") ? name.substring(1) : name;
        final Theme theme = instance();
        InputStream stream = null;
        final String file = Types.getString(entry("drawables", key));
        if (file != null) {
            final int dot = file.lastIndexOf('.');
            final File path = new File(file.substring(0, dot < 0 ? file.length() : dot));
            stream = theme.open(path.getParent(), path.getName(),
                    dot < 0 ? IMAGE_EXTENSIONS : new String[]{file.substring(dot + 1)});
        }
        if (stream == null) {
            stream = theme.open("drawables", key, IMAGE_EXTENSIONS);
        }
        if (stream != null) {
            try {
                // The stream is closed whether or not decoding succeeds; a file that does not
                // decode falls through to the resource.
                final Drawable drawable = Drawable.createFromResourceStream(AndroidUtil.getResources(), null, stream, key);
                if (drawable != null) {
                    return drawable;
                }
            } finally {
                close(stream);
            }
        }
        final int id = getResourceId(key, "drawable");
        return id == 0 ? null : AndroidUtil.getResources().getDrawable(id, null);
    }

    @Nullable
    public static String getString(@Nullable Json json) {
        final String value = Types.getString(json);
        // Null or plain values are returned unchanged, and so is a lone "@".
        if (value == null || !value.startsWith("@") || value.length() == 1) {
            return value;
        }
        final String name = value.substring(1);
        final String themed = Types.getString(entry("strings", name));
        // A themed string is returned as written and not resolved again, unlike colors: "@welcome"
        // gives "Hello", while an undefined name falls back to R.string and then to null.
        if (themed != null) {
            return themed;
        }
        final int id = getResourceId(name, "string");
        return id == 0 ? null : AndroidUtil.getResources().getString(id);
    }

    @Nullable
    public static Json.Dict getForm(String name) {
        // forms/<name>.json is looked up in the theme directory first and in the app's assets
        // second; readText closes whichever stream was opened.
        InputStream stream = instance().open("forms", name, new String[]{"json"});
        if (stream == null) {
            try {
                stream = AndroidUtil.getApplicationContext().getAssets().open("forms/" + name + ".json");
            } catch (IOException e) {
                LOG.error("No form %s", name);
                return null;
            }
        }
        final Json json = Json.parse(readText(stream));
        return json == null ? null : json.asDict();
    }

    @Nullable
    private static Json entry(String section, String name) {
        // Every section lookup passes through config(), so the first one loads the theme.
        final Json.Dict dict = dict(instance().config(), section);
        return dict == null ? null : dict.get(name);
    }

    @Nullable
    private static Json.Dict dict(Json.Dict parent, String key) {
        final Json json = parent.get(key);
        return json == null ? null : json.asDict();
    }

    private static int getResourceId(String name, String type) {
        return AndroidUtil.getResources().getIdentifier(name, type, AndroidUtil.getApplicationContext().getPackageName());
    }

    /**
     * Reads until read() returns -1 and decodes all bytes as UTF-8. The stream is always closed
     * here, so callers must not reuse it; an I/O error is logged and yields null.
     */
    private static String readText(InputStream stream) {
        try {
            final ByteArrayOutputStream out = new ByteArrayOutputStream();
            final byte[] buffer = new byte[4096];
            int n;
            while ((n = stream.read(buffer)) > 0) {
                out.write(buffer, 0, n);
            }
            return new String(out.toByteArray(), StandardCharsets.UTF_8);
        } catch (IOException e) {
            LOG.error(e);
            return null;
        } finally {
            close(stream);
        }
    }

    private static void close(InputStream stream) {
        // Close errors are dropped, so cleanup in a finally block never replaces the caller's
        // result or exception.
        try {
            stream.close();
        } catch (IOException ignored) {
        }
    }
}
