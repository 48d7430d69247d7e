package cz.dorvezo.ali.internal.network;

import android.net.ConnectivityManager;
import android.net.LinkAddress;
import android.net.LinkProperties;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.net.NetworkInfo;
import android.os.Build;

import androidx.annotation.IntDef;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.annotation.RequiresApi;

import cz.dorvezo.ali.AndroidUtil;
import cz.dorvezo.ali.JNI;
import cz.dorvezo.ali.Log;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.net.Inet4Address;
import java.net.InetAddress;
import java.util.Arrays;
import java.util.List;

/**
 * Android Network utilities
 */
public class NetworkUtil {
    private static final Log LOG = new Log(NetworkUtil.class);

    /**
     * The transports that {@link #resolveNetworkTransport} resolves.
     */
    @Retention(RetentionPolicy.SOURCE)
    @IntDef({NetworkCapabilities.TRANSPORT_VPN, NetworkCapabilities.TRANSPORT_WIFI, NetworkCapabilities.TRANSPORT_ETHERNET, NetworkCapabilities.TRANSPORT_CELLULAR})
    public @interface Transport {}

    /**
     * The transports that {@link #resolveUnderlyingNetworkTransport} resolves.
     */
    @Retention(RetentionPolicy.SOURCE)
    @IntDef({NetworkCapabilities.TRANSPORT_WIFI, NetworkCapabilities.TRANSPORT_ETHERNET, NetworkCapabilities.TRANSPORT_CELLULAR})
    public @interface UnderlyingTransport {}

    /**
     * Get snapshot of the system Network.
     */
    @NonNull
    private static NetworkSnapshot getNetworkSnapshot() {
        final ConnectivityManager connectivityManager = getConnectivityManager();

        return NetworkSnapshot.buildNetworkSnapshot(connectivityManager, Arrays.asList(connectivityManager.getAllNetworks()));
    }

    /**
     * Get the network interfaces.
     */
    @JNI
    @NonNull
    public static List<NetworkSnapshot.InterfaceInfo> getNetworkInterfaces() {
        return getNetworkSnapshot().getNetworkInterfaces();
    }

    /**
     * Get the name servers used by the system.
     */
    @JNI
    @NonNull
    public static List<InetAddress> getNameServers() {
        return getNetworkSnapshot().getNameServers();
    }

