package cz.dorvezo.util;

/**
 * Supplying the Cloud ID (the provisioned cloud account name) to the components that need it.
 */
public final class CloudIdHelpers {

    private CloudIdHelpers() {
    }

    public interface CloudIdProvider {
        String getCloudId();
    }

    public interface CloudIdConsumer {
        void setProvider(CloudIdProvider provider);
    }
}
