/*
 * Base of the wizard pages. A page says whether it should be shown, may hold the user back in
 * onAgree, and reports through a Listener that the wizard sets. A page with arguments builds a
 * centred vertical layout from them, adding the image, title and text each only when present.
 * Selection is a plain flag set by onSelected and onDeselected, and permission request codes come
 * from getHiveID.
 */
package cz.dorvezo.wizard.fragment;

import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.Nullable;

import cz.dorvezo.ali.AndroidUtil;
import cz.dorvezo.app.Fragment;
import cz.dorvezo.gui.R;
import cz.dorvezo.util.Units;

/**
 * A page of the welcome wizard. Without its own view it shows the arguments {@code title} (string
 * resource), {@code text} (string) and {@code image} (drawable resource).
 */
public abstract class WizardFragment extends Fragment {

    /**
     * Implemented by the wizard host. showClarificationDialog asks it to explain a refusal, and
     * onFragmentFlowFinished tells it the page is done.
     */
    public interface Listener {
        void showClarificationDialog(WizardFragment fragment, String text, boolean showSettings);

        void onFragmentFlowFinished(WizardFragment fragment);
    }

    /**
     * A plain field, so a recreated instance has null here until setListener is called again.
     */
    private Listener mListener;
    private boolean mSelected;

    public abstract boolean shouldBeShown();

    public abstract String getHiveID();

    /**
     * Returning false keeps the user on the page; the default lets the wizard move on at once.
     */
    public boolean onAgree() {
        return true;
    }

    public String getNextButtonText() {
        return AndroidUtil.getResources().getString(R.string.next);
    }

    public void setListener(Listener listener) {
        mListener = listener;
    }

    public Listener getListener() {
        return mListener;
    }

    public void onSelected() {
        mSelected = true;
    }

    public void onDeselected() {
        mSelected = false;
    }

    public boolean isSelected() {
        return mSelected;
    }

    /**
     * Keeps only the lower 16 bits of the id's hash, giving a code in 0..65535 even for negative
     * hashes. Example: a hash of 0x12345678 gives 0x5678. Two pages whose ids share those bits get
     * the same code.
     */
    protected int getRequestCode() {
        return getHiveID().hashCode() & 0xffff;
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        final Bundle args = getArguments();
        // Without arguments the page falls back to the base fragment's onCreateView.
        if (args == null) {
            return super.onCreateView(inflater, container, savedInstanceState);
        }
        final int padding = Units.dp(24);
        final LinearLayout layout = new LinearLayout(inflater.getContext());
        layout.setOrientation(LinearLayout.VERTICAL);
        layout.setGravity(Gravity.CENTER_HORIZONTAL);
        layout.setPadding(padding, padding, padding, padding);
        // A missing key reads as 0, as does a resource id of 0, and either skips the image; the
        // title follows the same rule.
        if (args.getInt("image") != 0) {
            final ImageView image = new ImageView(inflater.getContext());
            image.setImageResource(args.getInt("image"));
            layout.addView(image, new LinearLayout.LayoutParams(Units.dp(96), Units.dp(96)));
        }
        if (args.getInt("title") != 0) {
            final TextView title = new TextView(inflater.getContext());
            title.setText(args.getInt("title"));
            title.setTextAppearance(android.R.style.TextAppearance_Large);
            title.setGravity(Gravity.CENTER);
            // 24 dp above the title and 12 dp below it.
            title.setPadding(0, padding, 0, padding / 2);
            layout.addView(title);
        }
        // Unlike the title and image, the text is a plain string, not a resource id.
        if (args.getString("text") != null) {
            final TextView text = new TextView(inflater.getContext());
            text.setText(args.getString("text"));
            text.setGravity(Gravity.CENTER);
            layout.addView(text);
        }
        return layout;
    }
}
