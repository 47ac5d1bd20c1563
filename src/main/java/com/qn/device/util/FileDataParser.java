package com.qn.device.util;

import com.dravanex.qnble.utils.QNLogUtils;
import com.qn.device.bean.FileData;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

/**
 * Reads the unpacked init file into a FileData. No file of the SDK shows the file's layout; it is
 * taken here as one JSON object:
 * {"app_id", "update_time_stamp", "package_name_array" (text, comma-joined, or an array),
 * "server_type", "fmf", "res_encrypt", "physique", "models": [{"model", "internal_model", "method"}]}.
 * Only app_id is required.
 */
public class FileDataParser {

    private static final String TAG = "FileDataParser";

    /**
     * @return the file data, or null when the text is no JSON object or has no app id
     */
    public static FileData parse(String decodeStr) {
        if (decodeStr == null) {
            return null;
        }
        try {
            JSONObject json = new JSONObject(decodeStr);
            String appId = json.optString("app_id", "");
            if (appId.isEmpty()) {
                QNLogUtils.error(TAG, "parse--app_id为空");
                return null;
            }
            FileData fileData = new FileData();
            fileData.setAppId(appId);
            fileData.setUpdateTimeStamp(json.optLong("update_time_stamp"));
            JSONArray packages = json.optJSONArray("package_name_array");
            if (packages != null) {
                StringBuilder sb = new StringBuilder();
                for (int i = 0; i < packages.length(); i++) {
                    if (i > 0) {
                        sb.append(',');
                    }
                    sb.append(packages.getString(i));
                }
                fileData.setPackageNameArray(sb.toString());
            } else {
                fileData.setPackageNameArray(json.optString("package_name_array", ""));
            }
            fileData.setServerType(json.optInt("server_type"));
            fileData.setFmf(json.optInt("fmf"));
            fileData.setResEncrypt(json.optInt("res_encrypt") == 1);
            fileData.setPhysique(json.optInt("physique") == 1);
            List<FileData.ModelsBean> models = new ArrayList<>();
            JSONArray modelArray = json.optJSONArray("models");
            if (modelArray != null) {
                for (int i = 0; i < modelArray.length(); i++) {
                    JSONObject model = modelArray.getJSONObject(i);
                    models.add(new FileData.ModelsBean(model.optString("model"), model.optString("internal_model"), model.optInt("method")));
                }
            }
            fileData.setModels(models);
            return fileData;
        } catch (JSONException e) {
            QNLogUtils.error(TAG, "parse--解析失败:" + e.getMessage());
            return null;
        }
    }
}
