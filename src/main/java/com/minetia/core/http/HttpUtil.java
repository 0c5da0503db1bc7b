/*
 * Performs blocking HTTP GET and POST requests: plain bodies, hand-built multipart uploads, and
 * multipart uploads through AsyncHttpClient. Each request method returns a small integer code,
 * generally 0 for success, 1 for a non-2xx reply or a failed upload, and 2 or 3 for URL or I/O
 * failures. The HTTP status, the response text and the caught exception stay in instance fields,
 * read through getStatus, getResponseStr and getE. The map-based overloads read their arguments
 * from string keys, and the deprecated overloads pack their parameters into such a map. Response
 * bodies become a string or, when a store path is given, a file.
 */
package com.minetia.core.http;

import android.annotation.SuppressLint;
import android.graphics.Bitmap;
import android.os.Looper;
import android.text.TextUtils;
import android.util.Log;

import com.minetia.core.util.BaseUtils;
import com.minetia.core.util.FileUtil;
import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.http.Header;
import org.apache.http.NameValuePair;

public class HttpUtil {

	/**
	 * HTTP status code from the latest request that got one. It is never reset, so after a
	 * connection failure it still holds an earlier value.
	 */
	private int status;
	/**
	 * Body of the latest response, the string "true" or "false" after a file download, or an
	 * exception text after a failed progress upload.
	 */
	private String responseStr;
	/**
	 * Last exception passed to setE. Successful calls do not clear it, so it can belong to an
	 * earlier request.
	 */
	private Exception e;

	private static String TAG = "Core_HttpUtil_数据请求";

	private static boolean debug = true;

	private static String CountryURL = "http://api.wipmania.com/";
	private static String countryInfoURL = "http://ip-api.com/json";

	/**
	 * Receives upload progress as a fraction, where 1.0 means finished.
	 */
	public static interface httpUtilListener {
		public void onProgress(double progress);
	}

	public HttpUtil() {
	}

	/**
	 * Result holder shared between a request method and its callbacks. done is volatile so the
	 * waiting loop in httpFormPostFile sees the write made on the callback thread.
	 */
	class httpRef {
		public volatile boolean done = false;
		public int status = 0;
		public String responseStr;
	}

