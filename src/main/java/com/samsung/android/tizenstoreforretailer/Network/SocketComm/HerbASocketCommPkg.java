/*
 * Runs a background thread that serves queued package files (each with a sidecar .pkginfo record
 * and a PNG image) to a single peer over a TCP server socket, using fixed-width, zero-padded
 * fields. Other threads queue requests with SetInfoSharePkg, then call StartSharePkg; the run loop
 * then accepts one connection and reads the peer's device info. It answers with a verdict and
 * offers an id@version list, reads back which apps to skip, and streams a header, the image and
 * the package bytes for each remaining request. Progress and results reach each request's Handler
 * as Messages whose what is an AppShareStatus ordinal and whose arg2 is that request's extra data.
 */
package com.samsung.android.tizenstoreforretailer.Network.SocketComm;

import android.os.Handler;
import android.os.Message;
import android.support.test.espresso.core.deps.guava.base.Charsets;
import android.util.Log;

import com.samsung.android.tizenstoreforretailer.Manager.HerbANetworkManager;
import com.samsung.android.tizenstoreforretailer.Util.HerbAUtil;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.OutputStream;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.Iterator;
import java.util.Queue;
import java.util.StringTokenizer;
import java.util.concurrent.ConcurrentLinkedQueue;

/**
 * Runs as its own thread, while the control methods are called from other threads; they share
 * state only through the volatile flags and the concurrent request queue.
 */
public class HerbASocketCommPkg extends Thread
{
    /**
     * Requests waiting to be sent; each session iterates the queue several times without removing
     * anything, and only the send loop removes entries, through CheckPendingJob.
     */
    private volatile Queue mReqQueue = new ConcurrentLinkedQueue<HerbATransferPkgInfo>();
    /**
     * Set by StartSharePkg; while false the run loop only sleeps and opens no socket.
     */
    private volatile boolean mIsStart;
    /**
     * Set by StopSharePkg and checked before each package and between package chunks, so a stop
     * takes effect at the next chunk boundary rather than immediately.
     */
    private volatile boolean mIsStop;

    /**
     * Fields of the request being sent right now, copied in by CheckPendingJob and read by the
     * send loop.
     */
    private String  mPkgPath;
    private Handler mHandler;
    /**
     * Echoed back as arg2 of every Message so the receiving Handler can tell which request it is
     * about.
     */
    private int     mExtraData;
    /**
     * 0 means the package is sent; 1 to 4 are skip codes taken from the peer's check result.
     */
    private int     mCompatibility;

    /**
     * Chunk size used when copying the package file to the socket.
     */
    final int mfSockBuffSizePkg = 8192;
    final int mfSockBuffSizeImg = 512;

    /**
     * Reference values compared with the peer's reported fields in CheckCompatibility; a mismatch
     * there is only logged.
     */
    final String mDeviceName = "SM-Z250F";
    final String mOsVersion = "";
    final String mMcc = "";

    /**
     * One queued share request; mCompatibility starts at 0 and may be overwritten once the peer's
     * check result is parsed.
     */
    private class HerbATransferPkgInfo {
        Handler mHandler;
        String mPkgPath;
        int mExtraData;
        int mCompatibility;
    }

    /**
     * Messages carry ordinal() of these constants as their what value, so reordering or inserting
     * constants changes the codes that every Handler receives.
     */
    public enum AppShareStatus {
        EAPPSHARE_STATUS_DOWNLOADING,
        EAPPSHARE_STATUS_DOWNLOAD_COMPLETE,
        EAPPSHARE_STATUS_CUR_VER_ALREADY_SHARED_APP,
        EAPPSHARE_STATUS_HIGH_VER_ALREADY_SHARED_APP,
        EAPPSHARE_STATUS_CUR_VER_ALREADY_INSTALLED_APP,
        EAPPSHARE_STATUS_HIGH_VER_ALREADY_INSTALLED_APP,
        EAPPSHARE_STATUS_FAIL_COMPATIBILITY,
        EAPPSHARE_STATUS_NOT_ENOUGH_STORAGE,
        EAPPSHARE_STATUS_ERROR_INTERNAL,
    }

