/*
 * Groups constants for liveness-detection logging: two detection-type names, interactive action
 * codes 1–6 and local error codes 1–7.
 */
package com.talvetra.mncertification.util;

public interface LogCons {


    /**
     * 活体检测类型
     */
    interface DetectType {

        /**
         * These are strings, which matches LogInfo's String video_detect_type field.
         */
        String SILENT = "silent";
        String INTERACTIVE = "interactive";
    }

    /**
     * 交互动作类型
     */
    interface Interactor {

        int BLINK = 1;
        int OPEN_MOUTH = 2;
        int RIGHT_HEAD = 3;
        int LEFT_HEAD = 4;
        int UP_HEAD = 5;
        int DOWN_HEAD = 6;
    }

    /**
     * 本地错误
     */
    interface Local {

        int TIME_OUT = 1;
        int NOT_ALIVE = 2;
        int FACE_CHANGE = 3;
        int FACE_LOSE = 4;
        int FAIL_TOO_MANY = 5;
        int NOT_ENOUGH = 6;
        int UNKNOW = 7;
    }

}
