/*
 * Describes one HTTP request for an IHttpClient: its URL, body, method, content type, timeout,
 * retry counts, response class, upload parts and cache settings. The public constructors fill the
 * typed fields directly. The nested builders instead start from an empty bean, set a few typed
 * fields, and also copy URL, timeout and retry count into the mInfos map under string keys, which
 * is where RetrofitHttpClient's tasks read them. The response class is kept as its name and turned
 * back into a Class on request. Upload parts and extra name/value pairs live in lists that are
 * created on first use.
 */
package com.minetia.core.http;

import android.content.Context;

import java.io.File;
import java.io.Serializable;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.http.NameValuePair;

/**
 * @ClassName: RequestBean
 * @Description: 请求信息实体
 */
@SuppressWarnings("rawtypes")
public class RequestBean  implements Serializable {
	
	private static final long serialVersionUID = 1L;
	
	/**
	 * Picks how a client sends the request; UploadBuilder sets POST_FORM, PostBuilder POST,
	 * DownloadBuilder GET_FILE and GetBuilder GET.
	 */
	public enum HttpMethod {
		GET, POST,POST_FORM,POST_FORM_WITH_PROGRESS,GET_FILE
	}
	
	private int requestId;//请求ID
	private String url;//请求连接
	private String data;//请求内容
	private int requestTime;//需要请求的次数
	private HttpMethod httpMethod;//请求方式
	private String appType;//发送post请求时的头文件contenttype
	/**
	 * Holds the fully qualified class name rather than a Class object; getResponseClass resolves
	 * it again with Class.forName.
	 */
	private String responseClass;//请求返回的内容实体
	private int timeout;//请求超时时间
	/**
	 * Starts at 0 and only addFailedTime raises it; nothing in this class resets it.
	 */
	private int failedTime = 0;//请求失败次数
	
	/**
	 * Each entry maps "KEY_CONTENT_UPLOAD" to the content and "KEY_CONTENT_FILE_DESCRIPTION" to a
	 * name map, plus "KEY_CONTENT_TYPE" when added through addUploadNode; stays null until
	 * getUploadNodes first runs.
	 */
	private List<Map<String, Object>> uploadNodes = null;//上传文件
	private ArrayList<NameValuePair> addtionalPropertys;//请求附加属性
	private int needRequestTime;// 当前需要请求的次数
	private boolean isCache = false;//是否需要缓存
	private boolean isRefreshCache = false ;//是否需要刷新缓存
	private int cacheVaildTime = 0;//缓存有效时间
	private String cacheKey = null;//缓存KEY
	private Context context;

	/**
	 * Side parameters keyed by string: the builders store URL, timeout and retry count, and
	 * DownloadBuilder adds the store path and MD5; RetrofitHttpClient's tasks read these keys, not
	 * the typed fields.
	 */
	private HashMap<String, Object> mInfos = new HashMap<>();

	/**
	 * Leaves every field at its default; the builders fill the bean in afterwards.
	 */
	protected RequestBean() {

	}

	/**
	 * responseClass must be non-null, since its name is taken here.
	 */
	public RequestBean(String url, String data, int requestTime,
			int timeout, @SuppressWarnings("rawtypes") Class<? extends IResponseBean> responseClass,
			HttpMethod httpMethod,String contentType) {
		this.url = url;
		this.data = data;
		this.requestTime = requestTime;
		this.timeout = timeout;
		this.responseClass = responseClass.getName();
		this.httpMethod = httpMethod;
		this.appType = contentType;
	}
	
	/**
	 * The pairs become a URL-encoded form string and the method is fixed to POST; for example
	 * (a,"x y"),(b,"1") gives "a=x+y&b=1".
	 */
	public RequestBean(String url, List<NameValuePair> pairs,
			int requestTime, int timeout,
			Class<? extends IResponseBean> responseClass,String contentType) {
		this.url = url;
		this.data = RequestBean.nameValuePairToString(pairs);
		this.requestTime = requestTime;
		this.timeout = timeout;
		this.responseClass = responseClass.getName();
		this.httpMethod = HttpMethod.POST;
		this.appType = contentType;
	}
	
	/**
	 * Same as the full constructor with the content type set to "application/json".
	 */
	public RequestBean(String url, String data, int requestTime,
					   int timeout,
					   @SuppressWarnings("rawtypes") Class<? extends IResponseBean> responseClass,
					   HttpMethod httpMethod) {
		this(url, data, requestTime, timeout, responseClass, httpMethod, "application/json");		
	}

	/**
	 * Form-pair POST that still labels the body "application/json".
	 */
	public RequestBean(String url, List<NameValuePair> pairs, int requestTime,
					   int timeout,
					   Class<? extends IResponseBean> responseClass) {
		this(url, pairs,requestTime, timeout, responseClass,"application/json");
	}

