/*
 * Shows two badges, one for do-not-disturb and one for auto-answer, each visible only when its
 * feature is on for some account. A badge is fully opaque when that account is the one being
 * checked and half opaque when the feature belongs to a different account. Both public entry
 * points find which account has each feature and pass it through checkDnd and checkAutoAnswer to
 * adjustView, which sets visibility and background alpha.
 */
package cz.dorvezo.softphone.widget;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import cz.dorvezo.gui.softphone.R;
import cz.dorvezo.libsoftphone.Instance;
import cz.dorvezo.util.AccountUtil;

public class DndAutoView extends LinearLayout {

    /**
     * Alpha values on the 0–255 scale used by Drawable.setAlpha, so 128 is about half transparent.
     */
    private static final int HALF_OPAQUE_BG = 128;
    private static final int FULL_OPAQUE_BG = 255;

    private final TextView mDndView;
    private final TextView mAutoView;

    public DndAutoView(Context context, AttributeSet attrs) {
        super(context, attrs);

        final LayoutInflater inflater = LayoutInflater.from(context);
        inflater.inflate(R.layout.dnd_auto_view, this);

        mDndView = findViewById(R.id.txt_dnd);
        mAutoView = findViewById(R.id.txt_auto);
    }

    /**
     * Checks against the default account, while the accounts holding DND or auto-answer come from
     * AccountUtil, so a badge can show at half opacity when the feature is on for another account.
     * With no default account it returns early and leaves both badges as they were.
     */
    public void checkForDndAndAuto() {
        final String defaultAccount = Instance.Registration.getDefaultAccountId();

        if (TextUtils.isEmpty(defaultAccount)) {
            return;
        }

        final String DndActiveForAccountId = AccountUtil.getDndActiveAccount();
        final String AutoAnswerForAccountId = AccountUtil.getAutoAnswerEnabledAccount();

        checkDnd(defaultAccount, DndActiveForAccountId);
        checkAutoAnswer(defaultAccount, AutoAnswerForAccountId);
    }

    public void checkForDndAndAuto(final String accountId) {
        if (TextUtils.isEmpty(accountId)) {
            return;
        }

        // Only the given account is tested, so each value is that account id or null; a badge here
        // is either hidden or fully opaque, never half.
        final String DndActiveForAccountId = AccountUtil.isDndActive(accountId) ? accountId : null;
        final String AutoAnswerForAccountId = AccountUtil.isAutoAnswerEnabled(accountId) ? accountId : null;

        checkDnd(accountId, DndActiveForAccountId);
        checkAutoAnswer(accountId, AutoAnswerForAccountId);
    }

    private void checkDnd(String accountId, String DndActiveForAccountId) {
        adjustView(mDndView, accountId, DndActiveForAccountId);
    }

    private void checkAutoAnswer(String accountId, String autoAnswerForAccountId) {
        adjustView(mAutoView, accountId, autoAnswerForAccountId);
    }

    /**
     * Example: accountId "a" with usedForAccountId "b" gives a visible view at alpha 128, while a
     * null or empty usedForAccountId hides the view with GONE. accountId must be non-null whenever
     * usedForAccountId is non-empty, which both callers ensure.
     */
    private void adjustView(View view, String accountId, final String usedForAccountId) {
        if (!TextUtils.isEmpty(usedForAccountId)) {
            view.setVisibility(VISIBLE);

            final boolean isEqualAccount = accountId.equals(usedForAccountId);
            adjustViewBg(view, isEqualAccount);
        } else {
            view.setVisibility(GONE);
        }
    }

    private void adjustViewBg(View view, boolean isEqualAccount) {
        final Drawable drawable = view.getBackground();
        if (drawable != null) {
            // mutate() gives this view its own drawable state, so the alpha change does not spread
            // to other views that load the same background resource.
            drawable.mutate().setAlpha(isEqualAccount ? FULL_OPAQUE_BG : HALF_OPAQUE_BG);
            view.setBackground(drawable);
        }
    }

}
