/*
 * Robolectric tests of which store link each action starts, depending on the static
 * MarketLauncher.market setting. Each test gets a fresh Activity, calls an action's runIntent,
 * then reads the data URI of the next started activity through started(). Because market is static
 * and shared by all tests, tearDown restores "google" after each one.
 */
package com.quareria.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.net.Uri;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class StoreLinkTest {

	private Activity activity;

	@Before
	public void setUp() {
		activity = Robolectric.buildActivity(Activity.class).setup().get();
	}

	@After
	public void tearDown() {
		// Without this reset, a market value set by one test would carry over into the tests that
		// run after it.
		MarketLauncher.market = "google";
	}

	private String started() {
		final Intent intent = shadowOf(activity).getNextStartedActivity();
		// Gives null when no activity was started, so tests can assert that an action launched
		// nothing.
		return intent == null ? null : intent.getDataString();
	}

	@Test
	public void detailsActionOpensGooglePlayLink() {
		new Googleplay_1606973552_240948daa5().runIntent(activity);
		assertEquals("market://details?id=com.quareria.app", started());
	}

	@Test
	public void developerActionOpensGooglePlayLink() {
		new Googleplay_1606973607_72157597e4().runIntent(activity);
		assertEquals("market://developer?id=Quareria", started());
	}

	@Test
	public void webLinkOpensWhereNoAppTakesMarketLink() {
		final String web = "http://play.google.com/store/apps/developer?id=Quareria";
		// With checking on, startActivity throws ActivityNotFoundException for intents nothing
		// resolves; only the web URL is registered, so the market link fails and the web link is
		// expected.
		shadowOf(activity.getApplication()).checkActivities(true);
		shadowOf(activity.getPackageManager()).addResolveInfoForIntent(
				new Intent(Intent.ACTION_VIEW, Uri.parse(web)), new ResolveInfo());
		new Googleplay_1606973607_72157597e4().runIntent(activity);
		assertEquals(web, started());
	}

	@Test
	public void amazonOpensItsLinkOrShowsToast() {
		MarketLauncher.market = "amazon";
		new Googleplay_1606973552_240948daa5().runIntent(activity);
		assertEquals("amzn://apps/android?p=com.quareria.app", started());

		new Googleplay_1606973607_72157597e4().runIntent(activity);
		// Under "amazon" the developer action starts nothing and shows the toast checked below
		// instead.
		assertNull(started());
		assertEquals(activity.getString(R.string.unable_to_open_market_link), ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void alternateStoreOpensItsLinkOrNothing() {
		MarketLauncher.market = "alternate";
		new Googleplay_1606973552_240948daa5().runIntent(activity);
		assertEquals("market://details?id=com.quareria.app", started());

		new Googleplay_1606973607_72157597e4().runIntent(activity);
		// Under "alternate" the developer action starts no activity either.
		assertNull(started());
	}
}
