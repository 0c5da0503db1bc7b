package com.minetia.minni.http;

/**
 * Cancel hook; ProgressSubscriber implements it by stopping itself and hiding its dialog.
 */
public interface ProgressCancelListener {
    void onCancelProgress();
}
