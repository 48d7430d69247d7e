/*
 * Builds avatar drawables for every party of an event stream except those marked "isMe", and hands
 * them to the listener in one array. The party list is fixed when the object is built, and load()
 * starts one avatar request per party through ImageLoader. Each callback adds a drawable and bumps
 * a counter, and the listener fires when the counter reaches the party count. With no parties, the
 * listener is never called.
 */
package cz.dorvezo.imageloader;

import android.graphics.drawable.Drawable;

import cz.dorvezo.libsoftphone.event.EventStream;
import cz.dorvezo.libsoftphone.event.StreamParty;
import cz.dorvezo.softphone.graphics.drawable.DrawableUtil;

import java.util.ArrayList;
import java.util.List;

class EventStreamDrawableLoader
{

	private final ImageLoader.DrawablesLoadListener mDrawablesLoadListener;
	private final ImageLoader mImageLoader;
	private final EventStream mEventStream;
	private final ArrayList<StreamParty> mParties;
	private final List<Drawable> mDrawables;
	/**
	 * Number of avatar callbacks received so far, compared against mParties.size() to detect the
	 * last one.
	 */
	private int mCount;

	EventStreamDrawableLoader(EventStream eventStream, ImageLoader imageLoader, ImageLoader.DrawablesLoadListener drawablesLoadListener)
	{
		mDrawablesLoadListener = drawablesLoadListener;
		mImageLoader = imageLoader;
		mEventStream = eventStream;
		// Taken once here, so parties added to the stream later are not loaded.
		mParties = getParties();
		mDrawables = new ArrayList<>();
	}

	private ArrayList<StreamParty> getParties() {
		ArrayList<StreamParty> parties = new ArrayList<>();
		for (int i = 0; i < mEventStream.getStreamPartyCount(); i++)
		{
			StreamParty streamParty = mEventStream.getStreamParty(i);
			// The local user's own party gets no avatar.
			if (streamParty.hasAttribute("isMe"))
			{
				continue;
			}

			parties.add(streamParty);
		}

		return parties;
	}


	void load()
	{
		mDrawables.clear();
		for (StreamParty party : mParties)
		{
			loadDrawable(party);
		}
	}

	private void loadDrawable(StreamParty party) {
		// large is false, so each request uses the small-avatar path.
		mImageLoader.loadStreamPartyAvatar(party, false, bitmap -> {
			Drawable d = DrawableUtil.applyAvatarFunctions(party, bitmap);
			// Drawables are appended as callbacks arrive, so the array follows completion order,
			// not party order.
			mDrawables.add(d);

			mCount++;
			// notify once every party's avatar has been processed
			if (mCount == mParties.size()) {
				mDrawablesLoadListener.onDrawablesLoadingFinished(mDrawables.toArray(new Drawable[0]));
			}
		});
	}
}
