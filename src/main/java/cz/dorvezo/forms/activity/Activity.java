package cz.dorvezo.forms.activity;

import android.content.Intent;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import cz.dorvezo.data.nrewrite.RuleItem;
import cz.dorvezo.forms.widget.Form;

import java.util.ArrayList;
import java.util.List;

/**
 * Base of the activities showing forms. The forms whose views are made in it register themselves; they are
 * refreshed when the activity comes back (e.g. from the system settings) and get the activity results of
 * their widgets (a picked file, a rule item picked in a {@link RuleSelectionDialog}).
 */
public class Activity extends cz.dorvezo.app.Activity implements RuleSelectionDialog.DialogInterface {
    private final List<Form> mForms = new ArrayList<>();
    private RuleSelectionDialog.DialogInterface mRulePicker;

    public void setRulePicker(RuleSelectionDialog.DialogInterface picker) {
        mRulePicker = picker;
    }

    @Override
    public void onRuleSelected(@NonNull RuleItem ruleItem) {
        if (mRulePicker != null) {
            mRulePicker.onRuleSelected(ruleItem);
        }
    }

    public void addForm(Form form) {
        if (!mForms.contains(form)) {
            mForms.add(form);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        for (Form form : mForms) {
            form.refreshWidget();
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, @Nullable Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        for (Form form : mForms) {
            form.onActivityResult(requestCode, resultCode, data);
        }
    }
}
