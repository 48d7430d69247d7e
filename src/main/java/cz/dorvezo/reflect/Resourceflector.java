package cz.dorvezo.reflect;

import android.graphics.drawable.Drawable;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import cz.dorvezo.ali.AndroidUtil;
import cz.dorvezo.commons.util.CollectionUtil;

/** Use reflection to get access to app's resources. */
public class Resourceflector {

    /** Resolve a drawable by its name
     * @param resourceName resource name without the 'R.drawable.' part (will be automatically used to find the resource)
     * @return Resolved drawable
     */
    public static Drawable getDrawable(@NonNull String resourceName) {
        int id = resolve(resourceName, "drawable");
        if (id == 0)
            return null;

        return AndroidUtil.getDrawable(id);
    }

    public static @Nullable Integer getId(@NonNull String resourceName) {
        int id = resolve(resourceName, "id");
        if (id == 0)
            return null;

        return id;
    }

    public static int getId(@NonNull String resourceName, int defaultValue) {
        return CollectionUtil.coalesce(getId(resourceName), Integer.valueOf(defaultValue));
    }

    public static @Nullable Boolean getBoolean(@NonNull String resourceName) {
        int id = resolve(resourceName, "bool");
        if (id == 0)
            return null;

        return AndroidUtil.getResources().getBoolean(id);
    }

    /**
     * Resolve a bool resource and return it's value or default value if resource is not defined
     * @param resourceName resource name without the 'R.bool.' part (will be automatically used to find the resource)
     * @param defaultValue default value to be returned if resource is not defined
     * @return Resolved value or the provided default value
     */
    public static boolean getBoolean(@NonNull String resourceName, boolean defaultValue) {
        return CollectionUtil.coalesce(getBoolean(resourceName), Boolean.valueOf(defaultValue));
    }

    /** Resolve a dimension resource and return it's value as pixels
     * @param resourceName resource name without the 'R.dimen.' part (will be automatically used to find the resource)
     * @return Resolved dimension size in pixels
     */
    public static @Nullable Integer getDimension(@NonNull String resourceName) {
        int id = resolve(resourceName, "dimen");
        if (id == 0)
            return null;

        return AndroidUtil.getDimension(id);
    }

    /**
     * Resolve a dimension resource and return it's value as pixels or default value if resource is not defined
     * @param resourceName resource name without the 'R.dimen.' part (will be automatically used to find the resource)
     * @param defaultValue default value to be returned if resource is not defined
     * @return Resolved dimension size in pixels or the provided default value
     */
    public static int getDimension(@NonNull String resourceName, int defaultValue) {
        return CollectionUtil.coalesce(getDimension(resourceName), Integer.valueOf(defaultValue));
    }

    /** Resolve an integer resource and return it's value
     * @param resourceName resource name without the 'R.integer.' part (will be automatically used to find the resource)
     * @return Resolved integer
     */
    public static @Nullable Integer getInteger(@NonNull String resourceName) {
        int id = resolve(resourceName, "integer");
        if (id == 0)
            return null;

        return AndroidUtil.getResources().getInteger(id);
    }

    /**
     * Resolve an integer resource and return it's value or default value if resource is not defined
     * @param resourceName resource name without the 'R.integer.' part (will be automatically used to find the resource)
     * @param defaultValue default value to be returned if resource is not defined
     * @return Resolved integer or the provided default value
     */
    public static int getInteger(@NonNull String resourceName, int defaultValue) {
        return CollectionUtil.coalesce(getInteger(resourceName), Integer.valueOf(defaultValue));
    }

    /** Resolve a color resource and return it's value
     * @param resourceName resource name without the 'R.color.' part (will be automatically used to find the resource)
     * @return Resolved color is ARGB format
     */
    public static @Nullable Integer getColor(@NonNull String resourceName) {
        int id = resolve(resourceName, "color");
        if (id == 0)
            return null;

        return AndroidUtil.getColor(id);
    }

    /**
     * Resolve a color resource and return it's value or default value if resource is not defined
     * @param resourceName resource name without the 'R.color.' part (will be automatically used to find the resource)
     * @param defaultValue default value to be returned if resource is not defined
     * @return Resolved color is ARGB format or the provided default value
     */
    public static int getColor(@NonNull String resourceName, int defaultValue) {
        return CollectionUtil.coalesce(getColor(resourceName), Integer.valueOf(defaultValue));
    }

    /**
     * Resolve a string resource and return it's value or null if resource is not defined
     * @param resourceName resource name without the 'R.string.' part (will be automatically used to find the resource)
     * @return Resolved string or null
     */
    public static @Nullable String getString(@NonNull String resourceName) {
        int id = resolve(resourceName, "string");
        if (id == 0)
            return null;

        return AndroidUtil.getResources().getString(id);
    }

    private static int resolve(@NonNull String resourceName, @NonNull String type) {
        return AndroidUtil.getResources().getIdentifier(resourceName, type, AndroidUtil.getApplicationId());
    }
}
