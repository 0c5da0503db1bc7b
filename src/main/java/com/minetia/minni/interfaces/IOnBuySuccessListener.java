/*
 * Callback for a completed purchase, carrying no result data.
 */
package com.minetia.minni.interfaces;

public interface IOnBuySuccessListener {
    void onBuySuccessful();
}
