package com.garvevo;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * Starts Browser with the launcher intent, or with a VIEW intent for the URL given as -Durl,
 * and prints the address bar and the URL that the WebView was told to load.
 */
@RunWith(RobolectricTestRunner.class)
public class Start {
  @Test
  public void start() {
    // With no -Durl property the value is empty, and the launcher intent is used.
    String url = System.getProperty("url", "");
    Intent intent = url.isEmpty()
        ? new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
        : new Intent(Intent.ACTION_VIEW, Uri.parse(url));
    Browser browser = Robolectric.buildActivity(Browser.class, intent).setup().get();
    System.out.println("Address bar: " + browser.urlText.getText());
    System.out.println("Loading: " + shadowOf(browser.webview).getLastLoadedUrl());
  }
}
