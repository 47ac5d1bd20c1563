/*
 * Static logging helper that passes messages to an optional listener and, depending on two flags,
 * also prints them to Android logcat or appends timestamped lines to a log file. The flags, the
 * listener and the file path are shared static state, so any caller's setting affects every later
 * call. The setters for both flags also pass the value on to QNLogUtils. Variadic arguments are
 * joined into one string by getString before they are sent anywhere.
 */
package com.yolanda.health.qnblesdk.utils;

import android.os.Environment;
import android.util.Log;

import com.dravanex.qnble.utils.QNLogUtils;
import com.qn.device.listener.QNLogListener;

import java.io.FileWriter;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class QNSDKLogUtils {

    private static final String TAG = "qn-ble-log";

    //可以设置日志路径 , 可以统一在sd文件夹中封装一个文件夹。
    static String filePath = Environment.getExternalStorageDirectory().getAbsolutePath() + "/qn_ble_sdk.log";

    private static boolean DEBUG = false;
    private static boolean WRITE_ENABLE = false;

    public static final String FORMAT_LONG = "yyyy-MM-dd HH:mm:ss";

    /**
     * 日志工具类还集成了java 日志的功能 QNLogUtils
     */
    public static void setLogEnable(boolean enable) {
        QNLogUtils.setLogEnable(enable);
        DEBUG = enable;
    }

    /**
     * 日志工具类还集成了java 日志的功能 QNLogUtils
     */
    public static void setWriteEnable(boolean enable){
        QNLogUtils.setWriteEnable(enable);
        WRITE_ENABLE = enable;
    }

    private static QNLogListener qnLogListener;

    public static void setQnLogListener(QNLogListener listener){
        qnLogListener = listener;
    }

    /**
     * Only the listener sees these messages; they never reach logcat or the file, whatever the
     * flags are.
     */
    public static void companyLog(Object... messages){
        //也只传递该log 信息中的信息，该log 不作处理
        if(null != qnLogListener){
            qnLogListener.onLog(getString(messages));
        }
    }

    public static void log(Object... messages) {

        // The listener is called even when DEBUG is off; only the logcat output depends on the
        // flag.
        if(null != qnLogListener){
            qnLogListener.onLog(getString(messages));
        }

        if (!DEBUG) {
            return;
        }
        Log.d(TAG, getString(messages));
    }

    public static void logAndWrite(Object... messages) {

        // Despite the name, nothing goes to logcat here; the joined text takes the
        // listener-and-file path only.
        onlyWrite(getString(messages));
    }

    public static void onlyWrite(String message) {

        if (null != qnLogListener) {
            qnLogListener.onLog(message);
        }
        if (!WRITE_ENABLE) {
            return;
        }
        //写本地
        try {
            // Opened in append mode and closed on every call, so each message adds one line of the
            // form time:message.
            FileWriter fileWriter = new FileWriter(filePath, true);
            SimpleDateFormat fmt = new SimpleDateFormat(FORMAT_LONG, Locale.CHINA);
            String curTime = fmt.format(new Date());
            try {
                fileWriter.write(curTime + ":" + message + "\n");

                fileWriter.flush();
            } finally {
                fileWriter.close();
            }
        } catch (IOException e) {
            // File errors are printed and swallowed, so callers never see a failed write.
            e.printStackTrace();
        }
    }

    public static void error(Object... messages) {

        if (null != qnLogListener) {
            qnLogListener.onLog(getString(messages));
        }

        if (!DEBUG) {
            return;
        }
        // For error("scan", ex) the text "scan " and ex go to Log.e separately so the stack trace
        // is logged, while the listener above got ex's string form joined in.
        if (messages.length >= 2 && messages[messages.length - 1] instanceof Throwable) {
            Throwable t = (Throwable) messages[messages.length - 1];
            Object[] objects = new Object[messages.length - 1];
            System.arraycopy(messages, 0, objects, 0, objects.length);
            Log.e(TAG, getString(objects), t);
        } else {
            Log.e(TAG, getString(messages));
        }
    }

    private static String getString(Object[] messages) {
        StringBuilder builder = new StringBuilder();
        // Each item is followed by a space, so ("a", 1) gives "a 1 " and an empty array gives "".
        for (Object o : messages) {
            builder.append(o);
            builder.append(' ');    // 后面追加一个空格
        }
        return builder.toString();
    }

    public static String byte2hex(byte[] buffer) {
        if (buffer == null || buffer.length == 0) {
            return "";
        }
        StringBuilder sb = new StringBuilder();
        for (byte element : buffer) {
            // Bytes are written as unsigned uppercase hex, so {0x0A, -1} gives "0A FF ".
            sb.append(String.format("%02X ", element));
        }
        return sb.toString();
    }

    public static String getFilePath() {
        return filePath;
    }

    public static void setFilePath(String path) {

        filePath = path;
    }

    public static void initFilePath() {

        filePath = Environment.getExternalStorageDirectory().getAbsolutePath() + "/qn_ble_sdk.log";
    }
}
