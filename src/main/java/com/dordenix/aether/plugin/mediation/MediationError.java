/*
 * Carries a failed mediation step's details to listeners: a status code, a long error code such as
 * those in MediationErrorCodes, a reference ID, a message and an optional cause. The four-argument
 * constructor leaves the cause null, and with no setters the fields stay as constructed.
 */
package com.dordenix.aether.plugin.mediation;

public class MediationError {
    private int mStatusCode;
    private long mErrCode;
    private String mRefId;
    private String mMsg;
    private Throwable mCause;

    public MediationError(int statusCode, long errCode, String refId, String msg) {
        mStatusCode = statusCode;
        mErrCode = errCode;
        mRefId = refId;
        mMsg = msg;
    }

    public MediationError(int statusCode, long errCode, String refId, String msg, Throwable cause) {
        mStatusCode = statusCode;
        mErrCode = errCode;
        mRefId = refId;
        mMsg = msg;
        mCause = cause;
    }

    public int getStatusCode() {
        return mStatusCode;
    }

    public long getErrCode() {
        return mErrCode;
    }

    public String getRefId() {
        return mRefId;
    }

    public String getMsg() {
        return mMsg;
    }

    public Throwable getCause() {
        return mCause;
    }
}
