// Stand-in for the libsoftphone engine's Java API: the kind of network the device is connected through.
package cz.dorvezo.libsoftphone.network;

public enum Network {
    None,
    Wifi,
    Cellular
}
