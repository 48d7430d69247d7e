/*
 * Returns a fresh list of wizard pages in display order, from EulaFragmentBase through the
 * permission and setting pages to MigrationFragment. Each call creates new fragment instances, so
 * two lists never share a page. The list includes every page; pages with nothing to do are dropped
 * later.
 */
package cz.dorvezo.wizard;

import cz.dorvezo.wizard.fragment.BluetoothPermissionFragment;
import cz.dorvezo.wizard.fragment.CalendarPermissionFragment;
import cz.dorvezo.wizard.fragment.CallRedirectionPermissionFragment;
import cz.dorvezo.wizard.fragment.ContactsPermissionFragment;
import cz.dorvezo.wizard.fragment.EulaFragmentBase;
import cz.dorvezo.wizard.fragment.IgnoreBatteryOptimizationFragment;
import cz.dorvezo.wizard.fragment.WizardFragment;

import java.util.ArrayList;
import java.util.List;

/**
 * Builds the pages of the welcome wizard, in the order they are shown; the wizard leaves out the pages that
 * have nothing to do.
 */
public class FragmentCollectionFactory {

    /**
     * The order of the adds is the order the user meets the pages, so a new page goes in at the
     * position where it should appear.
     */
    public List<WizardFragment> buildFragmentCollection() {
        final List<WizardFragment> fragments = new ArrayList<>();
        fragments.add(new EulaFragmentBase());
        fragments.add(new ContactsPermissionFragment());
        fragments.add(new CalendarPermissionFragment());
        fragments.add(new BluetoothPermissionFragment());
        fragments.add(new CallIntegrationFragment());
        fragments.add(new CallRedirectionPermissionFragment());
        fragments.add(new FullScreenCallsFragment());
        fragments.add(new IgnoreBatteryOptimizationFragment());
        fragments.add(new MigrationFragment());
        return fragments;
    }
}
