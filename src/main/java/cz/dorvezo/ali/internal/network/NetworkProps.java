/*
 * Describes one network event as an immutable value: the network, why it was reported and,
 * depending on the reason, its capabilities or its link properties. The static factories each fix
 * the reason and fill at most one of the two optional parts. format reads only the part that
 * matches the reason and produces a single log line. Capability names for that line come from a
 * chain of API-level classes. The class matching the running device is chosen when the interface
 * initializes, and its table is stored once in sCapabilityNames.
 */
package cz.dorvezo.ali.internal.network;

import android.net.LinkAddress;
import android.net.LinkProperties;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.os.Build;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.annotation.RequiresApi;

import cz.dorvezo.commons.util.CollectionUtil;

import java.net.Inet4Address;
import java.net.InetAddress;
import java.util.Map;
import java.util.stream.Collectors;

public interface NetworkProps {

    @NonNull Network getNetwork();

    /**
     * Non-null only for events built with createForCapabilities, or through create with a
     * CapabilitiesChanged reason and capabilities supplied.
     */
    @Nullable NetworkCapabilities getNetworkCapabilities();

    /**
     * Non-null only for events built with createForProperties, or through a create call that
     * supplies link properties.
     */
    @Nullable LinkProperties getLinkProperties();

    @NonNull Reason getReason();

    /**
     * Availability and loss carry only the network, so both optional parts are null and format
     * prints just the reason word.
     */
    @NonNull static NetworkProps createForAvailable(Network network) {
        return create(Reason.BecameAvailable, network, null, null);
    }

    @NonNull static NetworkProps createForLost(Network network) {
        return create(Reason.BecameLost, network, null, null);
    }

    @NonNull static NetworkProps createForCapabilities(Network network, NetworkCapabilities capabilities) {
        return create(Reason.CapabilitiesChanged, network, capabilities, null);
    }

    @NonNull static NetworkProps createForProperties(Network network, LinkProperties properties) {
        return create(Reason.LinkPropertiesChanged, network, null, properties);
    }

    /**
     * Captures all four arguments unchecked in an anonymous instance. A caller passing
     * CapabilitiesChanged or LinkPropertiesChanged must also pass the matching object, since
     * format dereferences it without a null check.
     */
    @NonNull static NetworkProps create(Reason reason, Network network, @Nullable NetworkCapabilities networkCapabilities, @Nullable LinkProperties linkProperties) {
        return new NetworkProps() {
            @Override
            public @NonNull Network getNetwork() {
                return network;
            }

            @Override
            public @Nullable NetworkCapabilities getNetworkCapabilities() {
                return networkCapabilities;
            }

            @Override
            public @Nullable LinkProperties getLinkProperties() {
                return linkProperties;
            }

            @Override
            public @NonNull Reason getReason() {
                return reason;
            }

            @Override
            public @NonNull String toString() {
                // Logging or concatenating the object therefore yields the same text as calling
                // format directly.
                return format(this);
            }
        };
    }

