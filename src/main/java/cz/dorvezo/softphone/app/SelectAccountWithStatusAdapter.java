/*
 * Builds the rows of an account picker list, each showing the account name, a status text, an
 * optional voicemail count, a DND/auto indicator and a highlight when it is the default account.
 * getView reads live registration, network and voicemail state for each row and passes the outline
 * and text colouring to setRegistrationState. That method either applies one fixed colour or
 * starts an endlessly reversing pulse between two colours. The adapter holds only one pulse
 * animator and one attach listener at a time, so starting a pulse on one row ends the one before
 * it.
 */
package cz.dorvezo.softphone.app;

import android.animation.ArgbEvaluator;
import android.animation.ValueAnimator;
import android.graphics.drawable.GradientDrawable;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import cz.dorvezo.ali.AndroidUtil;
import cz.dorvezo.gui.softphone.R;
import cz.dorvezo.libsoftphone.Instance;
import cz.dorvezo.libsoftphone.data.RegistrationState;
import cz.dorvezo.libsoftphone.data.Voicemail;
import cz.dorvezo.libsoftphone.network.Network;
import cz.dorvezo.softphone.content.SoftphoneGuiContext;
import cz.dorvezo.softphone.util.Utils;
import cz.dorvezo.softphone.widget.DndAutoView;
import cz.dorvezo.theme.Theme;
import cz.dorvezo.util.AccountUtil;
import cz.dorvezo.util.Units;
import cz.dorvezo.widget.NoThemeAppCompatTextView;

import java.util.List;
import java.util.Objects;

public class SelectAccountWithStatusAdapter extends BaseAdapter {

	/**
	 * Caches one inflated row's child views and is stored as that row's tag, so recycled rows skip
	 * the findViewById lookups.
	 */
	public static class SelectAccountViewHolder {
		public NoThemeAppCompatTextView mAccount;
		public ViewGroup mAccountLayout;
		public TextView mState;
		public TextView mVoicemail;
		public DndAutoView mDndAutoView;
	}

	/**
	 * Account ids indexed by list position, and getCount returns their number.
	 */
	private final String[] accounts;
	private final LayoutInflater layoutInflater;

	/**
	 * The only pulsing animator across all rows, ended or replaced on each setRegistrationState
	 * call that finds one.
	 */
	private ValueAnimator mValueAnimator;
	private View mAnimatedLayout;
	private View.OnAttachStateChangeListener mAttachListener;

	public SelectAccountWithStatusAdapter(LayoutInflater layoutInflater, String[] accounts) {
		this.accounts = accounts;
		this.layoutInflater = layoutInflater;
	}

	@Override
	public int getCount() {
		return accounts.length;
	}

	@Override
	public Object getItem(int position) {
		return null;
	}

