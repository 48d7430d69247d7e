/*
 * Builds the recipient bar for composing a message. Typed text is split on ", " into addresses.
 * Each address is resolved to a canonical form and shown as a bubble inside an address layout,
 * while a contact list below filters as the user types. Two lists, canonical (observable) and
 * human-readable, stay index-aligned with the bubbles. The layout's first child is not a bubble,
 * so the bubble for list index i sits at child i + 1. Deleting by key or button is a counted
 * multi-press sequence that highlights, then focuses, then removes the last bubble. Listeners hear
 * about back clicks and recipient changes.
 */
package cz.dorvezo.softphone.message.mvxview;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.PopupMenu;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.annotation.IdRes;
import androidx.appcompat.app.AlertDialog;
import androidx.lifecycle.Lifecycle;

import cz.dorvezo.ali.AndroidUtil;
import cz.dorvezo.ali.Log;
import cz.dorvezo.app.Activity;
import cz.dorvezo.common.viewmvx.BaseObservableViewMvx;
import cz.dorvezo.contact.Contact;
import cz.dorvezo.contact.ContactFilter;
import cz.dorvezo.contact.ContactFilterHelper;
import cz.dorvezo.gui.softphone.R;
import cz.dorvezo.imageloader.ImageLoader;
import cz.dorvezo.libsoftphone.contacts.ContactId;
import cz.dorvezo.libsoftphone.data.ResolvedPeerAddress;
import cz.dorvezo.libsoftphone.event.StreamParty;
import cz.dorvezo.libsoftphone.internal.util.TextChangedListener;
import cz.dorvezo.softphone.contact.ContactAdapter;
import cz.dorvezo.softphone.contact.ContactListView;
import cz.dorvezo.softphone.contact.ContactLoader;
import cz.dorvezo.softphone.contact.PhoneNumberAdapter;
import cz.dorvezo.softphone.graphics.drawable.AvatarDrawable;
import cz.dorvezo.softphone.graphics.drawable.DrawableUtil;
import cz.dorvezo.softphone.message.AddressEditText;
import cz.dorvezo.softphone.message.AddressLayout;
import cz.dorvezo.softphone.util.Utils;
import cz.dorvezo.softphone.widget.FloatActionButton;
import cz.dorvezo.softphone.widget.ImageButton;
import cz.dorvezo.util.InternalLiveData;
import cz.dorvezo.util.Units;
import cz.dorvezo.util.ViewUtil;

import java.util.ArrayList;
import java.util.List;

public class AddressViewMvxImpl extends BaseObservableViewMvx<AddressViewMvx.Listener> implements AddressViewMvx, ContactAdapter.OnContactClicked {

    /**
     * Serves two jobs: typing it ends an address in the input, and getRecipients joins display
     * names with it.
     */
    public static final String RECIPIENT_SEPARATE_SHOW = ", ";
    private static final Log LOG = new Log(AddressViewMvxImpl.class);
    /**
     * Maximum number of contacts requested from the loader per search.
     */
    private static final int SEARCH_LIMIT = 50;
    /**
     * Height cap for the scroll view around the bubbles; once the bubbles grow taller than this
     * they scroll inside it.
     */
    private static final int MAX_ADDRESS_VIEW_HEIGHT = Units.dp(140);

    private final View mAddressContainerView;
    private final TextView mContactFilter;
    private final ContactAdapter mAdapter;
    private final LayoutInflater mInflater;

    private final ImageButton mBackButton;
    private final FloatActionButton mDeleteButton;

    private final ImageLoader mImageLoader;
    /**
     * Canonical addresses in bubble order, kept aligned by index with mListHumanReadable and with
     * layout children at index + 1.
     */
    private final InternalLiveData<List<String>> mListCanonical;
    private final List<String> mListHumanReadable;
    private final InputMethodManager mInputMethodManager;
    private final int mColor;
    private final ContactLoader mContactLoader;

    /**
     * The pending debounced search; each text change cancels it and may replace it.
     */
    private Runnable mSearchRunnable;

    private ContactListView mContactList;
    private AddressEditText mAddressInput;
    private TextView mRecipientsView;

    private ScrollView mScrollView;
    /**
     * Height last applied to the scroll view, so layout is only requested again when the choice
     * changes.
     */
    private int mLastAddressViewHeight;

    /**
     * Counts handled delete presses while the input is empty; removing a bubble resets it to 0.
     */
    private int mDelCount;
    private AddressLayout mAddressLayout;