	/**
	 * Returns "" for a null or empty list; only the values are URL-encoded, and names are appended
	 * as given. UTF-8 is a charset every Java platform must support, so the catch is not reached
	 * in practice.
	 */
	public static String nameValuePairToString(List<NameValuePair> pairs) {
		if(pairs == null || pairs.size() == 0){
			return "";
		}
		
		StringBuilder sb = new StringBuilder();
		try {
			for (int i = 0; i < pairs.size(); i++) {
				if (i != 0) {
					sb.append("&");
				}

				NameValuePair pair = pairs.get(i);
				sb.append(pair.getName());
				sb.append("=");
				sb.append(URLEncoder.encode(pair.getValue(), "utf-8"));
			}
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}
		return sb.toString();
	}

	public String getUrl() {
		return url;
	}

	public void setUrl(String url) {
		this.url = url;
	}

	public String getData() {
		return data;
	}

	public void setData(String data) {
		this.data = data;
	}
	
	public int getNeedRequestTime() {
		return needRequestTime;
	}

	public void setNeedRequestTime(int needRequestTime) {
		this.needRequestTime = needRequestTime;
	}
	
	public HttpMethod getHttpMethod() {
		return httpMethod;
	}

	public void setHttpMethod(HttpMethod httpMethod) {
		this.httpMethod = httpMethod;
	}

	public int getTimeout() {
		return timeout;
	}

	public void setTimeout(int timeout) {
		this.timeout = timeout;
	}
	
	/**
	 * Returns null, after printing the stack trace, when the named class cannot be loaded.
	 */
	public Class<?> getResponseClass() {
		try {
			
			return Class.forName(responseClass);
		} catch (ClassNotFoundException e) {
			e.printStackTrace();
		}
		return null;
	}

	public void setResponseClass(Class<?> responseClass) {
		this.responseClass = responseClass.getName();
	}

	public int getRequestTime() {
		return requestTime;
	}

	public void setRequestTime(int requestTime) {
		this.requestTime = requestTime;
	}

	public int getFailedTime() {
		return failedTime;
	}
	
	/**
	 * Raises the failure count by one per call.
	 */
	public void addFailedTime(){
		this.failedTime++;
	}

	public int getRequestId() {
		return requestId;
	}

	public void setRequestId(int requestId) {
		this.requestId = requestId;
	}

	public String getAppType() {
		return appType;
	}

	public void setAppType(String appType) {
		this.appType = appType;
	}
	
	/**
	 * Does nothing when file or key is null; the node's description holds only "name", and no
	 * content type entry is added.
	 */
	public void addUploadFile(String fileKey, File file) {
		if (file != null && fileKey !=null) {
			HashMap<String, Object> uploadNode = new HashMap<String, Object>();

			HttpUploadContentInFile fileContent = new HttpUploadContentInFile(file);
			uploadNode
					.put("KEY_CONTENT_UPLOAD", fileContent);

			HashMap<String, String> fileDescription = new HashMap<String, String>();
			fileDescription.put("name", fileKey);
			uploadNode.put("KEY_CONTENT_FILE_DESCRIPTION",
					fileDescription);

			getUploadNodes().add(uploadNode);
		}
	}

	/**
	 * Like addUploadFile but also records "fileName"; only file and key are checked, so fileName
	 * may be null.
	 */
	public void addUploadChatFile(String fileKey, String fileName, File file) {
		if (file != null && fileKey !=null) {
			HashMap<String, Object> uploadNode = new HashMap<String, Object>();

			HttpUploadContentInFile fileContent = new HttpUploadContentInFile(file);
			uploadNode
					.put("KEY_CONTENT_UPLOAD", fileContent);

			HashMap<String, String> fileDescription = new HashMap<String, String>();
			fileDescription.put("name", fileKey);
			fileDescription.put("fileName", fileName);
			uploadNode.put("KEY_CONTENT_FILE_DESCRIPTION",
					fileDescription);

			getUploadNodes().add(uploadNode);
		}
	}
	
	/**
	 * The description entries are copied into a new map, so later changes to the caller's map do
	 * not reach the node; uploadFileDescription must be non-null. contentType is stored even when
	 * it is null.
	 */
	public void addUploadNode(HttpUploadContent fileContent,
			HashMap<String, String> uploadFileDescription,String contentType) {
		if (fileContent != null) {
			HashMap<String, Object> uploadNode = new HashMap<String, Object>();
			uploadNode
					.put("KEY_CONTENT_UPLOAD", fileContent);

			HashMap<String, String> fileDescription = new HashMap<String, String>();
			if (!uploadFileDescription.isEmpty()) {
				for (String key : uploadFileDescription.keySet()) {
					fileDescription.put(key,
							uploadFileDescription.get(key));
				}
			}
			uploadNode.put("KEY_CONTENT_FILE_DESCRIPTION",
					fileDescription);
			uploadNode.put("KEY_CONTENT_TYPE", contentType);

			getUploadNodes().add(uploadNode);
		}
	}
	
