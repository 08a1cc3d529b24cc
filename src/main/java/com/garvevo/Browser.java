/*
 * A filtering web browser activity: every address typed, opened from another app, chosen from
 * bookmarks or followed as a link is sorted into a category by WebCategories, checked against the
 * blacklist, whitelist and blocked categories held in Preference, and either loaded or swapped for
 * a block page URL. The address bar, go/cancel button and bookmark star are kept in step with the
 * WebView through the isLoading and isBookmarked flags, which load(), the go button and the page
 * start/finish callbacks all update. Downloads are handed to a DownloadManager with the page's
 * cookies. Settings, the blacklist, the whitelist and history can only be changed from the menu in
 * admin mode, which is entered by setting or verifying a password.
 */
package com.garvevo;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.SearchManager;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Configuration;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.net.Uri;
import android.net.http.SslError;
import android.os.Bundle;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MenuItem.OnMenuItemClickListener;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnLongClickListener;
import android.view.Window;
import android.webkit.CookieManager;
import android.webkit.DownloadListener;
import android.webkit.GeolocationPermissions;
import android.webkit.HttpAuthHandler;
import android.webkit.SslErrorHandler;
import android.webkit.WebChromeClient;
import android.webkit.WebStorage;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.Toast;

import com.flurry.android.FlurryAgent;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.Method;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.HashMap;
import java.util.Map;
import java.util.regex.Matcher;

/**
 * The activity also implements the geolocation callback itself, but the prompts it shows pass the
 * WebView's own callback, not this one.
 */
public class Browser extends Activity implements GeolocationPermissions.Callback{
  public static final String DIRECTORY_DOWNLOADS = "Download";
  EditText urlText;
  WebView webview;
  ImageButton goButton;
  /**
   * Shared by the menu, the bookmark star and the category lookups; it stays null if the provider
   * constructor throws IOException, and onPrepareOptionsMenu tests for that case.
   */
  static WebfilteringProvider db;
  static Context ctx;
  ImageView goStar;

