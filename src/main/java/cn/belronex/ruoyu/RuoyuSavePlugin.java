/*
 * Decodes the base64 text sent from the web side, inserts a JPEG entry into MediaStore, writes the
 * bytes into it and resolves with the entry's URI. On Android 10 and later the entry stays pending
 * while the bytes are written, and any failure after insertion deletes the entry before rejecting.
 */
package cn.belronex.ruoyu;

import android.content.ContentValues;
import android.net.Uri;
import android.os.Build;
import android.provider.MediaStore;
import android.util.Base64;

import com.getcapacitor.JSObject;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;

import java.io.OutputStream;

/**
 * 收储图片：把传来的 base64 图片经 MediaStore 写进系统相册，
 * Android 10 及以上放在 Pictures/Ruoyu。
 */
@CapacitorPlugin(name = "RuoyuSave")
public class RuoyuSavePlugin extends Plugin {

    @PluginMethod
    public void saveToGallery(PluginCall call) {
        String b64 = call.getString("data");
        String name = call.getString("name", "ruoyu");
        // A null value or one under 32 characters is rejected before any decoding or MediaStore
        // work.
        if (b64 == null || b64.length() < 32) {
            call.reject("没有拿到图片数据");
            return;
        }
        Uri uri = null;
        try {
            // 去掉 data:image/...;base64, 前缀
            int comma = b64.indexOf(',');
            // With no comma, indexOf gives -1, so the whole string is decoded as plain base64.
            String raw = comma >= 0 ? b64.substring(comma + 1) : b64;
            // Bad base64 makes decode throw, reaching the catch while uri is still null, so
            // nothing is deleted.
            byte[] bytes = Base64.decode(raw, Base64.DEFAULT);

            ContentValues cv = new ContentValues();
            // The name gets the current milliseconds appended, so repeated saves with the same
            // name do not collide.
            cv.put(MediaStore.Images.Media.DISPLAY_NAME, name + "-" + System.currentTimeMillis() + ".jpg");
            cv.put(MediaStore.Images.Media.MIME_TYPE, "image/jpeg");
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                cv.put(MediaStore.Images.Media.RELATIVE_PATH, "Pictures/Ruoyu");
                cv.put(MediaStore.Images.Media.IS_PENDING, 1);
            }
            uri = getContext().getContentResolver()
                    .insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, cv);
            if (uri == null) {
                call.reject("相册写不进去");
                return;
            }
            try (OutputStream os = getContext().getContentResolver().openOutputStream(uri)) {
                os.write(bytes);
            }
            // If writing throws, this update is skipped and the catch deletes the entry.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                ContentValues done = new ContentValues();
                done.put(MediaStore.Images.Media.IS_PENDING, 0);
                // Clearing IS_PENDING makes the finished image visible to other apps.
                getContext().getContentResolver().update(uri, done, null, null);
            }
            JSObject r = new JSObject();
            r.put("uri", uri.toString());
            call.resolve(r);
        } catch (Exception e) {
            if (uri != null) {
                try { getContext().getContentResolver().delete(uri, null, null); } catch (Exception ignored) {}
            }
            call.reject("保存失败：" + e.getMessage());
        }
    }
}
