/*
 * init must run first: it fixes both file paths under the app's files directory and reads the
 * installed version, and before that getInstance and the path getters return null. Each init
 * replaces the instance with a freshly read one.
 */
package com.alnolia.phone.module;

import android.content.Context;

import com.alnolia.log.Logger;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;

/**
 * 下载引擎模块的安装信息。模块文件和版本文件都在应用 files 目录下，版本文件由 ModuleUpdater
 * 写成 "version:<版本>\nmd5:<MD5>"；init 时读出已安装的版本，没有版本文件时为 "0"。
 */
public class ModuleConfig {

    private static final Logger LOG = Logger.getLogger(ModuleConfig.class);

    private static ModuleConfig instance;

    private static String moduleFilePath;

    private static String versionFilePath;

    /** 已安装的模块版本 */
    public String version = "0";

    public static void init(Context context) {
        File dir = context.getFilesDir();
        moduleFilePath = new File(dir, "downloadengine_module.so").getPath();
        versionFilePath = new File(dir, "downloadengine_module.version").getPath();
        ModuleConfig config = new ModuleConfig();
        File versionFile = new File(versionFilePath);
        if (versionFile.isFile()) {
            try {
                BufferedReader reader = new BufferedReader(new FileReader(versionFile));
                try {
                    String line;
                    // Every line is scanned, so a later "version:" line overrides an earlier one;
                    // the md5 line is not read here.
                    while ((line = reader.readLine()) != null) {
                        if (line.startsWith("version:")) {
                            config.version = line.substring("version:".length()).trim();
                        }
                    }
                } finally {
                    reader.close();
                }
            } catch (IOException e) {
                LOG.warn(e);
            }
        }
        instance = config;
    }

    public static ModuleConfig getInstance() {
        return instance;
    }

    public static String getModuleFilePath() {
        return moduleFilePath;
    }

    public static String getVersionFilePath() {
        return versionFilePath;
    }
}