	/**
	 * 上传数据到通信的api中
	 * @param url
	 * @param postContentStr
	 * @param postContentType
	 * @param timeOutSecs
	 * @param storePath
	 * @return
	 */
	@Deprecated
	public int httpPost(String url,String postContentStr,String postContentType,int timeOutSecs,String storePath)
	{
		// Packs the arguments under the keys the map overload reads, so no extra headers are added
		// on this path.
		HashMap<String,Object> map=new HashMap<String,Object>();
		map.put("KEY_REQUEST_CONTENT_URL", url);
		map.put("KEY_REQUEST_TIME_OUT", timeOutSecs);
		map.put("KEY_REQUEST_CONTENT_TYPE", postContentType);
		map.put("KEY_REQUEST_DATA", postContentStr);
		map.put("KEY_REQUEST_RESPONSE_STOREPATH", storePath);
		return httpPost(map);
	}
	
	
	/**
	 * Reads every argument out of the map and then clears it, so the caller's map is empty
	 * afterwards. A missing KEY_REQUEST_TIME_OUT unboxes null and throws NullPointerException,
	 * which the catches below do not handle.
	 */
	public int httpPost(HashMap<String,Object> map){
		
		String Url=(String)map.get("KEY_REQUEST_CONTENT_URL");
		int timeOutSecs=(Integer)map.get("KEY_REQUEST_TIME_OUT");
		String postContentType=(String)map.get("KEY_REQUEST_CONTENT_TYPE");
		String postContentStr=(String)map.get("KEY_REQUEST_DATA");
		String storePath=(String)map.get("KEY_REQUEST_RESPONSE_STOREPATH");
		// Optional extra headers. They are applied after Content-Type and Charset, and
		// setRequestProperty replaces earlier values, so they can override either.
		ArrayList<NameValuePair> headersList=(ArrayList<NameValuePair>)map.get("KEY_REQUEST_PROPERTY_ADDTIONAL");
		
		map.clear();
		InputStream in = null;
		HttpURLConnection conn = null;
		try {
			URL url = new URL(Url);
			conn = (HttpURLConnection) url.openConnection();

			logs("连接服务器 " + Url);

			conn.setDoInput(true);
			conn.setDoOutput(true);

			conn.setRequestMethod("POST");
			conn.setRequestProperty("Content-Type", postContentType);

			conn.setRequestProperty("Charset", "utf-8");
			
			
			
			if(!BaseUtils.isNullOrEmpty(headersList))
			{
				for(NameValuePair value:headersList)
				{
					conn.setRequestProperty(value.getName(), value.getValue());
				}
			}
			
			
			// Seconds become milliseconds; a value of 0 makes HttpURLConnection wait without
			// limit.
			conn.setConnectTimeout(timeOutSecs * 1000);
			conn.setReadTimeout(timeOutSecs * 1000);
			
			// The body is always encoded as UTF-8, whatever content type was given.
			DataOutputStream dout = new DataOutputStream(conn.getOutputStream());
			dout.write(postContentStr.getBytes("utf-8"));
			dout.flush();
			dout.close();

			// 发送数据
			
			logs("发送数据");

			status = conn.getResponseCode();

			logs("获取到ResponseCode:" + conn.getResponseCode() + "responseMsg:" + conn.getResponseMessage() + Url);

			// Integer division keeps only the hundreds digit: 200 or 204 give 2 and continue,
			// while 301 gives 3 and 404 gives 4, both of which return 1 without reading the body.
			if (status / 100 != 2) {
				logs("url's response code is " + status);
				return 1;
			}
			in = conn.getInputStream();

			// With no store path the body becomes responseStr; otherwise it is written to the file
			// and responseStr becomes "true".
			if (TextUtils.isEmpty(storePath)) {
				setResponseStr(convertStreamToString(in, Url));
			} else {
				setResponseStr(writeStreamToFile(in, storePath));
			}

			return 0;

		} catch (MalformedURLException e) {
			e.printStackTrace();
			setE(e);
			return 2;
		} catch (IOException e) {
			e.printStackTrace();
			setE(e);
			return 3;
		}
	}

	
	
/**
 * 上传文件方法
 * @param url 接口地址
 * @param postContentStr 表单中的data字段
 * @param timeOutSecs 响应时间
 * @param postContentList  要上传的文件列表
 * @param httpUtilListener 回调接口:获取上传进度
 * @return
 */