    /**
     * Queues one request with compatibility 0. A request must be queued before a peer connects to
     * be part of that session's offered list and storage total.
     */
    public void SetInfoSharePkg(Handler handler, String pkgPath, int extraData)
    {
        Log.i("HerbA", "[HerbASocketCommPkg] SetInfoPkgTransfer() : " + pkgPath);

        HerbATransferPkgInfo newPkgInfo = new HerbATransferPkgInfo();
        newPkgInfo.mPkgPath = pkgPath;
        newPkgInfo.mHandler = handler;
        newPkgInfo.mExtraData = extraData;
        newPkgInfo.mCompatibility = 0;

        mReqQueue.offer(newPkgInfo);
    }

    /**
     * Only raises the flag; the running thread notices it on its next 300 ms poll and then opens
     * the server socket.
     */
    public void StartSharePkg()
    {
        Log.i("HerbA", "[HerbASocketCommPkg] StartSharePkg()");
        mIsStart = true;
    }

    /**
     * Clearing the queue drops requests not yet polled, and the flag makes the send loop close the
     * connection before its next package or stop copying after the current chunk.
     */
    public void StopSharePkg()
    {
        Log.i("HerbA", "[HerbASocketCommPkg] StopSharePkg()");
        mReqQueue.clear();
        mIsStop = true;
    }

    /**
     * Returns to the idle state: both flags cleared and a fresh, empty queue, which discards any
     * requests still queued.
     */
    private void ResetInternalData()
    {
        Log.i("HerbA", "[HerbASocketCommPkg] ResetInternalData()");
        mIsStart = false;
        mIsStop = false;
        mReqQueue = new ConcurrentLinkedQueue<HerbATransferPkgInfo>();
    }

    /**
     * Moves the head of the queue into the current-request fields. On an empty queue it returns
     * false and the fields keep the previous request's values.
     */
    private boolean CheckPendingJob()
    {
        if(mReqQueue.isEmpty()) return false;

        HerbATransferPkgInfo pkgInfo = (HerbATransferPkgInfo)mReqQueue.poll();

        mPkgPath = pkgInfo.mPkgPath;
        mHandler = pkgInfo.mHandler;
        mExtraData = pkgInfo.mExtraData;
        mCompatibility = pkgInfo.mCompatibility;

        return true;
    }

    // Only logs the result; the peer is always treated as compatible
    private boolean CheckCompatibility(String mhub_deviceName, String mhub_osVersion, String mhub_mcc)
    {
        Log.i("HerbA", "[HerbASocketCommPkg] CheckCompatibility()");

        if( !mDeviceName.equals(mhub_deviceName) ||
                (!mOsVersion.equals(mhub_osVersion)) ||
                (!mMcc.equals(mhub_mcc)))
        {
            Log.i("HerbA", "[HerbASocketCommPkg] CheckCompatibility fail");
        }
        else
        {
            Log.i("HerbA", "[HerbASocketCommPkg] CheckCompatibility success");
        }

        return true;
    }

