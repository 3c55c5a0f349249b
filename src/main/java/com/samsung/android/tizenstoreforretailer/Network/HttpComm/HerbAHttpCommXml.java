/*
 * Sends queued XML request bodies by HTTPS POST, one at a time on a worker thread, and returns
 * each response as a string to the request's Handler. SetInfoXmlDL enqueues under the object lock.
 * The run loop polls every 300 ms, copies the next request into fields and posts it to either a
 * fixed country-search endpoint or the URL from HerbAUtil upgraded to https. Any exception ends
 * the loop, sends a failure message and asks HerbANetworkManager to restart the sender.
 */
package com.samsung.android.tizenstoreforretailer.Network.HttpComm;

import android.os.Handler;
import android.os.Message;
import android.util.Log;

import com.samsung.android.tizenstoreforretailer.Manager.HerbANetworkManager;
import com.samsung.android.tizenstoreforretailer.Util.HerbAUtil;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.net.URL;
import java.util.LinkedList;
import java.util.Queue;

import javax.net.ssl.HttpsURLConnection;

public class HerbAHttpCommXml extends Thread 
{
	Handler mHandler;
	String mReqXml;
	/**
	 * Caller-supplied value echoed back in arg2 of both success and failure messages so the
	 * handler can tell requests apart.
	 */
	int mExtraData;
	boolean mIsCountrySearch;
	
	private class HerbADownloadXmlInfo
	{
		Handler handler;
        String reqXml;
        int mExtraData;
        boolean isCountrySearch;
	}
	
	/**
	 * Guarded by this object's monitor; read and written only in synchronized methods.
	 */
	private Queue mReqQueue;

	public HerbAHttpCommXml()
	{
		mReqQueue = new LinkedList();
	}
	
	public synchronized void SetInfoXmlDL(Handler _handler, String _reqXml, int extraData, boolean isCountrySearch)
	{
		Log.i("HerbA", "[HerbAHttpCommXml] SetInfoXmlDL()");
		
		HerbADownloadXmlInfo xmlInfo = new HerbADownloadXmlInfo();
		
		xmlInfo.handler = _handler;
		xmlInfo.reqXml = _reqXml;
		xmlInfo.mExtraData = extraData;
		xmlInfo.isCountrySearch = isCountrySearch;
		mReqQueue.offer(xmlInfo);
	}
	
	/**
	 * Moves the head request into the current-job fields that run reads after the lock is
	 * released.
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
			HerbADownloadXmlInfo xmlInfo = (HerbADownloadXmlInfo)mReqQueue.poll();
			mHandler = xmlInfo.handler;
			mReqXml = xmlInfo.reqXml;
			mExtraData = xmlInfo.mExtraData;
			mIsCountrySearch = xmlInfo.isCountrySearch;
			ret = true;
		}
		
		return ret;
	}
	
	public void run() 
	{
		try 
		{
			int idx = 0;
			Log.i("HerbA", "[HerbAHttpCommXml] HerbAHttpCommXml run()");
			
			while(true)
			{
				HttpsURLConnection httpConnection = null;
				
				if(CheckPendingJob() == false)
				{
					sleep(300);
				}
				else 
				{
					URL countryUrl;
					// The country-search flag selects the fixed endpoint; otherwise HerbAUtil's
					// country URL is used, with its "http:" replaced by "https:".
					if(mIsCountrySearch)
						countryUrl = new URL("https://country-search.example/ods.as");
					else
						countryUrl = new URL(HerbAUtil.getInstance().getCountryURL().replace("http:", "https:"));
					
					Log.i("HerbA", "[HerbAHttpCommXml] countryUrl = " + countryUrl);
					httpConnection = (HttpsURLConnection) countryUrl.openConnection();
					httpConnection.setRequestProperty("Content-Type", "text/xml");
					httpConnection.setRequestMethod("POST");
					httpConnection.setDoOutput(true);
					httpConnection.setDoInput(true);
					httpConnection.setUseCaches(false); 
					httpConnection.setDefaultUseCaches(false);
					       
					// The body is encoded with the platform default charset, while the response
					// below is decoded as EUC-KR.
					OutputStreamWriter osw = new OutputStreamWriter(httpConnection.getOutputStream());
					PrintWriter   wr = new PrintWriter( osw );
					wr.write(mReqXml);
					wr.flush();
					wr.close();
					Log.i("HerbA", "[HerbAHttpCommXml] httpConnection.getResponseMessage() = " + httpConnection.getResponseMessage());
					
					// Read response from the download page
					BufferedReader br;
					int contentLength = httpConnection.getContentLength();
					// Buffer size is the Content-Length when positive, otherwise 8192.
					br = new BufferedReader(new InputStreamReader(httpConnection.getInputStream(), "EUC-KR"), contentLength > 0 ? contentLength : 8192);
	
					String buf;
					StringBuffer respStrBuf = new StringBuffer();
					// readLine strips line terminators, so the lines are joined with no separator.
					while((buf = br.readLine()) != null) 
					{
						respStrBuf.append(buf);
					}
	
					br.close();
					idx = respStrBuf.indexOf("errorCode=");
					Log.i("HerbA", "[HerbAHttpCommXml] idx = " + idx);
					
					// Only logs up to 20 characters from "errorCode=", e.g. idx 40 in a
					// 50-character reply gives substring(40, 50); a match at index 0 is not
					// logged, and the reply is delivered either way.
					if(idx > 0)
					{
						String errorCode = respStrBuf.substring(idx, Math.min(idx + 20, respStrBuf.length()));
						
						if(errorCode != null)
							Log.i("HerbA", "[HerbAHttpCommXml] " +errorCode);
					}
					
					Log.i("HerbA", "[HerbAHttpCommXml] Download complete!");
	
					if(mHandler != null)
					{
						// Success message: arg1 1, with the whole response text in obj.
						Message msg = Message.obtain();
						msg.what = 0;
						msg.arg1 = 1;
						msg.arg2 = mExtraData;
						msg.obj = respStrBuf.toString();
						mHandler.sendMessage(msg);
					}
		
					if (httpConnection != null) 
					{
						httpConnection.disconnect();
					}
				}
			}
		}
		catch (Exception e) 
		{
			Log.i("HerbA", "[HerbAHttpCommXml] catch() :  " + e);
			Log.i("HerbA", "[HerbAHttpCommXml] Thread died !!!");
			e.printStackTrace();
			
			// Failure message: arg1 0 with no obj, sent only if a handler was set by an earlier
			// poll.
			if(mHandler != null)
			{
				Message msg = Message.obtain();
				msg.what = 0;
				msg.arg1 = 0;
				msg.arg2 = mExtraData;
				mHandler.sendMessage(msg);
			}
			
			HerbANetworkManager.GetInstance().RestartHttpCommXml();
		}
	}
}
