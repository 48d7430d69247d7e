/*
 * Turns the device's connected networks into a snapshot with two parts. The first is a flat list
 * of interface addresses, each tagged with name, transport, underlying transport, handle and
 * prefix length. The second is one ordered list of name servers. buildNetworkSnapshot queries the
 * ConnectivityManager for each network, drops those that fail its filters, and puts the active
 * network first so its addresses and name servers lead both lists. The lists are held as given and
 * exposed through getters, several of them marked @JNI.
 */
package cz.dorvezo.ali.internal.network;

import android.net.ConnectivityManager;
import android.net.LinkAddress;
import android.net.LinkProperties;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.net.NetworkInfo;
import android.os.Build;

import androidx.annotation.NonNull;

import cz.dorvezo.ali.JNI;
import cz.dorvezo.ali.Log;

import java.net.Inet4Address;
import java.net.InetAddress;
import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

public class NetworkSnapshot {

    private static final Log LOG = new Log(NetworkSnapshot.class);

    public interface Provider {
        public NetworkSnapshot getNetworkSnapshot();
    }

    @NonNull
    private final List<InterfaceInfo> mNetworkInterfaces;
    @NonNull
    private final List<InetAddress> mNameServers;

    /**
     * Keeps the caller's lists by reference rather than copying them, so later changes to those
     * lists show through the getters.
     */
    public NetworkSnapshot(@NonNull List<InetAddress> nameServers, @NonNull List<InterfaceInfo> networkInterfaces) {
        mNetworkInterfaces = networkInterfaces;
        mNameServers = nameServers;
    }

    @NonNull
    public List<InterfaceInfo> getNetworkInterfaces() {
        return mNetworkInterfaces;
    }

    @NonNull
    public List<InetAddress> getNameServers() {
        return mNameServers;
    }

    /**
     * Builds a network snapshot from a list of network objects.
     * This method never returns null.
     */
    @NonNull
    public static NetworkSnapshot buildNetworkSnapshot(@NonNull ConnectivityManager manager, @NonNull Collection<Network> networks) {
        // Interfaces may repeat a name, with one entry per address, while name servers are
        // deduplicated across all networks in first-seen order.
        List<InterfaceInfo> interfaces = new ArrayList<>();
        LinkedHashSet<InetAddress> nameServers = new LinkedHashSet<>();
        Network activeNetwork = null;

        // The test is strictly above API 23, so on 23 and below no network is moved to the front.
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.M) {
            activeNetwork = manager.getActiveNetwork();
        }

        // Adding the active network before the rest keeps it first, and the set ignores its second
        // copy. For wifi then cellular with cellular active, the order becomes cellular, wifi. An
        // active network that is absent from the input is not added.
        if (activeNetwork != null && networks.contains(activeNetwork)) {
            LinkedHashSet<Network> orderedNetworks = new LinkedHashSet<>();
            orderedNetworks.add(activeNetwork);
            orderedNetworks.addAll(networks);
            networks = orderedNetworks;
        }

        for (Network network : networks) {
            NetworkInfo info = manager.getNetworkInfo(network);
            LinkProperties linkProps = manager.getLinkProperties(network);
            NetworkCapabilities capabilities = manager.getNetworkCapabilities(network);
            // Skipping here drops both the network's addresses and its name servers.
            if (info == null || linkProps == null || capabilities == null || !info.isConnected()) {
                continue;
            }

            String ifName = linkProps.getInterfaceName();
            // Unlike the active-network check, this one includes API 23, so handles are read from
            // 23 on and are 0 below.
            long networkId = Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ? network.getNetworkHandle() : 0;
            @NetworkUtil.Transport
            Integer networkTransport = NetworkUtil.resolveNetworkTransport(capabilities);

            if (ifName == null) {
                LOG.warning("Ignoring unknown network + " + info);
            } else if(networkTransport == null) {
                LOG.debug("Ignoring network with unsupported transport: " + info);
            } else if (networkTransport == 0 && !capabilities.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)) {
                LOG.debug("Ignoring mobile network without internet capability: " + info);
            } else {
                @NetworkUtil.UnderlyingTransport
                Integer networkUnderlyingTransport = NetworkUtil.resolveUnderlyingNetworkTransport(capabilities, networkTransport);

                // Name servers come from every network that passed the filters, even if none of
                // its addresses survive the loop below.
                extractNameServers(linkProps, nameServers);
                for (LinkAddress link : linkProps.getLinkAddresses()) {
                    InetAddress address = link.getAddress();
                    // Link-local addresses are left out, so an interface with only such addresses
                    // adds name servers but no entries.
                    if (address.isLinkLocalAddress()) {
                        continue;
                    }
                    // The prefix length is cast to short, which holds it because prefixes never
                    // exceed 128.
                    interfaces.add(new InterfaceInfo(ifName, networkTransport, networkUnderlyingTransport, networkId, address, (short) link.getPrefixLength()));
                }
            }
        }
        List<InetAddress> list = new ArrayList<>(nameServers);
        return new NetworkSnapshot(list, interfaces);
    }

    private static void extractNameServers(@NonNull LinkProperties linkProperties, @NonNull Set<InetAddress> nameServers) {
        List<InetAddress> ipv6Addresses = new ArrayList<>();
        List<InetAddress> ipv4Addresses = new ArrayList<>();
        for (InetAddress address : linkProperties.getDnsServers()) {
            if (address instanceof Inet4Address) {
                ipv4Addresses.add(address);
            } else {
                ipv6Addresses.add(address);
            }
        }

        // Write IPv4 first, IPv6 last - this is to make sure we prefer IPv4 address.
        nameServers.addAll(ipv4Addresses);
        nameServers.addAll(ipv6Addresses);
    }

    /**
     * One address on one interface, immutable once built.
     */
    public static class InterfaceInfo {
        @NonNull
        private final String mName;

        @NetworkUtil.Transport
        private final int mTransport;

        @NetworkUtil.UnderlyingTransport
        private final int mUnderlyingTransport;

        /**
         * This is a handle to more accurately identify a network on (API level>=23) devices.
         * If the device API is lower than 23, the field is set to 0.
         */
        private final long mNetworkHandle;
        @NonNull
        private final InetAddress mAddress;
        /**
         * Prefix length of the address, for example 24 for an address in a /24 network.
         */
        private final short mMask;

        public InterfaceInfo(@NonNull String name, @NetworkUtil.Transport int transport, @NetworkUtil.UnderlyingTransport int underlyingTransport, long networkHandle, @NonNull InetAddress address, short mask) {
            mName = name;
            mTransport = transport;
            mUnderlyingTransport = underlyingTransport;
            mNetworkHandle = networkHandle;
            mAddress = address;
            mMask = mask;
        }

        @NonNull
        @JNI
        public String getName() {
            return mName;
        }

        @NetworkUtil.Transport
        @JNI
        public int getTransport() {
            return mTransport;
        }

        @NetworkUtil.UnderlyingTransport
        @JNI
        public int getUnderlyingTransport() {
            return mUnderlyingTransport;
        }

        public long getNetworkHandle() {
            return mNetworkHandle;
        }

        @NonNull
        @JNI
        public InetAddress getAddress() {
            return mAddress;
        }

        @JNI
        public short getMask() {
            return mMask;
        }
    }
}
