/*
 * Presents a Resources object whose lookups all go to a wrapped base instance, so that a subclass
 * can replace only some of them. The constructor first adopts the base's internal implementation
 * object. Every override below then delegates to the base, so when a subclass overrides one
 * method, only that lookup changes and the rest behaves like the base. The implementation object
 * is shared, not copied, so superclass methods that are not overridden here work on the same
 * configuration and caches as the base.
 */
package android.content.res;

import android.graphics.Movie;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.util.TypedValue;

import androidx.annotation.NonNull;

import java.io.InputStream;

/**
 * Resources that forward every request to the wrapped base resources, so that a subclass can
 * override a part of them (e.g. the texts). It lives in this package to share the base's
 * implementation object, which keeps themes, configuration and caches in step with the base.
 */
public class ThemedResourcesWrapper extends Resources {

    /**
     * The wrapped instance that receives every forwarded call; it is set once and subclasses reach
     * it through getBaseResources to fall back to the original lookup.
     */
    private final Resources mBase;

    public ThemedResourcesWrapper(@NonNull Resources base) {
        // The superclass constructor takes only a class loader, so the base's own class loader is
        // passed and the real state is attached on the next line.
        super(base.getClass().getClassLoader());
        mBase = base;
        // Shares the base's implementation object instead of building a new one, so non-overridden
        // superclass methods resolve against the base's assets and configuration.
        setImpl(base.getImpl());
    }

    @NonNull
    public Resources getBaseResources() {
        // Gives subclasses the undecorated base, for example to call its getText when an
        // overridden lookup has no replacement for an id.
        return mBase;
    }

    @Override
    public CharSequence getText(int id) throws NotFoundException {
        // Text lookups are forwarded unchanged, so an id the base lacks still throws
        // NotFoundException from the base; a subclass that replaces texts overrides these methods.
        return mBase.getText(id);
    }

    @Override
    public CharSequence getText(int id, CharSequence def) {
        // Returns def instead of throwing when the base has no such text.
        return mBase.getText(id, def);
    }

    @Override
    public CharSequence getQuantityText(int id, int quantity) throws NotFoundException {
        // Plural selection is left to the base, which picks the form for quantity from its own
        // locale configuration.
        return mBase.getQuantityText(id, quantity);
    }

    @Override
    public String getString(int id) throws NotFoundException {
        return mBase.getString(id);
    }

    @Override
    public String getString(int id, Object... formatArgs) throws NotFoundException {
        // Formatting runs inside the base, which calls its own lookup rather than this wrapper's,
        // so a subclass override of getString(int) alone does not affect this variant; both must
        // be overridden to replace a string everywhere.
        return mBase.getString(id, formatArgs);
    }

    @Override
    public String getQuantityString(int id, int quantity, Object... formatArgs) throws NotFoundException {
        // As with getString, the base builds the quantity text itself, so a subclass override of
        // getQuantityText is not consulted here.
        return mBase.getQuantityString(id, quantity, formatArgs);
    }

    @Override
    public String getQuantityString(int id, int quantity) throws NotFoundException {
        return mBase.getQuantityString(id, quantity);
    }

    @Override
    public CharSequence[] getTextArray(int id) throws NotFoundException {
        // Arrays come straight from the base; overriding getText does not change their elements.
        return mBase.getTextArray(id);
    }

    @Override
    public String[] getStringArray(int id) throws NotFoundException {
        return mBase.getStringArray(id);
    }

    @Override
    public int[] getIntArray(int id) throws NotFoundException {
        return mBase.getIntArray(id);
    }

    @Override
    public TypedArray obtainTypedArray(int id) throws NotFoundException {
        // The returned TypedArray belongs to the caller, who must recycle it after use.
        return mBase.obtainTypedArray(id);
    }

    @Override
    public float getDimension(int id) throws NotFoundException {
        // Dimension conversions use the base's display metrics, the same ones getDisplayMetrics
        // below returns.
        return mBase.getDimension(id);
    }

    @Override
    public int getDimensionPixelOffset(int id) throws NotFoundException {
        return mBase.getDimensionPixelOffset(id);
    }

    @Override
    public int getDimensionPixelSize(int id) throws NotFoundException {
        return mBase.getDimensionPixelSize(id);
    }

    @Override
    public float getFraction(int id, int base, int pbase) {
        return mBase.getFraction(id, base, pbase);
    }

    @Override
    public Drawable getDrawable(int id) throws NotFoundException {
        return mBase.getDrawable(id);
    }

    @Override
    public Drawable getDrawable(int id, Theme theme) throws NotFoundException {
        return mBase.getDrawable(id, theme);
    }

    @Override
    public Drawable getDrawableForDensity(int id, int density) throws NotFoundException {
        // The density variants let the caller ask for a density other than the current display's;
        // the base chooses which resource to load.
        return mBase.getDrawableForDensity(id, density);
    }