    @NonNull
    static String format(@Nullable NetworkProps props) {
        // A null event prints as the literal null instead of failing, so callers can log an
        // optional value directly.
        if (props == null) {
            return "null";
        }

        StringBuilder sb = new StringBuilder();
        String network = props.getNetwork().toString();

        // Every non-null result starts with a space, then the network's own text and a colon; for
        // a lost network that prints as 100, the whole result is " 100: lost".
        sb.append(" ").append(network).append(": ");

        switch (props.getReason()) {

            case BecameAvailable: {
                sb.append("available");
                break;
            }

            case BecameLost: {
                sb.append("lost");
                break;
            }

            case CapabilitiesChanged: {

                NetworkCapabilities capabilities = props.getNetworkCapabilities();

                sb.append("caps:");
                // Keeps only the names whose capability the network has and joins them with commas
                // in the table's iteration order. A network with INTERNET and VALIDATED prints
                // those two names, while one with none prints caps: followed directly by the up:
                // part.
                sb.append(sCapabilityNames.entrySet().stream()
                        .filter(entry -> capabilities.hasCapability(entry.getKey()))
                        .map(Map.Entry::getValue)
                        .collect(Collectors.joining(",")));

                // Both figures are printed exactly as the capability object returns them; for 1000
                // up and 5000 down this appends " up:1000kBps down:5000".
                sb.append(" up:")
                        .append(capabilities.getLinkUpstreamBandwidthKbps())
                        .append("kBps")
                        .append(" down:")
                        .append(capabilities.getLinkDownstreamBandwidthKbps());

                // Signal strength exists only from API 29. On those versions the unit after the
                // downstream figure is printed here too, giving for example "down:5000kBps
                // str:-60dBm", while older versions end at the bare number.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                    sb.append("kBps str:")
                            .append(capabilities.getSignalStrength())
                            .append("dBm");
                }

                break;
            }

            case LinkPropertiesChanged: {

                LinkProperties properties = props.getLinkProperties();

                // The section is the word link followed by interface, addresses, domains, an
                // optional DHCP server, routes and DNS servers, each as a labelled,
                // space-separated part.
                sb.append("link");
                sb.append(" iface:")
                        .append(properties.getInterfaceName());
                sb.append(" addrs:")
                        .append(properties.getLinkAddresses()
                                .stream()
                                .map(LinkAddress::toString)
                                .collect(Collectors.joining(",")));
                sb.append(" dom:")
                        .append(properties.getDomains());
                // The DHCP server getter exists only from API 30, and the part is left out
                // entirely when it returns null.
                if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.R) {
                    Inet4Address dhcp = properties.getDhcpServerAddress();
                    if (dhcp != null) {
                        sb.append(" dhcp:")
                                .append(dhcp);
                    }
                }
                sb.append(" route:")
                        .append(properties.getRoutes()
                                .stream()
                                .map(route -> {
                                    StringBuilder routeSb = new StringBuilder();
                                    if (route.isDefaultRoute()) {
                                        routeSb.append("default");
                                    } else {
                                        routeSb.append(route.getDestination().toString());
                                    }
                                    routeSb.append("-via-").append(route.getGateway().toString());
                                    routeSb.append("-dev-").append(route.getInterface());
                                    return routeSb.toString();
                                })
                                .collect(Collectors.joining(",")));

                sb.append(" dns:");
                sb.append(properties.getDnsServers()
                        .stream()
                        .map(InetAddress::toString)
                        .collect(Collectors.joining(","))
                );
                break;
            }