	@Deprecated
   public int httpFormPostFileWithProgress(String url, String postContentStr, int timeOutSecs,
		   List<Map<String, Object>> postContentList, httpUtilListener httpUtilListener) {
	   
	   HashMap<String,Object> map=new HashMap<String,Object>();
	   map.put("KEY_REQUEST_CONTENT_URL", url);
	   map.put("KEY_REQUEST_TIME_OUT", timeOutSecs);		
	   map.put("KEY_REQUEST_DATA", postContentStr);
	   map.put("KEY_REQUEST_FORM_UPLOADS", postContentList);
	   return httpFormPostFileWithProgress(map, httpUtilListener);
   }
	/**
	 * Writes the multipart body by hand, in order: an optional "data" text part, one part per
	 * upload entry, then the closing boundary. Progress runs from 0 to 0.9 while file bytes are
	 * copied, then through fixed steps to 1.0. Returns 0 on success and 1 after any exception,
	 * with the exception text left in responseStr.
	 */
	public int httpFormPostFileWithProgress(HashMap<String, Object> map,httpUtilListener httpUtilListener)
	   {
		   
			   String url=(String)map.get("KEY_REQUEST_CONTENT_URL");
			   int timeOutSecs=(Integer)map.get("KEY_REQUEST_TIME_OUT");
			   String postContentType=(String)map.get("KEY_REQUEST_CONTENT_TYPE");
			   String postContentStr=(String)map.get("KEY_REQUEST_DATA");
			   String storePath=(String)map.get("KEY_REQUEST_RESPONSE_STOREPATH");
			   ArrayList<NameValuePair> headersList=(ArrayList<NameValuePair>)map.get("KEY_REQUEST_PROPERTY_ADDTIONAL");
			   List<Map<String, Object>> postContentList=(List<Map<String, Object>>)map.get("KEY_REQUEST_FORM_UPLOADS");
			   
			   // The holder starts at status 2, but the try block ends by setting 0 and the catch
			   // sets 1, so one of those is what gets returned.
			   httpRef hRef = new httpRef();
			   hRef.done = false;
			   hRef.status = 2;
			   hRef.responseStr = null;

			   HttpURLConnection conn = null;
			   DataOutputStream ds = null;
			   InputStream is = null;

			   try {
				   URL urlObj = new URL(url);
				   conn = (HttpURLConnection) urlObj.openConnection();
				   conn.setDoInput(true);
				   conn.setDoOutput(true);
				   conn.setUseCaches(false);
				   conn.setRequestMethod("POST");
				   conn.setConnectTimeout(timeOutSecs * 1000);
				   conn.setRequestProperty("Connection", "Keep-Alive");
				   conn.setRequestProperty("Charset", "UTF-8");
				   // The same boundary text opens every part and, with two trailing dashes, closes
				   // the body.
				   String BOUNDARY = "******";
				   conn.setRequestProperty("Content-Type", "multipart/form-data;boundary=" + BOUNDARY);
				   
				 
				   conn.connect();

				   ds = new DataOutputStream(conn.getOutputStream());

				   // A null postContentStr leaves out the "data" part entirely; an empty string
				   // still sends an empty part.
				   if (postContentStr != null) {
					   StringBuffer strBuf = new StringBuffer();
					   strBuf.append("--").append(BOUNDARY).append("\r\n");
					   strBuf.append("Content-Disposition: form-data; name=\"data\"").append("\r\n");
					   strBuf.append("\r\n");

					   ds.writeBytes(strBuf.toString());
					   ds.write(postContentStr.getBytes("UTF-8"));
					   ds.writeBytes("\r\n");

				   }

				   if (postContentList != null && !postContentList.isEmpty()) {
					   
					   // The first pass sums available() for each upload to get the progress
					   // total, then closes each stream. The second pass calls getInputStream
					   // again, so each HttpUploadContent must yield a readable stream on every
					   // call.
					   long totalNumBytesSend = 0;
					   long totalNumBytesRead = 0;
					   for (Map<String, Object> formInfo : postContentList) {
						   HttpUploadContent formContent = (HttpUploadContent) formInfo.get("KEY_CONTENT_UPLOAD");
						   InputStream formDataIS = formContent.getInputStream();
						   if (formDataIS != null) {
							   totalNumBytesSend += formDataIS.available();
							   formDataIS.close();
						   }
					   }

					   for (Map<String, Object> formInfo : postContentList) {

						   HttpUploadContent formContent = (HttpUploadContent) formInfo.get("KEY_CONTENT_UPLOAD");
						   InputStream formDataIS = formContent.getInputStream();

						   // The description entries become the Content-Disposition parameters in
						   // the map's iteration order. For example, name=file and filename=a.png
						   // give name="file"; filename="a.png".
						   Map<String, String> fileDescription = (Map<String, String>) formInfo.get("KEY_CONTENT_FILE_DESCRIPTION");
						   String contentType = (String) formInfo.get("KEY_CONTENT_TYPE");
						   // An entry whose stream is null writes no part header or data, only the
						   // CRLF after this block.
						   if (formDataIS != null) {
							   StringBuffer strBuf = new StringBuffer();
							   strBuf.append("--").append(BOUNDARY).append("\r\n");

							   String fileDescriptionStr = "";

							   if (fileDescription != null) {
								   Set<String> keySet = fileDescription.keySet();
								   for (String key : keySet) {

									   if (fileDescriptionStr.length() != 0) {
										   fileDescriptionStr += "; ";
									   }

									   fileDescriptionStr += key + "=\"" + fileDescription.get(key) + "\"";

								   }
							   }

							   strBuf.append("Content-Disposition: form-data; " + fileDescriptionStr).append("\r\n");
							   if (contentType != null) {
								   strBuf.append("Content-Type: " + contentType).append("\r\n");
							   }

							   strBuf.append("\r\n");
							   ds.writeBytes(strBuf.toString());

							   byte[] buffer = new byte[2048];
							   int length = -1;
							   while ((length = formDataIS.read(buffer)) != -1) {

								   ds.write(buffer, 0, length);

								   totalNumBytesRead += length;

								   if (httpUtilListener != null) {

									   // Upload bytes fill only the first 90% of progress, and the
									   // count runs across all parts. For example, with 4000
									   // bytes in total, a fully sent first 1000-byte part reports 1000
									   // * 0.9 / 4000 = 0.225. The fixed steps from 0.91 to 1.00
									   // below cover the closing boundary and the response.
									   double progress = ((double) totalNumBytesRead * 0.9) / (double) totalNumBytesSend;
									   httpUtilListener.onProgress(progress);

								   }

								   // Pauses 5 ms after each chunk of up to 2048 bytes. An
								   // interruption lands in the catch, and the upload then returns
								   // 1.
								   Thread.sleep(5);

							   }

							   formDataIS.close();
						   }
						   ds.writeBytes("\r\n");

					   }
				   }
				   if (httpUtilListener != null) {
					   httpUtilListener.onProgress(0.91);
				   }
				   StringBuffer strBuf = new StringBuffer();
				   strBuf.append("--").append(BOUNDARY).append("--").append("\r\n");

				   // 上传数据指令
				   ds.writeBytes(strBuf.toString());
				   ds.flush();

				   if (httpUtilListener != null) {
					   httpUtilListener.onProgress(0.92);
				   }
				   is = conn.getInputStream();

				   if (httpUtilListener != null) {
					   httpUtilListener.onProgress(0.93);
				   }

				   InputStreamReader isReader = new InputStreamReader(is, "utf-8");

				   if (httpUtilListener != null) {
					   httpUtilListener.onProgress(0.94);
				   }

				   BufferedReader bReader = new BufferedReader(isReader);
				   // Only the first line of the reply is kept, and an empty body gives null.
				   // HttpURLConnection throws from getInputStream for codes of 400 and above,
				   // which the catch turns into 1. The status field is not updated here.
				   hRef.responseStr = bReader.readLine();

				   if (httpUtilListener != null) {
					   httpUtilListener.onProgress(0.98);
				   }

				   if (httpUtilListener != null) {
					   httpUtilListener.onProgress(1.00);
				   }
				   hRef.status = 0;
			   } catch (Exception e) {
				   e.printStackTrace();
				   hRef.responseStr = e.toString();
				   setE(e);
				   hRef.status = 1;
			   } finally {
				   // Cleanup failures are only printed, so they cannot change the returned code.
				   try {

					   if (ds != null) {
						   ds.close();
					   }

					   if (conn != null) {
						   conn.disconnect();
					   }

					   if (is != null) {
						   is.close();
					   }
				   } catch (Exception e2) {
					   e2.printStackTrace();
				   }

			   }
			   // responseStr is set once, after cleanup, for both outcomes.
			   setResponseStr(hRef.responseStr);
			   return hRef.status;

	   }
   
   
   
   
   /**
    * Builds a similar multipart upload through AsyncHttpClient and blocks the calling thread by
    * polling hRef.done until onSuccess or onFailure sets it. The started flag sends the request
    * only once, on the first pass of the loop. Returns 0 for a 2xx reply, 1 for other codes
    * delivered to onSuccess, 2 for a malformed URL and 3 for other failures.
    */
   @SuppressLint("NewApi")
   public int httpFormPostFile(String url, String postContentStr, int timeOutSecs,
		   List<Map<String, Object>> postContentList, final httpUtilListener httpUtilListener) {
	   final httpRef hRef = this.new httpRef();
	   hRef.done = false;
	   hRef.status = 2;
	   hRef.responseStr = null;
	   boolean started = false;

	   // 发起异步请求后在此等待回调结果
	   while (hRef.done == false) {
		   if (started == false) {
			   AsyncHttpClient client = new AsyncHttpClient();
			   client.setTimeout(timeOutSecs * 1000);

			   logs("请求Url:" + url);
			   
			   RequestParams para = new RequestParams();
			   boolean force = true;
			   // Forces a multipart content type even when only the text part is present.
			   para.setForceMultipartEntityContentType(force);
			   if (postContentStr != null) {
				   logs("请求体不为空");

				   try {
					   
					   para.put("data",postContentStr);
					   
				   } catch (Exception e) {
					   e.printStackTrace();
				   }
			   }
			   if (postContentList != null) {
				   // Each entry's description supplies the part name under "name" and the file
				   // name under "fileName". An entry that throws here, for example one with no
				   // description map, is printed and left out while the request still goes ahead.
				   for (Map<String, Object> formInfo : postContentList) {
					   try {
						   HttpUploadContent formContent = (HttpUploadContent) formInfo.get("KEY_CONTENT_UPLOAD");
						   Map<String, String> fileDescription = (Map<String, String>) formInfo.get("KEY_CONTENT_FILE_DESCRIPTION");
						   String contentType = (String) formInfo.get("KEY_CONTENT_TYPE");
						   para.put(fileDescription.get("name"), formContent.getInputStream(), fileDescription.get("fileName"), contentType);
					   } catch (Exception e) {
						   e.printStackTrace();
					   }
				   }
			   }
			   // Callbacks run on the main Looper. They write the status field and hRef before
			   // setting done last, so the waiting loop reads finished values.
			   client.post(url, para, new AsyncHttpResponseHandler(Looper.getMainLooper()) {

				   @Override
				   public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {

					   logs("成功, 状态量:" + statusCode + "\n接受体:"
						   + (responseBody != null ? new String(responseBody) : null));
					   status = statusCode;
					   // onSuccess can carry a non-2xx code; the same hundreds-digit test maps it
					   // to 1.
					   if (statusCode / 100 != 2) {
						   hRef.status = 1;
					   } else {
						   hRef.status = 0;
					   }
					   if (responseBody != null) {
						   hRef.responseStr = new String(responseBody);
					   } else {
						   hRef.responseStr = null;
					   }
					   hRef.done = true;
				   }

				   @Override
				   public void onFailure(int statusCode, Header[] headers, byte[] responseBody,
					   Throwable error) {
					   logs("失败, 状态量:" + statusCode + "\n接受体:" + responseBody + "\nThrowable:"
						   + error);
					   status = statusCode;
					   // Any IOException is stored as a SocketTimeoutException that carries the
					   // original message. Any other throwable leaves the stored exception
					   // unchanged and still yields 3.
					   if (error instanceof MalformedURLException) {
						   hRef.status = 2;
						   setE(new MalformedURLException(error.getMessage()));
					   } else if (error instanceof IOException) {
						   hRef.status = 3;
						   setE(new SocketTimeoutException(error.getMessage()));
					   } else {
						   hRef.status = 3;
					   }
					   if (responseBody != null) {
						   hRef.responseStr = new String(responseBody);
					   } else {
						   hRef.responseStr = null;
					   }
					   hRef.done = true;
				   }

				   @Override
				   public void onCancel() {
					   logs("onCancel");
					   super.onCancel();
				   }

				   @Override
				   public void onProgress(long bytesWritten, long totalSize) {
					   // Reports a fraction of the request body, for example 512 of 2048 bytes
					   // gives 0.25.
					   float progressValue = (float) bytesWritten / (float) totalSize;
					   logs("onProgress:" + progressValue + "bytesWritten:" + bytesWritten + "totalSize:" + totalSize);
					   super.onProgress(bytesWritten, totalSize);
					   if (httpUtilListener != null) {
						   httpUtilListener.onProgress(progressValue);
					   }
				   }

				   @Override
				   public void onRetry(int retryNo) {
					   logs("重试:" + retryNo);
					   super.onRetry(retryNo);
				   }

				   @Override
				   public void onStart() {
					   logs("开始Post");
					   super.onStart();
				   }

				   @Override
				   public void onFinish() {
					   logs("完成Post");
					   super.onFinish();
				   }
			   });

			   started = true;
		   }
	   }

	   // The callback's body is copied to responseStr only after done has been seen.
	   setResponseStr(hRef.responseStr);
	   return hRef.status;
   }
   