    @Override
    public Drawable getDrawableForDensity(int id, int density, Theme theme) {
        return mBase.getDrawableForDensity(id, density, theme);
    }

    @Override
    public Movie getMovie(int id) throws NotFoundException {
        return mBase.getMovie(id);
    }

    @Override
    public int getColor(int id) throws NotFoundException {
        return mBase.getColor(id);
    }

    @Override
    public int getColor(int id, Theme theme) throws NotFoundException {
        // Theme attributes in the color are resolved by the base against the supplied theme.
        return mBase.getColor(id, theme);
    }

    @Override
    public ColorStateList getColorStateList(int id) throws NotFoundException {
        return mBase.getColorStateList(id);
    }

    @Override
    public ColorStateList getColorStateList(int id, Theme theme) throws NotFoundException {
        return mBase.getColorStateList(id, theme);
    }

    @Override
    public boolean getBoolean(int id) throws NotFoundException {
        return mBase.getBoolean(id);
    }

    @Override
    public int getInteger(int id) throws NotFoundException {
        return mBase.getInteger(id);
    }

    @Override
    public float getFloat(int id) {
        return mBase.getFloat(id);
    }

    @Override
    public Typeface getFont(int id) throws NotFoundException {
        return mBase.getFont(id);
    }

    @Override
    public XmlResourceParser getLayout(int id) throws NotFoundException {
        // The returned parser belongs to the caller and should be closed when parsing finishes.
        return mBase.getLayout(id);
    }

    @Override
    public XmlResourceParser getAnimation(int id) throws NotFoundException {
        return mBase.getAnimation(id);
    }

    @Override
    public XmlResourceParser getXml(int id) throws NotFoundException {
        return mBase.getXml(id);
    }

    @Override
    public InputStream openRawResource(int id) throws NotFoundException {
        // The caller owns the returned stream and must close it.
        return mBase.openRawResource(id);
    }

    @Override
    public InputStream openRawResource(int id, TypedValue value) throws NotFoundException {
        return mBase.openRawResource(id, value);
    }

    @Override
    public AssetFileDescriptor openRawResourceFd(int id) throws NotFoundException {
        return mBase.openRawResourceFd(id);
    }

    @Override
    public void getValue(int id, TypedValue outValue, boolean resolveRefs) throws NotFoundException {
        // Results are written into outValue rather than returned; resolveRefs decides whether a
        // reference to another resource is followed to its final value.
        mBase.getValue(id, outValue, resolveRefs);
    }

    @Override
    public void getValueForDensity(int id, int density, TypedValue outValue, boolean resolveRefs) throws NotFoundException {
        mBase.getValueForDensity(id, density, outValue, resolveRefs);
    }

    @Override
    public void getValue(String name, TypedValue outValue, boolean resolveRefs) throws NotFoundException {
        mBase.getValue(name, outValue, resolveRefs);
    }

    @Override
    public TypedArray obtainAttributes(AttributeSet set, int[] attrs) {
        // The caller must recycle the returned TypedArray.
        return mBase.obtainAttributes(set, attrs);
    }

    @Override
    public DisplayMetrics getDisplayMetrics() {
        return mBase.getDisplayMetrics();
    }

    @Override
    public Configuration getConfiguration() {
        return mBase.getConfiguration();
    }

    @Override
    public void updateConfiguration(Configuration config, DisplayMetrics metrics) {
        // Configuration updates are applied through the base only, not separately to the wrapper.
        mBase.updateConfiguration(config, metrics);
    }

    @Override
    public int getIdentifier(String name, String defType, String defPackage) {
        // Returns 0 when no resource matches, which callers must check before using the id.
        return mBase.getIdentifier(name, defType, defPackage);
    }

    @Override
    public String getResourceName(int resid) throws NotFoundException {
        return mBase.getResourceName(resid);
    }

    @Override
    public String getResourcePackageName(int resid) throws NotFoundException {
        return mBase.getResourcePackageName(resid);
    }

    @Override
    public String getResourceTypeName(int resid) throws NotFoundException {
        return mBase.getResourceTypeName(resid);
    }

    @Override
    public String getResourceEntryName(int resid) throws NotFoundException {
        return mBase.getResourceEntryName(resid);
    }

    @Override
    public void parseBundleExtras(XmlResourceParser parser, Bundle outBundle) throws org.xmlpull.v1.XmlPullParserException, java.io.IOException {
        // The base parses the XML extras and writes them into outBundle.
        mBase.parseBundleExtras(parser, outBundle);
    }

    @Override
    public void parseBundleExtra(String tagName, AttributeSet attrs, Bundle outBundle) throws org.xmlpull.v1.XmlPullParserException {
        mBase.parseBundleExtra(tagName, attrs, outBundle);
    }
}