    public AddressViewMvxImpl(
            Context context,
            Lifecycle lifecycle,
            ViewGroup root,
            ContactLoader contactLoader,
            ImageLoader imageLoader
    ) {
        mInflater = LayoutInflater.from(context);
        // Passing root makes the inflated layout attach to it, so the root view is the container
        // itself.
        setRootView(mInflater.inflate(R.layout.address_layout, root));
        mContactLoader = contactLoader;

        mAdapter = new ContactAdapter(context, lifecycle, imageLoader, mContactLoader);
        mAdapter.setShowActions(false);
        mAdapter.setOnContactClicked(this);
        mImageLoader = imageLoader;
        // Whenever the loader reports results, the adapter redraws the contact list.
        mContactLoader.setListener(mAdapter::notifyDataSetChanged);
        mListCanonical = new InternalLiveData<>(new ArrayList<>());
        mListHumanReadable = new ArrayList<>();
        mInputMethodManager = (InputMethodManager) (context.getSystemService(Context.INPUT_METHOD_SERVICE));

        mBackButton = findViewById(R.id.back_btn);
        mDeleteButton = findViewById(R.id.delete_btn);

        mAddressInput = findViewById(R.id.address_input);
        mAddressContainerView = findViewById(R.id.address_container);
        mAddressLayout = findViewById(R.id.addressbar);
        mContactList = findViewById(R.id.contactListView);
        mRecipientsView = findViewById(R.id.address_text);
        mContactFilter = findViewById(R.id.button_contact_filter);
        mScrollView = findViewById(R.id.addressbar_scrollview);
        mContactList.setAdapter(mAdapter);

        mColor = getColor(R.color.address_bubble_bg);
        final int colorPressed = getColor(R.color.call_action_button_pressed_bg);
        mBackButton.setBackgroundRippleColor(colorPressed, 1);
        mBackButton.setIconDrawable(DrawableUtil.getRtlMirroredDrawable(getDrawable((R.drawable.ic_arrow_back_24dp))));
        mDeleteButton.setBackgroundRippleColor(colorPressed, 1);
        mDeleteButton.setIconDrawable(getDrawable(R.drawable.ic_close_24dp));
        mBackButton.setOnClickListener(mBackClickListener);
        mDeleteButton.setOnClickListener(mDeleteKeyClickListener);
        mRecipientsView.setOnClickListener(v -> showRecipientsInBubble());

        // Below the cap the scroll view wraps its content; from the cap on it is pinned to it. For
        // example, a 200dp address layout gets a 140dp scroll view.
        mScrollView.getViewTreeObserver().addOnGlobalLayoutListener(() -> {
            int addressViewLayoutHeight = mAddressLayout.getHeight();
            int addressViewHeight = addressViewLayoutHeight < (MAX_ADDRESS_VIEW_HEIGHT)
                    ? ViewGroup.LayoutParams.WRAP_CONTENT
                    : MAX_ADDRESS_VIEW_HEIGHT;
            // Skipping unchanged heights avoids requesting a new layout from inside every global
            // layout pass.
            if (mLastAddressViewHeight != addressViewHeight) {
                mScrollView.getLayoutParams().height = addressViewHeight;
                mScrollView.requestLayout();
            }
            mLastAddressViewHeight = addressViewHeight;
        });

        mAddressInput.setOnClickListener(v -> {
            showContactList(true);
        });
        mAddressInput.setOnFocusChangeListener((v, hasFocus) -> {
            // On focus loss, leftover text is committed: "a, b" splits into "a" and "b", each is
            // added, and then the box is cleared.
            if (!hasFocus) {
                String text = mAddressInput.getText().toString();
                if (!TextUtils.isEmpty(text)) {
                    String[] splits = text.split(RECIPIENT_SEPARATE_SHOW);
                    for (String number : splits) {
                        addNumberToRecipientsList(number);
                    }
                    mAddressInput.setText("");
                }
            } else {
                // Showing the keyboard is posted so the request runs after the focus change has
                // been handled.
                mAddressInput.post(() -> {
                    mInputMethodManager.showSoftInput(mAddressInput, InputMethodManager.SHOW_IMPLICIT);
                });
            }
        });

        mAddressInput.requestFocus();
        // The delete key from the soft keyboard drives the bubble deletion sequence; its return
        // value is ignored here.
        mAddressInput.setOnSoftKeyListener(event -> {
            if (KeyEvent.ACTION_DOWN == event.getAction() && event.getKeyCode() == KeyEvent.KEYCODE_DEL) {
                handleDelKey();
            }
        });
        mAddressInput.addTextChangedListener(new TextChangedListener() {
            String previousQuery = "";

            @Override
            public void onChanged(String query) {
                // A query equal to the previous one changes nothing and returns early.
                if (query.equals(previousQuery)) {
                    return;
                }
                // Cancelling first means only the last query typed within 200 ms actually
                // searches.
                AndroidUtil.handler.removeCallbacks(mSearchRunnable);
                if (!TextUtils.isEmpty(query)) {
                    showContactList(true);
                }

                // Typing the separator commits everything before its last occurrence as one
                // address. For "bob, " idx is 3, so "bob" is added and the box is cleared.
                final int idx = query.lastIndexOf(RECIPIENT_SEPARATE_SHOW);
                if (idx == -1) {
                    // Without a separator, the search is debounced by 200 ms.
                    mSearchRunnable = () -> mContactLoader.searchContacts(query, SEARCH_LIMIT);
                    AndroidUtil.handler.postDelayed(mSearchRunnable, 200);
                } else {
                    String address = query.substring(0, idx);
                    if (!TextUtils.isEmpty(address)) {
                        addNumberToRecipientsList(address);
                    }
                    // Clear the text box.
                    mAddressInput.setText("");
                }
                previousQuery = query;
                mAddressInput.requestLayout();
            }
        });
        RelativeLayout.LayoutParams containerParams = (RelativeLayout.LayoutParams) mAddressContainerView.getLayoutParams();

        // The source filter button appears only with several contact sources; the container then
        // sits below it, otherwise beside the back button, which is centred vertically.
        ContactFilter currentContactFilter = ContactFilterHelper.getCurrentContactFilter();
        if (ContactFilterHelper.isMultipleContactSources()) {
            mContactFilter.setVisibility(View.VISIBLE);
            mContactFilter.setText(currentContactFilter.getLabel());
            containerParams.addRule(RelativeLayout.BELOW, R.id.button_contact_filter);
            mContactFilter.setOnClickListener(view -> {
                // The source count is checked again at click time, so no menu opens if only one
                // source remains.
                if (!ContactFilterHelper.isMultipleContactSources()) {
                    return;
                }
                PopupMenu menu = new PopupMenu(getContext(), view);
                ContactFilterHelper.populateMenu(menu.getMenu());
                ViewUtil.API.applyFontToMenu(menu.getMenu(), true);
                menu.setOnMenuItemClickListener(menuItem -> {
                    // A new filter searches the current text at once, without the debounce.
                    mContactLoader.setGuiFilter(ContactFilterHelper.filterFromMenuItemId(menuItem.getItemId()));
                    String query = mAddressInput.getText().toString();
                    if (!TextUtils.isEmpty(query)) {
                        mContactLoader.searchContacts(query, SEARCH_LIMIT);
                    }
                    mContactFilter.setText(menuItem.toString());
                    return true;
                });
                menu.show();
            });
        } else {
            RelativeLayout.LayoutParams menuButtonParams = (RelativeLayout.LayoutParams) mBackButton.getLayoutParams();
            menuButtonParams.addRule(RelativeLayout.CENTER_VERTICAL);
            mBackButton.setLayoutParams(menuButtonParams);
            containerParams.addRule(RelativeLayout.END_OF, R.id.back_btn);
            mContactFilter.setVisibility(View.GONE);
        }
        mAddressContainerView.setLayoutParams(containerParams);
    }

