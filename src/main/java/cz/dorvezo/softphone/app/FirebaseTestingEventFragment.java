/*
 * Shows a title-less dialog for sending a Firebase testing event. onCreateView inflates the layout
 * and, depending on whether FirebaseTracking reports analytics as enabled, either wires the button
 * to raise the event or hides the enabled label and the button container.
 */
package cz.dorvezo.softphone.app;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;

import cz.dorvezo.gui.softphone.R;
import cz.dorvezo.softphone.firebase.FirebaseTracking;

public class FirebaseTestingEventFragment extends DialogFragment {

    /**
     * Each fragment instance creates its own tracker, which is used for both the enabled check and
     * the event.
     */
    private final FirebaseTracking firebaseTracking = new FirebaseTracking();

    Button mBtn;
    TextView mLabelEnabled;
    TextView mLabelDisabled;
    LinearLayout mContainer;

    public static FirebaseTestingEventFragment newInstance() {
        FirebaseTestingEventFragment fragment = new FirebaseTestingEventFragment();
        // The arguments bundle is empty; the fragment reads no arguments.
        Bundle args = new Bundle();
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.firebase_testing_event_fragment, container, false);
        // The no-title feature is requested here, before the dialog window is shown, because
        // window features must be requested before content is added.
        getDialog().getWindow().requestFeature(Window.FEATURE_NO_TITLE);
        mBtn = view.findViewById(R.id.firebase_testing_event_btn);
        mLabelEnabled = view.findViewById(R.id.firebase_testing_event_enabled_lbl);
        mLabelDisabled = view.findViewById(R.id.firebase_testing_event_disabled_lbl);
        mContainer = view.findViewById(R.id.firebase_testing_event_container);

        // The enabled state is read once, when the view is created, and is not rechecked while the
        // dialog is open.
        if (firebaseTracking.isFirebaseEnabled()) {
            analyticsEnabled();
        } else {
            analyticsDisabled();
        }
        return view;
    }

    private void analyticsEnabled() {
        // Only in the enabled state does the button get a click listener; the disabled label is
        // hidden.
        mBtn.setOnClickListener(v -> raiseEvent());
        mLabelDisabled.setVisibility(View.GONE);
    }

    private void analyticsDisabled() {
        mLabelEnabled.setVisibility(View.GONE);
        // In the disabled state the container is hidden, so the unwired button is not shown.
        mContainer.setVisibility(View.GONE);
    }


    private void raiseEvent() {
        firebaseTracking.raiseTestingEvent();
    }
}
