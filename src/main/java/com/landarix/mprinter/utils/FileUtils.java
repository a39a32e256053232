/*
 * Finds or creates the app's storage directories, using external storage when it is mounted and
 * the app cache directory otherwise, and adds small file helpers: existence checks, recursive
 * delete, directory creation, .nomedia markers, channel copying and guessing an image extension.
 * getDir picks a base path through isSDCardAvailable and then getAppExternalStoragePath or
 * getCachePath, and creates the result with createDirs. getImageFileExt reads the first four bytes
 * through getFileHeader, turns them into hex with bytesToHexString and matches that text against a
 * table of header prefixes.
 */
package com.landarix.mprinter.utils;

import android.os.Environment;
import android.text.TextUtils;

import com.landarix.mprinter.App;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.channels.FileChannel;
import java.util.HashMap;
import java.util.Map;

public class FileUtils {
    public static final String APP_STORAGE_ROOT = "MrPrint";
    /**
     * This static initializer reads App.instance, so App.instance must be set before FileUtils is
     * first loaded.
     */
    public static final String ROOT_DIR = "Android/data/" + App.instance.getPackageName() ;
    public static final String ICON_DIR = "icon";
    public static final String CACHE_DIR = "cache";
    public static final String DOWNLOD_DIR = "download";


    /**
     * Null, empty or all-whitespace paths count as missing, and any exception thrown while
     * checking also yields false.
     */
    public static boolean fileIsExists(String strFile) {
        if (strFile == null || strFile.trim().length() <= 0) {
            return false;
        }
        try {
            File f = new File(strFile);
            if (!f.exists()) {
                return false;
            }
        } catch (Exception e) {
            return false;
        }
        return true;
    }

    /**
     * 删除指定文件
     * @param file
     */
    public static void delete(File file) {
        // Plain files are removed at once. Directories are emptied depth-first before they delete
        // themselves, because File.delete fails on a non-empty directory. The boolean results of
        // delete are ignored, and a path that is neither a file nor a directory is left alone.
        if (file.isFile()) {
            file.delete();
            return;
        }
        if(file.isDirectory()){
            File[] childFiles = file.listFiles();
            // listFiles returns null on an I/O error, and that case is handled like an empty
            // directory.
            if (childFiles == null || childFiles.length == 0) {
                file.delete();
                return;
            }
            for (int i = 0; i < childFiles.length; i++) {
                delete(childFiles[i]);
            }
            file.delete();
        }
    }

    /**
     * 生成文件夹
     */
    public static boolean mkdir(File file){
        // Missing ancestors are created first by recursion. The returned value is only the result
        // for this directory, so it is false when the directory already exists.
        if (!file.getParentFile().exists()) {
            mkdir(file.getParentFile());
        }
        return file.mkdir();
    }

