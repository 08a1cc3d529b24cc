package com.garvevo;

import android.net.Uri;

import java.util.Set;

/**
 * Tells which group of Preference.blockedCategories a URL falls in, or why it has none.
 */
public class WebCategories {
	// The topsite category ids of each group, in the order of Preference.blockedCategories:
	// security, adult, abortion, weapon, game, proxy, spam, bandwidth, social.
	private static final int[][] GROUPS = { { 10, 11 }, { 20, 21 }, { 30 }, { 40 }, { 50, 51 },
			{ 60 }, { 70 }, { 80, 81 }, { 90, 91 } };

	/**
	 * -3 for a whitelisted domain, -2 for a blacklisted one, -4 where the URL has no host, else
	 * the group of its host in the topsite table, -1 for none.
	 */
	public static int getCategory(String url, Set<String> blacklist, Set<String> whitelist,
			WebfilteringProvider db, boolean putInHistory) {
		String host = Uri.parse(url).getHost();
		if (host == null || host.length() == 0)
			return -4;
		// Lowercasing makes the lists, the cache and the table match hosts in any case.
		host = host.toLowerCase();
		String domain = withoutWww(host);
		int id;
		if (whitelist.contains(domain))
			id = -3;
		else if (blacklist.contains(domain))
			id = -2;
		else if (Browser.cache.containsKey(host))
			id = Browser.cache.get(host);
		else {
			// The table's answer is cached per host, so later URLs of that host skip the query.
			id = db.getIDFromDB(host);
			Browser.cache.put(host, id);
		}
		// History records whatever id the host got, -2 and -3 included.
		if (putInHistory)
			db.putIntoHistory(url, host, id);
		return id;
	}

	/** The host without a leading "www.", as the blacklist and whitelist hold it. */
	public static String getCanonicalDomain(String url) {
		String host = Uri.parse(url).getHost();
		// Text without a host is returned unchanged.
		if (host == null)
			return url;
		return withoutWww(host.toLowerCase());
	}

	private static String withoutWww(String host) {
		return host.startsWith("www.") ? host.substring(4) : host;
	}

	/** The index in Preference.blockedCategories of a topsite category id, -1 for none. */
	public static int getGid(int id) {
		// e.g. 21 gives 1 (adult), 30 gives 2, 12 gives -1.
		for (int gid = 0; gid < GROUPS.length; gid++)
			for (int cid : GROUPS[gid])
				if (cid == id)
					return gid;
		return -1;
	}
}
