/*
 * A content provider over one static SQLite database shared by every instance. It answers site
 * lookups, search suggestions and bookmark listings through content URIs, and offers direct
 * methods for host category lookup, history and bookmark edits. init opens the database lazily,
 * from onCreate or the Context constructor; each method that touches it first waits in
 * waitUntilDBAvailable until the static handle is set, then synchronizes on that handle. History
 * and topsite rows share one suggestion id space: searchSites offsets topsite rowids by
 * ID_PRELOAD_START, and getSite reverses that offset.
 */
package com.garvevo;

import android.app.SearchManager;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.util.Log;

import java.io.IOException;

public class WebfilteringProvider extends ContentProvider {
    /**
     * Shared by all instances, null until init succeeds, and also the lock object that the
     * database methods synchronize on.
     */
    private static SQLiteDatabase db = null;

    /**
     * Last suffix matched by getIDFromDB, shared across instances; a miss leaves it unchanged and
     * it is null before any match.
     */
    private static String matchedHost;

    private static final int SEARCH_SITES = 0;
    private static final int GET_SITE = 1;
    private static final int SEARCH_SUGGEST = 2;
    private static final int SEARCH_BOOKMARKS = 3;

    /**
     * Not final, but sURIMatcher reads it once when the class is initialized, so reassigning it
     * later does not change which URIs match.
     */
    public static String AUTHORITY = "com.garvevo.Browser";
    public static final String SITES_MIME_TYPE =
            "vnd.android.cursor.dir/vnd.garvevo.browser";
    public static final String SITE_MIME_TYPE =
            "vnd.android.cursor.item/vnd.garvevo.browser";
    public static final String DEFINITION_MIME_TYPE =
            "vnd.android.cursor.item/vnd.garvevo.browser";

    // The URI Matcher used by this content provider.
    private static final UriMatcher sURIMatcher = buildUriMatcher();

    public static final String URL_DEFINITION = "url";
    public static final String NAME_DEFINITION = "name";
    private static final String FULL_URL_DEFINITION = "full_url";
    private static final String ID_DEFINITION = "id";
    public static final String ROWID_DEFINITION = "ROWID";

    public static final String BOOKMARK_TABLE_NAME = "bookmark";
    private static final String HISTORY_TABLE_NAME = "urlhistory";
    private static final String TOPSITE_TABLE_NAME = "topsite";

    // Offset added to topsite row ids to keep them apart from history row ids
    static private final long ID_PRELOAD_START = 200000;


    /**
     * Builds up a UriMatcher for site, suggestion and bookmark queries.
     */
    private static UriMatcher buildUriMatcher() {
        // Unmatched URIs make match return NO_MATCH, which falls to the default branches of
        // getType and query and throws IllegalArgumentException.
        UriMatcher matcher =  new UriMatcher(UriMatcher.NO_MATCH);

        matcher.addURI(AUTHORITY, "sites", SEARCH_SITES);
        // The # wildcard matches only digits, so getSite's Long.parseLong receives a numeric
        // segment such as site/200007.
        matcher.addURI(AUTHORITY, "site/#", GET_SITE);

        // to get suggestions...
        matcher.addURI(AUTHORITY, SearchManager.SUGGEST_URI_PATH_QUERY, SEARCH_SUGGEST);
        // Suggestion URIs match with or without a trailing segment; the search text itself is
        // taken from selectionArgs, not from the path.
        matcher.addURI(AUTHORITY, SearchManager.SUGGEST_URI_PATH_QUERY + "/*", SEARCH_SUGGEST);
        matcher.addURI(AUTHORITY, "bookmarks", SEARCH_BOOKMARKS);

        return matcher;
    }


    /**
     * Opens the database at construction so the object can be used directly, outside the provider
     * framework.
     */
    public WebfilteringProvider(Context context) throws IOException {
        init(context);
    }

    public WebfilteringProvider(){
        super();
    }

    public void init(Context ctx) throws IOException{
        // The null check makes repeated calls harmless; only the first successful call opens the
        // database.
        if(db == null){
            DBOpenHelper helper = new DBOpenHelper(ctx);
            helper.createOrUpgradeDataBaseIfNecessary();
            db = helper.getWritableDatabase();
        }
    }

    @Override
    public boolean onCreate() {
        try {
            init(getContext());
        } catch (IOException e) {
            // On failure db stays null while onCreate still returns true, so later database calls
            // keep waiting until some init succeeds.
            Log.d("WebfilteringProvider", e.toString());
        }
        return true;
    }

    private void waitUntilDBAvailable(){
        // Polls once per second; an interrupt is swallowed and the loop keeps waiting.
        while (db == null) {
            try {
                Thread.sleep(1000);
            } catch (InterruptedException e) {
            }
        }
    }

