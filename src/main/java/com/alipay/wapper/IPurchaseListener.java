/*
 * Callback pair reporting whether a purchase ended in success or failure.
 */
package com.alipay.wapper;

public interface IPurchaseListener {
	void onSuccess();

	void onFailed();
}
