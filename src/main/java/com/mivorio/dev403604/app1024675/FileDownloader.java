/*
 * Runs each queued download request on the IntentService worker thread and reports its life cycle
 * as local broadcasts: DOWNLOADING, PROGRESS, then DOWNLOADED, ERROR or CANCELLED. onHandleIntent
 * reads the request extras and calls downloadFile, which resolves the target path, holds a Wi-Fi
 * lock and delegates the transfer to HttpDownloader. A BroadcastListener turns HttpDownloader
 * progress callbacks into broadcasts. CANCEL intents are caught in onStartCommand, which runs on
 * the main thread while a download may be running. They set volatile flags that the worker thread
 * later reads.
 */
package com.mivorio.dev403604.app1024675;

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

public class FileDownloader extends IntentService
{
	/**
	 * Source URI and request timestamp of the download in progress; onStartCommand compares CANCEL
	 * requests against them.
	 */
	private volatile String fromUri;
	private volatile long timestamp;
	/**
	 * Set by a matching CANCEL or by onDestroy, and reset at the start of each request.
	 */
	private volatile boolean cancelled;
	LocalBroadcastManager broadcastManager;
	/**
	 * Listener for the current transfer; kept in a field so cancel requests can also flag it
	 * directly.
	 */
	BroadcastListener callback;

	public FileDownloader()
	{
		super("FileDownloader");
	}

	/**
	 * Returns the target file, or null on an IOException, after sending an ERROR broadcast. When
	 * overwrite is false and the file exists, that file is returned without any transfer.
	 */
	private File downloadFile(String from, String to, String acceptedMimeTypes, Collection<String> unacceptableMimeTypes,
		boolean overwrite, Intent originalIntent)
	{
		File file = null;
		if (from == null || to == null)
			return file;
		file = new File(to);
		// A directory target gets a file name guessed from the URL, so "to" may name either a
		// folder or a full path.
		if (file.isDirectory())
		{
			String filename = URLUtil.guessFileName(from, null, null);
			if (filename == null)
			{
				throw new IllegalArgumentException(getString(R.string.unable_to_determine_filename));
			}
			file = new File(file, filename);
		}
		if (!overwrite && file.exists())
		{
			return file;
		}

		// get wifi lock
		WifiManager manager = (WifiManager) getApplicationContext().getSystemService(Context.WIFI_SERVICE);
		WifiManager.WifiLock wifiLock = manager.createWifiLock(WifiManager.WIFI_MODE_FULL, "Mivorio-FileDownloader");
		try
		{
			if (wifiLock != null)
			{
				// Without reference counting a single release frees the lock, however many times
				// acquire ran.
				wifiLock.setReferenceCounted(false);
				try
				{
					wifiLock.acquire();
				}
				catch (UnsupportedOperationException e)
				{
					e.printStackTrace();
				}
			}
			// broadcast that the download is starting
			to = file.getAbsolutePath();
			// Receivers get the resolved absolute path, not the directory that may have been
			// requested.
			Intent intent = new Intent();
			intent.setAction("com.mivorio.dev403604.app1024675.FileDownloader.broadcast.DOWNLOADING");
			intent.addCategory(Intent.CATEGORY_DEFAULT);
			if (originalIntent != null)
			{
				intent.putExtras(originalIntent.getExtras());
			}
			intent.putExtra("com.mivorio.dev403604.app1024675.extra.FROM_URI", from);
			intent.putExtra("com.mivorio.dev403604.app1024675.extra.TO_PATH", to);
			broadcastManager.sendBroadcast(intent);

			// A new listener per download, so a cancel flag left from an earlier request does not
			// carry over.
			callback = new BroadcastListener(from, new Intent(originalIntent));
			HttpDownloader.download(from, file, acceptedMimeTypes, unacceptableMimeTypes, callback);
		}
		catch (IOException e)
		{
			e.printStackTrace();
			// The caller still gets null, and onHandleIntent then sends no DOWNLOADED broadcast.
			broadcastError(from, e.getMessage(), originalIntent);
			return null;
		}
		finally
		{
			// release wifi lock
			if (wifiLock != null && wifiLock.isHeld())
			{
				wifiLock.release();
			}
		}
		return file;
	}

	/**
	 * Every outgoing broadcast copies the request's extras first, so receivers can match it to
	 * their own request.
	 */
	private void broadcastCancelled(String from, Intent originalIntent)
	{
		Intent intent = new Intent();
		intent.setAction("com.mivorio.dev403604.app1024675.FileDownloader.broadcast.CANCELLED");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		if (originalIntent != null)
		{
			intent.putExtras(originalIntent.getExtras());
		}
		intent.putExtra("com.mivorio.dev403604.app1024675.extra.FROM_URI", from);
		broadcastManager.sendBroadcast(intent);
	}

	private void broadcastError(String from, String error, Intent originalIntent)
	{
		Intent intent = new Intent();
		intent.setAction("com.mivorio.dev403604.app1024675.FileDownloader.broadcast.ERROR");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		if (originalIntent != null)
		{
			intent.putExtras(originalIntent.getExtras());
		}
		intent.putExtra("com.mivorio.dev403604.app1024675.extra.FROM_URI", from);
		intent.putExtra("com.mivorio.dev403604.app1024675.extra.ERROR_MESSAGE", error);
		broadcastManager.sendBroadcast(intent);
	}