  public static Map<String, Integer> cache = new HashMap<String, Integer>();
  /**
   * True from load() or onPageStarted until onPageFinished; the go button reads it to pick between
   * loading and stopping.
   */
  boolean isLoading = false;
// dialog boxes
  private static final int SHOW_NEWADMINPASSWORD = 1;
  private static final int SHOW_VERIFYADMINPASSWORD = 2;
  private static final int SHOW_BOOKMARK = 3;
  /**
   * Reset on each create, so admin mode never survives the activity being rebuilt; only
   * onActivityResult sets it and the exit-admin menu item clears it.
   */
  private boolean inAdmin = false;
  private boolean isBookmarked = false;
  public final static int PAYPAL_PAYMENT = 4;
  DownloadClickedReceiver downloadClickedReceiver = new DownloadClickedReceiver();
  DownloadCompleteReceiver downloadCompleteReceiver = new DownloadCompleteReceiver();

  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);

    ctx = this;
    inAdmin = false;

    // The failure is swallowed, leaving db null, so the options menu is not shown in that case.
    try {
    	db = new WebfilteringProvider(ctx);
    }
    catch (IOException ex)
    {
    	// ignore
    }

    // Preferences must be loaded before load() runs at the end of this method, since filtering
    // reads the lists and flags from them.
    Preference.getInstance().setContext(getApplicationContext());
    Preference.getInstance().loadFromSharedPreferences();

    // The session opened here is closed only when the user confirms quitting from the back key.
    FlurryAgent.onStartSession(ctx, getString(R.string.flurryid));
    FlurryAgent.logEvent("Preference:" + Preference.getInstance().getCategorySetting());

    // creates your browser GUI
    getWindow().requestFeature(Window.FEATURE_PROGRESS);
    // The progress feature requested just above must be requested before the content view is set,
    // or the platform throws.
    setContentView(R.layout.main);
    urlText = findViewById(R.id.url);
    // Not focusable, so a tap fires the click listener below and opens the search dialog instead
    // of editing the text in place.
    urlText.setFocusable(false);

    webview = findViewById(R.id.webview);
    webview.setWebViewClient(new WebFilteringViewClient());

    // turn on zooming
    webview.getSettings().setSupportZoom(true);
    webview.getSettings().setBuiltInZoomControls(true);

    webview.getSettings().setJavaScriptEnabled(true);
    webview.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);
    webview.getSettings().setPluginsEnabled(true);

    //geolocation
    webview.getSettings().setGeolocationEnabled(true);

    // UseWideViewPort and LoadWithOverviewMode will make zoom out more
    webview.getSettings().setLoadWithOverviewMode(true);
    webview.getSettings().setUseWideViewPort(true);

    // Private app directory for the WebView's own databases, so pages using database storage keep
    // data between runs.
    String databasePath = ctx.getDir("databases", Context.MODE_PRIVATE).getPath();
    // turn on offline database
    webview.getSettings().setDatabaseEnabled(true);
    webview.getSettings().setDatabasePath(databasePath);		
    webview.getSettings().setDomStorageEnabled(true);
    // setup downloadmanager

    webview.setDownloadListener(new DownloadListener() {
        // Only http and https downloads are queued; any other scheme is dropped without a message.
        public void onDownloadStart(String url, String userAgent,
                String contentDisposition, String mimetype,
                long contentLength) {
            final Uri uri = Uri.parse(url);
            // Check for a valid URI
            if (!uri.getScheme().equals("http") && !uri.getScheme().equals("https")) {
                return;
            }
            final DownloadManager.Request request = new DownloadManager.Request(uri);
            // The WebView's cookies for this URL are copied into the request so a download behind
            // a login gets the same session as the page.
            CookieManager cookieManager = CookieManager.getInstance ();
            String acookie = cookieManager.getCookie(url);
            if (acookie != null) {
                request.addRequestHeader ("Cookie", acookie);
            }
            request.addRequestHeader("Host", uri.getHost());
            request.addRequestHeader("User-Agent", userAgent);
            request.setMimeType(mimetype);
            request.setShowRunningNotification(true);

            File externalDir = null;

            try {
                // Looked up by reflection; if the lookup or call fails, the error is logged and
                // externalDir stays null, so the existence check below uses a path at the root
                // instead.
                Class environment = Class.forName("android.os.Environment");
                Method getExternalStoragePublicDirectory = environment.getDeclaredMethod("getExternalStoragePublicDirectory", String.class);
                externalDir = (File) getExternalStoragePublicDirectory
                				.invoke(environment, DIRECTORY_DOWNLOADS);
            } catch (Exception e) {
            	Log.d("Error", e.toString());
            }
            final File dir = externalDir;
            String destFile;
            if (dir != null)
            	destFile = dir.toString() + "/"+ uri.getLastPathSegment();
            else
            	destFile = "/"+ uri.getLastPathSegment();

            // If a file with the same name is already in the downloads folder, the user picks
            // between overwriting it and saving under a numbered name.
            if((new File(destFile)).exists())
            {
            	AlertDialog.Builder ad=new AlertDialog.Builder(ctx);
            	ad.setTitle(getString(R.string.confirm));
            	ad.setMessage(getString(R.string.prompt_overwrite) + " " + destFile + "?");
            	ad.setPositiveButton(getString(R.string.yes), new DialogInterface.OnClickListener()
            	{
            		public void onClick(DialogInterface dialog,int arg1){
            			// Overwrite: the old file is deleted first, then the request targets the
            			// same name.
            			try{
            				(new File(destFile)).delete();
            				request.setDestinationInExternalPublicDir(DIRECTORY_DOWNLOADS, uri.getLastPathSegment());
            				DownloadManager downloadManager = new DownloadManager(getContentResolver(), "com.garvevo");
            				downloadManager.enqueue(request);
            			}catch(Exception e){
            				Log.d("Error", e.toString());
            			}
            		}
            	});
            	ad.setNegativeButton(getString(R.string.no),
            	 new DialogInterface.OnClickListener() {
            		public void onClick(DialogInterface dialog, int arg1){
            			try{
            				// Counts up from 0 until a free name is found; for "report.pdf" with
            				// "report_0.pdf" already present it tries "report_0.pdf", then
            				// enqueues "report_1.pdf".
            				int i = 0;
            				while(true ){
            					String fileName = uri.getLastPathSegment();
            					// lastIndexOf keeps the number in front of the final extension
            					// only, so "a.tar.gz" becomes "a.tar_0.gz".
            					int pos = fileName.lastIndexOf(".");
            					String newDestFile;
            					if (pos != -1)
            						// insert num before '.'
            						newDestFile = fileName.substring(0, pos) + "_" + i + fileName.substring(pos);
            					else
            						// handle special case that without postfix
            						newDestFile = fileName + "_" + i;

            					if((new File(dir.toString() + "/" + newDestFile)).exists())
            						i++;
            					else
            					{
                                    request.setDestinationInExternalPublicDir(DIRECTORY_DOWNLOADS, newDestFile);
        							DownloadManager downloadManager = new DownloadManager(getContentResolver(), "com.garvevo");
        							downloadManager.enqueue(request);
            						break;
            					}
            				}
            			}catch(Exception e){
            				Log.d("Error", e.toString());
            			}
            		}
            	});
            	ad.show();
            }
            else
            {
                // No clash: the file is saved under its last path segment in the public downloads
                // folder.
                request.setDestinationInExternalPublicDir(DIRECTORY_DOWNLOADS, uri.getLastPathSegment());
            	DownloadManager downloadManager = new DownloadManager(getContentResolver(), "com.garvevo");
            	downloadManager.enqueue(request);
            }
    		}
    });

    try {
    	// Registration failures are caught and logged, and onDestroy catches the matching
    	// unregister failures.
    	this.registerReceiver(downloadClickedReceiver, new IntentFilter("android.intent.action.DOWNLOAD_NOTIFICATION_CLICKED"));
    	this.registerReceiver(downloadCompleteReceiver, new IntentFilter("android.intent.action.DOWNLOAD_COMPLETE"));
    } catch (Exception e) {
    	Log.d("Warning", "DownloadManager not exist, disable DOWNLOAD_COMPLETE listener");
    }

    // make sure typing goes into webview

    webview.setFocusable(true);
    
    new GeolocationPermissions();
     
    WebFilteringWebChromeClient wc = new WebFilteringWebChromeClient(this);
    
    webview.setWebChromeClient(wc);
    
    // Returns false so the WebView's own long-press handling still runs after the shift event is
    // sent.
    webview.setOnLongClickListener(new OnLongClickListener(){

  	  //The normal input method didn't trigger the long click event on webview, but sending a shift event
  	  //did it.
  	  @Override
  	  public boolean onLongClick(View v) {
  	      KeyEvent shiftPressEvent = new KeyEvent(0, 0, KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_SHIFT_LEFT, 0, 0);
  	      shiftPressEvent.dispatch(v);
  	      return false;
  	  }
  	});

    urlText.setSingleLine();

    goButton = findViewById(R.id.go);
    // One button for both jobs: it starts a load when idle and stops the current page while
    // isLoading is true.
    goButton.setOnClickListener(new OnClickListener() {
    	public void onClick(View view) {
    		if (!isLoading)
    			load();
    		else
    			cancel();
    	} });

    goStar = findViewById(R.id.bookmarkstar);
    // Toggles the bookmark for the address bar text, saving the page title when adding;
    // onPageFinished sets isBookmarked from the database so the star starts in the right state.
    goStar.setOnClickListener(new OnClickListener() {
        public void onClick(View view) {
        	if (isBookmarked) {
        		db.deleteBookmark(urlText.getText().toString());
        		isBookmarked = false;
        		goStar.setImageResource(R.drawable.bookmark_off);
        	} else {
        		db.addBookmark(urlText.getText().toString(), webview.getTitle());
        		isBookmarked = true;
        		goStar.setImageResource(R.drawable.bookmark_on);
        	}
        } });

    // tapping the address bar opens the search dialog
    urlText.setOnClickListener(new OnClickListener() {
    	public void onClick(View v) {
    		onSearchRequested();
    	} });

    // A URL from the launching intent wins; otherwise the configured homepage is the first page
    // loaded.
    if (getIntentedURL(getIntent()) != null)
    	  urlText.setText(getIntentedURL(getIntent()));
    else
    	urlText.setText(Preference.getInstance().homepage);    

    load();
  }

  @Override
  protected void onNewIntent(Intent intent)
  {
	  // Reuses the same choice as onCreate when the activity gets a new intent, so a new link or
	  // search replaces the current page.
	  if (getIntentedURL(intent) != null)
    	  urlText.setText(getIntentedURL(intent));
      else
    	urlText.setText(Preference.getInstance().homepage);    

      load();
  }

  /**
   * Returns null for any intent that is neither a view nor a search, which makes callers fall back
   * to the homepage.
   */
  private String getIntentedURL(Intent i)
  {
	  String url = null;
	  if (i != null) {
		String action = i.getAction();
	      if (Intent.ACTION_VIEW.equals(action)) {
	      	  if (i.getData() != null) {
	      		  Uri data = i.getData();
	      		  if(!data.getScheme().equals("content"))
	      			  url = data.toString();
	      		  else
	     		  {
	      			  // A content URI is read as a row whose "url" column holds the address; only
	      			  // the first row is used.
	      			  Cursor cursor = managedQuery(data, null, null, null, null);
	      			  if (cursor != null) {
	      				  if (cursor.moveToFirst()) {
	      					  int urlIndex = cursor.getColumnIndexOrThrow("url");
	      					  url = cursor.getString(urlIndex);
	      				  }
	      				  cursor.close();
	      			  } else {
	      				  // A null cursor means the content URI could not be queried, so the
	      				  // activity is closed instead of opening a page.
	      				  finish();
	      			  }
	     		  }
	      	}
	      }
	      else if (Intent.ACTION_SEARCH.equals(action)) {
	    	  // A search returns the raw query text; load() later turns it into a search URL if it
	    	  // does not look like an address.
	    	  url = i.getStringExtra(SearchManager.QUERY);
    	}
	  }
	  return url;
  }

  // tells the WebView to load a given url	
  private void load() {
    // Reads the address bar, routes non-web schemes to other apps, normalises the rest into a URL,
    // runs the filter and loads either the page or the block page, then shows the cancel icon.
    String url = urlText.getText().toString();

    // A tel: address opens the dialer, the bare "about:" is ignored, and schemes other than http,
    // https and file go to whatever app handles them.
    String protocol = Patterns.getProtocol(url);
    if (protocol != null) {
      if (protocol.equals("tel:")) {
    	// outgoing phone call
    	  Intent callIntent = new Intent(Intent.ACTION_DIAL, Uri.parse(url));
    	  startActivity(callIntent);
    	  return;
      }
      else if (url.equals("about:")) {
    	  return;
      }
      else if (!protocol.startsWith("http") && !protocol.startsWith("https") && !protocol.startsWith("file"))
      {
    	  // Intent to other application
    	  Intent it = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
    	  startActivity(it);
    	  return;
      }
    }

    // if pattern is not a url, then make a google search query
    boolean putInHistory = true;

    // Text matching neither the web URL pattern nor an accepted scheme becomes a search query,
    // with the query text URI-encoded, and such queries are not recorded in history.
    if (!Patterns.WEB_URL.matcher(url).matches() && !Patterns.ACCEPTED_URI_SCHEMA.matcher(url).matches()) {
    	url = "http://www.google.com/search?q=" +  Uri.encode(url);
    	putInHistory = false;
    }
    // otherwise make sure the url has a scheme
    else if (!url.startsWith("http://") && !url.startsWith("https://") && !url.startsWith("file://"))
    	url = "http://" +  url;
    
    // The putInHistory flag tells the category lookup whether this visit may be logged.
    int id = WebCategories.getCategory(url, Preference.getInstance().blacklist, Preference.getInstance().whitelist, db, putInHistory);
    String newUrlString;
    // -4, -1 and -3 always pass; -2 is always blocked
    if (id != -4 && id != -1 &&
        id != -3)
    {
      // Any other id is blocked when it is -2, when its category is flagged in blockedCategories,
      // or when blockEverything is on; with category 5 flagged, the page is replaced by the block
      // page carrying url, cid=5 and appid.
      if (id == -2 || Preference.getInstance().blockedCategories[id] ||
         (Preference.getInstance().blockEverything && id != -3))
        newUrlString = getString(R.string.block_page) + "?url=" + Uri.encode(url) + "&cid=" + id + "&appid=" + getString(R.string.appid);
      else
        newUrlString = url;
    }
    else
      newUrlString = url;

    // Append safeSearch
    if (Preference.getInstance().safeSearch) {
    	// With safe search on, a search URL on the listed host gets "&safe=strict" appended, which
    	// also covers the search URLs built above.
    	if (newUrlString.matches("^(http|https)?(://)?(www.)?google.com(/m)?/search\\?.*"))
    		newUrlString += "&safe=strict";
    }

    // The address bar shows the final URL until onPageFinished replaces a block page URL with the
    // blocked address.
    urlText.setText(newUrlString);
    setTitle("");
    webview.loadUrl(newUrlString);

    // this will make focus go into the body of the webview
    webview.requestFocus();
    // Set here as well as in onPageStarted so the button switches to cancel even before the
    // WebView reports a start.
    goButton.setImageResource(R.drawable.cancel);
    isLoading = true;
  }

  /**
   * Unregistering can throw when registration failed in onCreate, so errors are swallowed before
   * the superclass runs.
   */
  @Override
  protected void onDestroy() {
    try {
      unregisterReceiver(downloadClickedReceiver);
      unregisterReceiver(downloadCompleteReceiver);
    } catch (Exception e) {
      // not registered, as onCreate allows
    }
    super.onDestroy();
  }

  // cancel button cancels page load
  private void cancel() {
    webview.stopLoading();
  }

  // user presses back button
  public boolean onKeyDown(int keyCode, KeyEvent event)	{
	// Back walks the WebView history and asks before quitting when there is none; the search key
	// opens the search dialog; other keys go to the superclass.
	boolean ret = true;
    if ((keyCode == KeyEvent.KEYCODE_BACK)) {
      if (webview.canGoBack())
        webview.goBack();
      else {
        // Not cancelable, so the user must answer; only "yes" ends the analytics session and
        // finishes the activity.
        new AlertDialog.Builder(this)
        .setIcon(android.R.drawable.ic_dialog_alert)
        .setTitle(R.string.quit)
        .setMessage(R.string.really_quit)
        .setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {

          public void onClick(DialogInterface dialog, int which) {
            FlurryAgent.onEndSession(ctx);
        	Browser.this.finish();	
          }

        })
        .setNegativeButton(R.string.no, null)
        .setCancelable(false)
        .show();
      }
    } else if (keyCode == KeyEvent.KEYCODE_SEARCH) {
    	onSearchRequested();
    } else
      ret = super.onKeyDown(keyCode, event);
    return ret;
  }

  /**
   * Rebuilds the whole menu on every opening so items follow the current page and admin state;
   * returning false when db is null shows no menu at all.
   */
  public boolean onPrepareOptionsMenu(Menu menu) {
    super.onPrepareOptionsMenu(menu);
    // check if database is pressent
    if (db == null)
      return false;
    else {
      // Cleared first because items are added again on each call and would otherwise pile up.
      menu.clear();
      // Every item uses id 1, so each one is handled by its own click listener or intent rather
      // than by an id switch.
      MenuItem item_forward = menu.add(0, 1, 0, getString(R.string.menu_forward));
      item_forward.setEnabled(webview.canGoForward());
      item_forward.setIcon(R.drawable.ic_menu_forward);
      item_forward.setOnMenuItemClickListener(forward);
      
      MenuItem item_home = menu.add(0, 1, 0, getString(R.string.menu_home));
      item_home.setIcon(R.drawable.ic_menu_home);
      item_home.setOnMenuItemClickListener(home);

      MenuItem item_bookmarks = menu.add(0, 1, 0, getString(R.string.menu_bookmarks));
      item_bookmarks.setIcon(R.drawable.ic_menu_bookmarks);
      item_bookmarks.setOnMenuItemClickListener(bookmarks);

      try {
          // The downloads item is added only when the platform download manager class can be
          // loaded.
          Class.forName("android.app.DownloadManager");
          MenuItem item_show_downloads = menu.add(0, 1, 0, getString(R.string.menu_downloads));
          item_show_downloads.setIcon(R.drawable.ic_menu_download);
          item_show_downloads.setOnMenuItemClickListener(downloads);
      }catch(Exception e){
          Log.d("Warning","DownloadManager does not exist, disable downloads menu");
      }
      
      // Settings, list editing and history clearing are offered only in admin mode; otherwise one
      // item starts the password flow.
      if (inAdmin) {

        MenuItem item_setting = menu.add(0, 1, 0, getString(R.string.menu_setting));
        item_setting.setIcon(R.drawable.ic_menu_preferences);
        item_setting.setIntent(new Intent(this, PreferenceDialog.class));
        if (webview.getUrl() != null && webview.getUrl().startsWith(getString(R.string.block_page))) {
          // On the block page the original address is taken from group 1 of URLINBLOCKPAGE and
          // URL-decoded, so the whitelist item acts on the blocked site rather than on the block
          // page.
          String url = webview.getUrl().substring(getString(R.string.block_page).length());
          Matcher m = Patterns.URLINBLOCKPAGE.matcher(url);
          m.find();
          final String blockedUrl = Uri.decode(m.group(1));
          
          MenuItem item_addwhitelist = menu.add(0, 1, 0, getString(R.string.menu_add_whitelist));
          item_addwhitelist.setIcon(R.drawable.ic_menu_whitelist);
          item_addwhitelist.setOnMenuItemClickListener(new OnMenuItemClickListener() {
            public boolean onMenuItemClick(MenuItem _menuItem) {
                // The domain is moved from the blacklist to the whitelist, both lists are saved,
                // and the blocked address is loaded again so the new rule takes effect at once.
                String domain = WebCategories.getCanonicalDomain(blockedUrl);
                Preference.getInstance().blacklist.remove(domain);
                Preference.getInstance().whitelist.add(domain);
                Preference.getInstance().saveListsToSharedPreferences();
                urlText.setText(blockedUrl);
                load();
              return true;
            }
          });
        } else {
          MenuItem item_addblacklist = menu.add(0, 1, 0, getString(R.string.menu_add_blacklist));
          item_addblacklist.setIcon(R.drawable.ic_menu_blacklist);
          item_addblacklist.setOnMenuItemClickListener(new OnMenuItemClickListener() {
            public boolean onMenuItemClick(MenuItem _menuItem) {
	          try {
                // Parsing with URL makes a malformed current address fail with a toast instead of
                // changing the lists; load() still runs afterwards either way.
                URL viewingURL = new URL(webview.getUrl());
                String domain = WebCategories.getCanonicalDomain(viewingURL.toString());
                Preference.getInstance().whitelist.remove(domain);
                Preference.getInstance().blacklist.add(domain);
                Preference.getInstance().saveListsToSharedPreferences();
                // The address bar is pointed at the block page with cid -2, so the page just
                // blacklisted is replaced at once.
                urlText.setText(getString(R.string.block_page) + "?url=" + Uri.encode(viewingURL.toString()) + "&cid=-2" + "&appid=" + getString(R.string.appid));
	          } catch (MalformedURLException e) {
	            Toast.makeText(getApplicationContext(), getString(R.string.error_prefix) + e.getMessage(), Toast.LENGTH_SHORT).show();
	          }
              load();
              return true;
              }
            });
        }
        MenuItem item_clear_history = menu.add(0, 1, 0, getString(R.string.menu_clear_history));
        item_clear_history.setIcon(R.drawable.ic_menu_clear);
        item_clear_history.setOnMenuItemClickListener(new OnMenuItemClickListener() {
            public boolean onMenuItemClick(MenuItem _menuItem) {
              AlertDialog.Builder ad=new AlertDialog.Builder(ctx);
              ad.setTitle(getString(R.string.confirm));
              ad.setMessage(getString(R.string.confirm_clear_history));
              ad.setPositiveButton(getString(R.string.yes), new DialogInterface.OnClickListener()
              {
                public void onClick(DialogInterface dialog,int arg1){
                  db.clearHistory();
                }
              });
              ad.setNegativeButton(getString(R.string.no),
                new DialogInterface.OnClickListener() {
                  public void onClick(DialogInterface dialog, int arg1) {
                  }
              });
              ad.show();
              return true;
            }
          });
        // The clear-history item is disabled when the history is already empty.
        if (db.getHistoryCount() == 0) {
          item_clear_history.setEnabled(false);
        } 

        MenuItem item_Exit_Admin = menu.add(0, 1, 0, getString(R.string.menu_exit_admin));
        item_Exit_Admin.setIcon(R.drawable.ic_menu_exit_admin);
        item_Exit_Admin.setOnMenuItemClickListener(new OnMenuItemClickListener() {
            public boolean onMenuItemClick(MenuItem _menuItem) {
            	// Only clears the flag; the menu drops the admin items the next time it is
            	// prepared.
            	inAdmin =false;
  		        return true;
  		      }
        });
      }
      else {
    	// Does not in admin
        MenuItem item_admin = menu.add(0, 1, 0, getString(R.string.menu_admin));
        item_admin.setIcon(R.drawable.ic_menu_admin);
        item_admin.setOnMenuItemClickListener(new OnMenuItemClickListener() {
	      public boolean onMenuItemClick(MenuItem _menuItem) {
	        // Without a stored password the user first creates one; otherwise the entry is checked
	        // in onActivityResult.
	        if (Preference.getInstance().admin_password == null) {
	          Intent intent = new Intent(Browser.this, NewAdminPassword.class);
		      startActivityForResult(intent, SHOW_NEWADMINPASSWORD);
	        } else {
	          Intent intent = new Intent(Browser.this, VerifyAdminPassword.class);
		      startActivityForResult(intent, SHOW_VERIFYADMINPASSWORD);
	        }
	        return true;
	      }
        });
      }
      return true;
    }
  }

  // set up menu items
  OnMenuItemClickListener forward = new OnMenuItemClickListener() {
    // Enabled only when the WebView can go forward, as set in onPrepareOptionsMenu.
    public boolean onMenuItemClick(MenuItem _menuItem) {
    	  webview.goForward();
    	  return true;

    }
  };
  
  /**
   * Goes through load(), so the homepage is filtered like any typed address.
   */
  OnMenuItemClickListener home = new OnMenuItemClickListener() {
    public boolean onMenuItemClick(MenuItem _menuItem) {      
      urlText.setText(Preference.getInstance().homepage);
      load();
      return true;
    }
  };

  /**
   * The picked bookmark comes back as the result data URI and is loaded in onActivityResult.
   */
  OnMenuItemClickListener bookmarks = new OnMenuItemClickListener() {
    public boolean onMenuItemClick(MenuItem _menuItem) {      
        Intent i = new Intent(Browser.this, BookmarkListActivity.class);
        startActivityForResult(i, SHOW_BOOKMARK);
        return true;
      }
  };

  OnMenuItemClickListener downloads = new OnMenuItemClickListener() {
	    public boolean onMenuItemClick(MenuItem _menuItem) {
           Intent i = new Intent();
            // Opens the system download list by action string.
            i.setAction("android.intent.action.VIEW_DOWNLOADS");
            startActivity(i);
	        return true;
        }
    };

  @Override
  public boolean onSearchRequested() {
	String initialText = urlText.getText().toString();
	initialText = initialText.trim();
	if (initialText.startsWith("http://")) {
        initialText = initialText.substring("http://".length());		
	}
	if (initialText.endsWith("/")) {
        initialText = initialText.substring(0, initialText.length() -  1);
	}
    startSearch(initialText, true, null,	false);
    return true; // Consume the keypress event
  }

  public void onConfigurationChanged(Configuration newConfig) {
    super.onConfigurationChanged(newConfig);
  }
  
  // This class customizes the WebViewClient to intercept requests and check if they are allowed
  private class WebFilteringViewClient extends WebViewClient {
    /**
     * Block page loads show the decoded blocked address in the bar and leave the bookmark star
     * hidden, since only the other branch makes it visible again.
     */
    @Override
    public void onPageFinished(WebView view, String url) {
      super.onPageFinished(view, url);
      setTitle(view.getTitle());
      goButton.setImageResource(R.drawable.normal);
      isLoading = false;
      // Same extraction as the whitelist menu item: group 1 of URLINBLOCKPAGE, URL-decoded.
      if (url.startsWith(getString(R.string.block_page)))
      {
    	Matcher m = Patterns.URLINBLOCKPAGE.matcher(url);
        m.find();
        final String blockedUrl = Uri.decode(m.group(1));
        urlText.setText(blockedUrl);
      }
      else
      {
        urlText.setText(url);
        if (db.bookmarkExists(url)) {
        	isBookmarked = true;
        	goStar.setImageResource(R.drawable.bookmark_on);
        } else {
        	isBookmarked = false;
        	goStar.setImageResource(R.drawable.bookmark_off);
        }
        // Made visible only after the bookmark state is set, so the star never shows a state for a
        // different page.
        goStar.setVisibility(View.VISIBLE);          
      }
    }

    /**
     * Hides the bookmark star while loading, since its state belongs to the previous page until
     * onPageFinished.
     */
    @Override
    public void onPageStarted(WebView view, String url, Bitmap favicon) {
      super.onPageStarted(view, url, favicon);
      goButton.setImageResource(R.drawable.cancel);
      isLoading = true;
      goStar.setVisibility(View.INVISIBLE);
    }

    /**
     * Load errors are shown as a short toast with the WebView's description.
     */
    @Override
    public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
      super.onReceivedError(view, errorCode, description, failingUrl);
      Toast.makeText(getApplicationContext(), getString(R.string.error_prefix) + description, Toast.LENGTH_SHORT).show();
    }

	/**
	 * Any certificate error cancels the load; there is no prompt to continue.
	 */
	@Override
	public void onReceivedSslError(WebView view, SslErrorHandler handler, SslError error) {
    	handler.cancel() ;
    }
    

	/**
	 * Always returns true, so the WebView never follows a link by itself: each http, https or file
	 * link is filtered here and loaded through loadUrl, and other schemes go to other apps.
	 */
	@Override
	public boolean shouldOverrideUrlLoading(WebView view, String urlString) {
		Uri uri = Uri.parse(urlString);
		// tel links open the dialer, about links do nothing, and video-app links are handed on if
		// an app can take them, with no app being ignored.
		if(uri.getScheme().equals("tel")) {
	    	  Intent callIntent = new Intent(Intent.ACTION_DIAL, Uri.parse(urlString));
	    	  startActivity(callIntent);
	    } else if (uri.getScheme().equals("about")){
	    	// do nothing
	    } else if (uri.getScheme().equals("vnd.youtube")){
	    	try {
	    		startActivity(new Intent(Intent.ACTION_VIEW, uri));
	    	}catch (ActivityNotFoundException ex){
	    		// do nothing
	    	}
		} else if (!uri.getScheme().equals("http") && 
					!uri.getScheme().equals("https") &&
					!uri.getScheme().equals("file")) {
			// Intent to other application
    	  Intent it = new Intent(Intent.ACTION_VIEW, Uri.parse(urlString));
    	  startActivity(it);
		} else {	
	      int id;
		  /* change user agent for mobile web site of youtube for 
	       * support html5 feature and play videos 
	       */
	      if (uri.getHost().equals("m.youtube.com")) {
	  		// Rewrites the first Android version in the user agent, so "Android 4.0.3;" becomes
	  		// "Android 2.1;" for this mobile video host.
	  		String user_agent = view.getSettings().getUserAgentString().replaceAll(
                    "Android [2-5]\\..*?;", "Android 2.1;");
    			view.getSettings().setUserAgentString(user_agent);	    				
	      } else {
	    	  // Setting null restores the default user agent, undoing the rewrite when leaving
	    	  // that host.
	    	  view.getSettings().setUserAgentString(null);
	      }
	      // The filter's own site and its subdomains get id -3, which always passes and is never
	      // looked up or logged.
	      if (uri.getHost().equals("webfilter.example") || uri.getHost().endsWith(".webfilter.example")) {
	    	  id = -3;
	      } else {
		      // Links are categorised with history logging off.
		      id = WebCategories.getCategory(urlString, Preference.getInstance().blacklist,
	            Preference.getInstance().whitelist, db, false);
		  }

		  String newUrlString;
		  if (id != -4 && id != -1 &&
		      id != -3)
		  {
		    // Same blocking rule as load(): id -2, a flagged category, or blockEverything.
		    if (id == -2 || Preference.getInstance().blockedCategories[id] || Preference.getInstance().blockEverything)
		      newUrlString = getString(R.string.block_page) + "?url=" + Uri.encode(urlString) + "&cid=" + id + "&appid=" + getString(R.string.appid);
		    else
		      newUrlString = urlString;
		  }
		  else
		    newUrlString = urlString;

		  // Append safeSearch

		  if (Preference.getInstance().safeSearch) {
		    	// Safe search parameters are appended per engine; "&safe=strict" for the first
		    	// host, "&adlt=strict" for the second, "&vm=r" for the third, and only the first
		    	// pattern that matches is used.
		    	if (newUrlString.matches("^(http|https)?(://)?(www.)?google.com(/m)?/search\\?.*"))
		    		newUrlString += "&safe=strict";
		    	else if (newUrlString.matches("^(http|https)?(://)?(www.|m.)?bing.com/(search).*"))
		    		newUrlString += "&adlt=strict";
		    	else if (newUrlString.matches("^(http|https)?(://)?search.yahoo.com?.*"))
		    		newUrlString += "&vm=r";
		    }

		    view.loadUrl(newUrlString);
		}

	    // True for every link, including those dropped or sent to other apps.
	    return true;
      }

	    /**
	     * Saved credentials are tried first; if none are stored, a dialog asks for a username and
	     * password.
	     */
	    @Override
	    public void onReceivedHttpAuthRequest(WebView view, final HttpAuthHandler handler, final String host, final String realm) {
	      String[] up = view.getHttpAuthUsernamePassword(host, realm);
	      // Stored credentials are used only when there is a pair with a non-null username.
	      if (up != null && up.length == 2) {
	        if (up[0] != null) {
	          handler.proceed(up[0], up[1]);
	          // If the handler says stored credentials should not be reused, the saved pair is
	          // cleared after this attempt.
	          if (!handler.useHttpAuthUsernamePassword())
	            webview.setHttpAuthUsernamePassword(host, realm, null, null);
	          return;
	        }
	      }

	        // The dialog's view supplies both fields; OK proceeds with them and cancel aborts the
	        // request.
	        LayoutInflater factory = LayoutInflater.from(Browser.this);
	        final View textEntryView = factory.inflate(R.layout.password_entry_dialog, null);
	        Dialog d = new AlertDialog.Builder(Browser.this)
	                .setTitle(getString(R.string.authentication))
	                .setView(textEntryView)
	                .setPositiveButton(getString(R.string.ok), new DialogInterface.OnClickListener() {
	                    public void onClick(DialogInterface dialog, int whichButton) {
	                    	EditText username = textEntryView.findViewById(R.id.username_edit);
	                    	EditText password = textEntryView.findViewById(R.id.password_edit);
	                        handler.proceed(username.getText().toString(),
	                                password.getText().toString());
	                        // What is typed is stored for the host and realm only when the handler
	                        // allows reuse; otherwise the saved entry is cleared.
	                        if (handler.useHttpAuthUsernamePassword())
	                            view.setHttpAuthUsernamePassword(host, realm, username.getText().toString(),
	                                    password.getText().toString());
	                        else
	                            view.setHttpAuthUsernamePassword(host, realm, null, null);
	                    }
	                })
	                .setNegativeButton(getString(R.string.cancel), new DialogInterface.OnClickListener() {
	                    public void onClick(DialogInterface dialog, int whichButton) {
	                        handler.cancel();
	                    }
	                })
	                .create();
	        d.show();

	    }
	}

  /**
   * Handles the three child activities started by this class, using the request codes declared as
   * constants.
   */
  @Override
  public void onActivityResult(int requestCode, int resultCode, Intent data) {
    super.onActivityResult(requestCode, resultCode, data);
    switch (requestCode){
		case SHOW_NEWADMINPASSWORD:
			// A new password is saved and admin mode is entered at once, without asking for it
			// again.
			if (resultCode == RESULT_OK) {
				String password= data.getStringExtra("admin_password");
                Preference.getInstance().savePasswordToSharedPreferences(password);
   		        Toast.makeText(getApplicationContext(), getString(R.string.alert_admin_enable), Toast.LENGTH_LONG).show();
                inAdmin = true;
			}
			break;
		case SHOW_VERIFYADMINPASSWORD:
			if (resultCode == RESULT_OK) {
				String password= data.getStringExtra("admin_password");
				// The returned entry is compared with the stored password; a mismatch only shows a
				// toast and leaves admin mode off.
				if (password.equals(Preference.getInstance().admin_password)) {
		   	       Toast.makeText(getApplicationContext(), getString(R.string.alert_admin_enable), Toast.LENGTH_SHORT).show();
                   inAdmin = true;
				} else {
			        Toast.makeText(getApplicationContext(), getString(R.string.wrong_password), Toast.LENGTH_SHORT).show();
				}
			}
			break;
		case SHOW_BOOKMARK:
			// A cancelled bookmark list returns no data, so nothing is loaded.
			if ((data != null) && (data.getData() != null)) {
			    urlText.setText(data.getData().toString());
			    load();
		    }
			break;
 		default:
 			break;
		}
	}

	@Override
	public void invoke(String origin, boolean allow, boolean remember) {
	}   
	
    	/**
    	 * Drives the window progress bar, asks the user about location requests, logs page console
    	 * output and decides database quota growth.
    	 */
    	class WebFilteringWebChromeClient extends WebChromeClient {
           Activity activity;

           public WebFilteringWebChromeClient(Activity activity) {
              this.activity = activity;
           }
           @Override
           public void onProgressChanged(WebView view, int progress) {
              // The WebView reports 0 to 100 while the window progress bar runs 0 to 10000, so 45
              // becomes 4500.
              activity.setProgress(progress * 100);
           }

           /**
            * Not cancelable, so the page waits for a yes or no; the answer is passed with remember
            * false, so the same origin is asked again next time.
            */
           @Override
           public void onGeolocationPermissionsShowPrompt(String origin,
        		   GeolocationPermissions.Callback callback) {
        	   super.onGeolocationPermissionsShowPrompt(origin, callback);
        	   new AlertDialog.Builder(activity)
        	   .setTitle(getString(R.string.confirm))
        	   .setMessage(origin + " wants to use your location. Allow?")
        	   .setPositiveButton(getString(R.string.yes), new DialogInterface.OnClickListener() {
        		   public void onClick(DialogInterface dialog, int which) {
        			   callback.invoke(origin, true, false);
        		   }
        	   })
        	   .setNegativeButton(getString(R.string.no), new DialogInterface.OnClickListener() {
        		   public void onClick(DialogInterface dialog, int which) {
        			   callback.invoke(origin, false, false);
        		   }
        	   })
        	   .setCancelable(false)
        	   .show();
           }

		   @Override
		   public void onConsoleMessage(String message, int lineNumber, String sourceID) {
			// Page console messages go to the debug log with their source and line.
			Log.d("Browser", message + " -- From line " +
                      lineNumber + " of " +
                     sourceID);
              	super.onConsoleMessage(message, lineNumber, sourceID);
		}


		   @Override
		   public void onExceededDatabaseQuota(String url, String databaseIdentifier, long currentQuota, long estimatedSize,long totalUsedQuota, WebStorage.QuotaUpdater quotaUpdater) {

			   // Quota grows by at most 1,000,000 and is capped at 60% of total usage: with
			   // currentQuota 500000 and totalUsedQuota 2000000 the new quota is min(1500000,
			   // 1200000) = 1200000.
			   quotaUpdater.updateQuota(Math.min(1000000 + currentQuota, (long) (totalUsedQuota * 0.6) ));
			}

		}

}
