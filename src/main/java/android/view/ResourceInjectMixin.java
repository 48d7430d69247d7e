/*
 * When a view is inflated, this fills in text-valued attributes (text, hint, content description,
 * tooltip, pane title, toggle on/off text) by resolving their resource ids through the inflation
 * Context. The three static sorted maps hold the handlers, keyed by attribute id. inject first
 * makes sure a view exists and replaces any WebView with a fresh instance built on getRawContext.
 * It then applies the general View handlers, then TextView handlers, then ToggleButton handlers.
 * The raw context skips wrappers in the chain whose getResources returns a ThemedResourcesWrapper.
 */
package android.view;

import android.content.Context;
import android.content.ContextWrapper;
import android.content.res.Resources;
import android.content.res.ThemedResourcesWrapper;
import android.os.Build;
import android.util.AttributeSet;
import android.webkit.WebView;
import android.widget.TextView;
import android.widget.ToggleButton;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import cz.dorvezo.compat.ViewCompat;
import cz.dorvezo.theme.ThemedContextWrapper;

import java.util.Arrays;
import java.util.SortedMap;
import java.util.TreeMap;
import java.util.function.BiConsumer;
import java.util.function.Function;

/**
 * Loading attribute resources lazily is not possible only from AttributeSet.
 * In some cases we have to resolve resources ourselves.
 */
public interface ResourceInjectMixin {

    /**
     * Each value takes a resource id and returns an action that loads the CharSequence through the
     * given Context and sets it on the view; TreeMap keeps keys in ascending attribute-id order.
     */
    SortedMap<Integer, Function<Integer, BiConsumer<Context, TextView>>> sTextViewModifiers = new TreeMap<Integer, Function<Integer, BiConsumer<Context, TextView>>>() {
        {
            put(android.R.attr.text, (Integer res) -> (Context context, TextView view) -> {
                CharSequence text = context.getText(res);
                view.setText(text);
            });


            put(android.R.attr.hint, (Integer res) -> (Context context, TextView view) -> {
                CharSequence hint = context.getText(res);
                view.setHint(hint);
            });
        }
    };