	/**
	 * Creates the list even when pair is null, so it is non-null after the first call; null pairs
	 * are dropped.
	 */
	public void addRequestProperty(NameValuePair pair) {
		if (addtionalPropertys == null) {
			addtionalPropertys = new ArrayList<NameValuePair>();
		}
		if (pair != null) {
			addtionalPropertys.add(pair);
		}
	}

	/**
	 * Returns the live list, so entries added by callers go straight into this bean.
	 */
	public List<Map<String, Object>> getUploadNodes() {
		if (uploadNodes == null) {
			uploadNodes = new ArrayList<Map<String, Object>>();
		}
		return uploadNodes;
	}
	
	/**
	 * When context is null and cacheKey is non-null the whole call is ignored and earlier settings
	 * stay; e.g. (true, 60, false, "k", null) changes nothing, while (true, 60, false, null, null)
	 * is applied.
	 */
	public void setNeedCacheResponse(boolean isCache,int cacheVaildTime,boolean isRefreshCache,String cacheKey,Context context) {
		if(context == null && cacheKey != null) {
			return ;
		}
		this.isCache = isCache;
		this.cacheVaildTime = cacheVaildTime;
		this.context = context;
		this.isRefreshCache = isRefreshCache;
		this.cacheKey = cacheKey;
	}
	
	public boolean isCache() {
		return isCache;
	}

	public int getCacheVaildTime() {
		return cacheVaildTime;
	}

	public Context getContext() {
		return context;
	}
	
	public boolean isRefreshCache() {
		return isRefreshCache;
	}

	public void setRefreshCache(boolean isRefreshCache) {
		this.isRefreshCache = isRefreshCache;
	}

	public String getCacheKey() {
		return cacheKey;
	}

	/**
	 * An existing key is overwritten.
	 */
	public void putParamInfo(String key,Object value) {
		mInfos.put(key,value);
	}
	
	/**
	 * Returns the live map, not a copy.
	 */
	public HashMap<String,Object> getParamInfos() {
		return mInfos;
	}



	public static class UploadBuilder extends BaseBulider<UploadBuilder> {

        public UploadBuilder() {
            super();
            setMethod(HttpMethod.POST_FORM);
        }
    }

    public static class PostBuilder extends BaseBulider<PostBuilder> {

        public PostBuilder() {
            super();
            setMethod(HttpMethod.POST);
        }
    }

    /**
     * build adds the store path and MD5 to the param infos; DownloadTask builds a File from the
     * store path, so setDesFilePath must be called before the request runs.
     */
    public static class DownloadBuilder extends BaseBulider<DownloadBuilder> {
        private String desFilePath;
        private String md5;

        public DownloadBuilder() {
            super();
            setMethod(HttpMethod.GET_FILE);
        }

        @Override
        public RequestBean build() {
            RequestBean bean = super.build();
            bean.putParamInfo("KEY_REQUEST_RESPONSE_STOREPATH", desFilePath);
            bean.putParamInfo("KEY_REQUEST_RESPONSE_MD5_VAILD", md5);
            return bean;
        }

        public DownloadBuilder setDesFilePath(String desFilePath) {
            this.desFilePath = desFilePath;
            return this;
        }

        public DownloadBuilder setMD5Code(String code) {
            md5 = code;
            return this;
        }
    }

    public static class GetBuilder extends BaseBulider<GetBuilder> {

        public GetBuilder() {
            super();
            setMethod(HttpMethod.GET);
        }

    }

    /**
     * The self type T lets each setter return the concrete builder, so a chain like new
     * DownloadBuilder().setUrl(u).setDesFilePath(p) keeps the subclass methods. Defaults are
     * timeout 20 and retryTime 3, and retryTime has no setter, so built beans always carry 3.
     */
    private static abstract class BaseBulider<T extends BaseBulider> {
        private String mUrl;
        private HttpMethod method;
        private int timeout = 20;
        private String conentType;
        private int retryTime = 3;

        public T setUrl(String url) {
            mUrl = url;
            return (T) this;
        }

        public T setMethod(HttpMethod method) {
            this.method = method;
            return (T) this;
        }

        public T setTimeOut(int timeout) {
            this.timeout = timeout;
            return (T) this;
        }

        public T setContentType(String contentType) {
            this.conentType = contentType;
            return (T) this;
        }

        /**
         * URL and timeout go into both the typed fields and the map, while the retry count goes
         * only into the map; data, requestTime and responseClass are left unset.
         */
        public RequestBean build() {
            RequestBean bean = new RequestBean();
            bean.putParamInfo("KEY_REQUEST_CONTENT_URL", mUrl);
            bean.putParamInfo("KEY_REQUEST_TIME_OUT", timeout);
            bean.putParamInfo("KEY_REQUEST_TIME_OUT_RETRY_TIMES",retryTime);
            bean.setUrl(mUrl);
            bean.setHttpMethod(method);
            bean.setTimeout(timeout);
            bean.setAppType(conentType);
            return bean;
        }
    }
}
