/*
 * Turns the JSON definition of the in-call action buttons into a fixed, ordered list of items,
 * each with a title, an icon and a parsed action. All parsing happens once in the constructor. The
 * count and position accessors then read that list in the order of the JSON array.
 */
package cz.dorvezo.actionbutton;

import androidx.annotation.Nullable;

import java.util.ArrayList;
import java.util.List;

import cz.dorvezo.ali.Json;
import cz.dorvezo.util.Types;

/**
 * The in-call action buttons, read from their JSON definition: an array of objects with "title", "icon"
 * (a path or URL of the image) and "action" (see {@link Action#parse}).
 */
public class ActionButtonStorage {

    /**
     * Immutable description of one button. Its action is already parsed, so an entry with a bad
     * action still appears, with an Invalid action.
     */
    public static class Item {
        private final String mTitle;
        private final String mIcon;
        private final Action mAction;

        public Item(String title, String icon, Action action) {
            mTitle = title;
            mIcon = icon;
            mAction = action;
        }

        public String getTitle() {
            return mTitle;
        }

        public String getIcon() {
            return mIcon;
        }

        public Action getAction() {
            return mAction;
        }
    }

    private final List<Item> mItems = new ArrayList<>();

    public ActionButtonStorage(@Nullable String definition) {
        // Json.parse returns null for a null or malformed definition, so either case, like a
        // top-level value that is not an array, leaves no buttons.
        final Json json = Json.parse(definition);
        if (json == null || !json.isArray()) {
            return;
        }
        for (Json entry : json.asArray()) {
            final Json.Dict dict = entry.asDict();
            // Entries that are not objects, such as numbers or strings in the array, are skipped
            // without affecting the others.
            if (dict == null) continue;
            mItems.add(new Item(Types.getString(dict.get("title")), Types.getString(dict.get("icon")),
                    Action.parse(Types.getString(dict.get("action")))));
        }
    }

    public int getItemCount() {
        return mItems.size();
    }

    public Item getItem(int position) {
        // Throws IndexOutOfBoundsException for a position outside 0 to getItemCount() minus one.
        return mItems.get(position);
    }
}