    SortedMap<Integer, Function<Integer, BiConsumer<Context, View>>> sViewModifiers = new TreeMap<Integer, Function<Integer, BiConsumer<Context, View>>>() {
        {
            put(android.R.attr.contentDescription, (Integer res) -> (Context context, View view) -> {
                CharSequence desc = context.getText(res);
                view.setContentDescription(desc);
            });
            // tooltipText and setTooltipText need API 26, so on older devices the key is absent
            // and the attribute is not handled here.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O){
                put(android.R.attr.tooltipText, (Integer res) -> (Context context, View view) -> {
                    CharSequence tooltip = context.getText(res);
                    view.setTooltipText(tooltip);
                });
            }
            // accessibilityPaneTitle and its setter need API 28.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P){
                put(android.R.attr.accessibilityPaneTitle, (Integer res) -> (Context context, View view) -> {
                    CharSequence title = context.getText(res);
                    view.setAccessibilityPaneTitle(title);
                });
            }
        }
    };

    SortedMap<Integer, Function<Integer, BiConsumer<Context, ToggleButton>>> sToggleButtonViewModifiers = new TreeMap<Integer, Function<Integer, BiConsumer<Context, ToggleButton>>>() {
        {
            put(android.R.attr.textOn, (Integer res) -> (Context context, ToggleButton view) -> {
                CharSequence textOn = context.getText(res);
                view.setTextOn(textOn);
            });
            put(android.R.attr.textOff, (Integer res) -> (Context context, ToggleButton view) -> {
                CharSequence textOff = context.getText(res);
                view.setTextOff(textOff);
            });
        }
    };

    /**
     * A null view returns without calling mapResIds. Each action in the map that
     * ViewCompat.mapResIds returns runs in that map's iteration order, all with the same context
     * and view.
     */
    default <T extends View> void injectView(@Nullable T view, @NonNull Context context, @NonNull AttributeSet attrs,
                                             @NonNull SortedMap<Integer, Function<Integer, BiConsumer<Context, T>>> source) {
        if (view == null) {
            return;
        }
        for (BiConsumer<Context, T> consumer : ViewCompat.mapResIds(context, attrs, source).values()) {
            consumer.accept(context, view);
        }
    }

    /**
     * Appends "name:value," for every attribute, keeping the trailing comma; two attributes a=1
     * and b=2 give "a:1,b:2,", and none gives an empty string.
     */
    default String formatAttrs(@NonNull AttributeSet attrs) {
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < attrs.getAttributeCount(); i++) {
            sb.append(attrs.getAttributeName(i));
            sb.append(":");
            sb.append(attrs.getAttributeValue(i));
            sb.append(",");
        }
        return sb.toString();
    }

    default View inject (LayoutInflater layoutInflater,
                View view, String name, Context context, AttributeSet attrs) {
        // Builds the view itself when no view was passed in.
        if (view == null) {
            view = LayoutInflaterCompat.createAndroidView(layoutInflater, context, name, attrs);
        }

        // A tag named exactly "WebView" becomes a plain WebView; any other WebView is rebuilt by
        // reflection so its subclass is kept. The old instance is destroyed before it is replaced.
        if ("WebView".equals(name)) {
            destroyWebView((WebView) view);
            view = new WebView(getRawContext(context), attrs);
        } else if (view instanceof WebView) {
            destroyWebView((WebView) view);
            view = createCustomWebView(view, getRawContext(context), attrs);
        }

        // The reflective rebuild returns null when no usable constructor exists or construction
        // throws.
        if (view == null) {
            return null;
        }

        injectView(view, context, attrs, sViewModifiers);

        // ToggleButton is a TextView, so it goes through all three maps: view, then text, then
        // toggle.
        if (view instanceof TextView) {
            injectView((TextView) view, context, attrs, sTextViewModifiers);
        }
        if (view instanceof ToggleButton){
            injectView((ToggleButton) view, context, attrs, sToggleButtonViewModifiers);
        }
        return view;
    }

    /**
     * Creates a new instance of the view's class through its (Context, AttributeSet) constructor.
     * Returns null if there is no such constructor or the construction fails.
     */
    static View createCustomWebView(View view, Context context, AttributeSet attrs) {
        // getConstructors returns public constructors only, so a non-public (Context,
        // AttributeSet) constructor is not found.
        return Arrays.stream(view.getClass().getConstructors())
                .filter(c -> {
                    Class<?>[] args = c.getParameterTypes();
                    return args.length == 2 &&
                            args[0] == Context.class &&
                            args[1] == AttributeSet.class;
                })
                .findFirst().map(c -> {
                    try {
                        return (View) c.newInstance(context, attrs);
                    } catch (Throwable ex) {
                        return null;
                    }
                })
                .orElse(null );
    }

    static void destroyWebView(@Nullable View view) {
        if (view == null) {
            return;
        }
        if (!(view instanceof WebView)) {
            return;
        }
        WebView webView = (WebView) view;
        // Clears history and loads a blank page, then pauses, drops child views and releases the
        // drawing cache before destroy.
        webView.clearHistory();
        webView.loadUrl("about:blank");
        webView.onPause();
        webView.removeAllViews();
        webView.destroyDrawingCache();
        webView.destroy();
    }

    @NonNull
    static Context getRawContext (@NonNull Context context){
        // Each call makes a new wrapper.
        return new RawThemedContextWrapper(context);
    }

    /**
     * Context whose resources and theme come from the nearest context in the base chain whose
     * getResources is not a ThemedResourcesWrapper.
     */
    class RawThemedContextWrapper extends ThemedContextWrapper {

        private final Context mResourcesContext;

        public RawThemedContextWrapper(@NonNull Context base) {
            super(base);
            Context context = base;
            // For example, if A has themed resources and wraps B (themed), and B wraps C (plain),
            // then mResourcesContext is C. If base is already plain, it is base itself. Reaching a
            // non-ContextWrapper that still has themed resources throws.
            while (context.getResources() instanceof ThemedResourcesWrapper ) {
                if (context instanceof ContextWrapper) {
                    ContextWrapper contextWrapper = (ContextWrapper) context;
                    context = contextWrapper.getBaseContext();
                } else {
                    throw new IllegalArgumentException("Provided context has non-wrapper in its parent chain");
                }
            }
            mResourcesContext = context;
        }

        @NonNull
        @Override
        public Context getBaseContext() {
            return mResourcesContext;
        }

        @Override
        public Resources getResources() {
            return getBaseContext().getResources();
        }

        @Override
        public Resources.Theme getTheme() {
            return getBaseContext().getTheme();
        }
    }
}