    private int findFromDB(String url){
        waitUntilDBAvailable();
        int ret = -1;
        synchronized (db) {
            String[] result_columns = new String[] { ID_DEFINITION };
            // Exact url match on the topsite table; only the first row's id is used, mapped to a
            // group through WebCategories.getGid.
            Cursor allRows = db.query(true, TOPSITE_TABLE_NAME, result_columns, URL_DEFINITION + "=?", new String[]{url}, null, null, null, null);
            if (allRows.getCount() != 0) {
                allRows.moveToFirst();
                int id = allRows.getInt(0);
                allRows.close();
                ret = WebCategories.getGid(id);
            }else{
                allRows.close();
            }
        }

        return ret;
    }

    public int getIDFromDB(String host){
        // Tries suffixes from longest to shortest, so the most specific entry wins. For
        // "a.b.example.com" the labels are a, b, example and com, and i runs 0 to 2: it tries
        // "a.b.example.com", then "b.example.com", then "example.com". It never tries the last
        // label alone, and a host without a dot returns -1 without querying.
        String suffix = host.trim();

        String[] labels = suffix.split("\\.");
        int size = labels.length;
        if(size >1){
            for(int i=0; i <= size-2; i++)
            {
                suffix = "";
                for(int j=i;j<size;j++)
                {
                    if(j != i){
                        suffix += ".";
                    }
                    suffix += labels[j];
                }
                int id = findFromDB(suffix);
                if(id != -1)
                {
                    matchedHost = suffix;
                    return id;
                }
            }
        }
        return -1;
    }


    /**
     * Stores the full URL, the host and the id passed in; searchSites later matches the host
     * column and getSite returns the full URL.
     */
    public void putIntoHistory(String fullUrl, String host, int id){
        waitUntilDBAvailable();
        synchronized (db) {
            ContentValues initialValues = new ContentValues();
            initialValues.put(FULL_URL_DEFINITION, fullUrl);
            initialValues.put(URL_DEFINITION, host);
            initialValues.put(ID_DEFINITION, id);
            db.insert(HISTORY_TABLE_NAME, null, initialValues);
        }
    }


    @Override
    public Uri insert(Uri uri, ContentValues values) {
        // Writes through the provider interface are refused; history and bookmarks change only
        // through the public methods below.
        throw new UnsupportedOperationException();
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        throw new UnsupportedOperationException();
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        throw new UnsupportedOperationException();

    }

    @Override
    public String getType(Uri uri) {
        waitUntilDBAvailable();
        synchronized (db) {
            String contentType;
            switch (sURIMatcher.match(uri)) {
                // Bookmark listings and site searches both return sets of rows, so they share the
                // directory MIME type.
                case SEARCH_BOOKMARKS:
                case SEARCH_SITES: {
                    contentType = SITES_MIME_TYPE;
                    break;
                }
                case GET_SITE: {
                    contentType = SITE_MIME_TYPE;
                    break;
                }
                case SEARCH_SUGGEST: {
                    contentType = SearchManager.SUGGEST_MIME_TYPE;
                    break;
                }
                default: {
                    throw new IllegalArgumentException("Unknown URL " + uri);
                }
            }

            return contentType;
        }
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection,
                        String[] selectionArgs, String sortOrder) {
        Cursor cu;
            // Projection, selection and sortOrder are ignored; only selectionArgs[0] feeds the
            // site search.
            switch (sURIMatcher.match(uri)) {
                case SEARCH_SITES: {
                    if (selectionArgs == null) {
                        throw new IllegalArgumentException(
                                "selectionArgs must be provided for the Uri: " + uri);
                    }
                    cu = searchSites(selectionArgs[0]);
                    break;
                }
                case GET_SITE: {
                    cu = getSite(uri);
                    break;
                }
                case SEARCH_SUGGEST: {
                    if (selectionArgs == null) {
                        throw new IllegalArgumentException(
                                "selectionArgs must be provided for the Uri: " + uri);
                    }
                    // The column aliases produced by searchSites (_id, suggest_text_1,
                    // suggest_intent_data_id) are the names the search framework reads for
                    // suggestions.
                    cu = searchSites(selectionArgs[0]);
                    break;
                }
                case SEARCH_BOOKMARKS: {
                    cu = searchBookmarks();
                    break;
                }
                default: {
                    throw new IllegalArgumentException("Unknown Uri: " + uri);
                }
            }
            return cu;
    }

    private Cursor searchSites(String query) {
        waitUntilDBAvailable();
        synchronized (db) {
            Cursor cursor = null;
            // Matching is on lowercased, trimmed text; blank input skips the query and returns a
            // null cursor.
            String tmpQuery = query.toLowerCase().trim();
            if (tmpQuery.length() != 0) {
                // Topsite ids are shifted by ID_PRELOAD_START, so topsite rowid 7 becomes _id
                // 200007 and cannot collide with a history rowid at or below 200000.
                String sql = "select ROWID as _id, " + URL_DEFINITION + " as suggest_text_1, "
                        + "ROWID as suggest_intent_data_id from " + HISTORY_TABLE_NAME + " where url like ? union "
                        + "select ROWID+" + ID_PRELOAD_START + " as _id, " + URL_DEFINITION + " as suggest_text_1, "
                        + "ROWID+" + ID_PRELOAD_START + " as suggest_intent_data_id from " + TOPSITE_TABLE_NAME
                        + " where url like ?";

                // The same pattern is bound to both placeholders, with wildcards on each side for
                // a substring match.
                cursor = db.rawQuery(sql, new String[]{'%' + tmpQuery + '%', '%' + tmpQuery + '%'});
            }
            return cursor;
        }
    }

