/*
 * Downloads an updated APK in a background thread while showing progress in a status-bar
 * notification, then turns that notification into a tap-to-install entry or a failure notice.
 * Subclasses supply the URL, target file, icon, notification id, ticker text and layout, and fill
 * the layout in onUpdate, onSuccess and onFail. onStartCommand recreates the empty target file,
 * posts the notification, then starts DownLoadThread. The thread reports its outcome through the
 * Handler, which updates the notification on the Handler's thread and stops the service. The
 * notification and its RemoteViews are built once and shared by every later update.
 */
package com.minetia.core.upgrade;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.net.Uri;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.support.annotation.Nullable;
import android.support.v4.app.NotificationCompat;
import android.util.Log;
import android.widget.RemoteViews;
import android.widget.Toast;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * 升级应用的服务
 */
public abstract class BaseApkUpgradeService extends Service {
	private final String TAG = "ApkUpgradeService";
	private final boolean debug = true;
	// 通知栏
	private NotificationManager notificationManager;
	private Notification notification;
	// 下载在通知栏显示的布局
	private RemoteViews contentView;
	/* 点击通知栏时安装下载包 */
	private PendingIntent pendingIntent;

	private static final int down_step_custom = 3;
	private static final int TIMEOUT = 10 * 1000;// 超时
	private static final int DOWN_OK = 1;// 下载完成
	private static final int DOWN_ERROR = 0;// 下载失败

