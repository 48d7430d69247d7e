/*
 * Holds the string constants used for deep-link routing: four component alias names and six router
 * action names.
 */
package cz.dorvezo.deeplink;

public interface Routes {
    /**
     * aliases
     */
    String ALIAS_ROUTE_CALLS = "cz.dorvezo.softphone.DialAlias";
    /**
     * Alias values carry either the softphone or the cloudsoftphone package prefix, while every
     * action shares the softphone prefix and a ROUTER_ name.
     */
    String ALIAS_ROUTE_GROUNDWIRE_PROV = "cz.dorvezo.softphone.ProcessUrlAlias";
    String ALIAS_ROUTE_CLOUDPHONE_PROV = "cz.dorvezo.cloudsoftphone.LoginAlias";
    String ALIAS_ROUTE_CSCOMMAND = "cz.dorvezo.cloudsoftphone.UrlCommandAlias";

    /**
     * actions
     */
    String ROUTER_ACTION_PHONE = "cz.dorvezo.softphone.ROUTER_PHONE";
    String ROUTER_ACTION_MESSAGE = "cz.dorvezo.softphone.ROUTER_MESSAGE";
    String ROUTER_ACTION_PROVISIONING = "cz.dorvezo.softphone.ROUTER_PROVISIONING";
    String ROUTER_ACTION_CLOUD_ACCOUNT = "cz.dorvezo.softphone.ROUTER_CLOUD_ACCOUNT";
    String ROUTER_ACTION_COMMAND = "cz.dorvezo.softphone.ROUTER_COMMAND";
    String ROUTER_ACTION_MALFORMED = "cz.dorvezo.softphone.ROUTER_MALFORMED";
}
