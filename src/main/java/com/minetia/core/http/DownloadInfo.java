/*
 * Holds one byte range of a download: inclusive start and end offsets, bytes completed and the
 * worker fetching it. It is persisted as JSON under the key url + "_" + threadId. Staleness comes
 * from lastUpdateTime, which is refreshed at start and on each progress change.
 */
package com.minetia.core.http;

import com.minetia.core.util.PreferencesWrapper;

import org.json.JSONException;
import org.json.JSONObject;

public class DownloadInfo {
	private String url;
	// 开始位置
	private long startPos;
	// 结束位置
	private long endPos;
	// 已完成下载的字节数
	private long compeleteSize;
	/**
	 * Stays 0 for ranges restored through setValues, so they count as stale at once.
	 */
	private long lastUpdateTime;
	
	private int threadId;

	private DownloadFileTask.DownloadThread downloadThread;

	private boolean isNeedRestartDownload;

	public DownloadInfo(int threadId, long startPos, long endPos,
			long compeleteSize, String url) {
		this.threadId = threadId;
		this.startPos = startPos;
		this.endPos = endPos;
		this.compeleteSize = compeleteSize;
		this.url = url;
		this.isNeedRestartDownload = false;
	}

	public DownloadInfo() {

	}

	public int getThreadId() {
		return threadId;
	}

	public void setDownloadThread(DownloadFileTask.DownloadThread dt) {
		this.downloadThread = dt;
	}

	public String getUrl() {
		return url;
	}

	public void setUrl(String url) {
		this.url = url;
	}

	public long getStartPos() {
		return startPos;
	}

	public long getEndPos() {
		return endPos;
	}

	public long getCompeleteSize() {
		return compeleteSize;
	}

	public void setNeedRestartDownload(boolean isNeed) {
		this.isNeedRestartDownload = isNeed;
	}

	public boolean isNeedRestartDownload() {
		// Example: last progress 12 seconds ago gives true even without the flag.
		return isNeedRestartDownload || (System.currentTimeMillis() - this.lastUpdateTime >
				(10 * 1000));
	}

	public boolean isDownloadComplete() {
		// Example: range 0-332 holds 333 bytes and is complete once compeleteSize reaches 333.
		return (endPos - startPos + 1) <= compeleteSize;
	}

	/**
	 * Stamping the time first keeps a freshly started range from looking stale.
	 */
	public void startDownload() {
		this.lastUpdateTime = System.currentTimeMillis();
		this.interruptDownload();
	}

	public void interruptDownload() {
		if (downloadThread != null) {
			try {
				downloadThread.setThreadStop();
			} catch (Exception ex) {
			}
			downloadThread = null;
		}
	}

	public void updateCompleteSize(PreferencesWrapper pw, long compeleteSize) {
		// An unchanged size writes nothing and leaves the timestamp alone.
		if (this.compeleteSize == compeleteSize) {
			return;
		}
		this.compeleteSize = compeleteSize;
		this.lastUpdateTime = System.currentTimeMillis();
		JSONObject json;
		try {
			// A missing stored entry is written in full; otherwise only compeleteSize is
			// rewritten.
			String str = pw.getPreferenceStringValue(url + "_" + this.threadId);
			if (str == null) {
				saveInfo(pw);
			} else {
				json = new JSONObject(str);
				json.put("compeleteSize", this.compeleteSize);
				pw.setPreferenceStringValue(url + "_" + this.threadId, json.toString());
			}
			
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	/**
	 * On a missing field, the fields read before it keep their new values and later ones keep
	 * their old values.
	 */
	public void setValues(JSONObject json) {
		try {
			this.url = json.getString("url");
			this.threadId = json.getInt("threadId");
			this.startPos = json.getLong("startPos");
			this.endPos = json.getLong("endPos");
			this.compeleteSize = json.getLong("compeleteSize");
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	public void saveInfo(PreferencesWrapper pw) {
		try {
			JSONObject json = new JSONObject();
			json.put("url", this.url);
			json.put("threadId", this.threadId);
			json.put("startPos", this.startPos);
			json.put("endPos", this.endPos);
			json.put("compeleteSize", this.compeleteSize);

			pw.setPreferenceStringValue(this.url + "_" + threadId, json.toString());
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}
}