	/**
	 * The no-argument Handler binds to the looper of the thread that constructs the service, so
	 * the download thread's result messages are handled there rather than on the download thread.
	 */
	private final Handler handler = new Handler() {

		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			// 下载完成
			case DOWN_OK: {
				// On success the notification gets an ACTION_VIEW intent for the downloaded file
				// with the APK MIME type, so tapping it opens the installer.
				Uri uri = Uri.fromFile(getStorageFileOfApk());
				Intent intent = new Intent(Intent.ACTION_VIEW);
				intent.setDataAndType(uri, "application/vnd.android.package-archive");
				pendingIntent = PendingIntent.getActivity(BaseApkUpgradeService.this, 0, intent, 0);
				// Assigning the flags replaces FLAG_ONGOING_EVENT set in getNotification, so the
				// finished notification can be swiped away and is removed when tapped.
				getNotificationPri().flags = Notification.FLAG_AUTO_CANCEL;
				getNotificationPri().contentIntent = pendingIntent;

				// The subclass edits the shared RemoteViews before notify, so its changes appear
				// in the reposted notification.
				onSuccess(getContentViewPri());

				notificationManager.notify(getNotificationUniqueIde(), getNotificationPri());

				// 停止服务
				stopSelf();
				break;
			}
			// 下载失败
			case DOWN_ERROR:
				// The failure path keeps the progress layout but makes it dismissible and lets
				// onFail rewrite it, with no content intent added.
				getNotificationPri().flags = Notification.FLAG_AUTO_CANCEL;
				onFail(getContentViewPri());
				notificationManager.notify(getNotificationUniqueIde(), getNotificationPri());
				stopSelf();
				break;

			default:
				break;
			}
		}
	};

	protected abstract String getDownloadUrlOfApk();

	protected abstract File getStorageFileOfApk();

	protected abstract int getICONRes();

	protected abstract int getNotificationUniqueIde();

	protected abstract String getStatusBarDisplayText();

	// 下载过程中通知栏在通知栏显示的布局
	protected abstract RemoteViews getContentView();

	/**
	 * The default notification has only an icon, ticker and time. createNotification attaches the
	 * layout, and flags are set to ongoing so it cannot be dismissed during the download.
	 */
	protected Notification getNotification() {
		NotificationCompat.Builder build = new NotificationCompat.Builder(this).setSmallIcon(getICONRes())
				.setTicker(getStatusBarDisplayText()).setWhen(System.currentTimeMillis());
		Notification result = build.build();
		result.flags = Notification.FLAG_ONGOING_EVENT;
		return result;
	}

	// 当下载进行中时，更新通知工具
	protected abstract void onUpdate(RemoteViews remoteView, int progress, float downloadSize, float totalSize);

	// 下载成功时，更改通知工具
	protected abstract void onSuccess(RemoteViews remoteView);

	// 下载失败时，更改通知工具
	protected abstract void onFail(RemoteViews remoteView);

	/**
	 * Both lazy getters create their object on first use and then return the same instance, so
	 * every notify call reposts one notification with one layout.
	 */
	private RemoteViews getContentViewPri() {
		if (contentView == null) {
			contentView = getContentView();
		}
		return contentView;
	}

	private Notification getNotificationPri() {
		if (notification == null) {
			notification = getNotification();
		}
		return notification;
	}

	/**
	 * 存储卡不可用
	 */
	protected void onStorageError() {
		Toast.makeText(this, "插入卡", Toast.LENGTH_SHORT).show();
	}

	@Override
	@Nullable
	public IBinder onBind(Intent arg0) {
		return null;
	}

	/**
	 * Any old file is deleted first, so createNewFile returns false only if the file still exists
	 * or cannot be created; both cases end the service with onStorageError.
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		getStorageFileOfApk().delete();
		try {
			// 创建文件
			if (getStorageFileOfApk().createNewFile() == false) {
				onStorageError();
				stopSelf();
				return super.onStartCommand(intent, flags, startId);
			}
		} catch (IOException e) {
			e.printStackTrace();
			onStorageError();
			stopSelf();
			return super.onStartCommand(intent, flags, startId);
		} catch (Throwable e) {
			// Errors other than IOException still report and stop the service, then propagate to
			// the caller.
			onStorageError();
			stopSelf();
			throw e;
		}

		// The order matters: createNotification sets notificationManager, which downloadUpdateFile
		// uses for progress updates. Starting the thread first could leave it null.
		createNotification();
		createThread();

		return super.onStartCommand(intent, flags, startId);
	}

	/**
	 * 安装新版本
	 */
	@SuppressWarnings("unused")
	private void installApk() {
		Uri uri = Uri.fromFile(getStorageFileOfApk());
		Intent intent = new Intent(Intent.ACTION_VIEW);
		// FLAG_ACTIVITY_NEW_TASK is required to start an activity from a Service context.
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		intent.setDataAndType(uri, "application/vnd.android.package-archive");
		startActivity(intent);
	}

	/**
	 * 创建通知
	 */
	public void createNotification() {
		// Also the point where notificationManager is first assigned; the Handler and progress
		// updates depend on it.
		getNotificationPri().contentView = getContentViewPri();
		notificationManager = (NotificationManager) this.getSystemService(NOTIFICATION_SERVICE);
		notificationManager.notify(getNotificationUniqueIde(), getNotificationPri());
	}

	/**
	 * 创建新线程下载
	 */
	public void createThread() {
		final DownLoadThread thread = new DownLoadThread();
		thread.start();
	}

	/**
	 * 方法描述：下载更新文件
	 */
	public long downloadUpdateFile(String downloadUrl, String saveFilePath) throws Exception {
		float totalSize;
		float downloadCount = 0;
		InputStream inputStream = null;
		OutputStream outputStream = null;
		// Streams the URL into saveFilePath and returns the byte count. Only a 404 is rejected
		// before reading; other failures surface as exceptions from the connection or streams.
		URL url = new URL(downloadUrl);
		HttpURLConnection httpURLConnection = (HttpURLConnection) url.openConnection();
		httpURLConnection.setConnectTimeout(TIMEOUT);
		httpURLConnection.setReadTimeout(TIMEOUT);
		// getContentLength is -1 when the server sends no length, which makes totalSize
		// non-positive and disables progress updates.
		totalSize = httpURLConnection.getContentLength();
		if (httpURLConnection.getResponseCode() == 404) {
			logs("404, fail");
			throw new Exception("fail!");
		}
		try {
			inputStream = httpURLConnection.getInputStream();
			// false opens the file to overwrite, not append.
			outputStream = new FileOutputStream(saveFilePath, false);

			byte buffer[] = new byte[8192];
			int readsize = 0;
			while ((readsize = inputStream.read(buffer)) != -1) {
				logs("outputing data");
				outputStream.write(buffer, 0, readsize);
				downloadCount += readsize;
				// Example: totalSize 10,000,000 and 245,760 bytes read gives p 2.4576, ceil 3 and
				// floor 2, so percent is 2. Before 1% is passed, ceil is 1 and percent stays 1.
				double p = (downloadCount / totalSize) * 100.f;
				int cur_p = (int) Math.ceil(p);// 当前的下载进度
				int percent = 1;
				if (cur_p != 1) {
					percent = (int) Math.floor(p);
				}
				// The notification is refreshed after every read whose floored percent is even,
				// and reports the ceiled percent with the sizes in MB. Odd percents skip the
				// refresh.
				logs("percent:" + percent);
				// 每隔 2% 刷新一次通知栏
				if (totalSize > 0 && percent % 2 == 0) {
					logs("改变通知栏");
					onUpdate(getContentViewPri(), (int) Math.ceil(p), downloadCount / 1024.0f / 1024.0f,
							totalSize / 1024.0f / 1024.0f);
					notificationManager.notify(getNotificationUniqueIde(), getNotificationPri());
				}
			}
			outputStream.flush();
		} finally {
			if (outputStream != null) {
				outputStream.close();
			}
			if (inputStream != null) {
				inputStream.close();
			}
			if (httpURLConnection != null) {
				httpURLConnection.disconnect();
			}
		}

		// A zero-length body returns 0, which the thread treats as failure.
		return (long) downloadCount;
	}

	/**
	 * 日志输出
	 */
	private void logs(String msg) {
		if (debug) {
			Log.v(TAG, msg);
		}
	}

	/**
	 * 下载线程
	 */
	private class DownLoadThread extends Thread {
		@Override
		public void run() {
			// Every outcome, including exceptions, becomes exactly one DOWN_OK or DOWN_ERROR
			// message for the Handler.
			Message message = new Message();
			try {
				logs("开始下载 url:" + getDownloadUrlOfApk() + " 存储地址:" + getStorageFileOfApk());
				long downloadSize = downloadUpdateFile(getDownloadUrlOfApk(), getStorageFileOfApk().toString());
				if (downloadSize > 0) {
					// 下载成功
					message.what = DOWN_OK;
					handler.sendMessage(message);
				} else {
					message.what = DOWN_ERROR;
					handler.sendMessage(message);
				}
			} catch (Exception e) {
				e.printStackTrace();
				message.what = DOWN_ERROR;
				handler.sendMessage(message);
			}
		}
	}

}
