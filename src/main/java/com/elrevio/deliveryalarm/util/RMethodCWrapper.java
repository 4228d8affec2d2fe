/*
 * Wraps a native library through JNI. The static block loads it once, Initialize creates a native
 * object and keeps its integer handle in the inherited m_ipObject, and each request method passes
 * that handle to the matching native call and returns its status, logging any non-zero code. If
 * loading failed, every request method returns -18 without calling native code and Initialize
 * returns false. AppendData and ClearData update the inherited name list only when the native call
 * succeeds, so it follows the native data. Release frees the native object only for non-clones,
 * and CREATOR rebuilds a wrapper from a Parcel.
 */
package com.elrevio.deliveryalarm.util;

import android.os.Parcel;
import android.os.Parcelable;
import android.util.Log;

public class RMethodCWrapper extends WrapperBase {
    private static final String TAG = "RMethodCWrapper";

    /**
     * Set by the static block when the library cannot be loaded. Initialize and the request
     * methods check it so that no call reaches an unlinked native method, which would throw
     * UnsatisfiedLinkError.
     */
    private static boolean mbLibraryLoadFail = false;


    @Override
    public boolean Initialize(int nSecLevel, int nConnectTimeout, int nRecvTimeout, int nMaxMsgKByte, int nLogLevel) {
        // A non-zero handle means a native object already exists; refusing here keeps it from
        // being replaced without being freed.
        if(0 != m_ipObject){
            Log.i(TAG, "Initialize. already initialized.");
            return false;
        }

        if(mbLibraryLoadFail){
            return false;
        }

        int nRet = expGetNewObject(nSecLevel, nConnectTimeout, nRecvTimeout, nMaxMsgKByte, nLogLevel);
        // A return of 0 means no native object was created, so the handle stays 0.
        if(nRet == 0){
            Log.i(TAG, "Initialize. expGetNewObject fail");
            return false;
        }
        this.m_ipObject = nRet;
        return true;
    }

    @Override
    public void Release() {
        if(0 != m_ipObject){
            // The native object is freed only when m_bClone is false. The handle is zeroed either
            // way, so a second Release does nothing.
            if(!m_bClone){
                expReleaseObject(m_ipObject);
            }
            this.m_ipObject = 0;
        }
    }

	////////////////////////////////////////////////////////////////////
    // R-Method 이용을 위한 메소드

    public int SetConnectInfo(String sURL, String sLogicModuleName, String sLogicMethodName){
        if(mbLibraryLoadFail){
            return -18;
        }

        int nRet = expSetConnectInfo(m_ipObject, sURL, sLogicModuleName, sLogicMethodName);
        if( nRet != 0){
            Log.i(TAG, "SetConnectInfo. expSetConnectInfo Error=" + nRet);
        }
        return nRet;
    }

    public int AppendData(String sName, String sValue) {
        if(mbLibraryLoadFail){
            return -18;
        }

        int nRet = expAppendData(m_ipObject, sName, sValue);
        if(0 != nRet){
            Log.i(TAG, "AppendData. expAppendData Error=" + nRet);
        } else {
            // The name is recorded only after the native side has accepted the value, so the list
            // matches what was appended.
            m_arlName.add(sName);
        }
        return nRet;
    }
    
    public int ClearData(){
        if(mbLibraryLoadFail){
            return -18;
        }

        int nRet = expClearData(m_ipObject);
        if(0 != nRet){
            Log.i(TAG, "ClearData. expClearData Error=" + nRet);
        } else {
            // The list is emptied only when the native clear succeeded, so the two stay in step.
            m_arlName.clear();
        }
        return nRet;
    }

    public int SendRequest() {
        if(mbLibraryLoadFail){
            return -18;
        }

        int nRet = expSendRequest(m_ipObject);
        if(0 != nRet){
            Log.i(TAG, "SendRequest. expSendRequest Error=" + nRet);
        }
        return nRet;
    }

