package uk.co.obvalix.TableTennisTouch.PlayPlugin;

import android.app.Activity;
import android.os.Bundle;
import android.webkit.WebView;

/** Shows the news feed page given by NewsBrowserAdapter under the extra "obvalixUrl". */
public class NewsBrowserActivity extends Activity {
  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    WebView webView = new WebView(this);
    setContentView(webView);
    webView.loadUrl(getIntent().getStringExtra("obvalixUrl"));
  }
}