    @Override
    public void run()
    {
        Log.i("HerbA", "[HerbASocketCommPkg] HerbASocketCommPkg run()");

        ServerSocket serverSock = null;
        Socket sock = null;
        try
        {
            byte[] byteCheckRet;
            String strCheckRet;
            boolean checkRet;

            while(true)
            {
                // Idle polling: nothing is bound until StartSharePkg has been called.
                if(!mIsStart)
                {
                    sleep(300);
                    continue;
                }

                // A new server socket on a fixed port is opened for every session and closed when
                // that session ends.
                serverSock  = new ServerSocket(62435);
                Log.i("HerbA", "[HerbASocketCommPkg] Socket create");

                Log.i("HerbA", "[HerbASocketCommPkg] Wait for connection...");
                // Blocks until a peer connects; only this one connection is served per session.
                sock = serverSock.accept();
                Log.i("HerbA", "[HerbASocketCommPkg] Socket accepted");

                OutputStream os = sock.getOutputStream();
                DataOutputStream dos = new DataOutputStream(os);

                DataInputStream inputStreams = new DataInputStream(sock.getInputStream());
                int inputStreamSize;

                Log.i("HerbA", "[HerbASocketCommPkg] Recv device info");

                // Device info: device name, OS version, MCC and free storage, 32 bytes each
                byte[] deviceInfoBuf = new byte[256];
                // readFully blocks until all 128 bytes (four 32-byte fields) have arrived and
                // throws if the peer closes sooner, which lands in the catch block.
                inputStreamSize = 128;
                inputStreams.readFully(deviceInfoBuf, 0, inputStreamSize);
                Log.i("HerbA", "[HerbASocketCommPkg] inputStreamSize : " + inputStreamSize);

                byte[] byteRecvDeviceName = new byte[32];
                byte[] byteRecvOsVersion = new byte[32];
                byte[] byteRecvMcc = new byte[32];
                byte[] byteRecvStorage = new byte[32];
                System.arraycopy(deviceInfoBuf, 0, byteRecvDeviceName, 0, 32);
                System.arraycopy(deviceInfoBuf, 32, byteRecvOsVersion, 0, 32);
                System.arraycopy(deviceInfoBuf, 64, byteRecvMcc, 0, 32);
                System.arraycopy(deviceInfoBuf, 96, byteRecvStorage, 0, 32);

                String recvDeviceName  = new String(byteRecvDeviceName, Charsets.US_ASCII);
                String recvOsVersion = new String(byteRecvOsVersion, Charsets.US_ASCII);
                String recvMcc = new String(byteRecvMcc, Charsets.US_ASCII);
                String recvStorage = new String(byteRecvStorage, Charsets.US_ASCII);

                // Removes control characters, which includes the zero padding; for example "12345"
                // followed by 27 zero bytes becomes "12345".
                recvDeviceName = recvDeviceName.replaceAll("\\p{C}","");
                recvOsVersion = recvOsVersion.replaceAll("\\p{C}","");
                recvMcc = recvMcc.replaceAll("\\p{C}","");
                recvStorage = recvStorage.replaceAll("\\p{C}","");

                Log.i("HerbA", "[HerbASocketCommPkg] recvDeviceName: " + recvDeviceName);
                Log.i("HerbA", "[HerbASocketCommPkg] recvOsVersion: " + recvOsVersion);
                Log.i("HerbA", "[HerbASocketCommPkg] recvMcc: " + recvMcc);
                Log.i("HerbA", "[HerbASocketCommPkg] recvStorage: " + recvStorage);

                // A storage field that isn't a decimal number throws NumberFormatException, ending
                // the session through the catch block.
                long availableStorage = Long.parseLong(recvStorage);
                Log.i("HerbA", "[HerbASocketCommPkg] availableStorage: " + availableStorage);

                StringBuffer strBufAppList;
                strBufAppList = new StringBuffer();

                long allPackagesSize = 0;

                // First pass over the queue, without removing entries: builds the offered app list
                // and totals the package sizes.
                Iterator<HerbATransferPkgInfo> it = mReqQueue.iterator();
                while(it.hasNext())
                {
                    HerbATransferPkgInfo pkgInfo = it.next();
                    // Overwritten on each pass, so the compatibility and storage failure messages
                    // below go to the handler and extra data of the last request in the queue.
                    mHandler = pkgInfo.mHandler;
                    mExtraData = pkgInfo.mExtraData;
                    // The .pkginfo path is the package path with ".tmp" replaced, e.g.
                    // "/d/app.tmp" becomes "/d/app.pkginfo"; String.replace changes every
                    // occurrence.
                    String infoPath = pkgInfo.mPkgPath.replace(".tmp", ".pkginfo");
                    Log.i("HerbA", "[HerbASocketCommPkg] infoPath: " + infoPath);

                    File file = new File(infoPath);
                    // A missing .pkginfo ends run here without resetting the flags or the queue,
                    // so the thread stops serving.
                    if(file.exists() == false)
                    {
                        Log.i("HerbA", "[HerbASocketCommPkg] !file.exists()");
                        Message msg = Message.obtain();
                        msg.what = AppShareStatus.EAPPSHARE_STATUS_ERROR_INTERNAL.ordinal();
                        msg.arg1 = -1;
                        msg.arg2 = mExtraData;
                        mHandler.sendMessage(msg);
                        sock.close();
                        serverSock.close();
                        return;
                    }

                    // .pkginfo layout: name (256), id (256), product id (256), version (16)
                    byte[] bytePkgName = new byte[256];
                    byte[] bytePkgId = new byte[256];
                    byte[] byteProductId = new byte[256];
                    byte[] byteVersion = new byte[16];

                    FileInputStream fis = new FileInputStream(file);
                    fis.read(bytePkgName, 0, 256);
                    fis.read(bytePkgId, 0, 256);
                    fis.read(byteProductId, 0, 256);
                    fis.read(byteVersion, 0, 16);
                    fis.close();

                    String pkgId = new String(bytePkgId, Charsets.US_ASCII);
                    String version = new String(byteVersion, Charsets.US_ASCII);

                    pkgId = pkgId.replaceAll("\\p{C}","");
                    version = version.replaceAll("\\p{C}","");

                    Log.i("HerbA", "[HerbASocketCommPkg] pkgId: " + pkgId);
                    Log.i("HerbA", "[HerbASocketCommPkg] version: " + version);

                    // The peer reads 512 bytes of list: an app that doesn't fit is sent unchecked
                    if((strBufAppList + pkgId + "@" + version + "|").getBytes().length < 512)
                        strBufAppList.append(pkgId).append("@").append(version).append("|");


                    File file2 = new File(pkgInfo.mPkgPath);
                    if(file2.exists() == false)
                    {
                        Log.i("HerbA", "[HerbASocketCommPkg] !file.exists()");
                    }

                    // File.length() returns 0 for a missing file, so a missing package adds
                    // nothing to the total.
                    allPackagesSize = allPackagesSize + file2.length();
                    Log.i("HerbA", "[HerbASocketCommPkg] pkgSize: " + file2.length());
                }

                Log.i("HerbA", "[HerbASocketCommPkg] allPackagesSize: " + allPackagesSize);


                Log.i("HerbA", "[HerbASocketCommPkg] strBufAppList("
                        + strBufAppList.toString().length() + ")"
                        + strBufAppList.toString());

                // CheckCompatibility returns true, so the decision below comes down to the storage
                // comparison.
                checkRet = CheckCompatibility(recvDeviceName, recvOsVersion, recvMcc);
                Log.i("HerbA", "[HerbASocketCommPkg] Check compatibility result : " + checkRet);
                Log.i("HerbA", "[HerbASocketCommPkg] allPackagesSize: " + allPackagesSize +
                        "availableStorage: " + availableStorage);

                // The verdict is an ASCII word copied into a zero-filled 16-byte block;
                // "success-android" has 15 bytes, so one zero byte follows it.
                byteCheckRet = new byte[16];

                if(!checkRet) {
                    strCheckRet = "incompatible";
                    System.arraycopy(strCheckRet.getBytes(), 0, byteCheckRet, 0, strCheckRet.getBytes().length);

                    dos.write(byteCheckRet, 0, 16);
                    sock.close();
                    serverSock.close();

                    ResetInternalData();

                    Message msg = Message.obtain();
                    msg.what = AppShareStatus.EAPPSHARE_STATUS_FAIL_COMPATIBILITY.ordinal();
                    msg.arg1 = -1;
                    msg.arg2 = mExtraData;
                    mHandler.sendMessage(msg);
                    return;
                }
                else if(allPackagesSize > availableStorage)
                {
                    strCheckRet = "storagelack";
                    System.arraycopy(strCheckRet.getBytes(), 0, byteCheckRet, 0, strCheckRet.getBytes().length);

                    dos.write(byteCheckRet, 0, 16);
                    sock.close();
                    serverSock.close();

                    ResetInternalData();

                    Message msg = Message.obtain();
                    msg.what = AppShareStatus.EAPPSHARE_STATUS_NOT_ENOUGH_STORAGE.ordinal();
                    msg.arg1 = -1;
                    msg.arg2 = mExtraData;
                    mHandler.sendMessage(msg);
                    return;
                }
                else
                {
                    Log.i("HerbA", "[HerbASocketCommPkg] Compatibility check success");
                    strCheckRet = "success-android";
                    System.arraycopy(strCheckRet.getBytes(), 0, byteCheckRet, 0, strCheckRet.getBytes().length);

                    dos.write(byteCheckRet, 0, 16);
                }

                // A one-second pause before the list block; the stream carries no delimiters, so
                // only these fixed widths and the pauses separate the blocks.
                sleep(1000);

                byte[] byteCheckAppList= new byte[512];
                // The list is copied into a zero-filled 512-byte block; the 511-byte cap above
                // keeps this copy within bounds.
                System.arraycopy(strBufAppList.toString().getBytes(), 0, byteCheckAppList, 0, strBufAppList.toString().getBytes().length);

                dos.write(byteCheckAppList, 0, 512);

                // Peer answers with "pkgId@result|..." where a non-zero result marks an app to skip
                byte[] byteCheckResult= new byte[512];

                inputStreamSize = byteCheckResult.length;
                // Blocks until exactly 512 bytes of check result have arrived.
                inputStreams.readFully(byteCheckResult);
                Log.i("HerbA", "[HerbASocketCommPkg] inputStreamSize : " + inputStreamSize);
                String recvCheckResult = new String(byteCheckResult, Charsets.US_ASCII);
                recvCheckResult = recvCheckResult.replaceAll("\\p{C}","");
                Log.i("HerbA", "[HerbASocketCommPkg] recvCheckResult: " + recvCheckResult);

                // Each "|" token must hold an "@"; a token without one makes nextToken throw, and
                // a non-numeric result makes parseInt throw, both ending in the catch block.
                StringTokenizer stAppList = new StringTokenizer(recvCheckResult, "|");
                while(stAppList.hasMoreTokens()) {
                    String appInfo = stAppList.nextToken();

                    StringTokenizer stEachApp = new StringTokenizer(appInfo, "@");
                    String pkgId = stEachApp.nextToken();
                    String compareRet = stEachApp.nextToken();

                    if(!compareRet.equals("0")) {
                        it = mReqQueue.iterator();
                        while(it.hasNext()) {
                            HerbATransferPkgInfo pkgInfo = it.next();

                            // The match is a substring test on the package path, so every queued
                            // path containing the id gets the code.
                            if(pkgInfo.mPkgPath.contains(pkgId)) {
                                pkgInfo.mCompatibility = Integer.parseInt(compareRet);
                            }
                        }
                    }
                }

                it = mReqQueue.iterator();
                while(it.hasNext()) {
                    HerbATransferPkgInfo pkgInfo = it.next();

                    Log.i("HerbA", "[HerbASocketCommPkg] pkgInfo.mPkgPath : " + pkgInfo.mPkgPath);
                    Log.i("HerbA", "[HerbASocketCommPkg] pkgInfo.compatibility : " + pkgInfo.mCompatibility);
                }


                // The count includes requests the peer marked to skip, so the peer is told about
                // packages that will get no header or data.
                int pkgCnt = mReqQueue.size();

                byte[] bytePkgCnt = new byte[32];
                String strPkgCnt = Integer.toString(pkgCnt);
                System.arraycopy(strPkgCnt.getBytes(), 0, bytePkgCnt, 0, strPkgCnt.getBytes().length);

                // The count travels as decimal text in a zero-filled 32-byte field, e.g. 3 is "3"
                // followed by 31 zero bytes.
                dos.write(bytePkgCnt, 0, 32);
                Log.i("HerbA", "[HerbASocketCommPkg] Send package count : " + strPkgCnt);

                sleep(1000);

                // Each pass removes one request from the queue through CheckPendingJob, in the
                // same order as the offered list.
                for(int i = 0; i < pkgCnt; i++)
                {
                    Log.i("HerbA", "[HerbASocketCommPkg] Send package (No. " + (i + 1) + ")");

                    // On stop the connection is closed and the state reset, then the break falls
                    // through to the close calls after the loop, which run on already closed
                    // streams.
                    if(mIsStop)
                    {
                        Log.i("HerbA", "[HerbASocketCommPkg] mIsStop == true");
                        dos.close();
                        sock.close();
                        serverSock.close();

                        ResetInternalData();
                        break;
                    }

                    // Loads the next request into mPkgPath, mHandler, mExtraData and
                    // mCompatibility before they are read below.
                    CheckPendingJob();

                    // A skipped package sends nothing to the peer; codes 1 to 4 map to the four
                    // already-shared and already-installed statuses, and any other non-zero code
                    // reports EAPPSHARE_STATUS_CUR_VER_ALREADY_SHARED_APP.
                    if(mCompatibility != 0) {
                        Log.i("HerbA", "[HerbASocketCommPkg] mCompatibility : " + mCompatibility);
                        Message msg = Message.obtain();
                        msg.what = mCompatibility + 1;
                        switch (mCompatibility) {
                            case 1:
                                msg.what = AppShareStatus.EAPPSHARE_STATUS_CUR_VER_ALREADY_SHARED_APP.ordinal();
                                break;
                            case 2:
                                msg.what = AppShareStatus.EAPPSHARE_STATUS_HIGH_VER_ALREADY_SHARED_APP.ordinal();
                                break;
                            case 3:
                                msg.what = AppShareStatus.EAPPSHARE_STATUS_CUR_VER_ALREADY_INSTALLED_APP.ordinal();
                                break;
                            case 4:
                                msg.what = AppShareStatus.EAPPSHARE_STATUS_HIGH_VER_ALREADY_INSTALLED_APP.ordinal();
                                break;
                            default:
                                msg.what = AppShareStatus.EAPPSHARE_STATUS_CUR_VER_ALREADY_SHARED_APP.ordinal();
                                break;
                        }
                        // arg1 is 100 for finished or skipped packages and -1 for failures; during
                        // transfer it holds the percentage.
                        msg.arg1 = 100;
                        msg.arg2 = mExtraData;
                        mHandler.sendMessage(msg);
                    }
                    else {

                        Log.i("HerbA", "[HerbASocketCommPkg] Send pkgInfo!");

                        // The .pkginfo is read again here because the first pass kept only the
                        // list and the size total.
                        String infoPath = mPkgPath.replace(".tmp", ".pkginfo");
                        Log.i("HerbA", "[HerbASocketCommPkg] infoPath: " + infoPath);

                        File file = new File(infoPath);
                        if (file.exists() == false) {
                            Log.i("HerbA", "[HerbASocketCommPkg] !file.exists()");
                            Message msg = Message.obtain();
                            msg.what = AppShareStatus.EAPPSHARE_STATUS_ERROR_INTERNAL.ordinal();
                            msg.arg1 = -1;
                            msg.arg2 = mExtraData;
                            mHandler.sendMessage(msg);
                            sock.close();
                            serverSock.close();
                            return;
                        }

                        byte[] bytePkgName = new byte[256];
                        byte[] bytePkgId = new byte[256];
                        byte[] byteProductId = new byte[256];
                        byte[] byteVersion = new byte[16];

                        FileInputStream fis = new FileInputStream(file);
                        fis.read(bytePkgName, 0, 256);
                        fis.read(bytePkgId, 0, 256);
                        fis.read(byteProductId, 0, 256);
                        fis.read(byteVersion, 0, 16);
                        fis.close();

                        String pkgName = new String(bytePkgName, Charsets.US_ASCII);
                        String pkgId = new String(bytePkgId, Charsets.US_ASCII);
                        String productId = new String(byteProductId, Charsets.US_ASCII);
                        String version = new String(byteVersion, Charsets.US_ASCII);

                        pkgName = pkgName.replaceAll("\\p{C}", "");
                        pkgId = pkgId.replaceAll("\\p{C}", "");
                        productId = productId.replaceAll("\\p{C}", "");
                        version = version.replaceAll("\\p{C}", "");

                        Log.i("HerbA", "[HerbASocketCommPkg] pkgName: " + pkgName);
                        Log.i("HerbA", "[HerbASocketCommPkg] pkgId: " + pkgId);
                        Log.i("HerbA", "[HerbASocketCommPkg] productId: " + productId);
                        Log.i("HerbA", "[HerbASocketCommPkg] version: " + version);

                        File file2 = new File(mPkgPath);
                        if (file2.exists() == false) {
                            Log.i("HerbA", "[HerbASocketCommPkg] !file.exists()");
                            Message msg = Message.obtain();
                            msg.what = AppShareStatus.EAPPSHARE_STATUS_ERROR_INTERNAL.ordinal();
                            msg.arg1 = -1;
                            msg.arg2 = mExtraData;
                            mHandler.sendMessage(msg);
                            // A missing package file is reported and the loop goes on to the next
                            // request, with nothing written to the peer for this one.
                            continue;
                        }

                        long pkgSizeL = file2.length();
                        String strDeviedFileSize = Long.toString(pkgSizeL);

                        byte[] pkgInfo = new byte[392];
                        // The image is looked up by package id under the shared image directory,
                        // e.g. id "abc" becomes "<imgdir>/abc.png".
                        String imgPath = HerbAUtil.getInstance().GetImgPath();
                        String imgName = pkgId;
                        imgPath = imgPath + "/" + imgName + ".png";

                        File imgFile = new File(imgPath);
                        // Without the image no header or data is written for this package; only an
                        // internal error message goes to its handler.
                        if (imgFile.exists() == true) {
                            long imgSizeL = imgFile.length();

                            String strImgFileSize;
                            strImgFileSize = Long.toString(imgSizeL);

                            // Header: product id, pkg id, name, version, tpk size, image size
                            System.arraycopy(byteProductId, 0, pkgInfo, 0, 16);
                            // Header offsets: product id 0 to 16, package id 16 to 80, name 80 to
                            // 144, version 144 to 160, package size 160 to 192, image size 192 to
                            // 224; each value is cut to its width from the larger .pkginfo fields.
                            System.arraycopy(bytePkgId, 0, pkgInfo, 16, 64);
                            System.arraycopy(bytePkgName, 0, pkgInfo, 80, 64);
                            System.arraycopy(byteVersion, 0, pkgInfo, 144, 16);

                            byte[] byteTpkSize = new byte[32];
                            // Sizes travel as decimal text, zero-padded to 32 bytes, e.g. 1048576
                            // becomes "1048576" followed by 25 zero bytes.
                            System.arraycopy(strDeviedFileSize.getBytes(), 0, byteTpkSize, 0, strDeviedFileSize.getBytes().length);
                            System.arraycopy(byteTpkSize, 0, pkgInfo, 160, 32);
                            Log.i("HerbA", "[HerbASocketCommPkg] strDeviedFileSize: " + strDeviedFileSize);


                            byte[] byteImgSize = new byte[32];
                            System.arraycopy(strImgFileSize.getBytes(), 0, byteImgSize, 0, strImgFileSize.getBytes().length);
                            System.arraycopy(byteImgSize, 0, pkgInfo, 192, 32);
                            Log.i("HerbA", "[HerbASocketCommPkg] strImgFileSize: " + strImgFileSize);


                            // Only the first 224 bytes of the buffer form the header on the wire.
                            dos.write(pkgInfo, 0, 224);
                            sleep(1000);


                            Log.i("HerbA", "[HerbASocketCommPkg] Send Image file");
                            FileInputStream fisImg = new FileInputStream(imgPath);

                            byte[] imgBuf;
                            imgBuf = new byte[mfSockBuffSizeImg];

                            // Sent in chunks of up to 512 bytes; the peer learns where the image
                            // ends from the image size field in the header.
                            while (fisImg.available() > 0) {
                                int imgReadSize = fisImg.read(imgBuf);

                                Log.i("HerbA", "[HerbASocketCommPkg] imgReadSize" + imgReadSize);

                                dos.write(imgBuf, 0, imgReadSize);
                            }
                            fisImg.close();

                            sleep(1000);


                            Log.i("HerbA", "[HerbASocketCommPkg] Send Tpk!");
                            FileInputStream fisPkg = new FileInputStream(file2);

                            byte[] buffer;
                            int readSize;
                            long partialSize = 0, lastTime = 0, curTime = 0;
                            int progressVal = 0;
                            buffer = new byte[mfSockBuffSizePkg];

                            while (true) {
                                if (mIsStop) {
                                    Log.i("HerbA", "[HerbASocketCommPkg] mIsStop == true");
                                    break;
                                }

                                // The copy ends when available() reports no more bytes left in the
                                // file.
                                if (fisPkg.available() <= 0) {
                                    Log.i("HerbA", "[HerbASocketCommPkg] fisPkg.available() <= 0");
                                    break;
                                }

                                readSize = fisPkg.read(buffer);
                                partialSize += readSize;
                                // Percentage of the package sent so far, e.g. 8192 of 32768 bytes
                                // gives 0.25 * 100 = 25.
                                progressVal = (int) (((double) partialSize / pkgSizeL) * 100);

                                dos.write(buffer, 0, readSize);

                                curTime = System.currentTimeMillis();

                                // Report progress at most once per second
                                if (curTime > lastTime + 1000) {
                                    Log.i("HerbA", "[HerbASocketCommPkg] Package DL progress:  " + progressVal + "%");
                                    Message msg = Message.obtain();
                                    msg.what = AppShareStatus.EAPPSHARE_STATUS_DOWNLOADING.ordinal();
                                    msg.arg1 = progressVal;
                                    msg.arg2 = mExtraData;
                                    mHandler.sendMessage(msg);

                                    lastTime = curTime;
                                }
                            }
                            fisPkg.close();

                            // After a stop no completion message is sent, and the next pass of the
                            // outer loop closes the connection.
                            if (mIsStop) {
                                Log.i("HerbA", "[HerbASocketCommPkg] mIsStop == true");
                            }
                            else
                            {
                                Log.i("HerbA", "[HerbASocketCommPkg] Transfer complete");
                                Message msg = Message.obtain();
                                msg.what = AppShareStatus.EAPPSHARE_STATUS_DOWNLOAD_COMPLETE.ordinal();
                                msg.arg1 = 100;
                                msg.arg2 = mExtraData;
                                mHandler.sendMessage(msg);

                                // Two seconds pass before the next package's header is written.
                                sleep(2000);
                            }
                        } else {
                            Log.i("HerbA", "[HerbASocketCommPkg] !file.exists()");
                            Message msg = Message.obtain();
                            msg.what = AppShareStatus.EAPPSHARE_STATUS_ERROR_INTERNAL.ordinal();
                            msg.arg1 = -1;
                            msg.arg2 = mExtraData;
                            mHandler.sendMessage(msg);
                        }
                    }
                }

                // A normal session end: the connection and server socket are closed and the state
                // is reset, then the outer loop waits for the next StartSharePkg.
                dos.close();
                sock.close();
                serverSock.close();

                ResetInternalData();
            }
        }
        catch(Exception e)
        {
            // Any failure in a session ends up here, including parse errors, I/O errors on the
            // socket or files, and an interrupted sleep.
            Log.i("HerbA", "[HerbASocketCommPkg] catch() :  " + e);
            Log.i("HerbA", "[HerbASocketCommPkg] Thread died !!!");
            e.printStackTrace();

            try { if(sock != null) sock.close(); if(serverSock != null) serverSock.close(); } catch(Exception ignored) { }
            // After closing whatever sockets are open, this asks the network manager singleton to
            // restart the package socket thread, because this thread's run method ends here.
            HerbANetworkManager.GetInstance().RestartSocketCommPkg();
        }
    }
}