	@Override
	public long getItemId(int position) {
		return 0;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {

		SelectAccountViewHolder holderView;
		// A holder is built only on fresh inflation, so a recycled convertView is expected to
		// carry a SelectAccountViewHolder tag from this adapter.
		if (convertView == null) {
			convertView = layoutInflater.inflate(R.layout.select_account_with_status_item, parent, false);
			holderView = new SelectAccountViewHolder();
			holderView.mAccount = convertView.findViewById(R.id.tvSelectAccountView);
			holderView.mAccountLayout = convertView.findViewById(R.id.account_oval);
			holderView.mState = convertView.findViewById(R.id.state);
			holderView.mVoicemail = convertView.findViewById(R.id.voicemail);
			holderView.mDndAutoView = convertView.findViewById(R.id.dnd_auto_view);

			convertView.setTag(holderView);
		} else {
			holderView = (SelectAccountViewHolder) convertView.getTag();
		}

		String accountId = accounts[position];
		String defaultAccountId = Instance.Registration.getDefaultAccountId();

		Voicemail.Record vm = Instance.Registration.getVoicemail(accountId);
		// With no voicemail record both counts fall back to 0, and the voicemail line is hidden
		// further down.
		int vmNew = vm != null ? vm.newMessages : 0;
		int vmOld = vm != null ? vm.oldMessages : 0;

		boolean isAccountForwardingEnabled = AccountUtil.isAccountForwardingEnabled(accounts[position]);

		holderView.mAccount.setText(AccountUtil.getAccountName(accountId));
		holderView.mDndAutoView.checkForDndAndAuto(accountId);

		RegistrationState accountState = Instance.Registration.getRegistrationState(accountId);
		// This starting text survives only when the account is NotRegistered while network, SSID
		// and communication are all allowed.
		String statusText = isAccountForwardingEnabled
				? AndroidUtil.getResources().getString(R.string.account_forwarding) : "";

		// Status override when there is no network, or the SSID or network is not allowed.
		Network cmNetwork = Instance.Network.get();
		// No network outranks every registration state, and for NotRegistered a disallowed SSID is
		// reported ahead of disallowed communication.
		if (cmNetwork == Network.None) {
			statusText = AndroidUtil.getResources().getString(R.string.alert_no_network);
		} else if (accountState == RegistrationState.NotRegistered) {
			SoftphoneGuiContext guiContext = SoftphoneGuiContext.instance();
			if (!guiContext.isCurrentWifiSSIDAllowed(accountId)) {
				statusText = AndroidUtil.getResources().getString(R.string.not_on_configure_ssid);
			} else if (!guiContext.isCommunicationAllowed(accountId)) {
				statusText = AndroidUtil.getResources().getString(R.string.network_not_allowed);
			}
		} else {
			// A Registered account with forwarding on shows the forwarding label, and every other
			// state shows its own label.
			statusText = (isAccountForwardingEnabled && accountState == RegistrationState.Registered)
					? AndroidUtil.getResources().getString(R.string.account_forwarding) : accountState.getLabel();
		}

		holderView.mState.setText(statusText);
		setRegistrationState(holderView.mAccountLayout, holderView.mAccount, accountState, accountId);

		if (vm != null) {
			holderView.mVoicemail.setText(
					AndroidUtil.getResources().getString(R.string.voicemail, vmNew, vmOld));
			holderView.mVoicemail.setVisibility(View.VISIBLE);
		} else {
			holderView.mVoicemail.setVisibility(View.GONE);
		}

		// A non-default row is set to 0 (transparent) rather than left alone, so a recycled row
		// drops a highlight it kept from before.
		convertView.setBackgroundColor(Objects.equals(defaultAccountId, accountId) ? AndroidUtil.getColor(R.color.menu_pressed_color) : 0);

		return convertView;
	}

	public void setRegistrationState(View layout, TextView accountText, RegistrationState accountState, String accountId) {
		List<Integer> colorArray = Utils.getRegistrationStateColorArray(accountState);

		// One colour means a fixed style, and any running pulse is ended first so it stops
		// repainting its own row.
		if(colorArray.size() == 1) {
			if (mValueAnimator != null) {
				removeAttachListener();
				mValueAnimator.end();
				mValueAnimator = null;
			}

			int color = colorArray.get(0);
			// An empty account id skips the SSID and communication checks that would switch the
			// colour to the error status colour.
			if(!TextUtils.isEmpty(accountId)) {
				if (!SoftphoneGuiContext.instance().isCurrentWifiSSIDAllowed(accountId) ||
						!SoftphoneGuiContext.instance().isCommunicationAllowed(accountId)) {
					color = Theme.getColorInt("@status_error");
				}
			}

			// Checked last, so forwarding colour wins over the error colour for a Registered
			// account.
			if (accountState == RegistrationState.Registered && AccountUtil.isAccountForwardingEnabled(accountId)) {
				color = Theme.getColorInt("@status_forwarding");
			}

			((GradientDrawable)layout.getBackground()).setStroke(Units.dp(1.0F), color);
			accountText.setTextColor(color);
		} else {
			// The old animator is ended here but not nulled, because the field is replaced just
			// below.
			if (mValueAnimator != null) {
				removeAttachListener();
				mValueAnimator.end();
			}

			mValueAnimator = new ValueAnimator();
			// Only the first two colours of the list are used.
			mValueAnimator.setIntValues(colorArray.get(0), colorArray.get(1));
			mValueAnimator.setEvaluator(new ArgbEvaluator());
			mValueAnimator.addUpdateListener(valueAnimator -> {
				int color = (Integer) valueAnimator.getAnimatedValue();
				((GradientDrawable)layout.getBackground()).setStroke(Units.dp(1.0F), color);
				accountText.setTextColor(color);
			});
			// Each 600 ms run goes one way and the next reverses it, so one full colour cycle
			// takes 1.2 s and never stops.
			mValueAnimator.setRepeatMode(ValueAnimator.REVERSE);
			mValueAnimator.setRepeatCount(ValueAnimator.INFINITE);
			mValueAnimator.setDuration(600);
			mValueAnimator.start();

			// Captured locally so the listener keeps controlling this animator even after the
			// field is replaced.
			final ValueAnimator animator = mValueAnimator;
			mAnimatedLayout = layout;
			mAttachListener = new View.OnAttachStateChangeListener() {
				@Override
				public void onViewAttachedToWindow(View v) {
					// Restarts the pulse on reattach only if it is not already running.
					if (!animator.isStarted()) {
						animator.start();
					}
				}

				@Override
				public void onViewDetachedFromWindow(View v) {
					// Stops updates while the layout is off screen, and reattaching starts the
					// pulse again.
					animator.cancel();
				}
			};
			layout.addOnAttachStateChangeListener(mAttachListener);
		}
	}

	/**
	 * Unregisters from the layout it was added to, then clears both fields together so they stay
	 * paired.
	 */
	private void removeAttachListener() {
		if (mAttachListener != null) {
			mAnimatedLayout.removeOnAttachStateChangeListener(mAttachListener);
			mAttachListener = null;
			mAnimatedLayout = null;
		}
	}

}
