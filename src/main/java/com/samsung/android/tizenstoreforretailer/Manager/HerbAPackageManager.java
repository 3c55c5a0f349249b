/*
 * Manages downloaded packages kept as pairs of files in the directory from HerbAUtil.GetPkgPath():
 * <pkgId>.tmp holds the package content, and <pkgId>.pkginfo holds a 1048-byte header of six
 * fixed-width fields (name 256, id 256, product id 256, version 16, seller 256, rating 8).
 * DevideFile creates such a pair from a source file. GetDownloadedPackageList and
 * CheckPackageValidation read the headers back with the same field order and widths, and
 * RemoveDownloadedPackageList deletes a pair given its .tmp path. The writer and both readers must
 * keep the same layout, or fields will be read from the wrong offsets.
 */
package com.samsung.android.tizenstoreforretailer.Manager;

import android.support.test.espresso.core.deps.guava.base.Charsets;
import android.util.Log;

import com.samsung.android.tizenstoreforretailer.Parameters.HerbAPkgInfo;
import com.samsung.android.tizenstoreforretailer.Util.HerbAUtil;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class HerbAPackageManager {
    /**
     * Builds one map per .pkginfo file in the package directory, with the keys pkgName, pkgId,
     * productId, version, sellerName, averageRating and realContentsSize, all holding String
     * values. Any exception is only logged. Because the list is created first, the caller then
     * gets the entries collected before the failure rather than null.
     */
    public static List<Map<String, Object>> GetDownloadedPackageList() {
        Log.i("HerbA", "[HerbAPackageManager] GetDownloadedPackageList()");
        List<Map<String,Object>> pkgList = null;
        try {
            pkgList = new ArrayList<Map<String,Object>>();
            String pkgDirPath = HerbAUtil.getInstance().GetPkgPath();
            File pkgPath = new File(pkgDirPath);
            File []fileList = pkgPath.listFiles();
            Log.i("HerbA", "[HerbAPackageManager] pkgDirPath: " + pkgPath.getPath());
            for (int i=0; i<fileList.length; i++) {
                Log.i("HerbA", "[HerbAPackageManager] " + fileList[i].getName());
                String pkgInfoFileName = fileList[i].getName();
                // The match is on a substring, so any name that contains .pkginfo anywhere is read
                // as a header.
                if(pkgInfoFileName.contains(".pkginfo")) {
                    HashMap<String, Object> map = new HashMap<String, Object>();
                    String pkginfoFilePath = pkgDirPath + "/" + fileList[i].getName();
                    Log.i("HerbA", "[HerbAPackageManager] filePath: " + pkginfoFilePath);
                    FileInputStream fileInputStream = new FileInputStream(pkginfoFilePath);
                    byte[] tempPkgName = new byte[256];
                    byte[] tempPkgId = new byte[256];
                    byte[] tempProductId = new byte[256];
                    byte[] tempVersion = new byte[16];
                    byte[] tempSellerName = new byte[256];
                    byte[] tempRating = new byte[8];
                    // Reads the fields back in the order DevideFile writes them, at offsets 0,
                    // 256, 512, 768, 784 and 1040, for 1048 bytes in all.
                    fileInputStream.read(tempPkgName, 0, 256);
                    fileInputStream.read(tempPkgId, 0, 256);
                    fileInputStream.read(tempProductId, 0, 256);
                    fileInputStream.read(tempVersion, 0, 16);
                    fileInputStream.read(tempSellerName, 0, 256);
                    fileInputStream.read(tempRating, 0, 8);
                    fileInputStream.close();
                    String pkgName = new String(tempPkgName, Charsets.US_ASCII);
                    String pkgId = new String(tempPkgId, Charsets.US_ASCII);
                    String productId = new String(tempProductId, Charsets.US_ASCII);
                    String version = new String(tempVersion, Charsets.US_ASCII);
                    String sellerName = new String(tempSellerName, Charsets.US_ASCII);
                    String rating = new String(tempRating, Charsets.US_ASCII);
                    // Unused bytes of each field are zero and decode to NUL characters. Removing
                    // the \p{C} class (control and other invisible characters) strips that
                    // padding, so a version field holding "1.0" followed by 13 zero bytes becomes
                    // "1.0".
                    pkgName = pkgName.replaceAll("\\p{C}", "");
                    pkgId = pkgId.replaceAll("\\p{C}", "");
                    productId = productId.replaceAll("\\p{C}", "");
                    version = version.replaceAll("\\p{C}", "");
                    sellerName = sellerName.replaceAll("\\p{C}", "");
                    rating = rating.replaceAll("\\p{C}", "");

                    Log.i("HerbA", "[HerbAPackageManager] pkgName: " + pkgName);
                    Log.i("HerbA", "[HerbAPackageManager] pkgId: " + pkgId);
                    Log.i("HerbA", "[HerbAPackageManager] productId: " + productId);
                    Log.i("HerbA", "[HerbAPackageManager] version: " + version);
                    Log.i("HerbA", "[HerbAPackageManager] sellerName: " + sellerName);
                    Log.i("HerbA", "[HerbAPackageManager] rating: " + rating);

                    map.put("pkgName", pkgName);
                    map.put("pkgId", pkgId);
                    map.put("productId", productId);
                    map.put("version", version);
                    map.put("sellerName", sellerName);
                    // The rating is stored under averageRating, not rating, so consumers must read
                    // that key.
                    map.put("averageRating", rating);

                    // The content size comes from the sibling .tmp file, and File.length() gives 0
                    // if that file does not exist. Every .pkginfo occurrence in the path is
                    // replaced, including any in directory names.
                    pkginfoFilePath = pkginfoFilePath.replace(".pkginfo", ".tmp");
                    File file = new File(pkginfoFilePath);
                    map.put("realContentsSize", Long.toString(file.length()));
                    Log.i("HerbA", "[HerbAPackageManager] realContentsSize : "+ file.length());

                    pkgList.add(map);
                }
            }
        } catch (Exception e) {
            Log.i("HerbA", "[HerbAPackageManager] catch() :  " + e);
        }
        return pkgList;
    }

    /**
     * Expects the path of a .tmp content file and deletes it, then deletes the .pkginfo with the
     * same base name. Returns true only when both deletions succeed. If the .tmp is deleted but
     * the header is missing or cannot be deleted, the content is already gone yet false is
     * returned.
     */
    public static boolean RemoveDownloadedPackageList(String filePath) {
        boolean rst = false;
        Log.i("HerbA", "[HerbAPackageManager] RemoveDownloadedPackageList()");
        File dirTest = new File(filePath);
        if (dirTest.exists() != true ){
            Log.i("HerbA", "[HerbAPackageManager] !dirTest.exists()");
            rst = false;
        }
        else if (dirTest.delete() != true) {
            Log.i("HerbA", "[HerbAPackageManager] !dirTest.delete()");
            rst = false;
        }
        else {
            String deletePkgInfoFilePath = filePath.replace(".tmp",".pkginfo");
            dirTest = new File(deletePkgInfoFilePath);
            if (dirTest.exists() != true ){
                Log.i("HerbA", "[HerbAPackageManager] !dirTest.exists()");
                rst = false;
            }
            else if (dirTest.delete() != true) {
                Log.i("HerbA", "[HerbAPackageManager] !dirTest.delete()");
                rst = false;
            }
            else {
                rst = true;
            }
        }

        return rst;
    }

    /**
     * Moves the file at filePath into the package directory as <mPkgId>.tmp by copying it in
     * 1024-byte chunks and deleting the source. It then writes a new <mPkgId>.pkginfo header from
     * fileInfo. Returns true once both files are written. Any exception inside the try is logged
     * and yields false, possibly leaving a partial .tmp behind.
     */
    public static boolean DevideFile(String filePath, HerbAPkgInfo fileInfo) {
        Log.i("HerbA", "[HerbAPackageManager] DevideFile()");
        boolean rst = false;
        long copiedSize = 0;

        // fixed-size header fields stored in the .pkginfo file
        byte[] tempPkgName = new byte[256];
        byte[] tempPkgId = new byte[256];
        byte[] tempProductId = new byte[256];
        byte[] tempVersion = new byte[16];
        byte[] tempSellerName = new byte[256];
        byte[] tempRating = new byte[8];

        // Each value's bytes fill the start of its field and the rest stays zero, which the
        // readers strip as padding. A value must fit its field width, for example at most 16 bytes
        // for the version.
        System.arraycopy(fileInfo.mPkgName.getBytes(), 0, tempPkgName, 0, fileInfo.mPkgName.getBytes().length);
        System.arraycopy(fileInfo.mPkgId.getBytes(), 0, tempPkgId, 0, fileInfo.mPkgId.getBytes().length);
        System.arraycopy(fileInfo.mProductId.getBytes(), 0, tempProductId, 0, fileInfo.mProductId.getBytes().length);
        System.arraycopy(fileInfo.mVersion.getBytes(), 0, tempVersion, 0, fileInfo.mVersion.getBytes().length);
        System.arraycopy(fileInfo.mSellerName.getBytes(), 0, tempSellerName, 0, fileInfo.mSellerName.getBytes().length);
        System.arraycopy(fileInfo.mRating.getBytes(), 0, tempRating, 0, fileInfo.mRating.getBytes().length);

        try {
            Log.i("HerbA", "[HerbAPackageManager] filePath: " + filePath);
            // The .tmp name comes from mPkgId, the same id the readers later decode from the
            // header, which is what links the two files of a pair.
            String newPath = HerbAUtil.getInstance().GetPkgPath() + "/" + fileInfo.mPkgId + ".tmp";
            Log.i("HerbA", "[HerbAPackageManager] newFilePath: " + newPath);
            File dirTest = new File(filePath);
            if (dirTest.exists() == true)
                dirTest.mkdir();
            FileInputStream fis = new FileInputStream(filePath);
            FileOutputStream fos = new FileOutputStream(newPath);
            byte[] buffer = new byte[1024];
            int readCount = 0;
            while ((readCount = fis.read(buffer, 0, buffer.length)) != -1) {
                copiedSize= copiedSize + readCount;
                fos.write(buffer, 0, readCount);
            }
            fis.close();
            fos.close();
            // Deleting the source after the copy makes this a move rather than a copy.
            dirTest.delete();

            // The header is written only after the content copy finishes, so a failed copy leaves
            // no new header.
            newPath = HerbAUtil.getInstance().GetPkgPath() + "/" + fileInfo.mPkgId + ".pkginfo";

            fos = new FileOutputStream(newPath);
            // Field order and widths here must match the reads in GetDownloadedPackageList and
            // CheckPackageValidation.
            fos.write(tempPkgName, 0, 256);
            fos.write(tempPkgId, 0, 256);
            fos.write(tempProductId, 0, 256);
            fos.write(tempVersion, 0, 16);
            fos.write(tempSellerName, 0, 256);
            fos.write(tempRating, 0, 8);
            fos.close();

            Log.i("HerbA", "[HerbAPackageManager] copiedSize: " + copiedSize) ;
            rst = true;
        }
        catch (Exception e) {
            Log.i("HerbA", "[HerbAPackageManager] catch () Excption: " + e);
            e.printStackTrace();
        }
        return rst;
    }

    /**
     * Looks for a stored header whose package id equals _pkgId, comparing exactly and
     * case-sensitively. With one stored header of id "abc" and version "1.1", the result is 0 for
     * ("abc","1.1"), 1 for ("abc","1.2") and 2 for ("xyz","1.1"). Any exception while reading
     * gives -1.
     */
    public static int CheckPackageValidation(String _pkgId, String _version) {
        int ret = 2; // ret : 0 -> already exist, ret : 1 -> update, ret : 2 -> new package (not exist), ret : -1 -> error
        try {
            Log.i("HerbA", "[HerbAPackageManager] GetDownloadedPackageList()");
            String pkgDirPath = HerbAUtil.getInstance().GetPkgPath();
            File pkgPath = new File(pkgDirPath);
            File []fileList = pkgPath.listFiles();
            Log.i("HerbA", "[HerbAPackageManager] pkgDirPath: " + pkgPath.getPath());

            // A missing or unreadable directory makes listFiles return null, which leaves the
            // result at 2 (new package).
            if ( fileList != null ) {
                for (int i=0; i<fileList.length; i++) {
                    Log.i("HerbA", "[HerbAPackageManager] " + fileList[i].getName());
                    String pkgInfoFileName = fileList[i].getName();
                    if(pkgInfoFileName.contains(".pkginfo")) {
                        String pkginfoFilePath = pkgDirPath + "/" + fileList[i].getName();
                        Log.i("HerbA", "[HerbAPackageManager] filePath: " + pkginfoFilePath);
                        FileInputStream fileInputStream = new FileInputStream(pkginfoFilePath);
                        byte[] tempPkgName = new byte[256];
                        byte[] tempPkgId = new byte[256];
                        byte[] tempProductId = new byte[256];
                        byte[] tempVersion = new byte[16];
                        byte[] tempSellerName = new byte[256];
                        byte[] tempRating = new byte[8];
                        fileInputStream.read(tempPkgName, 0, 256);
                        fileInputStream.read(tempPkgId, 0, 256);
                        fileInputStream.read(tempProductId, 0, 256);
                        fileInputStream.read(tempVersion, 0, 16);
                        fileInputStream.read(tempSellerName, 0, 256);
                        fileInputStream.read(tempRating, 0, 8);
                        fileInputStream.close();
                        String pkgId = new String(tempPkgId, Charsets.US_ASCII);
                        String version = new String(tempVersion, Charsets.US_ASCII);
                        pkgId = pkgId.replaceAll("\\p{C}", "");
                        version = version.replaceAll("\\p{C}", "");

                        Log.i("HerbA", "[HerbAPackageManager] pkgId: " + pkgId);
                        Log.i("HerbA", "[HerbAPackageManager] version: " + version);

                        // The first header with a matching id decides the result, so later files
                        // are not examined even if they hold the same id.
                        if (_pkgId.equals(pkgId)) {
                            ret = 1; // update
                            if (_version.equals(version))
                                ret = 0; // already exist
                            break;
                        }
                    }
                }
            }
        } catch (Exception e) {
            Log.i("HerbA", "[HerbAPackageManager] catch() :  " + e);
            e.printStackTrace();
            ret = -1;
        }
        return ret;
    }
}
