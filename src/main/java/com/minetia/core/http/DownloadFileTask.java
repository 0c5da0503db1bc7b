/*
 * Downloads one remote file into a local ".download" file and renames it to its final name once
 * all bytes arrive. It fetches either as one streamed request or as threadCount byte ranges, each
 * fetched by its own worker thread. Progress for each range is stored as JSON in preferences,
 * keyed by the URL and the range index, so initDownloadInfo can resume saved ranges or build new
 * ones. resetDownloadUrl probes the URL, follows one 302 into newDownloadUrl for the workers, and
 * in single-range mode also streams the whole file itself. Every written chunk goes through the
 * synchronized incrementCurrentDownSize, which reports progress and calls allDownload at the
 * total.
 */
package com.minetia.core.http;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.Log;

import com.minetia.core.util.NetUtil;
import com.minetia.core.util.PreferencesWrapper;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.RandomAccessFile;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.concurrent.TimeoutException;

import org.json.JSONException;
import org.json.JSONObject;

public class DownloadFileTask {
	private static final String TAG = "DownloadFileBean";
	private static final int INIT = 1;
	private static final int DOWNLOADING = 2;
	private static final int DOWNLOADED = 3;
	/**
	 * Ten minutes: once this much time has passed since the last resolved redirect,
	 * checkAndStartDownloadThread resolves the URL again before starting a worker.
	 */
	private static final long MAX_DOWNLOAD_URL_USE_TIME = 10 * 60 * 1000;
	public static final int MAX_DOWNLOADING_TIME = 10 * 1000;
	private Context context;
	private String downloadUrl;
	/**
	 * URL the workers actually connect to: the redirect Location, or downloadUrl itself. It stays
	 * null until resetDownloadUrl succeeds.
	 */
	private String newDownloadUrl;
	private String localFile;
	private String tag;
	private String downloadCompleteFileName;
	/**
	 * Set only when a 302 is received; 0 means no redirect has been seen, and then the URL is
	 * never re-resolved.
	 */
	private long lastConnectTime;

	/**
	 * Guards startDownload against starting workers twice; setStateInit re-arms it.
	 */
	private int state;
	// 当前本地文件大小
	private long currentFileSize;
	/**
	 * -1 until known; after a resume it is the sum of the lengths of all saved ranges.
	 */
	private long fileSize;
	// 当前已下载的大小
	private long currentDownloadSize;

	/**
	 * One entry per range, ordered by index; null after allDownload or when any saved range is
	 * missing.
	 */
	private ArrayList<DownloadInfo> infos;

	private int threadCount;

	/**
	 * No network access here. currentFileSize records the length of an existing partial file for
	 * the resume check in initDownloadInfo.
	 */
	public DownloadFileTask(Context context,String tag, String downloadUrl, String fileName,
			int threadCount) {
		state = INIT;
		this.context = context;
		this.tag = tag;
		this.downloadUrl = downloadUrl;
		this.newDownloadUrl = null;
		this.lastConnectTime = 0;
		this.localFile = DownloadFileManager.getInstance().getFilePath(context, fileName) + ".download";
		this.downloadCompleteFileName = DownloadFileManager.getInstance().getFilePath(context, fileName);
		currentFileSize = 0;
		File file = new File(localFile);
		if (file.exists()) {
			currentFileSize = file.length();
		}
		this.threadCount = threadCount;
		fileSize = -1;
		currentDownloadSize = 0;
	}
	
	public String getDownloadUrl(){
		return this.downloadUrl;
	}

	public boolean isDownloadComplete() {
		return (fileSize != -1 && currentDownloadSize == fileSize);
	}

