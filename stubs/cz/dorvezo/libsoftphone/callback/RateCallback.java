// Stand-in for the libsoftphone engine's Java API: told the rate of a number asked for.
package cz.dorvezo.libsoftphone.callback;

import cz.dorvezo.libsoftphone.data.Rate;

public interface RateCallback {
    void onRateReceived(Rate.Record rate);
}
