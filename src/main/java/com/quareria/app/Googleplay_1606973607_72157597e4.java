package com.quareria.app;

import android.content.Context;
import android.widget.Toast;

public class Googleplay_1606973607_72157597e4 {

	public void runIntent(Context context)
	{
		String sublink = context.getApplicationContext().getResources().getString(R.string.Googleplay_1606973607_72157597e4_sublink);

		if (MarketLauncher.isAmazonMarket()) {
			String asin = MarketLauncher.toAmazonPath(sublink);
			// An empty ASIN leaves nothing to open, so the user gets a toast.
			if (asin.length() > 0)
				MarketLauncher.openMarketLink(context, "amzn://apps/" + asin, "http://www.amazon.com/gp/mas/dl/" + asin);
			else {
				Toast.makeText(context, R.string.unable_to_open_market_link, Toast.LENGTH_SHORT).show();
			}
		} else if (MarketLauncher.isAlternateMarket()) {
			String id = MarketLauncher.getAlternateMarketLink(context, sublink);
			// Without a link for the alternate market, this silently does nothing.
			if (id != null && !id.equals(""))
				MarketLauncher.openMarketLink(context, id, id);
		} else {
			String webLink;
			// For example, "developer?id=x" maps to http under /store/apps/. "dev?" uses https
			// there, and every other sublink goes under /store/ directly.
			if (sublink.startsWith("details?") || sublink.startsWith("developer?"))
				webLink = "http://play.google.com/store/apps/" + sublink;
			else if (sublink.startsWith("dev?"))
				webLink = "https://play.google.com/store/apps/" + sublink;
			else
				webLink = "http://play.google.com/store/" + sublink;
			MarketLauncher.openMarketLink(context, "market://" + sublink, webLink);
		}
	}
}