	/**
	 * PNG is lossless, so the quality argument 0 is ignored. The whole encoded image is held in
	 * memory before the stream is returned.
	 */
	private InputStream BitmapToInstream(Bitmap bitmapObj) {
		ByteArrayOutputStream baos = new ByteArrayOutputStream();
		bitmapObj.compress(Bitmap.CompressFormat.PNG, 0, baos);
		InputStream is = new ByteArrayInputStream(baos.toByteArray());

		return is;
	}


	   /**
	    * 
	    * @param map KEY_REQUEST_CONTENT_URL,KEY_REQUEST_TIME_OUT,KEY_REQUEST_RESPONSE_STOREPATH
	    * @return
	    */
	   public int httpGet(HashMap<String,Object> map){
		   
		   // Unlike httpPost, this leaves the caller's map untouched and sets no request method,
		   // so HttpURLConnection's default GET is used. A missing timeout entry throws
		   // NullPointerException here, before the try.
		   String url = (String)map.get("KEY_REQUEST_CONTENT_URL");
		   int timeOutSecs=(Integer)map.get("KEY_REQUEST_TIME_OUT");
		   String storePath=(String)map.get("KEY_REQUEST_RESPONSE_STOREPATH");
		   HttpURLConnection conn = null;

		   InputStream in = null;
		   try {
			   URL urlObj = new URL(url);
			   conn = (HttpURLConnection) urlObj.openConnection();

			   conn.setRequestProperty("Accept-Charset", "UTF-8");

			   conn.setConnectTimeout(timeOutSecs * 1000);
			   conn.setReadTimeout(timeOutSecs * 1000);
			   conn.setDefaultUseCaches(true);

			   status = conn.getResponseCode();
			   if (status / 100 != 2) {
				   logs("url's response code is " + status);
				   return 1;
			   }

			   in = conn.getInputStream();

			   if (TextUtils.isEmpty(storePath)) {
				   setResponseStr(convertStreamToString(in, url));
			   } else {
				   setResponseStr(writeStreamToFile(in, storePath));
			   }
			   return 0;

		   } catch (MalformedURLException e) {
				   e.printStackTrace();
				   setE(e);
				   return 2;
		       } catch (IOException e) {
				   e.printStackTrace();
				   setE(e);
				   return 3;
		       } catch (Exception e) {
				   e.printStackTrace();
				   Log.v(TAG, "Exception e = " + e);					   
				   return 4;
		       } finally {
				   if (conn != null) {
					   conn.disconnect();
				   }
		       }
	   }

