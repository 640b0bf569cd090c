package com.quareria.app;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;

/**
 * Opens store links in the store that this build is for.
 */
final class MarketLauncher {

	/** The store that this build is for: "google", "amazon" or "alternate". */
	static String market = "google";

	static boolean isAmazonMarket() {
		return "amazon".equals(market);
	}

	static boolean isAlternateMarket() {
		return "alternate".equals(market);
	}

	/**
	 * Opens marketUri, or webUri where no app takes marketUri.
	 */
	static void openMarketLink(Context context, String marketUri, String webUri) {
		final Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(marketUri));
		if(!(context instanceof Activity))
			intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		try {
			context.startActivity(intent);
		} catch(ActivityNotFoundException e) {
			intent.setData(Uri.parse(webUri));
			context.startActivity(intent);
		}
	}

	/**
	 * The Amazon Appstore path of a Google Play sublink, or "" where it has none.
	 */
	static String toAmazonPath(String sublink) {
		if(sublink.startsWith("details?id="))
			return "android?p=" + sublink.substring("details?id=".length());
		return "";
	}

	/**
	 * The alternate store's link for a sublink, or "" where it has none: that store takes
	 * market:// links of app pages alone.
	 */
	static String getAlternateMarketLink(Context context, String sublink) {
		if(sublink.startsWith("details?"))
			return "market://" + sublink;
		return "";
	}
}