    /**
     * Decide whether we can set the network on the socket.
     * Creating sockets on the given network might create a lot of issues in case the network was changed at some point in time. Be careful when using it.
     */
    @RequiresApi(Build.VERSION_CODES.M)
    @JNI
    public static boolean shouldSetSocketNetwork(@NonNull final InetAddress desiredLocalAddress) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) return false;
        final ConnectivityManager connectivityManager = getConnectivityManager();
        final NetworkInfo defaultNetworkInfo = connectivityManager.getActiveNetworkInfo();
        if (defaultNetworkInfo == null || defaultNetworkInfo.getState() != NetworkInfo.State.CONNECTED) {
            LOG.warning("Default network is in strange state, we shouldn't set socket network!");
            return false;
        }
        //set socket into the network only if it is connected via Wifi and the interface address belongs to another network with cellular transport
        if (defaultNetworkInfo.getType() == ConnectivityManager.TYPE_WIFI) {
            final Network[] networks = connectivityManager.getAllNetworks();
            for (Network n : networks) {
                NetworkCapabilities networkCapabilities = connectivityManager.getNetworkCapabilities(n);
                if (networkCapabilities != null && networkCapabilities.hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR)) {
                    LinkProperties linkProperties = connectivityManager.getLinkProperties(n);
                    if (linkProperties != null) {
                        List<LinkAddress> linkAddresses = linkProperties.getLinkAddresses();
                        for (LinkAddress linkAddress : linkAddresses) {
                            if (linkAddress.getAddress().equals(desiredLocalAddress)) {
                                LOG.info("Desired local address belongs to network with cellular transport.");
                                return true; //we have found interface address belongs to the cellular network, but current network is Wifi; we want to bind socket to the cellular network
                            }
                        }
                    }
                }
            }
        }

        return false;
    }

    /**
     * Get the network handle for an interface indicated by its address.
     * @param interfaceAddress address of the local interface to find network handle for
     */
    @RequiresApi(Build.VERSION_CODES.M)
    @JNI
    public static long getNetworkHandle(@NonNull final InetAddress interfaceAddress) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) return 0;
        final ConnectivityManager connectivityManager = getConnectivityManager();
        final Network[] networks = connectivityManager.getAllNetworks();
        for (Network n : networks) {
            LinkProperties linkProperties = connectivityManager.getLinkProperties(n);
            if (linkProperties != null) {
                List<LinkAddress> linkAddresses = linkProperties.getLinkAddresses();
                for (LinkAddress linkAddress : linkAddresses) {
                    if (linkAddress.getAddress().equals(interfaceAddress)) {
                        LOG.debug("Found network handle for interface address %s", interfaceAddress.toString());
                        return n.getNetworkHandle();
                    }
                }
            }
        }

        LOG.warning("Failed to find network handle for interface address %s", interfaceAddress.toString());
        return 0; //no network was found for the given address
    }

    /**
     * Get the network handle for default network. If no default is available, or we are on unsupported
     * Android version, returns 0.
     * @return The network handle, or 0 if none.
     */
    @RequiresApi(Build.VERSION_CODES.M)
    public static long getDefaultNetworkHandle() {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M)
            return 0;
        final ConnectivityManager connectivityManager = getConnectivityManager();
        final Network activeNetwork = connectivityManager.getActiveNetwork();
        if (activeNetwork == null) {
            LOG.warning("No default network available!");
            return 0;
        }
        LOG.debug("Returning default network %s", connectivityManager.getNetworkInfo(activeNetwork));
        return activeNetwork.getNetworkHandle();
    }

    /**
     * Resolve network transport from given capabilities. This is useful because capabilities like VPN
     * can be set with any other transport.
     * @param capabilities logically the type of network
     * @return the resolved transport, or null if it is unknown
     */
    @RequiresApi(api = Build.VERSION_CODES.M)
    public static @Nullable Integer resolveNetworkTransport(@NonNull NetworkCapabilities capabilities) {
        //the order in which transports are resolved is fairly arbitrary, but still makes sense
        if (capabilities.hasTransport(NetworkCapabilities.TRANSPORT_VPN)) {
            return NetworkCapabilities.TRANSPORT_VPN;
        }
        if (capabilities.hasTransport(NetworkCapabilities.TRANSPORT_WIFI)) {
            return NetworkCapabilities.TRANSPORT_WIFI;
        }
        if (capabilities.hasTransport(NetworkCapabilities.TRANSPORT_ETHERNET)) {
            return NetworkCapabilities.TRANSPORT_ETHERNET;
        }
        if (capabilities.hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR)) {
            return NetworkCapabilities.TRANSPORT_CELLULAR;
        }
        //other transports are unknown to us
        return null;
    }

    /**
     * Decide how to classify a network derived from given network capabilities based on the given transport.
     * @param capabilities The network capabilities to check for VPN transport
     * @param defaultNetworkTransport The transport we should treat as default.
     * @return The transport we should use to classify the given network capabilities.
     */
    @RequiresApi(api = Build.VERSION_CODES.M)
    public static @Nullable Integer resolveUnderlyingNetworkTransport(@NonNull NetworkCapabilities capabilities, @Nullable Integer defaultNetworkTransport) {
        //the order in which transports are resolved is fairly arbitrary, but still makes sense
        if (!capabilities.hasTransport(NetworkCapabilities.TRANSPORT_VPN)) {
            return defaultNetworkTransport;
        }
        if (capabilities.hasTransport(NetworkCapabilities.TRANSPORT_WIFI)) {
            return NetworkCapabilities.TRANSPORT_WIFI;
        }
        if (capabilities.hasTransport(NetworkCapabilities.TRANSPORT_ETHERNET)) {
            return NetworkCapabilities.TRANSPORT_ETHERNET;
        }
        if (capabilities.hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR)) {
            return NetworkCapabilities.TRANSPORT_CELLULAR;
        }
        //other transports are unknown to us
        return defaultNetworkTransport;
    }

    /**
     * Check if given address is the 464XLAT local IPv4 address 192.0.0.4.
     */
    public static boolean is464XLATAddress(@NonNull final InetAddress address) {
        if (address instanceof Inet4Address) {
            final byte[] bs = address.getAddress();
            if ((bs[0] & 0xff) == 192 &&
                    (bs[1] & 0xff) == 0 &&
                    (bs[2] & 0xff) == 0 &&
                    (bs[3] & 0xff) == 4
            ) {
                return true;
            }
        }
        return false;
    }


    @NonNull
    public static ConnectivityManager getConnectivityManager() {
        return AndroidUtil.getSystemService(ConnectivityManager.class);
    }


    @NonNull
    public static String getTransportName(int transportType) {
        switch (transportType) {
            case NetworkCapabilities.TRANSPORT_BLUETOOTH:
                return "BLUETOOTH";
            case NetworkCapabilities.TRANSPORT_CELLULAR:
                return "CELLULAR";
            case NetworkCapabilities.TRANSPORT_ETHERNET:
                return "ETHERNET";
            case NetworkCapabilities.TRANSPORT_LOWPAN:
                return "LOWPAN";
            case NetworkCapabilities.TRANSPORT_VPN:
                return "VPN";
            case NetworkCapabilities.TRANSPORT_WIFI_AWARE:
                return "WIFI_AWARE";
            case NetworkCapabilities.TRANSPORT_WIFI:
                return "WIFI";
            default:
                return "UNKNOWN";
        }
    }
}
