/*
 * Downloads one file over HTTP into a local file, resuming from the bytes already written, and
 * publishes each status change to its observers. The constructor loads the task's stored row, or
 * inserts a new one, and init copies its sizes and status into the task. start queues the task on
 * a one-thread pool chosen by its type; run marks it started and calls download, repeating after
 * read errors. download follows 302 redirects, requests a range and copies chunks while the status
 * stays 3, saving progress after each chunk. cancel sets status 4, which ends the copy loop at its
 * next check, and fail records a code and message with status 7.
 */
package com.download;

import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;

import com.download.task.DownloadInfo;
import com.download.task.DownloadReadException;
import com.ixtatec.assistant.DownloadDatabase;
import com.ixtatec.assistant.DownloadReporter;
import com.ixtatec.assistant.NetworkUtils;
import com.ixtatec.assistant.StorageUtils;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.RandomAccessFile;
import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.net.MalformedURLException;
import java.net.Proxy;
import java.net.SocketAddress;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.util.Observable;
import java.util.Observer;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

public class DownloadTask extends Observable implements Runnable {

	/**
	 * Each pool has one worker and an unbounded queue, so tasks of the same type run one at a time
	 * in queue order; types 1, 3 and 4 each get their own pool and every other type shares this
	 * one.
	 */
	private final static ThreadPoolExecutor defaultPool =
			new ThreadPoolExecutor(1, 1, 0, TimeUnit.MILLISECONDS, new LinkedBlockingQueue<Runnable>());
	private final static ThreadPoolExecutor typeOnePool =
			new ThreadPoolExecutor(1, 1, 0, TimeUnit.MILLISECONDS, new LinkedBlockingQueue<Runnable>());
	private final static ThreadPoolExecutor typeThreePool =
			new ThreadPoolExecutor(1, 1, 0, TimeUnit.MILLISECONDS, new LinkedBlockingQueue<Runnable>());
	private final static ThreadPoolExecutor typeFourPool =
			new ThreadPoolExecutor(1, 1, 0, TimeUnit.MILLISECONDS, new LinkedBlockingQueue<Runnable>());

	private final String logTag = DownloadTask.class.getSimpleName();
	private DownloadInfo taskInfo;
	/**
	 * Volatile because the pool thread writes it while other threads read it through
	 * getDownloadedBytes.
	 */
	private volatile long downloadedBytes;
	/**
	 * -1 means the size is not yet known; the first response with a length sets it.
	 */
	private long totalSize = -1;
	// 1 queued, 2 started, 3 downloading, 4 paused, 5 completed, 7 failed
	public volatile int status = 1;

	/**
	 * Stays -1 until fail sets a code; code 0 marks a task that start and cancel both refuse to
	 * act on.
	 */
	public int errorCode = -1;
	public String errorMessage;
	/**
	 * True from the start of run until run's finally block or a call to fail clears it; start uses
	 * it to choose between re-notifying and queueing.
	 */
	private volatile boolean running;
	private Context context;

	public long firstAttemptTime = 0;
	public long fileCreateTime = 0;

	/**
	 * A stored row with the same key wins over the passed info, so a recreated task resumes with
	 * its saved progress and status. A null info ends in a NullPointerException.
	 */
	public DownloadTask(Context context, DownloadInfo info, Observer observer)
			throws NullPointerException {
		if (info != null) {
			DownloadInfo stored = DownloadDatabase.queryTask(context, info.getKey());
			if (stored != null) {
				info = stored;
			} else {
				info.setId(DownloadDatabase.insertTask(context, info.getKey(), info.getType(),
						info.getName(), info.getUrl(), info.getFilePath(), info.getExtra()));
			}
			init(context, info, observer);
		} else {
			this.fail(0, "init fail ");
			throw new NullPointerException();
		}
	}

	public long getTotalSize() {
		return totalSize;
	}

	public long getDownloadedBytes() {
		return downloadedBytes;
	}
	
	public boolean isRunning() {
		return running;
	}

