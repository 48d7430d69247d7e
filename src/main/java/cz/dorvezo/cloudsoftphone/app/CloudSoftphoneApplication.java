package cz.dorvezo.cloudsoftphone.app;

/**
 * Constants shared by the CloudSoftphone application components.
 */
public interface CloudSoftphoneApplication {

    /** Intent extra requesting a reset of the application followed by reprovisioning */
    String EXTRA_RESET_AND_REPROVISION = "extra_reset_and_reprovision";

    /** Component alias that is enabled only while the application is not provisioned */
    String ALIAS_CONTENT = "cz.dorvezo.cloudsoftphone.ContentAlias";

}