	/**
	 * 以get方式请求数据
	 * @param url
	 * @param timeOutSecs
	 * @param storePath
	 * @return
	 */
@Deprecated
public int httpGet(String url,int timeOutSecs,String storePath)
   {
	   // Packs the arguments under the keys read by the map overload.
	   HashMap<String,Object> map=new HashMap<String,Object>();
	   map.put("KEY_REQUEST_CONTENT_URL", url);
	   map.put("KEY_REQUEST_TIME_OUT", timeOutSecs);
	   map.put("KEY_REQUEST_RESPONSE_STOREPATH", storePath);
	   return httpGet(map);
   }
   
   /**
    * Sends a GET, optionally with a Content-type header, and returns 0 for a 2xx reply, 1 for
    * other codes, 2 for a malformed URL and 3 for I/O failures.
    */
   public int httpGetResultDirect(String url,int timeOutSecs,String httpContentType) {
		
		HttpURLConnection conn = null;
		try {
			URL urlObj = new URL(url);
		    conn = (HttpURLConnection) urlObj.openConnection();

			conn.setRequestProperty("Accept-Charset", "UTF-8");

			conn.setConnectTimeout(timeOutSecs*1000);
			conn.setReadTimeout(timeOutSecs*1000);
			conn.setDefaultUseCaches(true);

			conn.setRequestMethod("GET");
			if(httpContentType != null)
			{
				conn.setRequestProperty("Content-type", httpContentType);
			}
			// Only the response code is read; the body is never consumed and responseStr is not
			// set. The connection is disconnected at the end.
			status = conn.getResponseCode();
			
			
			
			if(status/100 != 2)
			{
				logs("url's response code is "+status);
				return 1;
			}
			return 0;

		} catch (MalformedURLException e) {
			e.printStackTrace();
			setE(e);
			return 2;
		}catch(IOException e)
		{
			e.printStackTrace();
			setE(e);
			return 3;
		} finally {
			if (conn != null) {
				conn.disconnect();
			}
		}
	}

   
   