    /**
     * Creates one recipient bubble. Its tag holds the canonical address, which the delete button
     * reads back. The avatar loads asynchronously into the image view. A delete key press is
     * consumed whether or not the bubble has focus, but it removes the bubble only when focused.
     */
    private View createRecipientsBubble(StreamParty streamParty, String recipient, String address, int id) {
        View bubbleView = mInflater.inflate(R.layout.address_bubble, null);

        TextView nameView = bubbleView.findViewById(R.id.name_view);
        final ImageView imageView = bubbleView.findViewById(R.id.photo_view);
        bubbleView.setBackground(DrawableUtil.getRoundRect(mColor, Units.dp(15)));

        mImageLoader.loadStreamPartyAvatar(streamParty, false, (bitmap -> {
            Drawable drawable = AvatarDrawable.getDrawableFromBitmap(bitmap, recipient, address);
            imageView.setImageDrawable(drawable);
        }));
        nameView.setText(recipient);

        bubbleView.setTag(address);

        bubbleView.setOnKeyListener((view, keyCode, keyEvent) -> {
            if (KeyEvent.ACTION_DOWN == keyEvent.getAction() && keyCode == KeyEvent.KEYCODE_DEL) {
                if (view.isFocused()) {
                    removeRecipientView(view, address);
                }
                return true;
            }
            return false;
        });

        bubbleView.setClickable(true);

        return bubbleView;
    }

