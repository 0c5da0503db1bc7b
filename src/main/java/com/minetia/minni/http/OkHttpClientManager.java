/*
 * Wraps one shared OkHttpClient in a lazily created singleton and sends plain OkHttp requests
 * outside the Retrofit interface. The post and get helpers enqueue their calls, so results arrive
 * through the given Callback on OkHttp worker threads. The two downloadAsyn variants fetch a
 * Base64 body, decode it, write it to a temporary .download file and rename that file to the
 * destination. The first variant also updates views on the UI thread through targetView.post.
 */
package com.minetia.minni.http;

import android.graphics.Bitmap;
import android.net.Uri;
import android.util.Base64;
import android.view.View;
import android.widget.ImageView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.request.target.SimpleTarget;
import com.minetia.core.util.ConnectedUtil;
import com.minetia.minni.BaseApplication;
import com.minetia.minni.utils.Utils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

public class OkHttpClientManager {

	/**
	 * Content type for every JSON body built here, including the token body sent by the first
	 * downloadAsyn.
	 */
	public static final MediaType JSON = MediaType.parse("application/json; charset=utf-8");
	private OkHttpClient mOkHttpClient;

	private static OkHttpClientManager mInstance;

	private OkHttpClientManager() {
		mOkHttpClient = new OkHttpClient();

	}

	/**
	 * Creates the instance on the first call, rechecking inside the class lock. Later calls return
	 * the same object and so share one OkHttpClient.
	 */
	public static OkHttpClientManager getInstance() {
		if (mInstance == null) {
			synchronized (OkHttpClientManager.class) {
				if (mInstance == null) {
					mInstance = new OkHttpClientManager();
				}
			}
		}
		return mInstance;
	}

	/**
	 * Posts the caller's prebuilt body unchanged; unlike okhttpPost, it sets no content type
	 * itself.
	 */
	public void sendVerityCode(String url, RequestBody body, Callback callback) {
		Request request = new Request.Builder()
				.url(url)
				.post(body)
				.build();
		mOkHttpClient.newCall(request).enqueue(callback);
	}

	/**
	 * Wraps the json string as an application/json body. The callback runs off the main thread, so
	 * any UI work there must be posted back to it.
	 */
	public void okhttpPost(String url,String json, Callback callback) {
		RequestBody body = RequestBody.create(JSON, json);
		Request request = new Request.Builder()
				.url(url)
				.post(body)
				.build();
		mOkHttpClient.newCall(request).enqueue(callback);
	}
	public void okhttpGet(String url, Callback callback) {

		Request request = new Request.Builder()
				.url(url)
				.build();
		mOkHttpClient.newCall(request).enqueue(callback);
	}




	/**
	 * 异步下载文件  chat_img
	 */
	public void downloadAsyn(String url, final File destFile, String token, final View targetView, final View loadBar, final SimpleTarget<Bitmap> bmpTarget) {

		// When offline, no request is sent and only the spinner hides; targetView and destFile
		// stay untouched.
		if (!ConnectedUtil.isConnected(BaseApplication.getAppContext())) {
			if (loadBar != null) {
				loadBar.setVisibility(View.GONE);
			}
			return;
		}

		// The token string itself becomes the JSON request body.
		RequestBody body = RequestBody.create(JSON, token);
		Request request = new Request.Builder()
				.url(url)
				.post(body)
				.build();
		Call call = mOkHttpClient.newCall(request);
		call.enqueue(new Callback() {
			@Override
			public void onFailure(Call call, IOException e) {
				// The spinner hides on a failed request too; targetView keeps what it shows.
				targetView.post(new Runnable() {
					@Override
					public void run() {
						if (loadBar != null) {
							loadBar.setVisibility(View.GONE);
						}
					}
				});
			}

			@Override
			public void onResponse(Call call, Response response) {
				InputStream is = null;
				FileOutputStream fos = null;
				try {
					is = response.body().byteStream();
					// Collects the whole body as text before decoding, so the full Base64 payload
					// and its decoded bytes are held in memory at once.
					StringBuffer sb = new StringBuffer();
					byte buf1[] = new byte[1024 * 4];
					int len1 = 0;
					while ((len1 = is.read(buf1)) != -1) {
						sb.append(new String(buf1, 0, len1));
					}
					// the response body is Base64-encoded file content
					byte[] decode = Base64.decode(sb.toString(), Base64.DEFAULT);

					// Writing under a temporary .download name and renaming afterwards keeps
					// destFile absent until the decoded bytes have been written.
					File file = new File(Utils.getSaveFilePath(BaseApplication.getAppContext(),destFile.getName() + ".download"));
					fos = new FileOutputStream(file);
					fos.write(decode);
					file.renameTo(destFile);

					// OkHttp calls onResponse on a worker thread, so view updates go through
					// targetView.post to reach the UI thread.
					targetView.post(new Runnable() {
						@Override
						public void run() {
							// An ImageView loads the saved file directly. Any other view only
							// loads a Bitmap into bmpTarget, and nothing happens when bmpTarget is
							// null.
							if (targetView instanceof  ImageView){
								Utils.loadImage(BaseApplication.getAppContext(), 0, Uri.fromFile(destFile), (ImageView) targetView);
							}else {
								if (bmpTarget!=null){
									Glide.with(BaseApplication.getAppContext()).load(Uri.fromFile(destFile)).asBitmap().into(bmpTarget);
								}
							}

						}
					});

				} catch (Exception e) {
				} finally {
					try {
						if (is != null) is.close();
					} catch (Exception e) {
					}
					try {
						if (fos != null) fos.close();
					} catch (Exception e) {
					}
					// Runs after success and after any caught exception alike, so the spinner
					// hides on every response path.
					targetView.post(new Runnable() {
						@Override
						public void run() {
							if (loadBar != null) {
								loadBar.setVisibility(View.GONE);
							}
						}
					});
				}
			}

		});
	}


	/**
	 * 异步下载文件  chat_video voice
	 */
	public void downloadAsyn(String url, final File destFile) {
		// Same decode-and-rename steps as above, but with a GET, no token, no connectivity check
		// and no view updates. Failures and errors produce no callback or message.
		Request request = new Request.Builder()
				.url(url)
				.build();
		Call call = mOkHttpClient.newCall(request);
		call.enqueue(new Callback() {
			@Override
			public void onFailure(Call call, IOException e) {

			}

			@Override
			public void onResponse(Call call, Response response) {
				InputStream is = null;
				FileOutputStream fos = null;
				try {
					is = response.body().byteStream();
					StringBuffer sb = new StringBuffer();
					byte buf1[] = new byte[1024 * 4];
					int len1 = 0;
					while ((len1 = is.read(buf1)) != -1) {
						sb.append(new String(buf1, 0, len1));
					}
					// the response body is Base64-encoded file content
					byte[] decode = Base64.decode(sb.toString(), Base64.DEFAULT);

					File file = new File(Utils.getSaveFilePath(BaseApplication.getAppContext(),destFile.getName() + ".download"));
					fos = new FileOutputStream(file);
					fos.write(decode);
					file.renameTo(destFile);

				} catch (Exception e) {
				} finally {
					try {
						if (is != null) is.close();
					} catch (Exception e) {
					}
					try {
						if (fos != null) fos.close();
					} catch (Exception e) {
					}
				}

			}

		});
	}


}