	/**
	 * Returns true when a location lookup reports the country code CN, and false when the reply
	 * says otherwise or both lookups fail. It overwrites status, responseStr and possibly e on
	 * this instance.
	 */
	public boolean isAtHome() {

		// The 5 is passed as seconds, so each timeout is 5000 ms. If the first service
		// fails, the second is tried with a plainer substring match.
		int status = httpGet(countryInfoURL, 5,null);
		// The local status holds httpGet's return code and shadows the field, which httpGet still
		// updates with the HTTP code.
		if (status == 0) {
			return responseStr.contains("countryCode\":\"CN");
		} else {
			status = httpGet(CountryURL, 5,null);
			if (status == 0) {
				return responseStr.contains("CN");
			} else {
				return false;
			}
		}
	}

	/**
	 * Reads the whole stream as UTF-8 in 1024-char steps and closes it. A null stream gives an
	 * empty string.
	 */
	private String convertStreamToString(InputStream is, String url) throws IOException {
		StringBuilder total = new StringBuilder(1024);

		if (is != null) {

			Reader reader = null;
			char[] chars = new char[1024];
			try {
				reader = new BufferedReader(new InputStreamReader(is, "UTF-8"));

				int count;
				while ((count = reader.read(chars)) != -1) {
					total.append(chars, 0, count);
				}
			} finally {
				if (null != is) {
					is.close();
				}
				if (null != reader) {
					reader.close();
				}
			}

			return total.toString();
		} else {
			return "";
		}

	}