	/**
	 * Must run before startDownload, which does nothing while infos is null; it does network I/O
	 * through resetDownloadUrl.
	 */
	public void initDownloadInfo() {
		this.infos = getDownLoadInfos(this.downloadUrl);
		currentDownloadSize = 0;
		// A single range needs no preallocation: initDownloadFile calls resetDownloadUrl, which
		// streams the file right away.
		if (this.threadCount == 1) {
			initDownloadFile();
		} else {
			// New ranges are built when the saved set is missing or has the wrong count.
			if (infos == null || infos.isEmpty()
					|| infos.size() != threadCount) {
				// True means the final file already exists, so the task finishes without fetching
				// anything.
				if (initDownloadFile()) {
					allDownload();
					return;
				}
				// Without a Content-Length the ranges can't be computed, so it returns without
				// notifying.
				if (fileSize == -1) {
					return;
				}
				// Example: fileSize 1000 with 3 threads gives size 333 and ranges 0-332 and
				// 333-665; the last range, 666-999, takes the remainder.
				long size = fileSize / this.threadCount;
				infos = new ArrayList<DownloadInfo>();
				for (int i = 0; i < this.threadCount - 1; i++) {
					DownloadInfo info = new DownloadInfo(i, size * i, size
							* (i + 1) - 1, 0, downloadUrl);
					infos.add(info);
					info.saveInfo(PreferencesWrapper.getInstanse(context));
				}
				DownloadInfo info = new DownloadInfo(threadCount - 1, size
						* (threadCount - 1), fileSize - 1, 0, downloadUrl);
				infos.add(info);
				info.saveInfo(PreferencesWrapper.getInstanse(context));
			} else {
				// Refreshes newDownloadUrl. The fileSize it reads from Content-Length is replaced
				// below by the sum of the saved ranges.
				resetDownloadUrl();
				fileSize = 0;
				for (DownloadInfo info : infos) {
					currentDownloadSize += info.getCompeleteSize();
					fileSize += info.getEndPos() - info.getStartPos() + 1;
				}
				// When saved progress is at least the partial file's length on disk, all saved
				// progress is zeroed so every range is fetched again; currentDownloadSize ends at
				// 0.
				if (currentDownloadSize >= this.currentFileSize) {
					for (DownloadInfo info : infos) {
						currentDownloadSize = 0;
						info.updateCompleteSize(PreferencesWrapper
								.getInstanse(context), 0);
					}
				}
			}
		}
		// Covers saved ranges whose progress already spans them.
		if (fileSize != -1 && currentDownloadSize >= fileSize) {
			allDownload();
		}

		DownloadFileManager.getInstance().notifyDownloadInfo(this.tag, this.downloadUrl,
				fileSize, currentDownloadSize);
	}

	/**
	 * Stops every worker, zeroes the saved progress and deletes the partial file, then rebuilds
	 * the ranges from scratch. infos is loaded first so that its workers can be stopped.
	 */
	public void initRestartDownloadFile() {
		currentFileSize = 0;
		currentDownloadSize = 0;
		if (infos == null) {
			infos = getDownLoadInfos(downloadUrl);
		}
		if (infos != null && !infos.isEmpty()) {
			for (DownloadInfo info : infos) {
				info.interruptDownload();
				for (int i = 0; i < this.threadCount; i++) {
					info.updateCompleteSize(PreferencesWrapper
							.getInstanse(context), 0);
				}
			}

		}

		File file = new File(localFile);
		if (file != null && file.exists()) {
			file.delete();
		}
		state = INIT;

		initDownloadInfo();
	}

	/**
	 * Starts a worker only for ranges that are not yet complete. Synchronized with
	 * restartDownloadThread and incrementCurrentDownSize.
	 */
	public synchronized void startDownload() {
		if (infos != null) {
			if (state == DOWNLOADING) {
				return;
			}
			state = DOWNLOADING;
			boolean allDone = true;
			for (DownloadInfo info : infos) {
				if (!info.isDownloadComplete()) {
					allDone = false;
					checkAndStartDownloadThread(info);
				}
			}
			if (allDone) {
				allDownload();
			}
		}
	}

	public void setStateInit() {
		state = INIT;
	}

	/**
	 * Unlike startDownload, it skips the state check and restarts only ranges that are flagged or
	 * have made no progress for 10 seconds.
	 */
	public synchronized void restartDownloadThread() {
		if (infos != null) {
			boolean allDone = true;
			for (DownloadInfo info : infos) {
				if (!info.isDownloadComplete()) {
					allDone = false;
					if (info.isNeedRestartDownload()) {
						checkAndStartDownloadThread(info);
					}

				}
			}
			if (allDone) {
				allDownload();
			}
		}
	}

