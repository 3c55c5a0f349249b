/*
 * Runs a background worker that downloads images one at a time from a queue of requests. Callers
 * enqueue through SetInfoImgDL from any thread. The run loop takes each request through
 * CheckPendingJob, which copies it into mImgUrl, mImgFileName and mHandler, then fetches the URL
 * over HTTPS into the directory from HerbAUtil.GetImgPath() and reports to that request's handler.
 * Both queue methods are synchronized on the instance, so requests can be added while a download
 * is in progress. On any exception the loop reports failure, asks HerbANetworkManager to restart
 * image downloading and ends.
 */
package com.samsung.android.tizenstoreforretailer.Network.HttpComm;

import android.os.Handler;
import android.os.Message;
import android.util.Log;

import com.samsung.android.tizenstoreforretailer.Manager.HerbANetworkManager;
import com.samsung.android.tizenstoreforretailer.Util.HerbAUtil;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.URL;
import java.util.LinkedList;
import java.util.Queue;

import javax.net.ssl.HttpsURLConnection;

public class HerbAHttpCommImg extends Thread {
    /**
     * One queued request: the handler to notify, the source URL and the file name to save it
     * under.
     */
    private class HerbADownloadImgInfo {
        Handler handler;
        String imgUrl;
        String imgFileName;
    }
    private Queue mReqQueue = new LinkedList();
    Handler mHandler;

    String mImgFileName;
    String mImgUrl;

    public synchronized void SetInfoImgDL(Handler _handler, String _imgUrl, String _imgFileName) {
        Log.i("HerbA", "[HerbAHttpCommImg] SetInfoImgDL()");
        // The anonymous subclass uses an instance initializer to fill its fields from the
        // parameters, which Java requires to be effectively final.
        mReqQueue.offer(new HerbADownloadImgInfo() {{handler = _handler; imgUrl = _imgUrl; imgFileName = _imgFileName;}});
    }

    /**
     * Removes the oldest request, if there is one, and copies it into the current-job fields that
     * run reads. Returns false when the queue is empty.
     */
    private synchronized boolean CheckPendingJob() {
        boolean bExistPendingJob = false;
        if (mReqQueue.isEmpty() == false) {
            HerbADownloadImgInfo tmpInfo = (HerbADownloadImgInfo) mReqQueue.poll();
            mImgFileName = tmpInfo.imgFileName;
            mImgUrl = tmpInfo.imgUrl;
            mHandler = tmpInfo.handler;

            bExistPendingJob = true;
        }
        return bExistPendingJob;
    }

    public void run() {
        Log.i("HerbA", "[HerbAHttpCommImg] HerbAHttpCommImg run()");

        // Polls for work every 300 ms while idle. The loop exits only through the exception path.
        while(true) {
            try {
                if (CheckPendingJob() == true) {
                    Log.i("HerbA", "[HerbAHttpCommImg] imgFileName: " + mImgFileName);

                    // Every http: in the URL is rewritten to https: because the connection is cast
                    // to HttpsURLConnection, and that cast would fail for a plain-http URL.
                    URL url = new URL(mImgUrl.replace("http:", "https:"));

                    HttpsURLConnection conn = (HttpsURLConnection)url.openConnection();
                    conn.setRequestProperty("Connection", "close");
                    // Timeouts are in milliseconds: 20 s to connect and 10 s between reads.
                    conn.setConnectTimeout(20000);
                    conn.setReadTimeout(10000);

                    InputStream instream = conn.getInputStream();

                    byte[] buffer = new byte[8192];
                    FileOutputStream out = null;

                    String dirPath = HerbAUtil.getInstance().GetImgPath();

                    File dirTest = new File(dirPath);
                    // mkdir creates only the last path element, so the parent of the image
                    // directory must already exist.
                    if (!dirTest.isDirectory()) {
                        Log.i("HerbA", "[HerbAHttpCommImg] !dirTest.isDirectory()");
                        dirTest.mkdir();
                    }
                    // An existing file with the same name is overwritten.
                    out = new FileOutputStream(new File(dirPath + "/" + mImgFileName));

                    int count = -1;
                    while ((count = instream.read(buffer)) > 0) {
                        out.write(buffer, 0, count);
                    }

                    out.close();
                    instream.close();
                    Log.i("HerbA", "[HerbAHttpCommImg] Download complete!");

                    // The success message has what 0, arg1 1 and the saved file name in obj.
                    Message msg = Message.obtain();
                    msg.what = 0;
                    msg.arg1 = 1;
                    msg.obj = mImgFileName;
                    mHandler.sendMessage(msg);

                    if (conn != null) {
                        conn.disconnect();
                    }
                }
                else {
                    sleep(300);
                }
            } catch (Exception e) {
                Log.i("HerbA", "[HerbAHttpCommImg] catch() : " + e.toString());
                Log.i("HerbA", "[HerbAHttpCommImg] Thread died !!!");
                e.printStackTrace();

                // The failure message has what 0 and arg1 0. It goes to the handler of the most
                // recently taken request, and any requests still queued stay in this instance.
                Message msg = Message.obtain();
                msg.what = 0;
                msg.arg1 = 0;
                mHandler.sendMessage(msg);

                // This thread stops after asking the manager to restart image downloading.
                HerbANetworkManager.GetInstance().RestartHttpCommImg();
                break;
            }
        }
    }
}
