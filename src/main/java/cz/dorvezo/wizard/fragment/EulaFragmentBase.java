/*
 * Wizard step that shows the licence agreement as HTML in a web view and records acceptance.
 * getEulaView inflates the layout, stores the web view and hooks its client, and only then does
 * loadPage fill it. Agreeing sets the shared eulaAgreed flag, which also hides the step
 * afterwards, and refreshes all registrations. Subclasses may swap the layout through getLayoutRes
 * if it keeps the same view ids.
 */
package cz.dorvezo.wizard.fragment;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebViewClient;
import android.widget.ProgressBar;

import cz.dorvezo.ali.AndroidUtil;
import cz.dorvezo.content.GuiContext;
import cz.dorvezo.gui.R;
import cz.dorvezo.libsoftphone.Instance;
import cz.dorvezo.util.Util;
import cz.dorvezo.widget.WebView;

public class EulaFragmentBase extends WizardFragment {

	private WebView mWebView;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		super.onCreateView(inflater, container, savedInstanceState);
		// The view from super is discarded; the order matters because loadPage uses mWebView,
		// which getEulaView sets.
		View view = getEulaView();
		loadPage();
		return view;
	}

	@Override
	public boolean shouldBeShown() {
		return !GuiContext.instance().eulaAgreed.get();
	}

	@Override
	public boolean onAgree() {
		GuiContext.instance().eulaAgreed.set(true);
		Instance.Registration.updateAll();
		return true;
	}

	protected View getEulaView() {
		View view = requireActivity().getLayoutInflater().inflate(getLayoutRes(), null);
		mWebView = view.findViewById(R.id.eula_web_web);

		ProgressBar progressBar = view.findViewById(R.id.progress_bar);

		mWebView.setWebViewClient(new WebViewClient() {
			@Override
			public boolean shouldOverrideUrlLoading(android.webkit.WebView view, String url) {
				// mailto and tel links go to an external app, and returning true stops the web
				// view from loading them itself; other links get the default handling.
				if (url.startsWith("mailto:") || url.startsWith("tel:")) {
					Util.openUrl(view.getContext(), url);
					return true;
				} else {
					return super.shouldOverrideUrlLoading(view, url);
				}
			}

			@Override
			public void onPageFinished(android.webkit.WebView view, String url) {
				super.onPageFinished(view, url);
				// The progress bar is hidden 100 ms after the page finishes rather than at once.
				AndroidUtil.handler.postDelayed(() -> {
					progressBar.setVisibility(View.GONE);
				}, 100);
			}
		});

		return view;
	}

	@Override
	public String getNextButtonText() {
		return AndroidUtil.getResources().getString(R.string.agree);
	}

	protected void loadPage() {
		// The %appname% placeholder in the themed agreement text is replaced with the app name
		// before loading.
		String page = Util.getEulaFromTheme().replace(
			"%appname%", 
			AndroidUtil.getResources().getString(R.string.app_name));
		mWebView.loadData(page, "text/html", "UTF-8");
	}

	protected int getLayoutRes() {
		return R.layout.eula_layout;
	}

	protected WebView getWebView() {
		return mWebView;
	}

	@Override
	public String getHiveID() {
		return "eula";
	}
}
