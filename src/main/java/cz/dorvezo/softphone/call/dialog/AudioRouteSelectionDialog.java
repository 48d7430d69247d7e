/*
 * Lists the call audio routes reported by Instance.Audio, with their names and icons. It
 * pre-checks the row that matches the current hardware route and switches the call to the route of
 * a tapped row. getAdapter stores the route list in mAudioRoutes, and onItemClick indexes that
 * same array, so a tap resolves against the list as it was when the rows were built. A change in
 * the available routes closes the dialog, while a change of the active route either refreshes the
 * rows or closes the dialog.
 */
package cz.dorvezo.softphone.call.dialog;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.text.SpannableString;
import android.view.View;
import android.widget.AdapterView;

import cz.dorvezo.libsoftphone.Instance;
import cz.dorvezo.libsoftphone.data.AudioRoute;
import cz.dorvezo.libsoftphone.support.Listeners;
import cz.dorvezo.softphone.call.adapter.CallActionItemAdapter;
import cz.dorvezo.theme.Theme;
import cz.dorvezo.util.Util;

import java.util.ArrayList;
import java.util.List;

public class AudioRouteSelectionDialog extends CallActionDialogFragment implements Listeners.OnAudioAvailableRoutesChanged, Listeners.OnAudioRouteChanged {

    private AudioRoute[] mAudioRoutes;
    private AudioRouteAdapter mAudioRouteAdapter;

    @Override
    protected AudioRouteAdapter getAdapter() {
        // Kept for onItemClick, where position i in this array and in data refer to the same
        // route.
        mAudioRoutes = Instance.Audio.getAvailableCallAudioRoutes();
        ArrayList<SpannableString> data = new ArrayList<>();
        AudioRoute currentHardwareAudioRoute = Instance.Audio.getCurrentHardwareAudioRoute();
        // Stays at the first row when no route equals the current hardware route; for example,
        // routes [Receiver, Speaker] with Headset current leave row 0 checked.
        int checkedPosition = 0;
        for (int i = 0; i < mAudioRoutes.length; i++) {
            AudioRoute route = mAudioRoutes[i];
            if (route == currentHardwareAudioRoute) {
                checkedPosition = i;
            }
            data.add(Util.getFontSpannableString(Util.getAudioRouteName(route)));
        }
        mAudioRouteAdapter = new AudioRouteAdapter(getActivity(), data, checkedPosition);
        return mAudioRouteAdapter;
    }

    @Override
    protected void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
        Instance.Audio.setCallAudioRoute(mAudioRoutes[position]);
    }

    @Override
    public void onAudioAvailableRoutesChanged(AudioRoute[] audioAvailableRoutes) {
        dismiss();
    }

    @Override
    public void onAudioRouteChanged(AudioRoute audioRoute) {
        AudioRoute[] availableRoutes = Instance.Audio.getAvailableCallAudioRoutes();
        // The dialog closes when getAdapter has not run yet or when two or fewer routes remain;
        // with three or more routes the rows are only redrawn.
        if (mAudioRouteAdapter == null || availableRoutes.length <= 2) {
            dismiss();
        } else {
            mAudioRouteAdapter.notifyDataSetChanged();
        }
    }

    public static class AudioRouteAdapter extends CallActionItemAdapter {

        public AudioRouteAdapter(Context context, List<SpannableString> item, int checkedPosition) {
            super(context, item, checkedPosition);
        }

        @Override
        protected Drawable getItemDrawable(int position) {
            // Reads a fresh route list by position rather than mAudioRoutes; a route with no case
            // below gives a null icon.
            AudioRoute route = Instance.Audio.getAvailableCallAudioRoutes()[position];
            Drawable routeDrawable = null;
            switch (route) {
                case BluetoothA2DP:
                case BluetoothSCO:
                    routeDrawable = Theme.getDrawable("@ic_route_bluetooth");
                    break;
                case Receiver:
                    routeDrawable = Theme.getDrawable("@ic_route_receiver");
                    break;
                case Headset:
                    routeDrawable = Theme.getDrawable("@ic_route_headset");
                    break;
                case Speaker:
                    routeDrawable = Theme.getDrawable("@ic_volume_up_24dp");
                    break;
            }
            return routeDrawable;
        }
    }
}
