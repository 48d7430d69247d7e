/*
 * Base activity for contact or quick-dial detail screens. A toolbar sits above a RecyclerView
 * whose adapter carries a header with the contact's photo and name. Subclasses supply a
 * DetailInfo, which starts loading an avatar bitmap, and the adapter. onDetailInfoUpdated reloads
 * the info and rebuilds the menu and header. When the bitmap arrives, the loader callback swaps
 * the header image between a circular avatar with black text and a rectangular photo with white
 * text.
 */
package cz.dorvezo.softphone.app;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;

import cz.dorvezo.ali.AndroidUtil;
import cz.dorvezo.ali.Log;
import cz.dorvezo.contact.Contact;
import cz.dorvezo.contact.ContactFilterHelper;
import cz.dorvezo.gui.softphone.R;
import cz.dorvezo.imageloader.ImageLoader;
import cz.dorvezo.libsoftphone.data.DialActionSet;
import cz.dorvezo.softphone.graphics.drawable.AvatarDrawable;
import cz.dorvezo.softphone.graphics.drawable.DrawableUtil;
import cz.dorvezo.softphone.quickdial.QuickDialItem;
import cz.dorvezo.softphone.util.Utils;
import cz.dorvezo.theme.Theme;
import cz.dorvezo.util.ToastUtil;
import cz.dorvezo.util.Units;
import cz.dorvezo.util.ViewUtil;

/**
 * Extend this activity to show detailed information about a contact or a recent
 */