    /**
     * Swaps the collapsed recipients text for the editable bubble layout and the contact list.
     */
    private void showRecipientsInBubble() {
        // Show recipients.
        mAddressLayout.setVisibility(View.VISIBLE);
        mAddressInput.requestFocus();
        mRecipientsView.setVisibility(View.GONE);
        mContactList.setVisibility(View.VISIBLE);
    }

    private String getInputAddress() {
        return mAddressInput.getText().toString().trim();
    }

    @Override
    public void addNumberToRecipientsList(String sNumber) {
        // Stripping the trimmed text decides emptiness; input that strips to nothing is ignored.
        String sNumberTrimmed = sNumber.trim();

        String sNumberStrip = Utils.stripNumber(sNumberTrimmed, sNumberTrimmed);
        if (TextUtils.isEmpty(sNumberStrip)) {
            return;
        }

        StreamParty streamParty = new StreamParty();
        // The transport URI is set from the untrimmed text, and a matched display name, when
        // found, becomes the bubble label.
        streamParty.setCurrentTransportUri(sNumber);
        streamParty.match(null);
        if (!TextUtils.isEmpty(streamParty.displayName)) {
            sNumber = streamParty.displayName;
        }

        // The resolved address is closed by try-with-resources after the canonical and
        // human-readable forms are read.
        try (ResolvedPeerAddress resolvedPeerAddress = new ResolvedPeerAddress(sNumberStrip)) {
            final String thisPeerCanonical = resolvedPeerAddress.get();
            // An address already present is removed rather than added again, so adding it twice
            // toggles it off.
            if (mListCanonical.getValue().contains(thisPeerCanonical)) {
                int idx = -1;
                for (int i = 0; i < mListCanonical.getValue().size(); i++) {
                    if (mListCanonical.getValue().get(i).equals(thisPeerCanonical)) {
                        idx = i;
                        break;
                    }
                }
                removeChild(idx, thisPeerCanonical);
                return;
            }
            // With no label, the resolved human-readable form is shown instead.
            if (TextUtils.isEmpty(sNumber)) {
                sNumber = resolvedPeerAddress.getHumanReadable();
            }
            mAddressLayout.addView(createRecipientsBubble(streamParty, sNumber, thisPeerCanonical, streamParty.hashCode()));

            ContactId contactId = streamParty.contactId;
            // More than one child means at least one bubble exists, so the "to" hint is hidden.
            if (mAddressLayout.getChildCount() > 1) {
                mAddressInput.setHint("");
            }
            // Both lists are appended together, keeping them aligned with the new last bubble.
            mListCanonical.updateValue(list -> list.add(thisPeerCanonical));
            mListHumanReadable.add(sNumber);
            for (AddressViewMvx.Listener l : getListeners()) {
                l.onRecipientViewsChanged();
            }
        }
    }

    /**
     * idx is a list index; the matching bubble is child idx + 1 because child 0 is not a bubble.
     * Once only that first child remains, the "to" hint returns.
     */
    private void removeChild(int idx, String thisPeerCanonical) {
        mListCanonical.updateValue((list) -> list.remove(idx));
        mListHumanReadable.remove(idx);
        mAddressLayout.removeView(mAddressLayout.getChildAt(idx + 1));
        if (mAddressLayout.getChildCount() == 1) {
            mAddressInput.setHint(getString(R.string.lbl_to));
        }
    }

    /**
     * Returns false when the input has text, so the character deletes normally, and also when no
     * bubble exists. With mDelCount 0, the last bubble is recoloured. With mDelCount 1, or when it
     * already has focus, it is focused, so a further delete key reaches its own listener and
     * removes it.
     */
    private boolean handleDelKey() {
        View last = mAddressLayout.getChildAt(mAddressLayout.getChildCount() - 1);

        if (!TextUtils.isEmpty(getInputAddress())) {
            return false;
        }
        if (mAddressLayout.getChildCount() > 1) {
            if (mDelCount == 1 || last.hasFocus()) {
                last.requestFocus();
            } else {
                last.setBackground(
                        DrawableUtil.getRoundRect(getColor(R.color.address_bubble_del_bg),
                                Units.dp(15)));
            }
            mDelCount++;
            return true;
        }
        return false;
    }