    private Cursor getSite(Uri uri) {
        waitUntilDBAvailable();
        synchronized (db) {
            String rowId = uri.getLastPathSegment();
            Cursor cursor;

            long id = Long.parseLong(rowId);
            // Ids above the offset go to topsite, so 200007 becomes topsite rowid 7; anything else
            // is read as a history rowid. Both branches return a single column named url, with
            // history supplying full_url under that alias.
            if (id > ID_PRELOAD_START) {
                String[] column = new String[]{URL_DEFINITION};
                cursor = db.query(TOPSITE_TABLE_NAME, column, "rowid = ?", new String[]{Long.toString(id - ID_PRELOAD_START)}, null, null, null);
            } else {
                String sql = "select " + FULL_URL_DEFINITION + " as url from " + HISTORY_TABLE_NAME + " where rowid = ?";
                cursor = db.rawQuery(sql, new String[]{Long.toString(id)});
            }
            return cursor;
        }
    }

    public long getHistoryCount(){
        waitUntilDBAvailable();
        synchronized (db) {
            // COUNT(*) yields one row, so the limit does not cap the count; the full number of
            // history rows is returned.
            String sql = "select COUNT(*) from urlhistory limit 5";
            Cursor allRows = db.rawQuery(sql, new String[]{});
            allRows.moveToFirst();
            long l = allRows.getLong(0);
            allRows.close();
            return l;
        }
    }

    public void clearHistory(){
        waitUntilDBAvailable();
        synchronized (db) {
            String sql = "delete from urlhistory;";
            db.execSQL(sql);
        }
    }

    private Cursor searchBookmarks() {
        waitUntilDBAvailable();
        synchronized (db) {
            // The cursor is handed back open, and the caller owns closing it.
            return db.rawQuery("select ROWID AS _id, NAME, URL FROM " + BOOKMARK_TABLE_NAME, new String[0]);
        }
    }

    public boolean bookmarkExists(String url){
        waitUntilDBAvailable();
        synchronized (db) {
            boolean result = false;
            // Exact URL match; any row at all counts as existing.
            Cursor cursor = db.rawQuery("select * from " + BOOKMARK_TABLE_NAME + " where " + URL_DEFINITION + "=?", new String[]{url});
            if (cursor.getCount() != 0) result = true;
            cursor.close();

            return result;
        }
    }

    public void addBookmark(String url, String name){
        waitUntilDBAvailable();
        synchronized (db) {
            // bookmarkExists locks the same db again, which Java monitors allow on one thread. A
            // new URL inserts a row; an existing one only has its name replaced.
            if (!bookmarkExists(url)) {
                ContentValues initialValues = new ContentValues();
                initialValues.put(URL_DEFINITION, url);
                initialValues.put(NAME_DEFINITION, name);
                db.insert(BOOKMARK_TABLE_NAME, null, initialValues);
            } else {
                String sql = "update " + BOOKMARK_TABLE_NAME + " set " + NAME_DEFINITION + "=?"
                        + " where " + URL_DEFINITION + "=?;";
                db.execSQL(sql, new Object[]{name, url});
            }
        }
    }

    public void updateBookmark(long rowid, String url, String name){
        waitUntilDBAvailable();
        synchronized (db) {
            String sql = "update " + BOOKMARK_TABLE_NAME + " set " + URL_DEFINITION + "=?, " + NAME_DEFINITION +
                    "=? where " + ROWID_DEFINITION + "=" + rowid + ";";
            db.execSQL(sql, new Object[]{url, name});
        }
    }

    public void deleteBookmark(long rowid){
        waitUntilDBAvailable();
        synchronized (db) {
            String sql = "delete from " + BOOKMARK_TABLE_NAME + " where " + ROWID_DEFINITION + "=" + rowid + ";";
            db.execSQL(sql);
        }
    }

    /**
     * Removes every bookmark row whose url equals the argument.
     */
    public void deleteBookmark(String url){
        waitUntilDBAvailable();
        synchronized (db) {
            String sql = "delete from " + BOOKMARK_TABLE_NAME + " where " + URL_DEFINITION + "=?;";
            db.execSQL(sql, new Object[]{url});
        }
    }

    /**
     * Returns the suffix from the most recent successful getIDFromDB across all instances, not
     * necessarily from this caller's own last lookup.
     */
    public String getMatchedHost()
    {
        return matchedHost;
    }
}
