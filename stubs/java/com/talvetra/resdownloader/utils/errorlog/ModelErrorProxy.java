// Stand-in for the model downloader's error log hook, which can't be had.
package com.talvetra.resdownloader.utils.errorlog;

public interface ModelErrorProxy {

    void onLog(String modelName, int errorCode, String log);
}