    /**
     * 添加 .nomedia 文件，使媒体库忽略该目录
     */
    public static void addIgnore(String path){
        // Creates the directory if needed, then an empty .nomedia file inside it. It returns early
        // when that file already exists, and a failure to create the file is only logged.
        File nomedia = new File(path);
        if(!nomedia.exists())
            nomedia.mkdirs();

        nomedia = new File(path+"/.nomedia");
        if(nomedia.exists() && nomedia.isFile())
            return;

        try {
            nomedia.createNewFile();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * 获取存放的相对路径，存放SDCard或者私有化目录
     * @param relativePath 相对路径
     * @return 绝对路径，目录创建失败时为 null
     */
    public static String getDir(String relativePath) {
        // The base path already ends with a separator, so relativePath should not start with one.
        // For example, with storage mounted, "icon" gives "<external root>/MrPrint/icon/". null is
        // returned only when the directory can't be created.
        StringBuilder dir = new StringBuilder();
        if (isSDCardAvailable()) {
            String sdcardPath = getAppExternalStoragePath();
            dir.append(sdcardPath);
        } else {
            String cachePath = getCachePath();
            dir.append(cachePath);
        }
        dir.append(relativePath).append(File.separator);
        String imageDirPath = dir.toString();

        if (createDirs(imageDirPath))
            return imageDirPath;

        return null;
    }

    /**
     * FileOutputStream truncates dest before the copy. The whole source, from position 0 to its
     * current size, is passed to a single transferTo call, and both streams are closed only after
     * it returns.
     */
    public static void copy(File src, File dest) throws IOException {
        FileInputStream srcFile = new FileInputStream(src);
        FileOutputStream destFile = new FileOutputStream(dest);

        FileChannel srcChannel = srcFile.getChannel();
        FileChannel destChannel = destFile.getChannel();

        srcChannel.transferTo(0, srcChannel.size(), destChannel);

        srcFile.close();
        destFile.close();
    }

    /**
     * SD卡是否可用
     */
    private static boolean isSDCardAvailable() {
        // Only the MEDIA_MOUNTED state counts; read-only or unmounted storage falls back to the
        // cache directory.
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    /**
     * 获得 SDCard 应用目录的路径
     */
    private static String getAppExternalStoragePath() {
        return Environment.getExternalStorageDirectory().getAbsolutePath() + File.separator + APP_STORAGE_ROOT + File.separator;
    }

    /**
     * 获得缓存目录路径
     */
    private static String getCachePath() {
        File fileCache = App.instance.getCacheDir();
        if (fileCache != null)
            return fileCache.getAbsolutePath() + File.separator;

        return null;
    }

    /**
     * create some directory
     */
    private static boolean createDirs(String dirPath) {
        // Returns true when the directory already exists. Otherwise it returns the result of
        // mkdirs, which is false if a plain file already holds that path.
        File target = new File(dirPath);

        if (target.exists() && target.isDirectory()) {
            return true;
        } else {
            return target.mkdirs();
        }
    }

    public static String getImageFileExt(String filePath){
        // No two keys share their first two hex digits, so at most one can be a prefix of the
        // header, and the HashMap's iteration order does not change the result.
        HashMap<String,String> headerMap = new HashMap<>();
        headerMap.put("FFD8FF", ".jpg");
        headerMap.put("89504E47", ".png");
        headerMap.put("474946", ".gif");
        headerMap.put("49492A00", ".tif");
        headerMap.put("424D", ".bmp");

        String header = getFileHeader(filePath);
        String result = null;
        if (header != null) {
            for (Map.Entry<String, String> entry : headerMap.entrySet()) {
                if (header.startsWith(entry.getKey())) {
                    result = entry.getValue();
                    break;
                }
            }
        }
        // An unreadable file (null header) or an unknown header both fall back to ".jpg".
        if (TextUtils.isEmpty(result)){
            result = ".jpg";
        }
        return result;
    }

    /**
     * Returns null when the file can't be opened; the stream is closed in finally whether or not
     * reading succeeded.
     */
    private static String getFileHeader(String filePath) {
        FileInputStream is = null;
        String value = null;
        try {
            is = new FileInputStream(filePath);
            byte[] b = new byte[4];
            // Only four bytes are read; a shorter file leaves the rest as zero.
            is.read(b, 0, b.length);
            value = bytesToHexString(b);
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (null != is) {
                try {
                    is.close();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
        return value;
    }

    /**
     * Each byte is masked to 0–255 and written as two uppercase hex digits, with one-digit values
     * padded by a leading 0. For example, {0x0A, (byte)0xFF} becomes "0AFF". Null or empty input
     * returns null.
     */
    private static String bytesToHexString(byte[] src) {
        StringBuilder stringBuilder = new StringBuilder();
        if (src == null || src.length <= 0) {
            return null;
        }
        for (byte b : src) {
            int v = b & 0xFF;
            String hv = Integer.toHexString(v).toUpperCase();
            if (hv.length() < 2) {
                stringBuilder.append(0);
            }
            stringBuilder.append(hv);
        }
        return stringBuilder.toString();
    }
}