	@Override
	public void run() {
		// A task paused while it was still queued does nothing when the worker reaches it.
		if (status != 4) {
			running = true;
			status = 2;
			notifyStatusChanged();
			DownloadDatabase.updateStatus(context, taskInfo.getKey(), 2);
			DownloadReporter.reportStarted(taskInfo);
			if (firstAttemptTime == 0) {
				firstAttemptTime = System.currentTimeMillis();
			}
			try {
				boolean needRetry = true;
				// A read error, or a stream that ends short of the total, retries the whole
				// request, with no limit on attempts. Each new request resumes from the bytes
				// already written. Any other failure calls fail and returns, which ends the loop.
				while (needRetry) {
					try {
						needRetry = false;
						download();
					} catch (DownloadReadException e) {
						needRetry = true;
						e.printStackTrace();
					}
				}
			} catch (Exception e) {
				e.printStackTrace();
				fail(17, "unknown error " + e.toString());
			} finally {
				running = false;
				getExecutor().remove(this);
			}
		}
	}

	@SuppressWarnings("deprecation")
	private void download() throws DownloadReadException {
		RandomAccessFile output = null;
		InputStream input = null;
		HttpURLConnection connection = null;
		URL url;
		if (firstAttemptTime == 0) {
			firstAttemptTime = System.currentTimeMillis();
		}
		String address = taskInfo.getUrl();
		// Release the file, stream and connection on every exit
		try {
			// The loop repeats only after a 302 answer, with the address taken from its Location
			// header; every other path breaks out or returns.
			do {
				try {
					url = new URL(address);
				} catch (MalformedURLException e1) {
					e1.printStackTrace();
					fail(1, "invalid download url " + e1.toString());
					return;
				}
				try {

					// The system proxy is used only off Wi-Fi and when its host has more than one
					// character; if the proxy cannot be built, a direct connection is opened
					// instead.
					String proxyHost = android.net.Proxy.getDefaultHost();
					int proxyPort = android.net.Proxy.getDefaultPort();

					if (NetworkUtils.isWifi(context) || proxyHost == null
							|| proxyHost.trim().length() <= 1) {

						connection = (HttpURLConnection) url.openConnection();

					} else {
						try {
							SocketAddress sa = new InetSocketAddress(proxyHost,
									proxyPort);
							Proxy proxy = new Proxy(Proxy.Type.HTTP, sa);
							connection = (HttpURLConnection) url.openConnection(proxy);
						} catch (Exception e) {
							connection = (HttpURLConnection) url.openConnection();
						}
					}

				} catch (IOException e1) {
					e1.printStackTrace();
					fail(6, "open connection fail " + e1.toString());
					return;
				}
				connection.setInstanceFollowRedirects(true);
				// Asking for an uncompressed body keeps the Content-Length equal to the bytes
				// written to disk.
				connection.setRequestProperty("Accept-Encoding", "identity");
				connection
						.setRequestProperty("User-Agent", "Mozilla/4.0 (compatible; MSIE 5.0; Windows NT; DigExt)");
				// For example, a total of 1000 with 400 bytes done sends "bytes=400-". When every
				// byte is already there, the task completes at once and the request goes out
				// without a range.
				if (totalSize > downloadedBytes || totalSize == -1) {
					connection
							.setRequestProperty("Range", "bytes=" + downloadedBytes + "-");
				} else {
					onComplete();
				}
				connection.setConnectTimeout(30000);
				connection.setReadTimeout(30000);
				try {
					connection.connect();
				} catch (SocketTimeoutException e) {
					e.printStackTrace();
					fail(5, "socket time out " + e.toString());
					return;
				} catch (IOException e) {
					e.printStackTrace();
					fail(7, "connect fail " + e.toString());
					return;
				}
				int httpStatus;
				try {
					httpStatus = connection.getResponseCode();
					// The address is overwritten on every response but is used only when a 302
					// answer loops back; the old connection is dropped before the new one is
					// opened.
					address = connection.getHeaderField("Location");
					if (httpStatus == HttpURLConnection.HTTP_MOVED_TEMP) {
						connection.disconnect();
						continue;
					}
				} catch (IOException e) {
					e.printStackTrace();
					fail(8, "get response code fail " + e.toString());
					return;
				}
				// Any other status, including 301 and 303, fails with code 4.
				if (httpStatus != HttpURLConnection.HTTP_PARTIAL
						&& httpStatus != HttpURLConnection.HTTP_OK) {
					fail(4, "network error ");
					return;
				}
				// A 200 answer ignores the range and carries the whole file, so a task that is not
				// already complete writes it from the first byte.
				if (httpStatus == HttpURLConnection.HTTP_OK && status != 5) {
					downloadedBytes = 0;
				}
				// The header is read first; when it is empty, "0" or "-1", the connection's own
				// content length is used instead.
				String contentLength = connection.getHeaderField("Content-Length");
				long contentLengthValue;
				if (TextUtils.isEmpty(contentLength)
						|| contentLength.equals("0") || contentLength.equals("-1")) {
					// 如果从服务器未取到数据
					contentLengthValue = connection.getContentLength();
				} else {
					contentLengthValue = Long.parseLong(contentLength);
				}
				if (contentLengthValue < 1) {
					fail(3, "empty app target on server ");
					return;
				}
				// The total is set and stored only while it is unknown or zero; later responses
				// leave it unchanged.
				if (totalSize <= 0) {
					totalSize = contentLengthValue;
					ContentValues values = new ContentValues();
					values.put("size", totalSize);
					DownloadDatabase.updateTask(context, taskInfo.getKey(), values);
				}
				if (fileCreateTime == 0) {
					fileCreateTime = System.currentTimeMillis();
				}
				// The download directory must already exist, because nothing here creates it.
				if (!(new File(StorageUtils.getDownloadDir()).exists())) {
					fail(2, "create directory error ");
					return;
				}

				try {
					// The file is opened for reading and writing and created if it is missing. The
					// seek that follows makes writes resume at downloadedBytes, or at zero after a
					// 200 answer.
					output = new RandomAccessFile(taskInfo.getFilePath(), "rw");
				} catch (FileNotFoundException e1) {
					e1.printStackTrace();
					fail(9, "file not found " + e1.toString());
					return;
				}

				try {
					output.seek(downloadedBytes);
				} catch (IOException e) {
					e.printStackTrace();
					fail(10, "file seek fail " + e.toString());
					return;
				}
				try {
					input = connection.getInputStream();
				} catch (IOException e) {
					e.printStackTrace();
					fail(11, "get input stream fail " + e.toString());
					return;
				}
				// The status moves only from 2 to 3. If the task was paused meanwhile, and start
				// did not take the pause back, the copy loop does not run.
				if (status == 2) {
					status = 3;
					DownloadDatabase.updateStatus(context, taskInfo.getKey(), 3);
				}

				while (status == 3) {
					long left = totalSize - downloadedBytes;
					byte[] buf;
					// The buffer is at most 32 KiB and is trimmed to the bytes still missing. For
					// example, with a total of 100000 and 98304 bytes done, left is 1696 and so is
					// the buffer.
					if (left > 32 * 1024) {
						buf = new byte[32 * 1024];
					} else if (left <= 0) {
						buf = new byte[32 * 1024];
					} else {
						buf = new byte[(int) left];
					}
					int len;
					try {
						len = input.read(buf);
					} catch (IOException e) {
						DownloadReporter.reportReadError(taskInfo);
						e.printStackTrace();
						// run catches this and starts a new request; the finally block below
						// releases the file, stream and connection first.
						throw new DownloadReadException();
					}
					if (len != -1) {
						try {
							output.write(buf, 0, len);
						} catch (IOException e) {
							e.printStackTrace();
							fail(12, "file write fail " + e.toString());
							return;
						}
						// Progress is saved to the store after every chunk, so a task rebuilt from
						// its row resumes where the copy stopped.
						downloadedBytes += len;

						//实时更新
						ContentValues updateValues = new ContentValues();
						updateValues.put("download_size", downloadedBytes);
						DownloadDatabase.updateTask(context, taskInfo.getKey(), updateValues);
						notifyStatusChanged();
					} else if (downloadedBytes < totalSize) {
						// A stream that ends short of the total is retried like a read error.
						DownloadReporter.reportReadError(taskInfo);
						throw new DownloadReadException();
					} else {
						// End of stream at the total counts as completion.
						onComplete();
					}
				}
				// A close failure still reaches the break; output is set to null so the finally
				// block does not close the file a second time.
				if (output != null) {
					try {
						output.close();
					} catch (IOException e) {
						e.printStackTrace();
						fail(13, "file close fail " + e.toString());
					}
					output = null;
				}
				break;
			} while (true);
		} finally {
			if (output != null) {
				try {
					output.close();
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
			if (input != null) {
				try {
					input.close();
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
			if (connection != null) {
				try {
					connection.disconnect();
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}
	}

	/**
	 * setChanged must come first, or notifyObservers sends nothing; observers receive the status
	 * as an Integer.
	 */
	private void notifyStatusChanged() {
		setChanged();
		notifyObservers(status);
	}

	/**
	 * Setting status 5 also ends the copy loop, and a broadcast with the complete action is sent
	 * with no permission required.
	 */
	void onComplete() {
		status = 5;
		notifyStatusChanged();
		DownloadDatabase.updateStatus(context, taskInfo.getKey(), 5);
		DownloadReporter.reportCompleted(taskInfo);

		//发送广播
		Intent completeIntent = new Intent();
		completeIntent.setAction("download_task_action_complete");
		context.sendBroadcast(completeIntent, null);
	}

	/**
	 * The stored sizes and status become the task's live state, and the observer is registered
	 * before any notification is sent.
	 */
	void init(Context context, DownloadInfo info, Observer observer) {
		this.context = context;
		this.totalSize = info.getTotalSize();
		this.downloadedBytes = info.getDownloadedSize();
		this.status = info.getStatus();
		this.taskInfo = info;
		addObserver(observer);
	}

	/**
	 * Status 7 stops the copy loop's condition; callers return right after calling this method.
	 */
	private void fail(int code, String message) {
		running = false;
		errorCode = code;
		errorMessage = message;
		status = 7;
		notifyStatusChanged();
		DownloadDatabase.updateStatus(context, taskInfo.getKey(), 7);
		DownloadReporter.reportFailed(taskInfo, errorCode, errorMessage);
	}

	/**
	 * A failure with code 0 is never restarted. A completed task only re-notifies, and so does a
	 * running one, once a pause it has not yet seen is taken back.
	 * Removing before execute keeps the task from being queued twice.
	 */
	public void start() {
		if (status == 7 && errorCode == 0) {
			return;
		}

		if (running) {
			// A pause that the worker has not yet seen is taken back, so its copy loop goes on.
			if (status == 4) {
				status = 3;
				DownloadDatabase.updateStatus(context, taskInfo.getKey(), status);
			}
			notifyStatusChanged();
		} else {
			if (status == 5) {
				notifyStatusChanged();
				return;
			}
			status = 1;
			notifyStatusChanged();
			// The store is told before the pool runs the task, so a task that ends at once
			// is not set back to queued.
			DownloadDatabase.updateStatus(context, taskInfo.getKey(), status);
			DownloadReporter.reportQueued(taskInfo);
			getExecutor().remove(this);
			getExecutor().execute(this);
		}

	}

	/**
	 * A failure with code 0 returns -1 and every other case returns 0. A queued task is removed
	 * from its pool, while a running one stops at its next loop check; running stays set until run
	 * finishes.
	 */
	public int cancel() {
		if (status == 7 && errorCode == 0) {
			return -1;
		}
		status = 4;
		notifyStatusChanged();
		getExecutor().remove(this);
		DownloadDatabase.updateStatus(context, taskInfo.getKey(), 4);
		DownloadReporter.reportPaused(taskInfo);
		return 0;
	}

	/**
	 * Types 1, 3 and 4 map to their own pools, and any other type maps to the default pool.
	 */
	ThreadPoolExecutor getExecutor() {
		ThreadPoolExecutor executor;
		switch (taskInfo.getType()) {
		case 1:
			executor = typeOnePool;
			break;
		case 3:
			executor = typeThreePool;
			break;
		case 4:
			executor = typeFourPool;
			break;
		default:
			executor = defaultPool;
			break;
		}
		return executor;
	}
	
	/**
	 * The live counters and status are written into the task's own info object before it is
	 * returned, so the caller holds that same object rather than a snapshot.
	 */
	public DownloadInfo getTaskInfo() {
		taskInfo.setDownloadedSize(downloadedBytes);
		taskInfo.setTotalSize(totalSize);
		taskInfo.setStatus(status);
		return taskInfo;
	}
}
