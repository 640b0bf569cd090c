/*
 * Runs download requests one at a time on the IntentService worker thread and reports each stage
 * through LocalBroadcastManager as DOWNLOADING, PROGRESS, DOWNLOADED, CANCELLED or ERROR intents
 * that carry every extra of the request. onHandleIntent reads the request and calls downloadFile,
 * which resolves the target file, holds a Wi-Fi lock and hands a ProgressListener to DownloadTask.
 * Cancel intents are acted on in onStartCommand on the main thread, before queueing, so they take
 * effect while a download runs; the two threads share the volatile currentUri, timestamp and
 * cancelled fields and the listener's own flag.
 */
package com.quareria.app;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.net.wifi.WifiManager;
import android.support.v4.content.LocalBroadcastManager;
import android.webkit.URLUtil;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;

/**
 * Downloads a file. To cancel download, send intent with this class and action set to
 * "com.quareria.app.FileDownloader.action.CANCEL".
 */
public class FileDownloader extends IntentService {
	private static final String PACKAGE_NAME = "com.quareria.app";

	public static final String	EXTRA_FROM_URI					= PACKAGE_NAME + ".extra.FROM_URI";
	public static final String	EXTRA_TIMESTAMP					= PACKAGE_NAME + ".extra.TIMESTAMP";
	public static final String	EXTRA_TO_PATH					= PACKAGE_NAME + ".extra.TO_PATH";
	public static final String	EXTRA_ACCEPT_HEADER				= PACKAGE_NAME + ".extra.ACCEPT_HEADER";
	public static final String	EXTRA_UNACCEPTABLE_MIME_TYPES	= PACKAGE_NAME + ".extra.UNACCEPTABLE_MIME_TYPES";
	public static final String	EXTRA_OVERWRITE					= PACKAGE_NAME + ".extra.OVERWRITE";
	public static final String	EXTRA_ERROR_MESSAGE				= PACKAGE_NAME + ".extra.ERROR_MESSAGE";
	public static final String	EXTRA_PROGRESS_BYTES			= PACKAGE_NAME + ".extra.PROGRESS_BYTES";
	public static final String	EXTRA_TOTAL_BYTES				= PACKAGE_NAME + ".extra.TOTAL_BYTES";

	public static final String BROADCAST_DOWNLOADING = PACKAGE_NAME
			+ ".FileDownloader.broadcast.DOWNLOADING";
	public static final String BROADCAST_CANCELLED = PACKAGE_NAME
			+ ".FileDownloader.broadcast.CANCELLED";
	public static final String BROADCAST_PROGRESS = PACKAGE_NAME
			+ ".FileDownloader.broadcast.PROGRESS";
	public static final String BROADCAST_DOWNLOADED = PACKAGE_NAME
			+ ".FileDownloader.broadcast.DOWNLOADED";
	public static final String BROADCAST_ERROR = PACKAGE_NAME
			+ ".FileDownloader.broadcast.ERROR";

	/**
	 * Must match the action named in the class comment; intents with it are acted on in
	 * onStartCommand and skipped in onHandleIntent.
	 */
	private static final String ACTION_CANCEL =
			"com.quareria.app.FileDownloader.action.CANCEL";

	LocalBroadcastManager broadcastManager;
	/**
	 * Written by the worker in onHandleIntent and read on the main thread in onStartCommand, hence
	 * volatile; together they identify the download a cancel may target.
	 */
	private volatile String currentUri;
	private volatile long timestamp;
	private volatile boolean cancelled;
	ProgressListener listener;

	public FileDownloader() {
		super("FileDownloader");
	}

