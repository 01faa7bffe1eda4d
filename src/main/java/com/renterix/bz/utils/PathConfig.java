package com.renterix.bz.utils;

import android.os.Environment;

/**
 * 文件存储路径
 */
public class PathConfig {

    /** 下载文件的根目录，以 "/" 结尾（其下有 TGApk/、ShareImage/） */
    public static final String BASE_PATH = Environment.getExternalStorageDirectory().getAbsolutePath() + "/renterix/";
}
