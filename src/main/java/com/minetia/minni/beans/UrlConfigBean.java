/*
 * Wraps one URLBean under data, which carries a url message, an error code and message, and a long
 * time.
 */
package com.minetia.minni.beans;

public class UrlConfigBean extends BaseBean {
	private URLBean data;

	public URLBean getData() {
		return data;
	}

	public void setData(URLBean data) {
		this.data = data;
	}

	/**
	 * Static nested, so it can be created without an UrlConfigBean instance.
	 */
	public static class URLBean {
		private String urlMessage;
		/**
		 * errorCode is a String, not a number, so it is kept as text.
		 */
		private String errorCode;
		private String errorMessage;
		private long time;

		public String getErrorCode() {
			return errorCode;
		}

		public void setErrorCode(String errorCode) {
			this.errorCode = errorCode;
		}

		public long getTime() {
			return time;
		}

		public void setTime(long time) {
			this.time = time;
		}

		public String getUrlMessage() {
			return urlMessage;
		}

		public void setUrlMessage(String urlMessage) {
			this.urlMessage = urlMessage;
		}

		public String getErrorMessage() {
			return errorMessage;
		}

		public void setErrorMessage(String errorMessage) {
			this.errorMessage = errorMessage;
		}

	}

}