	@Override
	public void onCreate() {
		super.onCreate();
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy() {
		// Flags both the service and the active listener, so the running transfer sees the cancel
		// at its next progress callback.
		cancelled = true;
		if(listener != null)
			listener.cancelled = true;
		super.onDestroy();
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if(intent != null) {
			final String action = intent.getAction();
			if(action != null && action.equals(ACTION_CANCEL)) {
				final String fromUri = intent.getStringExtra(EXTRA_FROM_URI);
				final long cancelTimestamp = intent.getLongExtra(EXTRA_TIMESTAMP, 0L);
				boolean ok = true;
				// A cancel stamped earlier than the running request is stale and ignored: a cancel
				// stamped 1500 against a download stamped 2000 leaves ok false. A zero on either
				// side skips this check.
				if(cancelTimestamp != 0 && timestamp != 0 && cancelTimestamp < timestamp)
					ok = false;
				// A cancel without FROM_URI stops whatever is running; otherwise the URI must be
				// non-empty, equal the current download and pass the timestamp check.
				if(fromUri == null || (fromUri.length() > 0 && fromUri.equals(currentUri) && ok)) {
					cancelled = true;
					if(listener != null)
						listener.cancelled = true;
					broadcastCancelled(currentUri, intent);
					stopSelf();
				}
			}
		}
		return super.onStartCommand(intent, flags, startId);
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		// A cancel was handled in onStartCommand; IntentService still queues it here.
		if(ACTION_CANCEL.equals(intent.getAction()))
			return;
		currentUri = intent.getStringExtra(EXTRA_FROM_URI);
		timestamp = intent.getLongExtra(EXTRA_TIMESTAMP, 0L);
		final String toPath = intent.getStringExtra(EXTRA_TO_PATH);
		final String acceptHeader = intent.getStringExtra(EXTRA_ACCEPT_HEADER);
		final ArrayList<String> unacceptableMimeTypes = intent.getStringArrayListExtra(EXTRA_UNACCEPTABLE_MIME_TYPES);
		// Without this extra, an existing file is overwritten.
		final boolean overwrite = intent.getBooleanExtra(EXTRA_OVERWRITE, true);

		if(currentUri != null && toPath != null) {
			final File file = downloadFile(currentUri, toPath, acceptHeader, unacceptableMimeTypes, overwrite, intent);
			
			// A cancel during the transfer takes precedence over a returned file, so no DOWNLOADED
			// broadcast follows it.
			if(cancelled) {
				broadcastCancelled(currentUri, intent);
				return;
			}
			
			// A null file means downloadFile already broadcast the error; a file kept because
			// overwrite was false is reported as downloaded with no transfer.
			if(file != null) {
				final String fromUri = currentUri;
				final String filePath = file.getAbsolutePath();
	
				final Intent messageIntent = new Intent();
				messageIntent.setAction(BROADCAST_DOWNLOADED);
				messageIntent.addCategory(Intent.CATEGORY_DEFAULT);
				// Request extras go in first, so the URI and resolved path written next replace
				// any given in the request.
				if(intent != null)
					messageIntent.putExtras(intent.getExtras());
				messageIntent.putExtra(EXTRA_FROM_URI, fromUri);
				messageIntent.putExtra(EXTRA_TO_PATH, filePath);
	
				// Broadcasts the Intent to receivers in this app.
				broadcastManager.sendBroadcast(messageIntent);
			}
		} else {
			// A missing URI or destination path is reported as an error instead of starting a
			// download.
			broadcastError(currentUri, getString(R.string.error_invalid_parameters), intent);
		}
	}
	
	private File downloadFile(final String fromUri, final String toPath, final String acceptHeader,
			final Collection<String> unacceptableMimeTypes, final boolean overwrite, final Intent intent) {
		if(fromUri == null || toPath == null)
			return null;

		File file = new File(toPath);
		// A directory destination gets a name guessed from the URL by URLUtil; a null name throws,
		// and this class does not catch it.
		if(file.isDirectory()) {
			String filename = URLUtil.guessFileName(fromUri, null, null);
			if(filename == null) {
				throw new IllegalArgumentException(getString(R.string.unable_to_determine_filename));
			}
			file = new File(file, filename);
		}
		if(!overwrite && file.exists()) {
			return file;
		}

		// keep wifi from sleeping while downloading
		final WifiManager.WifiLock wifiLock = ((WifiManager) getApplicationContext().getSystemService(Context.WIFI_SERVICE))
				.createWifiLock(WifiManager.WIFI_MODE_FULL, "Andromo-FileDownloader");
		try {
			if(wifiLock != null) {
				// Not reference counted, so the single release in finally frees it; an
				// UnsupportedOperationException from acquire is only logged and the download goes
				// on without the lock.
				wifiLock.setReferenceCounted(false);
				try {
					wifiLock.acquire();
				} catch(UnsupportedOperationException e) {
					e.printStackTrace();
				}
			}

			final String filePath = file.getAbsolutePath();
			final Intent messageIntent = new Intent();
			messageIntent.setAction(BROADCAST_DOWNLOADING);
			messageIntent.addCategory(Intent.CATEGORY_DEFAULT);
			if(intent != null)
				messageIntent.putExtras(intent.getExtras());
			messageIntent.putExtra(EXTRA_FROM_URI, fromUri);
			messageIntent.putExtra(EXTRA_TO_PATH, filePath);

			// Broadcasts the Intent to receivers in this app.
			broadcastManager.sendBroadcast(messageIntent);

			// Stored in the field before the transfer starts, so a cancel arriving mid-download
			// can reach it; it keeps a copy of the request intent for its broadcasts.
			listener = new ProgressListener(fromUri, new Intent(intent));
			DownloadTask.download(fromUri, file, acceptHeader, unacceptableMimeTypes, listener);
			return file;
		} catch(IOException e) {
			e.printStackTrace();
			broadcastError(fromUri, e.getMessage(), intent);
		} finally {
			if(wifiLock != null && wifiLock.isHeld()) {
				wifiLock.release();
			}
		}
		
		return null;
	}

	/**
	 * Turns DownloadTask callbacks into PROGRESS broadcasts and carries the cancel flag set from
	 * the main thread.
	 */
	final class ProgressListener implements DownloadTask.Callback {
		private String fromUri;
		private Intent requestIntent;
		private long totalBytes;
		volatile boolean cancelled;

		ProgressListener(final String fromUri, final Intent intent) {
			this.fromUri = fromUri;
			requestIntent = intent;
		}

		// Number of bytes between progress callbacks: 5% of the total, at least 2 MB.
		@Override
		public int getProgressInterval() {
			// Before setTotalBytes runs, and for small files, the floor applies: a 10 MB total
			// gives 0.5 MB, so 2 MB is used, while 100 MB gives 5 MB.
			return Math.max((int) (totalBytes * 0.05), 2 * 1024 * 1024);
		}

		@Override
		public void setTotalBytes(long total) {
			totalBytes = total;
		}

		@Override
		public boolean onProgress(long progress) {
			if(!cancelled) {
				// Broadcasts progress in this app.
				broadcastProgress(fromUri, progress, totalBytes, requestIntent);
			}
			return cancelled;
		}
	}
	
	private void broadcastCancelled(final String fromUri, final Intent requestIntent) {
		final Intent messageIntent = new Intent();
		messageIntent.setAction(BROADCAST_CANCELLED);
		messageIntent.addCategory(Intent.CATEGORY_DEFAULT);
		if(requestIntent != null)
			messageIntent.putExtras(requestIntent.getExtras());
		messageIntent.putExtra(EXTRA_FROM_URI, fromUri);

		// Broadcasts the Intent to receivers in this app.
		broadcastManager.sendBroadcast(messageIntent);
	}
	
	private void broadcastError(final String fromUri, final String errorMessage, final Intent requestIntent) {
		final Intent messageIntent = new Intent();
		messageIntent.setAction(BROADCAST_ERROR);
		messageIntent.addCategory(Intent.CATEGORY_DEFAULT);
		if(requestIntent != null)
			messageIntent.putExtras(requestIntent.getExtras());
		messageIntent.putExtra(EXTRA_FROM_URI, fromUri);
		messageIntent.putExtra(EXTRA_ERROR_MESSAGE, errorMessage);

		// Broadcasts the Intent to receivers in this app.
		broadcastManager.sendBroadcast(messageIntent);
	}

	private void broadcastProgress(final String fromUri, final long progress, final long total, final Intent requestIntent) {
		final Intent messageIntent = new Intent();
		messageIntent.setAction(BROADCAST_PROGRESS);
		messageIntent.addCategory(Intent.CATEGORY_DEFAULT);
		if(requestIntent != null)
			messageIntent.putExtras(requestIntent.getExtras());
		messageIntent.putExtra(EXTRA_FROM_URI, fromUri);
		messageIntent.putExtra(EXTRA_PROGRESS_BYTES, progress);
		messageIntent.putExtra(EXTRA_TOTAL_BYTES, total);

		// Broadcasts the Intent to receivers in this app.
		broadcastManager.sendBroadcast(messageIntent);
	}
}
