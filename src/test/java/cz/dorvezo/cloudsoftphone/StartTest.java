package cz.dorvezo.cloudsoftphone;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import cz.dorvezo.AppHost;
import cz.dorvezo.libsoftphone.Instance;
import cz.dorvezo.libsoftphone.data.RegistrationState;
import cz.dorvezo.wizard.WelcomeWizardActivity;

/** A1: the launcher shows the login screen until the app is provisioned, then starts the engine and the wizard. */
@RunWith(cz.dorvezo.AppHostRunner.class)
public class StartTest {

    @Test
    public void launcherLogsInFirstThenStartsTheEngineAndTheWizard() throws Exception {
        assertTrue(AppHost.follow(AppHost.launcher()) instanceof LoginActivityBase);

        AppHost.provision();
        assertTrue(AppHost.follow(AppHost.launcher()) instanceof WelcomeWizardActivity);
        assertEquals(1, Instance.Registration.getAccountCount());
        assertEquals(RegistrationState.Registered, Instance.Registration.getRegistrationState(0));
    }
}
