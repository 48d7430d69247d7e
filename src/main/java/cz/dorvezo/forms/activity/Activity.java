package cz.dorvezo.forms.activity;

import android.content.Intent;

import androidx.annotation.Nullable;

import cz.dorvezo.forms.widget.Form;

import java.util.ArrayList;
import java.util.List;

/**
 * Base of the activities showing forms. The forms whose views are made in it register themselves; they are
 * refreshed when the activity comes back (e.g. from the system settings) and get the activity results of
 * their widgets (a picked file).
 */
public class Activity extends cz.dorvezo.app.Activity {
    private final List<Form> mForms = new ArrayList<>();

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
