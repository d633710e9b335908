/*
 * Downloads the current item's music URL into a cache file on a background thread so playback can
 * start before the download ends. The constructor opens the connection and fixes the target path;
 * run then copies the stream to that file, posting the callback on the handler once enough bytes
 * are written. The player reads the growing file through getPath or getFd. Another thread can call
 * done() to stop the copy, and run also calls it when the copy ends.
 */
package com.zalralor.mediaplayer;

import android.content.Context;
import android.os.Handler;

import com.zalralor.helpers.HttpClient;
import com.zalralor.helpers.L;
import com.zalralor.helpers.Strings;
import com.zalralor.models.DataRow;

import java.io.File;
import java.io.FileDescriptor;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.URLConnection;

import net.manageapps.app_38741.R;

public class DownloadThread extends Thread {

	public static final String TAG = DownloadThread.class.getName();
	public static final String SAVE_DIR = "/livestream";
	/**
	 * At 160000 bytes with reads of up to 1024 bytes, the callback fires after at least 157 reads
	 * (156 full reads make only 159744).
	 */
	public static final int BUFFER_BEFORE_PLAY = 160000;
	/**
	 * Volatile so a done() call from another thread is seen by the read loop at its next check.
	 */
	private volatile boolean done = false;
	private boolean notified = false;
	private File dir;
	private File file;
	private long currPos;
	private String fileName;
	private URLConnection connection;
	private Context context;
	private DataRow item;
	private Runnable callback;
	private Handler handler;
	/**
	 * Kept open so the descriptor that getFd returns stays valid.
	 */
	private FileInputStream fdStream;
	
	public DownloadThread(Context context, Handler handler, DataRow item, Runnable callback) {
		super(Strings.build(TAG, "->", "constructor"));
		this.callback = callback;
		this.context = context;
		this.item = item;
		this.handler = handler;

		HttpClient httpClient = HttpClient.get();
		// Only the connection object is made here; no data is read until run calls getInputStream.
		connection = httpClient.makeUrlConnection(item.getValue(R.string.K_MUSIC_URL));
		buildFileName();
	}

	@Override
	public void run() {
		android.os.Process.setThreadPriority(android.os.Process.THREAD_PRIORITY_BACKGROUND);

		FileOutputStream output = null;
		InputStream is = null;
		try {
			output = new FileOutputStream(file);
			byte[] buffer = new byte[1024];
			int numRead;
			is = connection.getInputStream();
			// The read comes before the done test, so after done() one more read can still block,
			// and its bytes are not written.
			while ((numRead = is.read(buffer)) != -1 && !done) {
				output.write(buffer, 0, numRead);
				currPos += numRead;

				// The notified flag limits the post to one per download, even though currPos keeps
				// growing past the threshold.
				if (currPos >= BUFFER_BEFORE_PLAY && !notified) {
					// Notify the callback once, with a short delay, after enough data is buffered
					handler.postDelayed(callback, 1000);
					notified = true;
				}
			}

			is.close();
			output.close();
			output.flush();
		} catch(Exception e) {
			L.e(TAG, "", e);
		} finally {
			// A failed download closes its streams too.
			try {
				if (is != null) is.close();
			} catch(Exception e) {
			}
			try {
				if (output != null) output.close();
			} catch(Exception e) {
			}
		}

		// Runs after success, failure or a stop alike, so isDone turns true whenever the thread
		// finishes.
		done();
	}

	public void buildFileName() {
		// The name comes from the item GUID, so the same item maps to the same file, and a new
		// download truncates it because the stream is opened without append.
		fileName = item.getValue(R.string.K_GUID) + ".mp3";

		dir = new File(context.getCacheDir() + SAVE_DIR);
		dir.mkdirs();

		file = new File(dir.getAbsolutePath(), fileName);
	}

	public void done() {
		done = true;
	}

	public boolean isDone() {
		return done;
	}

	public String getPath() {
		return file.getAbsolutePath();
	}

	/**
	 * Returns null if the file cannot be opened, for example before run has created it.
	 */
	public FileDescriptor getFd() {
		FileDescriptor fd = null;

		try {
			fdStream = new FileInputStream(file);
			fd = fdStream.getFD();
		} catch(Exception e) {
			L.e(TAG, "", e);
		}

		return fd;
	}
}
