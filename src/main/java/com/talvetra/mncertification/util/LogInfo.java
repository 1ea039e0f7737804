/*
 * Mutable record of one liveness-detection session for remote logging. MMLogger serializes it with
 * Gson, so its field names become the JSON keys, and @Keep stops shrinking from renaming or
 * stripping them. Collections start empty, and the getters return the live instances, so MMLogger
 * appends through the getters instead of calling setters. The constructor samples the network
 * description once. MMLogger swaps in a fresh instance after each flush, so one instance covers
 * the events between two flushes.
 */
package com.talvetra.mncertification.util;

import android.support.annotation.Keep;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * 日志数据结构
 */
@Keep
public class LogInfo {

    /**
     * The default type and category 1 set these records apart from the error records MMLogger
     * writes with face_log_error and categories 2 or 3.
     */
    private String log_type = "face_log_event";
    // 业务类型
    private int business_category = 1;
    // 网络状况
    private String network_status;

    // BUSINESS BEGIN

    // 活体检测类型
    private String video_detect_type;
    // 本地错误
    private List<Integer> video_detect_local_error = new ArrayList<>();
    // 网络错误
    private List<String> video_detect_network_errors = new ArrayList<>();
    // 检测结果
    private int video_detect_result;
    // 质量码及其出现次数，key 为 code
    private Map<String, Integer> video_face_qualitys = new HashMap<>();
    // 动作交互记录
    private List<Integer> video_interactive_type = new ArrayList<>();
    // 动作超时记录
    private List<Integer> video_interactive_timeout_type = new ArrayList<>();
    // 其他的日志情况
    private String video_detect_logs;
    // 取消次数
    private int video_cancel_exit_count = 0;
    // BUSINESS END

    private int perfStatType = 10;

    /**
     * Captures the network description at construction; a later network change shows only if
     * setNetwork_status is called.
     */
    public LogInfo() {
        network_status = DeviceUtils.netWorkDescrip();
    }

    public int getBusiness_category() {
        return business_category;
    }

    public void setBusiness_category(int business_category) {
        this.business_category = business_category;
    }

    public String getNetwork_status() {
        return network_status;
    }

    public void setNetwork_status(String network_status) {
        this.network_status = network_status;
    }

    /**
     * Defaults to 10, the same value MMLogger puts in its standalone error records.
     */
    public int getPerfStatType() {
        return perfStatType;
    }

    public void setPerfStatType(int perfStatType) {
        this.perfStatType = perfStatType;
    }

    public String getLog_type() {
        return log_type;
    }

    public void setLog_type(String log_type) {
        this.log_type = log_type;
    }

    public String getVideo_detect_type() {
        return video_detect_type;
    }

    public void setVideo_detect_type(String video_detect_type) {
        this.video_detect_type = video_detect_type;
    }

    /**
     * Returns the live list, not a copy; MMLogger.logLocalError appends to it directly.
     */
    public List<Integer> getVideo_detect_local_error() {
        return video_detect_local_error;
    }

    /**
     * Callers must not pass null, because MMLogger appends through the getter without a null
     * check.
     */
    public void setVideo_detect_local_error(List<Integer> video_detect_local_error) {
        this.video_detect_local_error = video_detect_local_error;
    }

    public List<String> getVideo_detect_network_errors() {
        return video_detect_network_errors;
    }

    public void setVideo_detect_network_errors(List<String> video_detect_network_errors) {
        this.video_detect_network_errors = video_detect_network_errors;
    }

    public int getVideo_detect_result() {
        return video_detect_result;
    }

    public void setVideo_detect_result(int video_detect_result) {
        this.video_detect_result = video_detect_result;
    }

    /**
     * Live map from quality code to occurrence count; MMLogger.logQuality updates its entries in
     * place.
     */
    public Map<String, Integer> getVideo_face_qualitys() {
        return video_face_qualitys;
    }

    public void setVideo_face_qualitys(Map<String, Integer> video_face_qualitys) {
        this.video_face_qualitys = video_face_qualitys;
    }

    /**
     * Live list of action codes in the order they were logged.
     */
    public List<Integer> getVideo_interactive_type() {
        return video_interactive_type;
    }

    public void setVideo_interactive_type(List<Integer> video_interactive_type) {
        this.video_interactive_type = video_interactive_type;
    }

    /**
     * Live list of timed-out action codes, with repeats kept.
     */
    public List<Integer> getVideo_interactive_timeout_type() {
        return video_interactive_timeout_type;
    }

    public void setVideo_interactive_timeout_type(List<Integer> video_interactive_timeout_type) {
        this.video_interactive_timeout_type = video_interactive_timeout_type;
    }

    /**
     * Newline-terminated text built up by MMLogger.logLogs; it is null until the first line.
     */
    public String getVideo_detect_logs() {
        return video_detect_logs;
    }

    public void setVideo_detect_logs(String video_detect_logs) {
        this.video_detect_logs = video_detect_logs;
    }

    /**
     * MMLogger raises this by one per cancel exit, using a get-then-set.
     */
    public int getVideo_cancel_exit_count() {
        return video_cancel_exit_count;
    }

    public void setVideo_cancel_exit_count(int video_cancel_exit_count) {
        this.video_cancel_exit_count = video_cancel_exit_count;
    }
}
