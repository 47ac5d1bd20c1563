/*
 * Routes SDK log lines to three places: an app-supplied listener, logcat and a file on external
 * storage. Every entry point first builds one space-separated string through getString and hands
 * it to QNExternalLogManager. Logcat output is gated by DEBUG and file output by WRITE_ENABLE.
 * IS_NEW_PROCESS picks the file layout. With it set, lines go to one dated file per day inside a
 * directory that deleteFile prunes. Otherwise every line is appended to a single file. All
 * settings are static and shared by every caller in the process.
 */
package com.dravanex.qnble.utils;

import android.os.Environment;
import android.util.Log;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

public class QNLogUtils {

    /**
     * Gates logcat output only; the listener still receives every line while this is false.
     */
    private static boolean DEBUG = false;

    /**
     * Off by default, so neither file writer touches storage until setWriteEnable(true) is called.
     */
    private static boolean WRITE_ENABLE = false;

    /**
     * Read by logAndWrite, initFilePath, getBleFilePath and deleteFile to choose between the
     * daily-file directory and the single log file.
     */
    private static boolean IS_NEW_PROCESS = false;

    private static final String TAG = "qn-ble-log";

    /**
     * deleteFile keeps this many files; no setter changes it here.
     */
    private static   int MAX_FILE_SAVE = 7;  // 默认最多保留7个文件

    /**
     * Evaluated at class load while IS_NEW_PROCESS is still false, so it starts as the single-file
     * path ending in "/qn_ble_sdk.log". Call setIsNewProcess(true) and then initFilePath, or
     * setFilePath, before newOnlyWrite or deleteFile can see a directory.
     */
    static String filePath = QNLogUtils.getBleFilePath();

    public static final String FORMAT_LONG = "yyyy-MM-dd HH:mm:ss";

    private static final String LOG_FILE_SUFFIX = ".txt";

    public static void setLogEnable(boolean logEnable) {
        DEBUG = logEnable;
    }

    public static void setWriteEnable(boolean writeEnable) {
        WRITE_ENABLE = writeEnable;
    }

    /**
     * Changes only the write mode; filePath does not follow until initFilePath runs.
     */
    public static void setIsNewProcess(boolean isNewProcess) {
        IS_NEW_PROCESS = isNewProcess;
    }

    public static void companyLog(Object... objects) {
        // Goes only to the app's log listener, never to logcat or the file.
        QNExternalLogManager.getInstance().onLog(getString(objects));
    }

    /**
     * 打印调试信息
     */
    public static void log(Object... objects) {
        // The app's log listener receives every line, even when DEBUG is off.
        QNExternalLogManager.getInstance().onLog(getString(objects));
        if (!DEBUG) {
            return;
        }
        Log.d(TAG, getString(objects));
    }

    /**
     * 连接过程中需要保存写入SD卡。
     */
    public static void logAndWrite(Object... objects) {
        String message = getString(objects);
        QNExternalLogManager.getInstance().onLog(message);
        if (DEBUG) {
            Log.e(TAG, message);
        }

        if (IS_NEW_PROCESS) {
            newOnlyWrite(message);
        } else {
            onlyWrite(message);
        }
    }