    public static class RMethodResult{
        public int m_nError;
        public String m_sResult;
    }

    /**
     * Tries a 256-char buffer first. arBuffSize[1] receives the result length, and on
     * ERR_NOT_ENOUGH_BUFFER the call is repeated once with length + 1. For example, 1000 chars
     * means a retry with 1001. m_nError is filled whether the call succeeds or fails.
     */
    public int GetResult(String sName, RMethodResult Result) {
        if(mbLibraryLoadFail){
            return -18;
        }

        int nRet = 0;

        int[] arError = new int[2];
        int[] arBuffSize = new int[2];

        char[] szBuff = null;
        arBuffSize[0] = 256;
        szBuff = new char[arBuffSize[0]];
        nRet = expGetResult(m_ipObject, sName, arError, szBuff, arBuffSize);
        // 버퍼가 부족하면 필요한 크기로 다시 요청한다.
        if (ERR_NOT_ENOUGH_BUFFER == nRet) {
            arBuffSize[0]=arBuffSize[1]+1;
            szBuff = new char[arBuffSize[0]];
            nRet = expGetResult(m_ipObject, sName, arError, szBuff, arBuffSize);
        }

        // arError[0] is copied even when the call fails. On failure m_sResult holds "Error="
        // followed by the return code instead of a result.
        Result.m_nError = arError[0];
        if (nRet != 0) {
            Log.i(TAG, "GetResult. expGetResult Error=" + nRet);
            Result.m_sResult = String.format("Error=%d", nRet);
        } else {
            // Only the first arBuffSize[1] chars are taken, because the buffer can be longer than
            // the result.
            Result.m_sResult = String.valueOf(szBuff, 0,arBuffSize[1]);
        }
        return nRet;
    }

    public int ClearResult(String sName){
        if(mbLibraryLoadFail){
            return -18;
        }

        int nRet = expClearResult(m_ipObject, sName);
        if(0 != nRet){
            Log.i(TAG, "ClearResult. expClearResult Error=" + nRet);
        }
        return nRet;
    }

    public static final Parcelable.Creator<RMethodCWrapper> CREATOR = new Parcelable.Creator<RMethodCWrapper>() {
        public RMethodCWrapper createFromParcel(Parcel src) {
            // The inherited readFromParcel fills the new wrapper's state from the parcel.
            RMethodCWrapper Wrapper = new RMethodCWrapper();
            Wrapper.readFromParcel(src);
            return Wrapper;
        }

        public RMethodCWrapper[] newArray(int size) {
            return null;
        }
    };

    ////////////////////////////////////////////////////////////////////
    // native call

    public static native int	expGetNewObject( int nSecLevel, int nConnectTimeout, int nRecvTimeout, int nMaxMsgKByte, int nLogLevel );
    public static native void expReleaseObject(int ipObject);

    public static native int expSetConnectInfo(int ipObject, String sURL, String sLogicModuleName, String sLogicMethodName);
    public static native int expAppendData(int ipObject, String sName, String sValue);
    public static native int expClearData(int ipObject);
    public static native int expSendRequest(int ipObject);
    public static native int expGetResult(int ipObject, String sName, int[] arError, char[] szBuff, int[] arBuffSize);
    public static native int expClearResult(int ipObject, String sName);

    ////////////////////////////////////////////////////////////////////
    // static initialize
    static {
        // 네이티브 라이브러리 로드
        String sLibName = "RMethodC";

        // A missing library throws UnsatisfiedLinkError. Catching it here lets the class still
        // load, and the flag sends later calls to their failure returns.
        try {
            Log.i("wrapper", "trying to load " + sLibName);
            System.loadLibrary(sLibName);
        } catch (UnsatisfiedLinkError usLE) {
            mbLibraryLoadFail = true;
            Log.e("wrapper", "could not load " + sLibName);
        }
    }
}
