/*
 * Edits a dial-plan rule as a list of items, each shown by its title with an input for its
 * parameter, plus buttons that open a RuleSelectionDialog to add a condition or an action. The
 * stored string is parsed into items on load. It is rebuilt from them by value after every
 * addition or parameter edit, which marks the widget changed for saving. The pick comes back
 * through onRuleSelected because the activity is told to route it to this widget.
 */
package cz.dorvezo.forms.widget;

import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;

import cz.dorvezo.ali.Json;
import cz.dorvezo.ali.Log;
import cz.dorvezo.app.Activity;
import cz.dorvezo.data.nrewrite.RuleAction;
import cz.dorvezo.data.nrewrite.RuleCondition;
import cz.dorvezo.data.nrewrite.RuleItem;
import cz.dorvezo.forms.activity.RuleSelectionDialog;
import cz.dorvezo.forms.storage.Storage;
import cz.dorvezo.gui.R;
import cz.dorvezo.util.Types;
import cz.dorvezo.util.ViewUtil;

import java.util.ArrayList;
import java.util.List;

/**
 * A dial-plan rule: conditions and actions picked in a {@link RuleSelectionDialog}, each with its parameter, e.g.
 * {@code {"type": "rule", "title": "...", "key": "...", "ruleType": 0}}. The rule type (1: incoming calls) decides
 * which items are offered. The value holds the items, "c&lt;type&gt;=&lt;param&gt;" (condition) or
 * "a&lt;type&gt;=&lt;param&gt;" (action), joined by ";".
 */
public class RuleWidget extends KeyedWidget implements RuleSelectionDialog.DialogInterface {

    public static class Attributes extends KeyedWidget.Attributes {
        public static final String RULE_TYPE = "ruleType";
    }

    private static final Log LOG = createLog(RuleWidget.class);
    private final int mRuleType;
    private final List<RuleItem> mItems = new ArrayList<>();
    private LinearLayout mRows;

    public RuleWidget(Json.Dict desc) {
        super(LOG, desc);
        final Integer ruleType = Types.toInt(desc.get(Attributes.RULE_TYPE));
        // A missing rule type falls back to 0.
        mRuleType = ruleType == null ? 0 : ruleType;
    }

    @Override
    public void load(Storage storage) {
        super.load(storage);
        mItems.clear();
        // For example, "c3=abc;a1" gives the condition parsed from "3" with parameter abc, then
        // the action parsed from "1" with no parameter. An empty value splits into one empty
        // string, which matches neither prefix and is dropped, as is any item that fromString does
        // not resolve.
        for (String item : Types.toString(getValue(), "").split(";")) {
            // The limit of 2 keeps any further '=' as part of the parameter.
            final String[] parts = item.split("=", 2);
            final RuleItem rule = item.startsWith("c") ? RuleCondition.Companion.fromString(parts[0].substring(1))
                    : item.startsWith("a") ? RuleAction.Companion.fromString(parts[0].substring(1)) : null;
            if (rule != null) {
                rule.setParam(parts.length > 1 ? parts[1] : null);
                mItems.add(rule);
            }
        }
        // Rows are rebuilt here only once the view exists; createView shows the loaded items
        // itself.
        if (mRows != null) {
            showItems();
        }
    }

    @Override
    protected View createView(Activity activity) {
        final LinearLayout layout = createParentLayout(activity);
        final View title = createTitleView(activity);
        if (title != null) {
            layout.addView(title);
        }
        mRows = new LinearLayout(activity);
        mRows.setOrientation(LinearLayout.VERTICAL);
        layout.addView(mRows);
        showItems();
        // Both add buttons are disabled for a read-only widget, like the parameter inputs.
        for (int type : new int[]{RuleSelectionDialog.CONDITION, RuleSelectionDialog.ACTION}) {
            final Button button = ViewUtil.API.createButton(activity, R.attr.settingsPermissionButtonStyle);
            button.setText(type == RuleSelectionDialog.CONDITION ? R.string.add_condition : R.string.add_action);
            button.setEnabled(!mReadOnly);
            button.setOnClickListener(v -> pick(activity, type));
            layout.addView(button);
        }
        return layout;
    }

    private void pick(Activity activity, int type) {
        // Only the item types available for this rule type, given the items already chosen, are
        // offered, as a list of type ids.
        final ArrayList<Integer> offered = new ArrayList<>();
        for (RuleItem item : type == RuleSelectionDialog.CONDITION ? RuleCondition.Companion.getAllConditions()
                : RuleAction.Companion.getAllActions()) {
            if (item.isAvailable(mRuleType, mItems)) {
                offered.add(item.getType());
            }
        }
        final Bundle args = new Bundle();
        args.putInt(RuleSelectionDialog.TYPE_EXTRA, type);
        args.putIntegerArrayList(RuleSelectionDialog.ITEMS_EXTRA, offered);
        final RuleSelectionDialog dialog = new RuleSelectionDialog();
        dialog.setArguments(args);
        ((cz.dorvezo.forms.activity.Activity) activity).setRulePicker(this);
        dialog.show(activity.getSupportFragmentManager(), "rule");
    }

    @Override
    public void onRuleSelected(@NonNull RuleItem ruleItem) {
        // Each pick is appended, so an item type can appear more than once whenever isAvailable
        // still offers it.
        mItems.add(ruleItem);
        showItems();
        valueChanged(value());
    }

    private String value() {
        final StringBuilder value = new StringBuilder();
        for (RuleItem item : mItems) {
            // For example, a condition of type 2 with parameter x followed by an action of type 5
            // without one gives "c2=x;a5". Any item that is not a RuleCondition is written as an
            // action.
            value.append(value.length() == 0 ? "" : ";").append(item instanceof RuleCondition ? 'c' : 'a').append(item.getType())
                    .append(item.getParam() == null ? "" : "=" + item.getParam().getValue());
        }
        return value.toString();
    }

    private void showItems() {
        // Rebuilds every row from mItems, so it may run only after mRows has been created.
        mRows.removeAllViews();
        for (RuleItem item : mItems) {
            final TextView title = new TextView(mRows.getContext());
            title.setText(item.getTitle());
            mRows.addView(title);
            if (item.getParam() == null) {
                continue;
            }
            final EditText param = new EditText(mRows.getContext());
            param.setHint(item.getParam().getHint());
            param.setText(item.getParam().getValue());
            if (item.getParam().getInputType() != null) {
                param.setInputType(item.getParam().getInputType());
            }
            param.setEnabled(!mReadOnly);
            // The watcher is added after setText, so filling in the stored parameter does not
            // count as a user change.
            param.addTextChangedListener(new TextWatcher() {
                @Override
                public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                }

                @Override
                public void onTextChanged(CharSequence s, int start, int before, int count) {
                }

                @Override
                public void afterTextChanged(Editable s) {
                    // Each keystroke updates the item's parameter and rewrites the whole value,
                    // marking the widget changed.
                    item.setParam(s.toString());
                    valueChanged(value());
                }
            });
            mRows.addView(param);
        }
    }
}
