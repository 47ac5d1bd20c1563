/*
 * Gives the SDK file access for its init data. It checks that a path names a readable regular
 * file, reads a file whole as UTF-8 text, and writes text to one fixed file in the app's private
 * files directory. readFile turns an IO error into an empty string and writeLocalFile turns one
 * into false, each after logging, so callers test the result instead of catching.
 */
package com.qn.device.util;

import android.content.Context;
import android.text.TextUtils;

import com.dravanex.qnble.utils.QNLogUtils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

/**
 * Reads the app's init file and keeps the copy that the config server last sent, in the app's
 * files folder.
 */
public class FileUtils {

    private static final String TAG = "FileUtils";

    private static final String LOCAL_FILE_NAME = "qn_sdk_init_file.qn";

    public static boolean isValidFile(Context context, String path) {
        if (TextUtils.isEmpty(path)) {
            return false;
        }
        File file = new File(path);
        // A directory or a path that does not exist fails isFile, so only an existing regular file
        // that can be read passes.
        return file.isFile() && file.canRead();
    }

    /**
     * @return the file's text, or "" when it cannot be read
     */
    public static String readFile(Context context, String path) {
        try {
            return new String(Files.readAllBytes(new File(path).toPath()), StandardCharsets.UTF_8);
        } catch (IOException e) {
            QNLogUtils.error(TAG, "readFile--读取失败:" + path, e);
            return "";
        }
    }

    public static boolean writeLocalFile(Context context, String content) {
        // The stream truncates any earlier copy, so the file holds only the content of the last
        // successful write.
        try (FileOutputStream out = new FileOutputStream(getLocalFilePath(context))) {
            out.write(content.getBytes(StandardCharsets.UTF_8));
            return true;
        } catch (IOException e) {
            QNLogUtils.error(TAG, "writeLocalFile--写入失败", e);
            return false;
        }
    }

    public static String getLocalFilePath(Context context) {
        return new File(context.getFilesDir(), LOCAL_FILE_NAME).getAbsolutePath();
    }
}
