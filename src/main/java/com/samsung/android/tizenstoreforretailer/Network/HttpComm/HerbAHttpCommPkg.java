/*
 * Downloads package files one at a time on a worker thread, taking requests from a FIFO queue that
 * other threads fill through the synchronized methods. For each job it makes sure the package
 * directory exists and reads the Content-Length header over one HTTPS connection. It then streams
 * the body over a second connection into "<pkgId>.download" and reports progress, then completion,
 * to the request's Handler. Finally it passes the finished file to HerbAPackageManager.DevideFile.
 * Queued requests are cancelled by flagging their entries, and the running download by a volatile
 * flag checked on every chunk. Any exception ends the loop, reports failure and asks
 * HerbANetworkManager to restart the downloader.
 */
package com.samsung.android.tizenstoreforretailer.Network.HttpComm;

import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.util.Log;

import com.samsung.android.tizenstoreforretailer.Manager.HerbANetworkManager;
import com.samsung.android.tizenstoreforretailer.Manager.HerbAPackageManager;
import com.samsung.android.tizenstoreforretailer.Parameters.HerbAPkgInfo;
import com.samsung.android.tizenstoreforretailer.Util.HerbAUtil;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.URL;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.Queue;

import javax.net.ssl.HttpsURLConnection;

public class HerbAHttpCommPkg extends Thread 
{
	/**
	 * One queued request; isCanceled is set under the object lock by the cancel methods, and the
	 * worker discards the entry when it polls it.
	 */
	private class HerbADownloadPkgInfo
	{
		String downloadUrl;
        HerbAPkgInfo fileInfo;
        Handler handler;
        boolean isCanceled;
	}
	
	/**
	 * Guarded by this object's monitor: every access goes through a synchronized method.
	 */
	private Queue mReqQueue;
	
	Handler mHandler;
	/**
	 * Written by the cancel methods on other threads and read by the download loop on every chunk
	 * without taking the lock.
	 */
	volatile boolean isCancelCurDL;
	String mDownloadUrl; 
	/**
	 * Copied from the polled entry for the job in progress; CancelPkgDL compares mFileInfo.mPkgId
	 * to decide whether the running download is the one to stop.
	 */
	HerbAPkgInfo mFileInfo;

	public HerbAHttpCommPkg()
	{
		mReqQueue = new LinkedList();
	}

	/**
	 * Appends without checking for duplicates, so the same package queued twice is downloaded
	 * twice.
	 */
	public synchronized void SetInfoPkgDL(Handler _handler, String _downloadUrl, HerbAPkgInfo _fileInfo)
	{
		Log.i("HerbA", "[HerbAHttpCommPkg] SetInfoPkgDL()");
		
		HerbADownloadPkgInfo pkgInfo = new HerbADownloadPkgInfo();
		pkgInfo.downloadUrl = _downloadUrl;
		pkgInfo.fileInfo = _fileInfo;
		pkgInfo.handler = _handler;
		pkgInfo.isCanceled = false;
		mReqQueue.offer(pkgInfo);
	}
	
	/**
	 * Matching uses TextUtils.equals, so a null _pkgId matches entries whose mPkgId is also null.
	 */
	public synchronized void CancelPkgDL(String _pkgId)
	{
		Log.i("HerbA", "[HerbAHttpCommPkg] CancelPkgDL() pkgid: " + _pkgId);
		
		if(mFileInfo != null)
			if(TextUtils.equals(mFileInfo.mPkgId, _pkgId))
			{
				Log.i("HerbA", "[HerbAHttpCommPkg] mFileInfo.mPkgId == _pkgId");
				isCancelCurDL = true;
			}
		
		Log.i("HerbA", "[HerbAHttpCommPkg] cancel queued pkgid: " + _pkgId);
		
		HerbADownloadPkgInfo pkgInfo;
		
		Iterator it = mReqQueue.iterator();
		
		while(it.hasNext())
		{
			pkgInfo = (HerbADownloadPkgInfo)it.next();
			Log.i("HerbA", "[HerbAHttpCommPkg] pkgInfo.fileInfo.mPkgId: " + pkgInfo.fileInfo.mPkgId + "_fileInfo.mPkgId: " + _pkgId);
			if(TextUtils.equals(pkgInfo.fileInfo.mPkgId, _pkgId))
			{
				Log.i("HerbA", "[HerbAHttpCommPkg] pkgInfo.fileInfo.mPkgId == _fileInfo.mPkgId");
				pkgInfo.isCanceled = true;
			}
		}
	}
	
	public synchronized void CancelAllPkgDL()
	{
		Log.i("HerbA", "[HerbAHttpCommPkg] CancelAllPkgDL()");
		
		HerbADownloadPkgInfo pkgInfo;
		
		Iterator it = mReqQueue.iterator();
		
		while(it.hasNext())
		{
			pkgInfo = (HerbADownloadPkgInfo)it.next();
			Log.i("HerbA", "[HerbAHttpCommPkg] pkgInfo.fileInfo.mPkgId: " + pkgInfo.fileInfo.mPkgId);
			pkgInfo.isCanceled = true;
		}
		
		isCancelCurDL = true;
	}
	
