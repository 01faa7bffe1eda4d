/*
 * Downloads one image on whichever thread runs it. On success it posts a message to the given
 * handler whose obj is a HashMap with "filepath" set to the saved file. On any failure it deletes
 * the partial file, logs and shows a toast through AppUtils.showToast, which may be called off the
 * main thread, and posts nothing. The file name comes from fileName, so the same URL always maps
 * to the same file and a new download overwrites the earlier copy.
 */
package com.renterix.bz.share;

import android.os.Handler;

import com.renterix.bz.base.MyApplication;
import com.renterix.bz.utils.AppUtils;
import com.renterix.bz.utils.LogUtils;
import com.renterix.bz.utils.PathConfig;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.HashMap;

/**
 * 下载要分享的图片到 PathConfig.BASE_PATH + "ShareImage/"，成功后向 handler 发送 what，
 * obj 为含 "filepath"（图片的绝对路径）的 HashMap；失败时只提示用户，不发送消息。
 */
public class ShareImageTask implements Runnable {

    private static final String TAG = "ShareImageTask";

    private final Handler handler;
    private final MyApplication app;
    private final String imageUrl;
    /**
     * Message code the handler receives on success.
     */
    private final int what;

    public ShareImageTask(Handler handler, MyApplication app, String imageUrl, int what) {
        this.handler = handler;
        this.app = app;
        this.imageUrl = imageUrl;
        this.what = what;
    }

    @Override
    public void run() {
        File file = null;
        try {
            File dir = new File(PathConfig.BASE_PATH + "ShareImage/");
            // mkdirs can fail when storage is not available; turning that into an IOException
            // sends it through the same cleanup and toast as a download error.
            if (!dir.isDirectory() && !dir.mkdirs()) {
                throw new IOException("cannot create " + dir);
            }
            file = new File(dir, fileName(imageUrl));
            download(file);
        } catch (Exception e) {
            LogUtils.d(TAG, "图片下载失败: " + imageUrl + ", " + e);
            // file is null only when the directory step failed; otherwise a half-written file is
            // removed so no truncated image is left under that name.
            if (file != null) {
                file.delete();
            }
            AppUtils.showToast(app, "图片下载失败");
            return;
        }
        HashMap<String, Object> map = new HashMap<>();
        map.put("filepath", file.getAbsolutePath());
        // obtainMessage fills what and obj; the message is handled on the handler's own thread.
        handler.sendMessage(handler.obtainMessage(what, map));
    }

    private void download(File file) throws IOException {
        HttpURLConnection conn = (HttpURLConnection) new URL(imageUrl).openConnection();
        InputStream in = null;
        OutputStream out = null;
        try {
            conn.setConnectTimeout(10000);
            conn.setReadTimeout(20000);
            // Any status other than 200 ends the download with an IOException carrying the code,
            // before the output file is opened.
            if (conn.getResponseCode() != HttpURLConnection.HTTP_OK) {
                throw new IOException("HTTP " + conn.getResponseCode());
            }
            in = conn.getInputStream();
            out = new FileOutputStream(file);
            byte[] buffer = new byte[8192];
            int len;
            while ((len = in.read(buffer)) != -1) {
                out.write(buffer, 0, len);
            }
        } finally {
            if (in != null) {
                in.close();
            }
            if (out != null) {
                out.close();
            }
            conn.disconnect();
        }
    }

    /**
     * 由图片地址得到文件名：地址的哈希值加上原扩展名（默认 .jpg）
     */
    private static String fileName(String url) {
        String path = url.split("[?#]")[0];
        String ext = ".jpg";
        int dot = path.lastIndexOf('.');
        if (dot > path.lastIndexOf('/')) {
            String candidate = path.substring(dot).toLowerCase();
            if (candidate.matches("\\.(jpg|jpeg|png|gif|webp|bmp)")) {
                ext = candidate;
            }
        }
        // hashCode may be negative; toHexString prints its two's-complement form, so names never
        // carry a minus sign. Different URLs with the same hash share one file.
        return Integer.toHexString(url.hashCode()) + ext;
    }
}
