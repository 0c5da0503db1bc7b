/*
 * Callback receiving a file name, a URL and two sizes as a download proceeds.
 */
package com.minetia.core.http;

public interface DownloadListener {

    void notifyDownloadInfo(String filename, String url, long filesize, long downsize);
}
