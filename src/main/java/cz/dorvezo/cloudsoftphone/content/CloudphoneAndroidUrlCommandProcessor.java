package cz.dorvezo.cloudsoftphone.content;

import androidx.annotation.NonNull;

import cz.dorvezo.app.Application;
import cz.dorvezo.cloudsoftphone.app.CloudphoneApplication;

import java.util.Map;

/**
 * The "app:" URL commands of the Cloud Softphone: those of {@link AndroidUrlCommandProcessor} and
 * <ul>
 * <li>{@code reprovision} downloads the provisioning of the cloud account again;</li>
 * <li>{@code reset} logs out: the application resets itself and quits.</li>
 * </ul>
 */
public class CloudphoneAndroidUrlCommandProcessor extends AndroidUrlCommandProcessor {

    @Override
    protected boolean processCommand(@NonNull String command, @NonNull Map<String, String> params) {
        switch (command) {
            case "reprovision":
                CloudphoneApplication.instance().reprovision();
                return true;
            case "reset":
                CloudphoneApplication.instance().requestReset();
                Application.terminator.execute();
                return true;
            default:
                return super.processCommand(command, params);
        }
    }
}
