// Stand-in for the libsoftphone engine's Java API: told how a permission request of the engine ended.
package cz.dorvezo.libsoftphone.permission;

public interface PermissionCallback {
    void onResult(Permission.Status status);
}
