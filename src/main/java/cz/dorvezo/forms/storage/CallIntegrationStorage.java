package cz.dorvezo.forms.storage;

import cz.dorvezo.content.GuiContext;
import cz.dorvezo.forms.presenter.CallIntegrationPresenter;

/**
 * The storage of the call integration wizard: switching the integration mode to "managed" registers the
 * application's calling account with the system.
 */
public class CallIntegrationStorage extends PreferencesStorage {
    private final CallIntegrationPresenter mPresenter = new CallIntegrationPresenter();

    @Override
    public void set(String key, Object value) {
        super.set(key, value);
        if (GuiContext.instance().callIntegrationMode.getName().equals(key)
                && CallIntegrationPresenter.MANAGED_VALUE.equals(value)) {
            mPresenter.registerCallingAccount();
        }
    }
}
