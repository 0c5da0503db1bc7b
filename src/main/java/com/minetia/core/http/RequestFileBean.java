/*
 * Request bean for saving a downloaded file: it builds on RequestBean's JSON-typed constructor and
 * requires a FileResponseBean subclass. It keeps the local path in its own field, not in the
 * param-info key that DownloadTask reads.
 */
package com.minetia.core.http;

/**
 * @ClassName: RequestFileBean
 * @Description: 下载文件的请求信息实体
 */
public class RequestFileBean extends RequestBean {
	
	private static final long serialVersionUID = 1L;
	
	private String filePath;//下载文件保存本地路径

	public RequestFileBean(String url, String data, int requestTime,
			int timeout,
			Class<? extends FileResponseBean> responseClass,
			HttpMethod method, String filePath) {
		super(url, data, requestTime, timeout,
				responseClass, method);

		this.setFilePath(filePath);
	}

	public String getFilePath() {
		return filePath;
	}

	public void setFilePath(String filePath) {
		this.filePath = filePath;
	}
}