	/**
	 * A stale redirect is resolved again on a background thread, and the worker is then started
	 * through mHandler on the main looper. If that fails, the range is not started.
	 */
	private void checkAndStartDownloadThread(final DownloadInfo info) {
		if (lastConnectTime > 0
				&& (System.currentTimeMillis() - lastConnectTime) > MAX_DOWNLOAD_URL_USE_TIME) {
			new Thread(new Runnable() {
				@Override
				public void run() {
					if (resetDownloadUrl()) {
						Message message = new Message();
						message.obj = info;
						mHandler.sendMessage(message);
					}
				}
			}).start();
		} else {
			startDownloadThread(info);
		}
	}

	/**
	 * With no network the range is left alone. Its timestamp stays old, so isNeedRestartDownload
	 * keeps reporting it for a later restart.
	 */
	private void startDownloadThread(DownloadInfo info) {
		if (NetUtil.isConnected(context)) {
			// Stops any earlier worker of this range before the new one is attached.
			info.startDownload();
			info.setNeedRestartDownload(false);
			DownloadThread downloadThread = new DownloadThread(info);
			new Thread(downloadThread).start();
			info.setDownloadThread(downloadThread);
		} else {
			Log.v(TAG, "No Network!!!");
		}
	}

	private Handler mHandler = new Handler(Looper.getMainLooper()) {
		public void handleMessage(android.os.Message msg) {
			DownloadInfo info = (DownloadInfo) msg.obj;
			startDownloadThread(info);
		};
	};