public abstract class DetailActivity<AdapterType extends DetailActivityAdapter<?>> extends SoftphoneActivity
    implements Toolbar.OnMenuItemClickListener {

    private static final Log LOG = new Log(DetailActivity.class);

    /**
     * Request codes for contact edit and insert screens; REQUEST_ADD is passed when starting the
     * insert intent from the menu.
     */
    public static final int REQUEST_EDIT = 1001;
    public static final int REQUEST_ADD = 1002;
    private static final int BACK_ICON = R.drawable.ic_arrow_back_24dp;

    /**
     * Toolbar menu item ids; onMenuItemClick handles only MENU_ADD.
     */
    public static final int MENU_EDIT = 0;
    public static final int MENU_DELETE = 1;
    public static final int MENU_ADD = 2;
    public static final int MENU_INVITE = 3;

    /**
     * Replaced on each onDetailInfoUpdated call with the result of loadDetailInfo.
     */
    private DetailInfo mDetailInfo;

    private LayoutInflater mInflater;

    private ImageLoader mImageLoader;
    private Toolbar mToolbar;
    private ImageView mContactImageViewCircle;
    private ImageView mContactImageViewRec;
    private View mContactInfoCont;
    private LinearLayout mHeaderView;
    /**
     * Created once by createAdapter and reused across info updates.
     */
    AdapterType mAdapter;
    private final View.OnClickListener mToolNavigationOnClickListener =
            view -> onBackPressed();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.detail_activity);

        mInflater = LayoutInflater.from(this);

        mToolbar = findViewById(R.id.toolbar);
        // The toolbar must be set before onDetailInfoUpdated, because initializeMenu reads its
        // menu.
        mToolbar.setOnMenuItemClickListener(this);
        setupNavigationIcon();

        // This step creates the adapter, so it must run before _setupList attaches the adapter to
        // the list.
        onDetailInfoUpdated();
        _setupList();
        invalidateOptionsMenu();
    }
    
    /**
     * Reloads the detail info and rebuilds the header. A null info or contact shows a toast and
     * finishes. The header layout is inflated once and kept, while the contact block inside it is
     * replaced on each call.
     */
    protected void onDetailInfoUpdated(){
        mDetailInfo = loadDetailInfo();

        if(mDetailInfo == null || mDetailInfo.getContact() == null){
            ToastUtil.longToast(R.string.contact_invalid);
            finish();
            return;
        }

        if(mHeaderView == null ) mHeaderView = (LinearLayout) LayoutInflater.from(this).inflate(R.layout.detail_activity_header, null, false);

        if (mContactInfoCont != null){
            // Removing the previous contact block keeps repeated updates from stacking several
            // blocks at index 0 of the header.
            mHeaderView.removeView(mContactInfoCont);
        }
        if (mAdapter == null) mAdapter = createAdapter();
        initializeMenu();
        initializeHeader(mHeaderView);
        mAdapter.setHeaderView(mHeaderView);
        notifyDataSetChanged();
    }

    protected void notifyDataSetChanged() {
        if (mAdapter != null)
            mAdapter.notifyDataSetChanged();
    }

    /** Create the list view adapter with the custom entries that should be shown. */
    protected abstract AdapterType createAdapter();

    protected abstract DetailInfo loadDetailInfo();

    /**
     * Called by the loader when the avatar bitmap is ready. It does nothing if the header has not
     * been built yet, in which case initializeHeader later reads the drawable through
     * getPhotoDrawable.
     */
    private void onContactImageLoaded(@Nullable Drawable photoDrawable) {
        if (mContactInfoCont == null) return;
        boolean isAvatar = photoDrawable instanceof AvatarDrawable;
        adjustImageViewVisibility(isAvatar, photoDrawable);
    }

    /**
     * Inflates a fresh contact block, fills in the name, inserts it as the first child of the
     * header, and shows the current photo drawable.
     */
    protected void initializeHeader(@NonNull final ViewGroup parent) {
        Drawable photoDrawable = mDetailInfo.getPhotoDrawable();
        boolean isAvatar = photoDrawable instanceof AvatarDrawable;

        mContactInfoCont = mInflater.inflate(R.layout.contact_detail_activity_header, null);
        mContactImageViewCircle = mContactInfoCont.findViewById(R.id.contact_avatar_circle);
        mContactImageViewRec = mContactInfoCont.findViewById(R.id.contact_avatar_rec);
        ((TextView)mContactInfoCont.findViewById(R.id.contact_name)).setText(getDetailInfo().getDisplayName());

        parent.addView(mContactInfoCont, 0);
        adjustImageViewVisibility(isAvatar,photoDrawable);
    }

    /**
     * AvatarDrawable goes to the circular view with black text; any other drawable, including
     * null, goes to the rectangular view with white text. The unused view is set to GONE.
     */
    private void adjustImageViewVisibility( boolean isAvatar, @Nullable Drawable photoDrawable){
        if(isAvatar){
            mContactImageViewCircle.setImageDrawable(photoDrawable);
            mContactImageViewCircle.setVisibility(View.VISIBLE);
            mContactImageViewRec.setVisibility(View.GONE);
            setTextColorRecursively(mContactInfoCont, Color.BLACK);
        }
        else{
            mContactImageViewRec.setImageDrawable(photoDrawable);
            mContactImageViewRec.setVisibility(View.VISIBLE);
            mContactImageViewCircle.setVisibility(View.GONE);
            setTextColorRecursively(mContactInfoCont,Color.WHITE);
        }
    }

    /**
     * Perform the {@link DialActionSet} for provided contact uri
     */
    protected void performCallAction(Contact.Entry contact, DialActionSet actionSet){
        // A null entry is logged as a failure and no call is made.
        if(contact == null){
            LOG.fail("Cannot perform action with null entry!");
            return;
        }
        // The call action is tagged with the source "detail_activity".
        Utils.performCallAction(contact.uri, actionSet, "detail_activity", null);
    }

    private void _setupList() {
        RecyclerView list = findViewById(R.id.info_listview);
        list.setLayoutManager(new LinearLayoutManager(getApplicationContext()));
        list.setAdapter(mAdapter);
        // Nested scrolling stays enabled so the list can scroll inside the layout's scrolling
        // parent.
        list.setNestedScrollingEnabled(true);
    }

    protected void setupNavigationIcon() {
        mToolbar.setNavigationIcon(BACK_ICON);
        mToolbar.setNavigationContentDescription(AndroidUtil.getResources().getString(R.string.close));
        mToolbar.setNavigationOnClickListener(mToolNavigationOnClickListener);
        Utils.setupTooltipForCloseIcon(mToolbar);
    }

    protected void initializeMenu() {
        // The menu is cleared on each update, so items do not accumulate across reloads.
        mToolbar.getMenu().clear();

        // The add-contact item appears only for a fake contact while the address book is enabled.
        if (mDetailInfo.getContact().isFake() && ContactFilterHelper.isAddressBookEnabled()) {
            MenuItem addItem = mToolbar.getMenu().add(Menu.NONE, MENU_ADD, Menu.NONE, "");
            Drawable addIcon = Theme.getDrawable("@contact_add");
            addItem.setIcon(addIcon);
            String addContact = getResources().getString(R.string.contact_add);
            addItem.setTitle(addContact);
            addItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM);

            ViewUtil.API.applyFontToMenu(mToolbar.getMenu(), false);
        }
    }

    @Override
    public boolean onMenuItemClick(MenuItem item) {
        switch (item.getItemId()) {
            case MENU_ADD:
                // The insert intent is pre-filled with the current display name.
                Intent intent = Utils.getIntentToInsertContact(mDetailInfo.getDisplayName());
                startActivityForResult(intent, REQUEST_ADD);
                return true;
        }
        // Returning false for other ids leaves those items unhandled here.
        return false;
    }

    /**
     * Walks the view tree depth-first and sets the color on every TextView. The view with id
     * contact_label also gets a 1 dp stroke in the same color.
     */
    public void setTextColorRecursively(View v, int color){
        if(v instanceof TextView){
            if (v.getId() == R.id.contact_label) {
                GradientDrawable background = (GradientDrawable)v.getBackground();
                // The background is copied from its constant state and mutated, so changing the
                // stroke does not alter other views that share the same drawable state.
                Drawable newBackground = background.getConstantState().newDrawable(AndroidUtil.getResources()).mutate();
                ((GradientDrawable) newBackground).setStroke(Units.dp(1.0f), color);
                v.setBackground(newBackground);
            }

            ((TextView)v).setTextColor(color);
        }
        else if(v instanceof ViewGroup){
            for(int i = 0; i < ((ViewGroup) v).getChildCount(); i++)
            setTextColorRecursively(((ViewGroup) v).getChildAt(i),color);
        }
    }

    protected Contact getContact() {
        return getDetailInfo().getContact();
    }

    @Override
    public void onBackPressed() {
        // finish is called after super, so the activity closes even if the default back handling
        // does not finish it.
        super.onBackPressed();
        finish();
    }

    public DetailInfo getDetailInfo() {
        return mDetailInfo;
    }

    public Toolbar getToolbar() {
        return mToolbar;
    }

    public AdapterType getAdapter() {
        return mAdapter;
    }

    public LayoutInflater getInflater() {
        return mInflater;
    }

    /**
     * An inner class with access to the activity: it holds the contact, starts the avatar load
     * through a Glide-backed ImageLoader bound to this activity, and keeps the adjusted drawable.
     */
    public abstract class DetailInfo implements ImageLoader.BitmapLoadListener{

        protected ImageLoader mImageLoader = new ImageLoader(Glide.with(DetailActivity.this));
        private Drawable mAdjustedDrawable;
        private final Contact mContact;

        public DetailInfo(final Contact contact) {
            mContact = contact;
        }

        public abstract boolean hasAvatar();
        public abstract String getDisplayName();

        /**
         * Starts loading the avatar bitmap in background.
         */
        public abstract void fetchAvatarBitmapInBackground();

        /**
         * The loaded drawable is used only when the subclass reports an avatar and loading has
         * produced one; otherwise the default avatar is returned.
         */
        public Drawable getPhotoDrawable() {
            if (hasAvatar() && mAdjustedDrawable != null) {
                return mAdjustedDrawable;
            } else {
                return getDefaultPhotoDrawable();
            }
        }

        /**
         * A null bitmap leaves the current drawable unchanged. A bitmap wider than the screen and
         * taller than the header avatar height becomes a plain BitmapDrawable and is shown
         * rectangular. For example, with a 1080 px screen, a 1200x900 bitmap stays rectangular
         * when 900 exceeds the avatar height, while a 200x200 bitmap becomes a circular
         * AvatarDrawable.
         */
        protected void adjustDrawable(Bitmap bitmap) {
            if (bitmap == null){
                return;
            }
            if(bitmap.getWidth() > AndroidUtil.getScreenWidth() && bitmap.getHeight() > AndroidUtil.getDimension(R.dimen.detail_activity_avatar_height)){
                mAdjustedDrawable = new BitmapDrawable(getResources(),bitmap);
            }
            else{
                mAdjustedDrawable = AvatarDrawable.getDrawableFromBitmap(bitmap);
            }
            onContactImageLoaded(mAdjustedDrawable);
        }

        private Drawable getDefaultPhotoDrawable() {
            // The contact is read from the activity's current mDetailInfo, not from this
            // instance's own field.
            return DrawableUtil.getDefaultAvatarForContact(mDetailInfo.getContact());
        }

        public Contact getContact() {
            return mContact;
        }
    }

    public class ContactDetailInfo extends DetailInfo {

        public ContactDetailInfo(@NonNull Contact contact) {
            super(contact);
            // Loading starts as soon as the object is built, so the callback may arrive before or
            // after the header exists.
            fetchAvatarBitmapInBackground();
        }

        @Override
        public boolean hasAvatar() {
            // An avatar is reported only when the contact has a large photo path.
            return getContact().getLargePhotoPath() != null;
        }

        @Override
        public String getDisplayName() {
            return getContact().getDisplayName();
        }

        @Override
        public void fetchAvatarBitmapInBackground() {
            // Without a contact id no load is started, and the default avatar remains.
            if(getContact().getContactId() != null)
                mImageLoader.loadContactAvatar(getContact().getContactId(), true, this);
        }

        @Override
        public void onBitmapLoadFinished(Bitmap bitmap) {
            adjustDrawable(bitmap);
        }
    }

    public class QuickdialDetailInfo extends DetailInfo{

        private final QuickDialItem mQuickDialItem;

        public QuickdialDetailInfo(QuickDialItem quickDialItem) {
            // Builds a contact from the quick-dial item's display name and URI, with null as the
            // first argument to Contact.create.
            super(Contact.create(null,quickDialItem.getDisplayName(),quickDialItem.getUri()));
            mQuickDialItem = quickDialItem;
            fetchAvatarBitmapInBackground();
        }

        @Override
        public boolean hasAvatar() {
            // An avatar is reported only when the item has a file id.
            return mQuickDialItem.getFileId() != null;
        }

        @Override
        public String getDisplayName() {
            return mQuickDialItem.getDisplayName();
        }

        /**
         * Load the avatar bitmap of the quick dial item.
         */
        @Override
        public void fetchAvatarBitmapInBackground(){
            // The load is requested even without a file id; getPhotoDrawable then still returns
            // the default avatar, because hasAvatar is false.
            mImageLoader.loadQuickDialAvatar(mQuickDialItem, true, this);
        }

        @Override
        public void onBitmapLoadFinished(Bitmap bitmap) {
            adjustDrawable(bitmap);
        }
    }
}
