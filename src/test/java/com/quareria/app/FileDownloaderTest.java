/*
 * Drives the FileDownloader service against a local HttpServer and checks the broadcasts it sends
 * and the files it leaves. Most tests call onHandleIntent directly on the test thread, as the
 * service's worker thread would. The local broadcasts are delivered on the main looper, so that
 * looper is idled before they are read. The cancel tests run the download on a separate thread
 * instead. They hold the server's /slow response halfway on a latch and send cancels through
 * onStartCommand while it waits.
 */
package com.quareria.app;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class FileDownloaderTest {

	/** Over the 2 MB progress interval, so one PROGRESS is sent. */
	private static final byte[] DATA = new byte[3 * 1024 * 1024];

	private HttpServer server;
	private String base;
	/**
	 * Volatile because the server's handler thread writes it and the test thread reads it.
	 */
	private volatile String acceptHeader;
	/**
	 * Opened once per test, by the cancel helper or by tearDown, to let the slow response send its
	 * second half.
	 */
	private final CountDownLatch release = new CountDownLatch(1);
	private FileDownloader service;
	private final List<Intent> broadcasts = new ArrayList<>();

	@Before
	public void setUp() throws Exception {
		// A nonzero last byte means a file of the right length that was left all zeros would not
		// match DATA.
		DATA[DATA.length - 1] = 42;
		// Port 0 lets the system choose a free port, and base is built from the port actually
		// bound.
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/", exchange -> {
			final String path = exchange.getRequestURI().getPath();
			acceptHeader = exchange.getRequestHeaders().getFirst("Accept");
			// Only .html paths get text/html, which the unacceptable-type test relies on; every
			// other path is served as audio/mpeg.
			exchange.getResponseHeaders().set("Content-Type", path.endsWith(".html") ? "text/html; charset=utf-8" : "audio/mpeg");
			if(path.startsWith("/missing")) {
				// A length of -1 tells HttpServer that there is no response body.
				exchange.sendResponseHeaders(404, -1);
			} else try(OutputStream out = exchange.getResponseBody()) {
				// The slow file sends DATA, waits for the test, then sends DATA again.
				exchange.sendResponseHeaders(200, path.startsWith("/slow") ? 2L * DATA.length : DATA.length);
				out.write(DATA);
				// Flushing pushes the first half to the client now, so it can read past the 2 MB
				// progress point while the handler waits.
				out.flush();
				if(path.startsWith("/slow")) {
					// Waits at most 10 s, so the response ends even if nothing releases it.
					release.await(10, TimeUnit.SECONDS);
					out.write(DATA);
				}
			} catch(Exception e) {
				// The client stopped reading.
			}
			exchange.close();
		});
		server.start();
		base = "http://127.0.0.1:" + server.getAddress().getPort();

		// create() runs onCreate, as the system does before handing the service any intents.
		service = Robolectric.buildService(FileDownloader.class).create().get();
		final IntentFilter filter = new IntentFilter();
		for(String action : new String[] {FileDownloader.BROADCAST_DOWNLOADING, FileDownloader.BROADCAST_PROGRESS,
				FileDownloader.BROADCAST_DOWNLOADED, FileDownloader.BROADCAST_CANCELLED, FileDownloader.BROADCAST_ERROR})
			filter.addAction(action);
		// A filter without categories rejects intents that carry one, so the default category is
		// added in case the broadcasts carry it.
		filter.addCategory(Intent.CATEGORY_DEFAULT);
		LocalBroadcastManager.getInstance(service).registerReceiver(new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				// Called on the main looper, so the list fills only when that looper is idled.
				broadcasts.add(intent);
			}
		}, filter);
	}

	@After
	public void tearDown() {
		// Releases a slow response that is still waiting, so its handler thread is not left
		// waiting out its 10 s after the server stops.
		release.countDown();
		server.stop(0);
	}

	private Intent download(String uri, File to) {
		// A null target puts a null path extra on the intent, which the error test uses for
		// invalid parameters.
		return new Intent(service, FileDownloader.class)
				.putExtra(FileDownloader.EXTRA_FROM_URI, uri)
				.putExtra(FileDownloader.EXTRA_TO_PATH, to == null ? null : to.getPath());
	}

	/** Hands the intent to the service as its worker thread does; returns the broadcasts' names. */
	private List<String> handle(Intent intent) {
		broadcasts.clear();
		// Runs the download synchronously; the call returns once the service has finished this
		// intent.
		service.onHandleIntent(intent);
		return names();
	}

	private List<String> names() {
		shadowOf(Looper.getMainLooper()).idle();
		final List<String> names = new ArrayList<>();
		for(Intent broadcast : broadcasts)
			names.add(broadcast.getAction().substring(broadcast.getAction().lastIndexOf('.') + 1));
		return names;
	}

	private Intent last() {
		// Throws when no broadcast was received, which fails the test.
		return broadcasts.get(broadcasts.size() - 1);
	}

	@Test
	public void downloadsToFileAndToFolder() throws Exception {
		final File file = new File(service.getCacheDir(), "song.mp3");
		final Intent intent = download(base + "/audio/track.mp3", file)
				.putExtra(FileDownloader.EXTRA_ACCEPT_HEADER, "audio/*");
		// A 3 MB download with a 2 MB interval crosses the interval once, so exactly one PROGRESS
		// comes between DOWNLOADING and DOWNLOADED.
		assertEquals(List.of("DOWNLOADING", "PROGRESS", "DOWNLOADED"), handle(intent));
		assertEquals(file.getAbsolutePath(), last().getStringExtra(FileDownloader.EXTRA_TO_PATH));
		final long progress = broadcasts.get(1).getLongExtra(FileDownloader.EXTRA_PROGRESS_BYTES, 0);
		// Progress is reported at the first read that reaches 2 MB. It is therefore at least 2 MB,
		// and with data still to read it is under 3 MB.
		assertTrue(progress >= 2 * 1024 * 1024 && progress < DATA.length);
		// The total is the Content-Length the server sent.
		assertEquals(DATA.length, broadcasts.get(1).getLongExtra(FileDownloader.EXTRA_TOTAL_BYTES, 0));
		assertArrayEquals(DATA, Files.readAllBytes(file.toPath()));
		assertEquals("audio/*", acceptHeader);

		// Given a folder, the service names the file after the URL's last path segment, track.mp3.
		assertEquals("DOWNLOADED", handle(download(base + "/audio/track.mp3", service.getCacheDir())).get(2));
		final File guessed = new File(service.getCacheDir(), "track.mp3");
		assertEquals(guessed.getAbsolutePath(), last().getStringExtra(FileDownloader.EXTRA_TO_PATH));
		assertArrayEquals(DATA, Files.readAllBytes(guessed.toPath()));
	}

	@Test
	public void existingFileIsKeptWithoutOverwrite() throws Exception {
		final File file = new File(service.getCacheDir(), "song.mp3");
		Files.write(file.toPath(), new byte[] {1, 2, 3});
		// With overwrite off and the file present, only DOWNLOADED is sent, with no DOWNLOADING
		// before it.
		assertEquals(List.of("DOWNLOADED"), handle(download(base + "/track.mp3", file)
				.putExtra(FileDownloader.EXTRA_OVERWRITE, false)));
		assertArrayEquals(new byte[] {1, 2, 3}, Files.readAllBytes(file.toPath()));
	}

	@Test
	public void errorsAreBroadcastWithAMessage() {
		final File file = new File(service.getCacheDir(), "page.mp3");
		// A 404 is reported as ERROR after DOWNLOADING, with the status code in the message.
		assertEquals(List.of("DOWNLOADING", "ERROR"), handle(download(base + "/missing.mp3", file)));
		assertTrue(last().getStringExtra(FileDownloader.EXTRA_ERROR_MESSAGE).contains("404"));

		final ArrayList<String> unacceptable = new ArrayList<>(List.of("text/html"));
		assertEquals(List.of("DOWNLOADING", "ERROR"), handle(download(base + "/page.html", file)
				.putStringArrayListExtra(FileDownloader.EXTRA_UNACCEPTABLE_MIME_TYPES, unacceptable)));
		assertTrue(last().getStringExtra(FileDownloader.EXTRA_ERROR_MESSAGE).contains("text/html"));
		// The rejected response leaves no file at the target path.
		assertFalse(file.exists());

		// A missing target path fails before any DOWNLOADING is sent.
		assertEquals(List.of("ERROR"), handle(download(base + "/track.mp3", null)));
		assertEquals(service.getString(R.string.error_invalid_parameters),
				last().getStringExtra(FileDownloader.EXTRA_ERROR_MESSAGE));
	}

	private static Intent cancel(String uri, long timestamp) {
		// The timestamp lets the service compare a cancel with the download's own timestamp of
		// 1000.
		return new Intent("com.quareria.app.FileDownloader.action.CANCEL")
				.putExtra(FileDownloader.EXTRA_FROM_URI, uri).putExtra(FileDownloader.EXTRA_TIMESTAMP, timestamp);
	}

	/**
	 * Runs a slow download on a worker thread, hands the cancels to onStartCommand once it has made
	 * progress, lets it finish, and returns the broadcasts' names.
	 */
	private List<String> cancelSlowDownload(File file, Intent... cancels) throws Exception {
		// This timestamp of 1000 lies between the 500 and 2000 of the cancels in the first cancel
		// test.
		final Intent intent = download(base + "/slow.mp3", file).putExtra(FileDownloader.EXTRA_TIMESTAMP, 1000L);
		// The download runs on its own thread, so this thread can send cancels while the server
		// holds the response.
		final Thread worker = new Thread(() -> service.onHandleIntent(intent));
		worker.start();
		// Polls up to 1000 times at 10 ms, about 10 s, until the first half is reported. names()
		// idles the main looper, which delivers the PROGRESS broadcast.
		for(int i = 0; i < 1000 && !names().contains("PROGRESS"); ++i)
			Thread.sleep(10);
		for(int i = 0; i < cancels.length; ++i)
			service.onStartCommand(cancels[i], 0, i + 2);
		// Lets the server send the rest, so a download that was not stopped can finish.
		release.countDown();
		// Waits at most 10 s for the download thread.
		worker.join(10000);
		return names();
	}

	@Test
	public void cancelWithSameUriStopsDownloadOthersAreIgnored() throws Exception {
		final File file = new File(service.getCacheDir(), "slow.mp3");
		// A single cancel gives two CANCELLED broadcasts, as the next test shows; here three
		// cancels give no more than that.
		assertEquals(List.of("DOWNLOADING", "PROGRESS", "CANCELLED", "CANCELLED"), cancelSlowDownload(file,
				cancel(base + "/other.mp3", 0), cancel(base + "/slow.mp3", 500), cancel(base + "/slow.mp3", 2000)));
		// The cancels made the service stop itself.
		assertTrue(shadowOf(service).isStoppedBySelf());
		// The stopped download leaves no file.
		assertFalse(file.exists());
	}

	@Test
	public void cancelWithoutUriStopsDownload() throws Exception {
		final File file = new File(service.getCacheDir(), "slow.mp3");
		// A cancel with no URI stops the running download, just as a matching one does.
		assertEquals(List.of("DOWNLOADING", "PROGRESS", "CANCELLED", "CANCELLED"), cancelSlowDownload(file, cancel(null, 0)));
		assertFalse(file.exists());
	}
}
