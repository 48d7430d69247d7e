/*
 * Declares an empty final class with no members or behaviour.
 */
package cz.dorvezo.ali.internal.network;

public final class NetworkProps$Api21$$ExternalSyntheticBackport0 {
}