            // Unreachable with the four current reasons; a new constant added without a case would
            // print only the leading network part.
            default:
                break;
        }
        return sb.toString();
    }

    /**
     * Which callback produced the event; it decides which optional part is meaningful and which
     * branch format takes.
     */
    enum Reason {
        BecameAvailable, CapabilitiesChanged, LinkPropertiesChanged, BecameLost
    }

    /**
     * Picks the highest level the device meets, tried from newest to oldest. API 31 and up get
     * Api31, API 30 gets Api30, API 24 to 27 use Api23, and anything below 23 falls back to Api21.
     */
    Api21 API = Build.VERSION.SDK_INT >= Build.VERSION_CODES.S ? new Api31()
            : Build.VERSION.SDK_INT >= Build.VERSION_CODES.R ? new Api30()
            : Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q ? new Api29()
            : Build.VERSION.SDK_INT >= Build.VERSION_CODES.P ? new Api28()
            : Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ? new Api23()
            : new Api21();

    /**
     * Names for the capability constants present since API 21; each subclass builds its table on
     * top of this one.
     */
    class Api21 {

        @NonNull
        public Map<Integer, String> getCapabilityNames() {
            return Map.ofEntries(
                    Map.entry(NetworkCapabilities.NET_CAPABILITY_CBS, "CBS"),
                    Map.entry(NetworkCapabilities.NET_CAPABILITY_DUN, "DUN"),
                    Map.entry(NetworkCapabilities.NET_CAPABILITY_EIMS, "EIMS"),
                    Map.entry(NetworkCapabilities.NET_CAPABILITY_FOTA, "FOTA"),
                    Map.entry(NetworkCapabilities.NET_CAPABILITY_IA, "IA"),
                    Map.entry(NetworkCapabilities.NET_CAPABILITY_IMS, "IMS"),
                    Map.entry(NetworkCapabilities.NET_CAPABILITY_INTERNET, "INTERNET"),
                    Map.entry(NetworkCapabilities.NET_CAPABILITY_MMS, "MMS"),
                    Map.entry(NetworkCapabilities.NET_CAPABILITY_NOT_METERED, "NOT_METERED"),
                    Map.entry(NetworkCapabilities.NET_CAPABILITY_NOT_RESTRICTED, "NOT_RESTRICTED"),
                    Map.entry(NetworkCapabilities.NET_CAPABILITY_NOT_VPN, "NOT_VPN"),
                    Map.entry(NetworkCapabilities.NET_CAPABILITY_RCS, "RCS"),
                    Map.entry(NetworkCapabilities.NET_CAPABILITY_SUPL, "SUPL"),
                    Map.entry(NetworkCapabilities.NET_CAPABILITY_TRUSTED, "TRUSTED"),
                    Map.entry(NetworkCapabilities.NET_CAPABILITY_WIFI_P2P, "WIFI_P2P"),
                    Map.entry(NetworkCapabilities.NET_CAPABILITY_XCAP, "XCAP")
            );
        }
    }

    class Api23 extends Api21 {

        @NonNull
        @Override
        public Map<Integer, String> getCapabilityNames() {
            // The parent's table and this level's new entries go to CollectionUtil.merge, whose
            // result is this level's table. Because each level calls super, every table is derived
            // from all the levels below it.
            return CollectionUtil.merge(
                    super.getCapabilityNames(),
                    Map.entry(NetworkCapabilities.NET_CAPABILITY_CAPTIVE_PORTAL, "CAPTIVE_PORTAL"),
                    Map.entry(NetworkCapabilities.NET_CAPABILITY_VALIDATED, "VALIDATED"));
        }
    }

    @RequiresApi(api = 28)
    class Api28 extends Api23 {

        @NonNull
        @Override
        public Map<Integer, String> getCapabilityNames() {
            return CollectionUtil.merge(
                    super.getCapabilityNames(),
                    Map.entry(NetworkCapabilities.NET_CAPABILITY_FOREGROUND, "FOREGROUND"),
                    Map.entry(NetworkCapabilities.NET_CAPABILITY_NOT_CONGESTED, "NOT_CONGESTED"),
                    Map.entry(NetworkCapabilities.NET_CAPABILITY_NOT_ROAMING, "NOT_ROAMING"),
                    Map.entry(NetworkCapabilities.NET_CAPABILITY_NOT_SUSPENDED, "NOT_SUSPENDED"));
        }
    }

    @RequiresApi(api = 29)
    class Api29 extends Api28 {

        @NonNull
        @Override
        public Map<Integer, String> getCapabilityNames() {
            return CollectionUtil.merge(
                    super.getCapabilityNames(),
                    Map.entry(NetworkCapabilities.NET_CAPABILITY_MCX, "MCX"));
        }
    }

    @RequiresApi(api = 30)
    class Api30 extends Api29 {

        @NonNull
        @Override
        public Map<Integer, String> getCapabilityNames() {
            return CollectionUtil.merge(
                    super.getCapabilityNames(),
                    Map.entry(NetworkCapabilities.NET_CAPABILITY_TEMPORARILY_NOT_METERED, "TEMPORARILY_NOT_METERED"));
        }
    }

    @RequiresApi(api = 31)
    class Api31 extends Api30 {

        @NonNull
        @Override
        public Map<Integer, String> getCapabilityNames() {
            return CollectionUtil.merge(
                    super.getCapabilityNames(),
                    Map.entry(NetworkCapabilities.NET_CAPABILITY_ENTERPRISE, "ENTERPRISE"),
                    Map.entry(NetworkCapabilities.NET_CAPABILITY_HEAD_UNIT, "HEAD_UNIT"));
        }
    }

    /**
     * Computed once when the interface initializes. It must stay below API, because interface
     * fields initialize in textual order and an earlier simple-name reference to API would not
     * compile.
     */
    Map<Integer, String> sCapabilityNames = API.getCapabilityNames();
}