	/**
	 * A null infos triggers initDownloadInfo, with its network I/O, and reports true.
	 */
	public boolean isNeedRestart() {
		if (infos == null) {
			initDownloadInfo();
			return true;
		}
		for (DownloadInfo info : infos) {
			if (!info.isDownloadComplete() && info.isNeedRestartDownload()) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Returns true on a 2xx or 302 response and false otherwise. A 404 is reported to the manager
	 * as size -404, and exceptions return false.
	 */
	private boolean resetDownloadUrl() {

		if (!NetUtil.isConnected(context)) {
			Log.v(TAG, "No Network!!!!");
			return false;
		}

		RandomAccessFile randOut = null;
		HttpURLConnection conn = null;
		InputStream inStream = null;
		try {
			URL url = new URL(this.downloadUrl);
			conn = (HttpURLConnection) url.openConnection();
			conn.setConnectTimeout(10 * 1000);
			conn.setRequestMethod("GET");
			if (this.threadCount == 1 && this.infos != null
					&& this.infos.size() == 1) {
				DownloadInfo info = this.infos.get(0);
				// Example: range 0-999 with 400 bytes done sends "bytes=400-999".
				long startPos = info.getStartPos() + info.getCompeleteSize();
				long endPos = info.getEndPos();
				conn.setRequestProperty("Range", "bytes=" + startPos + "-"
						+ endPos);
			}
			Log.e("aaaaa","code: " + conn.getResponseCode());
			// Only one redirect hop is followed. The response code of the second connection is not
			// checked.
			if (conn.getResponseCode() == 302) {
				this.lastConnectTime = System.currentTimeMillis();
				this.newDownloadUrl = conn.getHeaderField("Location");
				if (newDownloadUrl != null && newDownloadUrl.trim().length() > 0) {
					conn.disconnect();

					URL newUrl = new URL(this.newDownloadUrl);
					conn = (HttpURLConnection) newUrl.openConnection();
					conn.setConnectTimeout(10 * 1000);
					conn.setRequestMethod("GET");
					if (this.threadCount == 1 && this.infos != null
							&& this.infos.size() == 1) {
						DownloadInfo info = this.infos.get(0);
						long startPos = info.getStartPos()
								+ info.getCompeleteSize();
						long endPos = info.getEndPos();
						conn.setRequestProperty("Range", "bytes=" + startPos
								+ "-" + endPos);
					}
				}else{
					this.newDownloadUrl = this.downloadUrl;
				}
			}else if(conn.getResponseCode() == 404){
				//file not exist
				DownloadFileManager.getInstance().notifyDownloadInfo(this.tag, this.downloadUrl,-404, currentDownloadSize);
				return false;
			}else if((conn.getResponseCode() / 100) == 2){

				this.newDownloadUrl = this.downloadUrl;

			} else {

				return false;
			}

			// Content-Length is -1 when the server omits it. With a Range header it covers only
			// the requested part.
			this.fileSize = conn.getContentLength();
			if (fileSize > 0 && this.threadCount == 1) {
				File file = new File(this.localFile);
				if (!file.exists()) {
					file.createNewFile();
				}

				DownloadInfo info;
				// With no saved single range, one range covering the whole file is created and
				// saved.
				if (infos == null || infos.size() != 1) {
					info = new DownloadInfo(0, 0, fileSize - 1, 0,
							this.downloadUrl);
					info.saveInfo(PreferencesWrapper.getInstanse(context));
					infos = new ArrayList<DownloadInfo>();
					infos.add(info);
				} else {
					info = infos.get(0);
				}
				// Recomputed from the saved range, so a ranged response's shorter Content-Length
				// doesn't shrink the total.
				this.fileSize = info.getEndPos() - info.getStartPos() + 1;
				randOut = new RandomAccessFile(file, "rwd");

				randOut.setLength(info.getEndPos());

				this.currentDownloadSize = info.getCompeleteSize();
				randOut.seek(info.getStartPos() + info.getCompeleteSize());

				inStream = conn.getInputStream();

				byte[] buffer = new byte[2048];
				int offset = 0;

				long compeleteSize = info.getCompeleteSize();
				// Each chunk is persisted before being counted. Completion is handled by
				// incrementCurrentDownSize, not by this loop.
				while ((offset = inStream.read(buffer)) != -1) {
					randOut.write(buffer, 0, offset);
					compeleteSize += offset;

					info.updateCompleteSize(
							PreferencesWrapper.getInstanse(context),
							compeleteSize);
					incrementCurrentDownSize(offset);
				}
			}

			return true;

		} catch (Exception ex) {
			ex.printStackTrace();
		} finally {
			if (conn != null) {
				conn.disconnect();
			}
			if (randOut != null) {
				try {
					randOut.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
			if (inStream != null) {
				try {
					inStream.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}

		return false;
	}

	/**
	 * Returns true only when the size is known and the final file already exists. Otherwise it
	 * returns false, after preallocating the partial file when there are several ranges.
	 */
	private boolean initDownloadFile() {
		resetDownloadUrl();

		// 判断服务端是否返回文件大小给客户端
		if (fileSize <= 0) {
			return false;
		}
		if (threadCount == 1) {
			if (new File(downloadCompleteFileName).exists()) {
				this.currentDownloadSize = this.fileSize;
				return true;
			} else {
				return false;
			}
		}
		RandomAccessFile randOut = null;

		try {
			File file = new File(this.localFile);

			if (!file.exists()) {
				file.createNewFile();
			}

			// 如果已有下载完成的文件，则说明文件已下载过
			if (new File(downloadCompleteFileName).exists()) {
				Log.v(TAG, "file has download!!!");
				this.currentDownloadSize = this.fileSize;
				return true;
			}

			randOut = new RandomAccessFile(file, "rwd");
			// Preallocates the full length so each worker can seek straight to its own range.
			randOut.setLength(fileSize);

			return false;
		} catch (Exception ex) {
			ex.printStackTrace();
		} finally {
			try {
				if (randOut != null) {
					randOut.close();
				}
			} catch (IOException ex) {
				ex.printStackTrace();
			}
		}
		return false;
	}

	/**
	 * All or nothing: any missing key or bad JSON makes the whole result null, so initDownloadInfo
	 * builds fresh ranges.
	 */
	private ArrayList<DownloadInfo> getDownLoadInfos(String url) {
		PreferencesWrapper pw = PreferencesWrapper.getInstanse(context);
		ArrayList<DownloadInfo> infos = new ArrayList<DownloadInfo>();
		for (int i = 0; i < this.threadCount; i++) {
			try {
				String str = pw.getPreferenceStringValue(url + "_" + i);
				if (str == null) {
					return null;
				}
				JSONObject json = new JSONObject(str);
				DownloadInfo info = new DownloadInfo();
				info.setValues(json);
				infos.add(info);
			} catch (JSONException e) {
				e.printStackTrace();
				return null;
			}
		}

		return infos;
	}

	/**
	 * Called from workers through incrementCurrentDownSize as well as from initDownloadInfo and
	 * startDownload. It clears the saved keys, drops infos and renames the partial file; a failed
	 * rename is only logged.
	 */
	private void allDownload() {
		for (int i = 0; i < this.threadCount; i++) {
			PreferencesWrapper.getInstanse(context).removeKey(
					this.downloadUrl + "_" + i);
		}
		state = DOWNLOADED;
		if (infos != null) {
			infos.clear();
			infos = null;
		}
		File file = new File(this.localFile);
		if(file.exists()){
			File des = new File(this.downloadCompleteFileName);
			if(!file.renameTo(des)){
				Log.e("DownloadFileBean", "file rename success: false");
			}
		}
		DownloadFileManager.getInstance().notifyDownloadInfo(this.tag, this.downloadUrl,
				fileSize, currentDownloadSize);
	}

	/**
	 * Synchronized because several workers add to the total at once. Example: fileSize 1000, total
	 * 990, chunk 10 reaches 1000 and finishes the download.
	 */
	private synchronized void incrementCurrentDownSize(int offset) {
		currentDownloadSize += offset;
		if (currentDownloadSize >= fileSize) {
			allDownload();
		} else {
			DownloadFileManager.getInstance().notifyDownloadInfo(this.tag, this.downloadUrl,
					fileSize, currentDownloadSize);
		}
	}

	/**
	 * Fetches one range from newDownloadUrl with a Range header and writes it at its offset. The
	 * stop flag is checked after each read, so a chunk read after a stop is not written.
	 */
	public class DownloadThread implements Runnable {

		private DownloadInfo downloadInfo;
		private boolean isThreadStop;

		public DownloadThread(DownloadInfo downloadInfo) {
			this.downloadInfo = downloadInfo;
			this.isThreadStop = false;
		}

		public void setThreadStop() {
			this.isThreadStop = true;
		}

		@Override
		public void run() {

			HttpURLConnection conn = null;
			InputStream inStream = null;
			RandomAccessFile randOut = null;
			try {
				URL url = new URL(newDownloadUrl);
				conn = (HttpURLConnection) url.openConnection();
				conn.setConnectTimeout(10 * 1000);
				conn.setRequestMethod("GET");
				long startPos = downloadInfo.getStartPos()
						+ downloadInfo.getCompeleteSize();
				long endPos = downloadInfo.getEndPos();
				conn.setRequestProperty("Range", "bytes=" + startPos + "-"
						+ endPos);

				randOut = new RandomAccessFile(localFile,
						"rwd");

				randOut.seek(startPos);

				inStream = conn.getInputStream();

				byte[] buffer = new byte[2048];
				int offset = 0;
				long compeleteSize = downloadInfo.getCompeleteSize();
				while ((offset = inStream.read(buffer)) != -1 && !isThreadStop) {
					randOut.write(buffer, 0, offset);
					compeleteSize += offset;

					downloadInfo.updateCompleteSize(PreferencesWrapper
							.getInstanse(context), compeleteSize);
					incrementCurrentDownSize(offset);
				}

			} catch (Exception ex) {
				ex.printStackTrace();
				// Only a TimeoutException flags the range. Other failures are picked up by the
				// 10-second staleness check in DownloadInfo.
				if (ex instanceof TimeoutException) {
					downloadInfo.setNeedRestartDownload(true);
				}
			} finally {
				try {
					if (conn != null) {
						conn.disconnect();
					}
					if (inStream != null) {
						inStream.close();
					}
					if (randOut != null) {
						randOut.close();
					}
				} catch (IOException e) {
					e.printStackTrace();
				}
			}

		}

	}
}