    /**
     * Appends every name plus the separator and then cuts the trailing one. ["A", "B"] gives "A,
     * B, " and then "A, B"; an empty list gives "".
     */
    private String getRecipients() {
        final StringBuilder builder = new StringBuilder();
        for (String number : mListHumanReadable) {
            builder.append(number);
            builder.append(RECIPIENT_SEPARATE_SHOW);
        }
        if (builder.length() > RECIPIENT_SEPARATE_SHOW.length()) {
            builder.delete(builder.length() - RECIPIENT_SEPARATE_SHOW.length(), builder.length());
        }
        return builder.toString();
    }

    @Override
    public InternalLiveData<List<String>> getRecipientsList() {
        return mListCanonical;
    }

    /**
     * Replaces only the canonical list; the human-readable list and the bubbles are left as they
     * are.
     */
    public void setRecipientsList(List<String> recipients) {
        mListCanonical.setValue(recipients);
    }

    public void setNextFocusDown(@IdRes int nextFocusDown) {
        mAddressInput.setNextFocusDownId(nextFocusDown);
    }

    @Override
    public void onContactClicked(Contact contact, ContactAdapter.ClickType actionId) {
        // A contact with no phones is ignored; one phone is added at once, while several open a
        // chooser.
        if (contact.getPhones() == null || contact.getPhones().isEmpty()) {
            return;
        }
        if (contact.getPhones().size() > 1) {
            displayContactListDialog(contact);
        } else {
            addNumberToRecipientsList(contact.getPhones().get(0).uri);
            // Clearing and refocusing the input readies it for the next recipient.
            mAddressInput.setText("");
            mAddressInput.requestFocus();
        }
    }

    private void displayContactListDialog(Contact contact) {
        Context ctx = getContext();
        // The dialog needs an Activity context; any other context only logs a warning.
        if (!(ctx instanceof Activity)) {
            LOG.warning("Don't have activity context!");
            return;
        }
        Activity activity = (Activity) ctx;
        AlertDialog.Builder builder = new AlertDialog.Builder(activity);
        View dialog_view = mInflater.inflate(R.layout.contact_select, null);
        builder.setView(dialog_view);
        ListView phoneList = dialog_view.findViewById(R.id.phone_list);
        TextView nameView = dialog_view.findViewById(R.id.contact_name);
        nameView.setText(contact.getDisplayName());
        PhoneNumberAdapter mAdapter = new PhoneNumberAdapter(activity, contact);
        phoneList.setAdapter(mAdapter);
        AlertDialog dialog = builder.create();
        // The clicked row position indexes contact.getPhones() directly, and the dialog closes
        // after the add.
        phoneList.setOnItemClickListener((adapterView, view, i, l) -> {
            addNumberToRecipientsList(contact.getPhones().get(i).uri);
            mAddressInput.setText("");
            mAddressInput.requestFocus();
            dialog.dismiss();
        });

        ViewUtil.setDialogShowListener(dialog);
        dialog.show();
    }

    /**
     * Back clicks are only forwarded to the listeners.
     */
    View.OnClickListener mBackClickListener = (View v) -> {
        for (AddressViewMvx.Listener listener : getListeners()) {
            listener.onBackClick();
        }
    };

    View.OnClickListener mDeleteKeyClickListener = (View v) -> {
        // When handleDelKey declines (text present or no bubbles), the button clears the text
        // instead.
        if (!handleDelKey()) {
            mAddressInput.setText("");
            return;
        }
        // The first press takes the count from 0 to 1 and only highlights. The second press
        // focuses, takes the count to 2, and removes the last bubble by its tag.
        if (mDelCount > 1) {
            View last = mAddressLayout.getChildAt(mAddressLayout.getChildCount() - 1);
            removeRecipientView(last, (String) last.getTag());
        }
    };

    /**
     * The bubble's child position minus one gives its list index. The counter is reset so the next
     * deletion starts with a highlight again.
     */
    private void removeRecipientView(View bubbleView, String address) {
        int index = mAddressLayout.indexOfChild(bubbleView);
        removeChild(index - 1, address);
        mDelCount = 0;
        for (AddressViewMvx.Listener l : getListeners()) {
            l.onRecipientViewsChanged();
        }
    }

    @Override
    public void showContactList(boolean show) {
        // Guards against the contact list view being absent.
        if (mContactList != null) {
            mContactList.setVisibility(show ? View.VISIBLE : View.GONE);
        }
    }

    public void onDestroy() {
    }
}
