/*
 * Checks that Glide, as the app configures it, decodes a JPEG into an ARGB_8888 bitmap under
 * Robolectric. Glide delivers its result through the main looper, so the test idles that looper
 * between sleeps until the target gets the bitmap.
 */
package com.quareria.app;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.Looper;

import com.bumptech.glide.Glide;
import com.bumptech.glide.request.animation.GlideAnimation;
import com.bumptech.glide.request.target.SimpleTarget;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.util.concurrent.atomic.AtomicReference;

import javax.imageio.ImageIO;

@RunWith(RobolectricTestRunner.class)
public class GlideConfigurationTest {

	@Test
	public void glideDecodesAsArgb8888() throws Exception {
		final Context context = RuntimeEnvironment.getApplication();
		final ByteArrayOutputStream jpeg = new ByteArrayOutputStream();
		// An RGB JPEG has no alpha channel, so the assertion tests the decode format that was
		// chosen.
		ImageIO.write(new BufferedImage(8, 8, BufferedImage.TYPE_INT_RGB), "jpg", jpeg);

		// The AtomicReference makes the bitmap set in the callback visible to the polling loop.
		final AtomicReference<Bitmap> bitmap = new AtomicReference<>();
		Glide.with(context).load(jpeg.toByteArray()).asBitmap().into(new SimpleTarget<Bitmap>(8, 8) {
			@Override
			public void onResourceReady(Bitmap resource, GlideAnimation<? super Bitmap> animation) {
				bitmap.set(resource);
			}
		});
		// Polls up to 500 times at 10 ms, about 5 s; if no bitmap arrives, the assertion fails on
		// null.
		for(int i = 0; i < 500 && bitmap.get() == null; ++i) {
			Thread.sleep(10);
			shadowOf(Looper.getMainLooper()).idle();
		}
		assertEquals(Bitmap.Config.ARGB_8888, bitmap.get().getConfig());
	}
}
