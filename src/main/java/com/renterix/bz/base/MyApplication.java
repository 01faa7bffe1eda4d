/*
 * Application entry point. onCreate stores the instance for the static getters, initialises
 * xUtils, then loads the config asset. Both config objects start out non-null and are replaced
 * only by non-null sections parsed from the file, so getConfig and getShareConfig never return
 * null. Background tasks share one lazily created daemon thread and run one at a time in
 * submission order.
 */
package com.renterix.bz.base;

import android.app.Application;
import android.content.Context;

import com.google.gson.Gson;
import com.renterix.bz.utils.LogUtils;

import org.xutils.x;

import java.io.InputStreamReader;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;

/**
 * 应用入口：保存单例，初始化xUtils，读取assets/app_config.json中的分享配置，
 * 并提供一个后台线程执行耗时任务（如下载分享图片）。
 */
public class MyApplication extends Application {

    private static final String TAG = "MyApplication";
    /**
     * This is set in onCreate; code that runs before Application.onCreate gets null from
     * getSingleton and getAppContext.
     */
    private static MyApplication singleton;

    private AppConfig config = new AppConfig();
    private ShareConfig shareConfig = new ShareConfig();
    /** 唯一的后台线程，第一次使用时创建 */
    private ExecutorService worker;

    /** app_config.json 的结构 */
    private static class ConfigFile {
        AppConfig config;
        ShareConfig shareConfig;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        singleton = this;
        x.Ext.init(this);
        loadConfig();
    }

    public static MyApplication getSingleton() {
        return singleton;
    }

    public static Context getAppContext() {
        return singleton;
    }

    public AppConfig getConfig() {
        return config;
    }

    public ShareConfig getShareConfig() {
        return shareConfig;
    }

    /**
     * 在后台线程中执行任务，任务按提交顺序逐个执行
     */
    public synchronized void runOnOtherThread(Runnable task) {
        // The method is synchronized, so two first callers cannot create two executors.
        if (worker == null) {
            worker = Executors.newSingleThreadExecutor(new ThreadFactory() {
                @Override
                public Thread newThread(Runnable r) {
                    Thread thread = new Thread(r, "bz-worker");
                    // The thread is a daemon, so it does not hold up the process's exit; any task
                    // still queued at that point is lost.
                    thread.setDaemon(true);
                    return thread;
                }
            });
        }
        worker.execute(task);
    }

    /**
     * 读取assets/app_config.json，读取失败时保留空的默认配置
     */
    private void loadConfig() {
        InputStreamReader reader = null;
        try {
            reader = new InputStreamReader(getAssets().open("app_config.json"), "UTF-8");
            // Gson maps the keys "config" and "shareConfig" onto ConfigFile's fields by name; an
            // empty file gives null, which the checks below handle.
            ConfigFile file = new Gson().fromJson(reader, ConfigFile.class);
            if (file != null && file.config != null) {
                config = file.config;
            }
            if (file != null && file.shareConfig != null) {
                shareConfig = file.shareConfig;
            }
        } catch (Exception e) {
            // Any failure, such as a missing asset, an encoding problem or malformed JSON, is only
            // logged, and the defaults stay in place.
            LogUtils.d(TAG, "读取配置失败: " + e.getMessage());
        } finally {
            if (reader != null) {
                try {
                    // Errors on close are ignored because the config has already been read.
                    reader.close();
                } catch (Exception ignored) {
                }
            }
        }
    }
}
