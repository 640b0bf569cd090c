package com.quareria.app;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Collection;

/**
 * Downloads a URL to a file over HTTP, reporting progress to a callback that may stop it.
 */
final class DownloadTask {

	interface Callback {
		/** Number of bytes between progress callbacks. */
		int getProgressInterval();

		/** The length of the download, or 0 when it is unknown. */
		void setTotalBytes(long total);

		/** Returns true to stop the download. */
		boolean onProgress(long progress);
	}

	/**
	 * The bytes go to a partial file first, which becomes the file only once the download is
	 * complete, so a stopped or failed download leaves no file behind.
	 */
	static void download(String fromUri, File file, String acceptHeader,
			Collection<String> unacceptableMimeTypes, Callback callback) throws IOException {
		final HttpURLConnection connection = (HttpURLConnection) new URL(fromUri).openConnection();
		final File partFile = new File(file.getPath() + ".part");
		try {
			if(acceptHeader != null)
				connection.setRequestProperty("Accept", acceptHeader);
			final int status = connection.getResponseCode();
			if(status >= 400)
				throw new IOException("HTTP " + status + " " + connection.getResponseMessage() + ": " + fromUri);
			final String contentType = connection.getContentType();
			final String mimeType = contentType == null ? null : contentType.split(";")[0].trim();
			if(unacceptableMimeTypes != null && unacceptableMimeTypes.contains(mimeType))
				throw new IOException("Unacceptable MIME type " + mimeType + ": " + fromUri);

			callback.setTotalBytes(Math.max(connection.getContentLength(), 0));
			final long interval = callback.getProgressInterval();
			long bytes = 0;
			long nextProgress = interval;
			try(InputStream in = connection.getInputStream(); OutputStream out = new FileOutputStream(partFile)) {
				final byte[] buffer = new byte[8192];
				int count;
				while((count = in.read(buffer)) != -1) {
					out.write(buffer, 0, count);
					bytes += count;
					if(bytes >= nextProgress) {
						nextProgress += interval;
						if(callback.onProgress(bytes))
							return;
					}
				}
			}
			if(!partFile.renameTo(file))
				throw new IOException("Unable to write " + file);
		} finally {
			partFile.delete();
			connection.disconnect();
		}
	}
}