	/**
	 * Copies the stream to the file at path in 100 KB chunks, replacing any existing content, and
	 * returns "true". A null stream writes nothing and returns "false". Both streams are closed
	 * even when a read or write fails, and the exception then reaches the caller.
	 */
	private String writeStreamToFile(InputStream is, String path) throws IOException {
		if (is != null) {
			File file = FileUtil.createFileIfNeed(path);

			FileOutputStream outputstream = null;
			byte[] bytes = new byte[1024 * 100];

			try {
				outputstream = new FileOutputStream(file);

				int count;
				while ((count = is.read(bytes)) != -1) {
					outputstream.write(bytes, 0, count);
				}
			} finally {
				if (outputstream != null) {
					outputstream.flush();
					outputstream.close();
				}
				if (null != is) {
					is.close();
				}
			}

			return "true";
		} else {
			return "false";
		}

	}

	public String getResponseStr() {
		return responseStr;
	}

	public void setResponseStr(String responseStr) {
		// Every assignment is logged with the full body while debug logging is on.
		logs("设置接收体" + responseStr);
		this.responseStr = responseStr;
	}

	public int getStatus() {
		return status;
	}

	public Exception getE() {
		return e;
	}

	public void setE(Exception e) {
		this.e = e;
	}

	/**
	 * Messages go to the verbose log under TAG only while debug is true.
	 */
	private void logs(String msg) {
		if (!debug) {
			return;
		}
		Log.v(TAG, msg);
	}

	/**
	 * Returns "image/png" whatever name is passed.
	 */
	private String getContentType(String file_name) {
		return "image/png";
	}
}