    /**
     * 写入到文件中 新的多进程文件
     *
     * @param msg 记录的内容
     */
    public static void newOnlyWrite(String msg) {
        if (!WRITE_ENABLE) {
            return;
        }
        try {
            Date date = new Date();
            // The yyyy-MM-dd name puts every line of one calendar day in one .txt file and starts
            // a new file after midnight, which gives deleteFile one file per day to prune.
            String logFileName = new SimpleDateFormat("yyyy-MM-dd", Locale.CHINA).format(date);
            File file = new File(filePath);
            if (!file.exists()) {
                // If mkdirs fails, the FileWriter below throws an IOException that the catch turns
                // into a printed stack trace.
                file.mkdirs();
            }
            File logFile = new File(filePath, logFileName + LOG_FILE_SUFFIX);
            // 打印时间
            SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.CHINA);
            String time = simpleDateFormat.format(date);
            msg = time + ":" + msg;
            // Append mode keeps earlier lines of the same day.
            FileWriter fileWriter = new FileWriter(logFile, true);
            try {
                fileWriter.write(msg + "\n");
                fileWriter.flush();
            } finally {
                // Closing in finally releases the file even when write or flush throws.
                fileWriter.close();
            }
        } catch (IOException e) {
            e.printStackTrace();
        }

    }


    /**
     * 写入到文件中
     *
     * @param msg 记录的内容
     */
    public static void onlyWrite(String msg) {
        if (!WRITE_ENABLE) {
            return;
        }
        try {
            // filePath 文件绝对路径
            FileWriter fileWriter = new FileWriter(filePath, true);
            SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.CHINA);
            String time = simpleDateFormat.format(new Date());
            msg = time + ":" + msg;
            try {
                fileWriter.write(msg + "\n");
                fileWriter.flush();
            } finally {
                fileWriter.close();
            }
        } catch (IOException e) {
            e.printStackTrace();
        }

    }

    /**
     * 打印异常信息
     */
    public static void error(Object... objects) {
        QNExternalLogManager.getInstance().onLog(getString(objects));
        if (!DEBUG) {
            return;
        }
        // Needs at least two arguments. error("read failed", ex) logs "read failed " to logcat
        // with ex's stack trace, while error(ex) alone logs only ex's toString text.
        if (objects.length >= 2 && objects[objects.length - 1] instanceof Throwable) {
            Throwable throwable = (Throwable) objects[objects.length - 1];
            Object[] others = new Object[objects.length - 1];
            System.arraycopy(objects, 0, others, 0, others.length);
            Log.e(TAG, getString(others), throwable);
            return;
        }
        Log.e(TAG, getString(objects));
    }

    /**
     * Each argument is followed by one space and nulls print as "null". For example ("w", 5) gives
     * "w 5 ", trailing space included.
     */
    private static String getString(Object[] objects) {
        StringBuilder sb = new StringBuilder();
        for (Object object : objects) {
            sb.append(object).append(' ');
        }
        return sb.toString();
    }

    /**
     * Null and empty input both give "". Each byte becomes two upper-case hex digits and a space,
     * so {0x01, 0xAB} gives "01 AB ".
     */
    public static String byte2hex(byte[] buffer) {
        if (buffer == null || buffer.length == 0) {
            return "";
        }
        StringBuilder sb = new StringBuilder();
        for (byte byteOne : buffer) {
            sb.append(String.format("%02X ", byteOne));
        }
        return sb.toString();
    }

    public static String getFilePath() {
        return filePath;
    }

    public static void setFilePath(String filePath) {
        QNLogUtils.filePath = filePath;
    }

    /**
     * Stores the same path that getBleFilePath returns for the current IS_NEW_PROCESS.
     */
    public static void initFilePath() {
        if (IS_NEW_PROCESS) {
            filePath = Environment.getExternalStorageDirectory().getAbsolutePath() + "/qn_ble_sdk";
        } else {
            filePath = Environment.getExternalStorageDirectory().getAbsolutePath() + "/qn_ble_sdk.log";
        }
    }

    public static String getBleFilePath() {
        if (IS_NEW_PROCESS) {
            return Environment.getExternalStorageDirectory().getAbsolutePath() + "/qn_ble_sdk";
        } else {
            return Environment.getExternalStorageDirectory().getAbsolutePath() + "/qn_ble_sdk.log";
        }
    }


    /**
     * 删除最早修改的文件，只保留最近的若干个
     */
    public static void deleteFile() {
        try {
            File file = new File(filePath);
            // Pruning acts only on the directory layout; the single log file fails isDirectory and
            // is left alone.
            if (file != null && file.exists() && file.isDirectory()) {
                File[] files = file.listFiles();
                int len = files.length;
                // Example: with 9 files and MAX_FILE_SAVE 7, deleteCount is 2.
                if (len > MAX_FILE_SAVE) {
                    Map<Long, File> map = new HashMap<Long, File>();
                    List<Long> times = new ArrayList<>();
                    for (File file1 : files) {
                        try {
                            long lastModified = file1.lastModified();
                            if (IS_NEW_PROCESS) {
                                newOnlyWrite("文件最后修改时间：" + lastModified);
                            }
                            // Files are indexed by their modification time so that the sorted
                            // times below can be mapped back to files.
                            map.put(lastModified, file1);
                            times.add(lastModified);
                        } catch (Exception e) {
                            if (IS_NEW_PROCESS) {
                                newOnlyWrite("文件最后修改时间时失败：" + e.toString());
                            }
                        }
                    }
                    // 按升序排序
                    Collections.sort(times);
                    // After the ascending sort, the first deleteCount times belong to the oldest
                    // files, and those are the ones removed.
                    int deleteCount = len - MAX_FILE_SAVE;
                    for (int i = 0; i < deleteCount; i++) {
                        Long key = times.get(i);
                        File file1 = map.get(key);
                        if (file1 != null && file1.exists()) {
                            file1.delete();
                        }
                    }
                }
            }
        } catch (Exception e) {
            if (IS_NEW_PROCESS) {
                newOnlyWrite("删除文件过程时失败异常：" + e.toString());
            }
        }

    }

}
