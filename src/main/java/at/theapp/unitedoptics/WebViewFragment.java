package at.theapp.unitedoptics;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import androidx.fragment.app.Fragment;

/**
 * Shows the page passed in the argument "URL_TO_LOAD", e.g. a partner's lens order page. Links
 * open in the same view.
 */
public class WebViewFragment extends Fragment {

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		return inflater.inflate(R.layout.fragment_web_view, container, false);
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);

		WebView webView = (WebView) getView().findViewById(R.id.web_view);
		// The order pages are forms that need JavaScript.
		webView.getSettings().setJavaScriptEnabled(true);
		webView.setWebViewClient(new WebViewClient() {
			@Override
			public boolean shouldOverrideUrlLoading(WebView view, String url) {
				// Keep the user inside the app instead of handing the link to a browser.
				view.loadUrl(url);
				return true;
			}
		});

		Bundle args = getArguments();
		String url = args != null ? args.getString("URL_TO_LOAD") : null;
		if(url != null) {
			webView.loadUrl(url);
		}
	}
}
