/*
 * Holds the app's shared constants: the log tag, the result codes checked after parsing, the
 * server base URL with its request paths, and the external storage subdirectory.
 */
package com.beltevo.iphone;

public class ABIEConstant {
    public static final String TAG = "ABIE-LOG";
    /**
     * LoadingQuestionActivity compares the result of Utils.parseQuestion against this value.
     */
    public static final int RET_SUCCESS = 0;
    public static final int RET_ERR_INVALID_ARG = (-1);
    public static final int RET_ERR_NETWORK = (-2);

    public static final String URL_BASE = "http://203.0.113.10:8082/ABIE/";
    public static final String URL_FILE_DIR = "files";
    public static final String URL_REQUEST_QUESTION = "childrenAction!addChild.action";
    public static final String URL_REQUEST_RESULT ="childrenAction!editChildLevel.action";
    public static final String STORAGE_DIR = "/ABIE/file/";
}