	@Override
	public void onCreate()
	{
		super.onCreate();
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy()
	{
		// Flags a running transfer as cancelled when the service is torn down.
		cancelled = true;
		if (callback != null)
			callback.cancelled = true;
		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent intent)
	{
		// CANCEL was already acted on in onStartCommand; it only reaches this queue because the
		// superclass enqueues every intent.
		if ("com.mivorio.dev403604.app1024675.FileDownloader.action.CANCEL".equals(intent.getAction()))
			return;
		cancelled = false;
		fromUri = intent.getStringExtra("com.mivorio.dev403604.app1024675.extra.FROM_URI");
		timestamp = intent.getLongExtra("com.mivorio.dev403604.app1024675.extra.TIMESTAMP", 0);
		String toPath = intent.getStringExtra("com.mivorio.dev403604.app1024675.extra.TO_PATH");
		String acceptedMimeTypes = intent.getStringExtra("com.mivorio.dev403604.app1024675.extra.ACCEPT_HEADER");
		ArrayList<String> unacceptableMimeTypes = intent.getStringArrayListExtra("com.mivorio.dev403604.app1024675.extra.UNACCEPTABLE_MIME_TYPES");
		// Overwrite defaults to true when the extra is absent.
		boolean overwrite = intent.getBooleanExtra("com.mivorio.dev403604.app1024675.extra.OVERWRITE", true);
		// An ERROR is sent with whatever fromUri holds, possibly null.
		if (fromUri == null || toPath == null)
		{
			broadcastError(fromUri, getString(R.string.error_invalid_parameters), intent);
			return;
		}
		// download file
		File file = downloadFile(fromUri, toPath, acceptedMimeTypes, unacceptableMimeTypes, overwrite, intent);
		// The cancel check comes before the result check, so a cancelled run reports CANCELLED
		// instead of DOWNLOADED.
		if (cancelled)
		{
			broadcastCancelled(fromUri, intent);
			return;
		}
		// broadcast with results
		if (file != null)
		{
			// Also reached when an existing file was kept because overwrite was false.
			String from = fromUri;
			String to = file.getAbsolutePath();
			Intent newIntent = new Intent();
			newIntent.setAction("com.mivorio.dev403604.app1024675.FileDownloader.broadcast.DOWNLOADED");
			newIntent.addCategory(Intent.CATEGORY_DEFAULT);
			if (intent != null)
			{
				newIntent.putExtras(intent.getExtras());
			}
			newIntent.putExtra("com.mivorio.dev403604.app1024675.extra.FROM_URI", from);
			newIntent.putExtra("com.mivorio.dev403604.app1024675.extra.TO_PATH", to);
			broadcastManager.sendBroadcast(newIntent);
		}
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId)
	{
		if (intent != null)
		{
			String action = intent.getAction();
			if (action != null)
			{
				if (action.equals("com.mivorio.dev403604.app1024675.FileDownloader.action.CANCEL"))
				{
					String from = intent.getStringExtra("com.mivorio.dev403604.app1024675.extra.FROM_URI");
					long timestamp = intent.getLongExtra("com.mivorio.dev403604.app1024675.extra.TIMESTAMP", 0);
					// A cancel is ignored only when both timestamps are set and the cancel is
					// older than the current request: current 2000, cancel 1500 gives false; a
					// zero on either side always allows it.
					boolean makeSense = !(timestamp != 0 && this.timestamp != 0 && timestamp < this.timestamp);
					// A null URI cancels whatever is running; otherwise it must equal the current
					// URI, so an empty string never matches.
					if (from == null || (from.length() > 0 && from.equals(fromUri) && makeSense))
					{
						cancelled = true;
						if (callback != null)
							callback.cancelled = true;
					}
				}
			}
		}
		// The superclass still queues the intent, including CANCEL.
		return super.onStartCommand(intent, flags, startId);
	}

	/**
	 * Adapts HttpDownloader callbacks to PROGRESS broadcasts carrying the original request's
	 * extras.
	 */
	final class BroadcastListener implements HttpDownloader.TransferListener
	{
		private String fromUri;
		private long totalBytes;
		private Intent originalIntent;
		volatile boolean cancelled;

		BroadcastListener(String fromUri, Intent originalIntent)
		{
			this.fromUri = fromUri;
			this.originalIntent = originalIntent;
		}

		/**
		 * Buffer size is the larger of 5% of the total and 2 MiB. For 100 MB this gives 5 MB,
		 * about 20 reads. For 10 MB, 0.5 MB loses to 2 MiB. Before setTotalBytes runs, the total
		 * is 0, so the size is 2 MiB.
		 */
		@Override
		public final int getBufferSize()
		{
			// Try to give 20 read-callbacks, without letting the buffer be too small
			return (int) Math.max(totalBytes * .05, 2 * 1024 * 1024);
		}

		@Override
		public final boolean onProgress(long bytes)
		{
			// Once cancelled, progress broadcasts stop, and the flag is handed back to
			// HttpDownloader as the return value.
			if (cancelled != true)
			{
				String from = fromUri;
				long progress = bytes;
				long total = totalBytes;
				Intent intent = originalIntent;

				Intent newIntent = new Intent();
				newIntent.setAction("com.mivorio.dev403604.app1024675.FileDownloader.broadcast.PROGRESS");
				newIntent.addCategory(Intent.CATEGORY_DEFAULT);
				if (intent != null)
				{
					newIntent.putExtras(intent.getExtras());
				}
				newIntent.putExtra("com.mivorio.dev403604.app1024675.extra.FROM_URI", from);
				newIntent.putExtra("com.mivorio.dev403604.app1024675.extra.PROGRESS_BYTES", progress);
				newIntent.putExtra("com.mivorio.dev403604.app1024675.extra.TOTAL_BYTES", total);
				broadcastManager.sendBroadcast(newIntent);
			}
			return cancelled;
		}

		@Override
		public final void setTotalBytes(long bytes)
		{
			// Read by getBufferSize and sent as TOTAL_BYTES in each progress broadcast.
			totalBytes = bytes;
		}
	}
}
