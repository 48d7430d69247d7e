/*
 * Hosts the log viewer: it builds the view, has a LogPresenter load logs from a SipLogProvider,
 * and feeds the presenter's logs and loading flag to the view through LiveData. The share menu
 * item hands the logs loaded so far to shareDeviceLog, with report and save options. Cancelling
 * from the view stops the load and closes the screen.
 */
package cz.dorvezo.forms.activity

import android.os.Bundle
import android.view.Menu
import android.view.MenuItem
import cz.dorvezo.app.Activity
import cz.dorvezo.app.Application
import cz.dorvezo.forms.SipLogProvider
import cz.dorvezo.forms.activity.mvxview.LogPresenter
import cz.dorvezo.forms.activity.mvxview.SipLogViewMvx
import cz.dorvezo.forms.activity.mvxview.SipLogViewMvxImpl
import cz.dorvezo.gui.R
import cz.dorvezo.util.ReportLog
import cz.dorvezo.util.SaveLog
import cz.dorvezo.util.shareDeviceLog

/**
 * The log viewer: the SIP log and the device log, a tab each; the menu shares them (send to the provider, save, or
 * another app), see [ShareSipLogActivity].
 */
class SipLogActivity : Activity(), SipLogViewMvx.Listener {

    private lateinit var presenter: LogPresenter

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val viewMvx = SipLogViewMvxImpl(layoutInflater, this, supportFragmentManager)
        viewMvx.registerListener(this)
        setContentView(viewMvx.rootView)

        presenter = LogPresenter(this, SipLogProvider())
        // Observing with this activity as the owner stops the updates once the activity is
        // destroyed.
        presenter.logs.observe(this, viewMvx::showLogs)
        presenter.isLoading.observe(this, viewMvx::showLoadingProgress)
        presenter.loadLogs()
    }

    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        menuInflater.inflate(R.menu.siplog_menu, menu)
        return true
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        if (item.itemId != R.id.menu_share) return super.onOptionsItemSelected(item)
        // orEmpty passes an empty list when no value is set yet, so sharing works before the load
        // finishes.
        shareDeviceLog(presenter.logs.value.orEmpty(), this,
            listOf(ReportLog(this, Application.instance().troubleshootingSetting), SaveLog(this)))
        return true
    }

    override fun onCancel() {
        presenter.cancelLoading()
        finish()
    }
}