	/**
	 * Returns true only when a non-cancelled request has been loaded into the current-job fields;
	 * a cancelled entry is removed and false is returned, so run sleeps 300 ms before polling
	 * again.
	 */
	private synchronized boolean CheckPendingJob()
	{
		boolean ret = false;
		
		if(mReqQueue.isEmpty() == true)
		{
			ret = false;
		}
		else
		{
			// Cleared before each new job so that a cancel aimed at the previous download does not
			// abort this one.
			isCancelCurDL = false;
			
			HerbADownloadPkgInfo pkgInfo = (HerbADownloadPkgInfo)mReqQueue.poll();
			
			if(pkgInfo.isCanceled == true)
			{
				Log.i("HerbA", "[HerbAHttpCommPkg] pkgInfo.isCanceled == true");
				return ret;
			}
			
			mDownloadUrl = pkgInfo.downloadUrl;
			mFileInfo = pkgInfo.fileInfo;
			mHandler = pkgInfo.handler;
			
			ret = true;
		}
		
		return ret;
	}
	
	public void run() 
	{
		Log.i("HerbA", "[HerbAHttpCommPkg] HerbAHttpCommPkg run()");
		
		try 
		{
			while(true)
			{
				HttpsURLConnection ucon = null;
				
				if(CheckPendingJob() == false)
				{
					sleep(300);
				}
				else
				{
					String dirPath = HerbAUtil.getInstance().GetPkgPath();
					File dirTest = new File(dirPath);
					
					if(dirTest.isDirectory() == false)
					{
						Log.i("HerbA", "[HerbAHttpCommPkg] !dirTest.isDirectory()");
						// mkdir creates only the last path element, so the parent of GetPkgPath
						// must already exist.
						dirTest.mkdir();
					}
					
					// Example: pkgId "abc" gives "<dirPath>/abc.download"; an existing file there
					// is overwritten.
					String filePath = dirPath + "/" + mFileInfo.mPkgId + ".download";
					
					Log.i("HerbA", "[HerbAHttpCommPkg] Download filePath: " + filePath);
					URL url = new URL(mDownloadUrl.replace("http:", "https:"));
					
					HttpsURLConnection contentconn = (HttpsURLConnection)url.openConnection();
					// parseLong throws if the header is absent, which drops into the catch block
					// and ends this thread.
					long content_len = Long.parseLong(contentconn.getHeaderField("Content-Length"));
					Log.i("HerbA", "[HerbAHttpCommPkg] contentLength: " + content_len);
					contentconn.disconnect();
					
					ucon = (HttpsURLConnection)url.openConnection();
					ucon.setRequestProperty("Range", "bytes=0-"+content_len); 
					
					ucon.setConnectTimeout(20000);
					ucon.setReadTimeout(10000);
					InputStream in = ucon.getInputStream();
					int read_size = 0;
					long read_total = 0;
					int percent = 0;
					byte[] buffer = new byte[8192];
					FileOutputStream fos = new FileOutputStream(new File(filePath));
					long currentTime = 0;
					long dlStartTime = 0;

					// Update progress bar
					while ((read_size = in.read(buffer)) > 0) 
					{
						if(!isCancelCurDL)
						{
							read_total += read_size;
							
							double tempPartialSize = read_total;
							// Percent is measured against mOriginalPkgSize, not Content-Length:
							// 2,500,000 bytes read of "10000000" gives 25.
							double tempTotalSize = Long.parseLong(mFileInfo.mOriginalPkgSize);
							double complete = (tempPartialSize/tempTotalSize)*100;
							percent = (int)complete;
							
							currentTime = System.currentTimeMillis();
							
							// dlStartTime starts at 0, so the first chunk always reports; after
							// that at most one progress message goes out per second.
							if( currentTime > (dlStartTime + 1000))
							{    
								Log.i("HerbA", "[HerbAHttpCommPkg] Package DL progress:  " + percent + "%");
								
								Message msg = Message.obtain();
								msg.what = 0;
								msg.arg1 = 0;
								msg.arg2 = percent;
								msg.obj = mFileInfo.mProductId;
								mHandler.sendMessage(msg);
								dlStartTime = currentTime;
							}

							fos.write(buffer, 0, read_size);
						}
						else
						{
							// Cancel path: the partial file is closed and deleted and reading
							// stops.
							fos.close();
							
							if(!(new File(filePath)).delete())
							{
								Log.i("HerbA", "[HerbAHttpCommPkg] Fail to remove canceled file : " + filePath);
							}

							in.close();
							break;
						}
					}
					
					// Reached both after the break above and when the cancel arrives after the
					// last chunk; no message is sent to the handler for a cancelled download.
					if(isCancelCurDL)
					{
						isCancelCurDL = false;
						fos.close();
						in.close();
						new File(filePath).delete();
						ucon.disconnect();
					}
					else
					{
						fos.close();
						in.close();
						Log.i("HerbA", "[HerbAHttpCommPkg] Download complete!");
						// Completion message: arg1 1 and arg2 100, with the product id in obj;
						// progress messages use arg1 0.
						Message msg = Message.obtain();
						msg.what = 0;
						msg.arg1 = 1;
						msg.arg2 = 100;
						msg.obj = mFileInfo.mProductId;
						mHandler.sendMessage(msg);
						if (ucon != null)
							ucon.disconnect();

						HerbAPackageManager.DevideFile(filePath, mFileInfo);
					}
				}
			}
		}
		catch (Exception e) 
		{
			Log.i("HerbA", "[HerbAHttpCommPkg] catch() : " + e.toString());
			Log.i("HerbA", "[HerbAHttpCommPkg] Thread died !!!");
			e.printStackTrace();
			Message msg = Message.obtain();
			msg.what = 0;
			msg.arg1 = 2;
			msg.obj = mFileInfo.mProductId;
			mHandler.sendMessage(msg);
			HerbANetworkManager.GetInstance().RestartHttpCommPkg();
		}
	}
}
