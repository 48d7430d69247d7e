// Stand-in for the libsoftphone engine's Java API: the price of reaching a number.
package cz.dorvezo.libsoftphone.data;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

/**
 * Namespace of the rate types.
 */
public final class Rate {
    private Rate() {
    }

    public static final class Record {
        public final Value call;
        public final Value smartCall;

        public Record(@Nullable Value call, @Nullable Value smartCall) {
            this.call = call;
            this.smartCall = smartCall;
        }
    }

    public static final class Value {
        public final String formatted;

        public Value(@NonNull String formatted) {
            this.formatted = formatted;
        }
    }
}
