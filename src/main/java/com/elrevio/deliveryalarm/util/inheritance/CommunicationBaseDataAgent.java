package com.elrevio.deliveryalarm.util.inheritance;

import android.content.ContentValues;
import android.content.Context;
import android.os.Bundle;
import android.util.Log;

import com.elrevio.deliveryalarm.util.XMLUtil;

import java.io.IOException;
import java.io.StringReader;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlPullParserFactory;

/**
 * Base for server exchanges. A subclass builds msRequestDoc and handles each response element;
 * this class checks the reshead status and walks the response elements.
 */
public abstract class CommunicationBaseDataAgent {
	private static final String TAG = "CommunicationBaseDataAgent";
	
	/**
	 * Codes kept in mnLastError: 0 is success and negative is failure. -1 is also the value before
	 * any result and after Release, and -2 marks an XML parse error. Other values come from the
	 * server's error attribute.
	 */
	public static final int ERR_SUCCESS = 0;
	protected static final int NO_CHANGE = 1;				// no change the data.
	protected static final int NO_DATA = 2;					// no data exist
	protected static final int ERR_NOTFOUND_MANDATORY_ITEM = -1;
	
	private String msCaller = null;
	private String msCallerDetail = null;				//key, or Bundle index and etc.
	private String msUserData = null;					//long parameter(data get 예를 들어 약지도)
	private Bundle mUserBundleData = null;				//user bundle parameter
	private boolean mbLoopback = false;					//수신을 시도 할 것인가. 아니면 local db에서만...
	protected ContentValues mLoopbackParam = null;		//loopback시 필요한 정보를 미리 전달한다.
	
	protected String msRequestDoc = null;				//built by child class
    protected int mnLastError = -1;						//See ERR_xxx
    protected String msLastErrorMsg = null;    			//error message

    public boolean IsLoopback() {
        return mbLoopback;
    }
    /**
     * @return	通信エラーNO (ex: SUCCESS = 0)
     */
    public int GetLastError() {
        return mnLastError;
    }
    /**
     * @return	通信エラーメッセージ
     */
    public String GetLastErrorMsg() {
        return msLastErrorMsg;
    }
    /**
     * 요청(Request doc)을 요청한 객체의 이름을 돌려준다. <br/>
     * 이 정보는 어떤 업무에서 작업이 발생되었는가를 구별하기 위한 것
     * @return
     */
    public String GetCaller() {
        return msCaller;
    }
    /**
	 * 요청한 객체의 이름에 대해 부가적인 정보(업무에 따라서 Bundle의 키, 어느 화면 정보)
	 */
    public String GetCallerDetail() {
	    return msCallerDetail;
    }
    /**
	 * call detail을 지정한다. 
	 * ex) 호출자가 어디에서 호출을 하였는지에 대한 정보를 기록하여 지정하여서, 
	 *     ResponseDoc처리시 활용하여 처리한다.
	 * @param sData
	 */
    public void SetCallerDetail(String sData) {
    	msCallerDetail = sData;
    }
    /**
     * 넘어온 request doc이 loopback이면 임시 local data처리에 필요한 사용자 정의 파라메타
     */
    public String GetUserData() {
        return msUserData;
    }
    public void SetUserData(String sData) {
        msUserData = sData;
    }
    /**
     * 넘어온 request doc이 loopback이면 BroadcastReceiver처리에 필요한 사용자 정의 파라메타
     */
    public Bundle GetUserBundleData() {
        return mUserBundleData;
    }
    /**
     * The existing Bundle is kept and its contents are replaced with those of b.
     */
    public void SetUserBundleData(Bundle b) {
        if(mUserBundleData != null) {
            mUserBundleData.clear();
            mUserBundleData.putAll(b);
        }
        else {
            mUserBundleData = new Bundle(b);
        }
    }
    /**
     *  서버와의 통신을 local db로 대체할 것인가.
     */
    public void SetLoopback(boolean bLoopback, ContentValues Params) {
        mbLoopback = bLoopback;
        // The existing ContentValues is kept and its contents are replaced with Params.
        if(mLoopbackParam != null) {
            mLoopbackParam.clear();
            mLoopbackParam.putAll(Params);
        }
        else {
            mLoopbackParam = new ContentValues(Params);
        }
    }

	public CommunicationBaseDataAgent(Context ctx, String sCaller) {
		msCaller = sCaller;   // Caller가 null이면 의미없는 객체가 된다.
	}
	/**
	 * 사용한 객체들에 대해 초기화한다.
	 * 객체가 더 이상 사용되지 않는다면 이 함수를 호출하여야 한다.
	 */
	public void Release() {
        if(mUserBundleData != null) {
            mUserBundleData.clear();
            mUserBundleData = null;
        }
		if(mLoopbackParam != null) {
			mLoopbackParam.clear();
			mLoopbackParam = null;
		}
		// After Release, GetCaller returns "release_called", not null.
		msCaller = "release_called";
		msCallerDetail = null;
		msUserData = null;

		msRequestDoc = null;

        msLastErrorMsg = null;
        mbLoopback = false;
        mnLastError = -1;
	}
	/**
	 * caller와 msRequestDoc이 같은지 검사한다.
	 * @param agent
	 * @return 같으면 true
	 */
	public boolean IsSameRequest(CommunicationBaseDataAgent agent) {
		boolean bRet = false;
		if(msCaller == agent.msCaller) {
			bRet = true;
			if(msRequestDoc != null) {
				if(msRequestDoc.equalsIgnoreCase(agent.msRequestDoc) == true) bRet = true;
				else bRet = false;
			}
		}
		return bRet;
	}
    public String GetRequestDoc() {
        return msRequestDoc;
    }
    /**
	 * 수신한 xml을 파싱하여서, reshead의 에러정보를 확인하고
	 * 각 response 태그를 ProcessResponseTag로 처리한다.
	 */
	public boolean ProcessResponseDoc(String sResDoc) {
		// A null or empty document is reported as a missing mandatory item.
		if(sResDoc == null || sResDoc.isEmpty() == true) {
			mnLastError = ERR_NOTFOUND_MANDATORY_ITEM;
			msLastErrorMsg = "ProcessResponseDoc. sResDoc is empty";
			Log.d(TAG, msLastErrorMsg);
			return false;
		}

		boolean bRet = false;
        StringReader ResDocReader = null;
		ContentValues values = new ContentValues();
		XmlPullParserFactory factory = null;

		try {
			factory = XmlPullParserFactory.newInstance();
			factory.setNamespaceAware(true);
            XmlPullParser parser = factory.newPullParser();
			ResDocReader = new StringReader(sResDoc);
			parser.setInput(ResDocReader);
			// reshead must come before resbody starts. The parser is left on its start tag so its
			// attributes can be read.
			bRet = XMLUtil.GotoTag(parser, "reshead", "resbody", "resbody");
			if(bRet == false) {
				mnLastError = ERR_NOTFOUND_MANDATORY_ITEM;
				msLastErrorMsg = "ProcessResponseDoc. reshead tag find fail";
				Log.d(TAG, msLastErrorMsg);
				return false;
			}

			// false means any one of the four attributes is enough. A missing or non-numeric error
			// counts as ERR_NOTFOUND_MANDATORY_ITEM.
			bRet = XMLUtil.GetAttributes(parser, new String[] {"module", "method", "error", "errormsg"}, values, false);
			if(bRet == false) {
				mnLastError = ERR_NOTFOUND_MANDATORY_ITEM;
				msLastErrorMsg = "ProcessResponseDoc. reshead tag attribute read fail";
				Log.d(TAG, msLastErrorMsg);
				return false;
			}
			Integer nError = values.getAsInteger("error");
			mnLastError = (nError == null ? ERR_NOTFOUND_MANDATORY_ITEM : nError);
			msLastErrorMsg = values.getAsString("errormsg");

			// A nonzero server error ends processing before any response is handled. mnLastError
			// and msLastErrorMsg keep the server's values.
			if(ERR_SUCCESS != mnLastError) {
				Log.d(TAG, "ProcessResponseDoc. 서버에서 에러정보를 받았다. error:" + values.getAsString("error") + " errormsg:" + values.getAsString("errormsg"));
				bRet = false;
				return false;
			}

			// The search ends at the resbody END_TAG, so only response elements inside resbody are
			// handled.
			boolean bFind = XMLUtil.GotoTag(parser, "response", "response", "resbody");
			if(bFind == false) {
				mnLastError = ERR_NOTFOUND_MANDATORY_ITEM;
				msLastErrorMsg = "ParseResponseDoc. response tag find fail.";
				Log.d(TAG, msLastErrorMsg);
				bRet = false;
				return false;
			}

			bRet = true;
			while(bFind == true) {
				//다음의 항목만 처리하면 된다.
				if(ProcessResponseTag(parser) == false) {
					bRet = false;
				}

				//다음 태그로 이동한다.
				parser.nextToken();
				bFind = XMLUtil.GotoTag(parser, "response", "response", "resbody");
			}
		} catch(XmlPullParserException e) {
			bRet = false;
			mnLastError = -2;
			msLastErrorMsg = e.getMessage();
			e.printStackTrace();
		} catch(IOException e) {
			bRet = false;
			e.printStackTrace();
		} finally {
            if(ResDocReader != null) {
				ResDocReader.close();
                ResDocReader = null;
            }
        }

		return bRet;
	}
    /**
	 * process Response tag.
	 * @param parser
	 * @return sucess - true
	 */
	protected abstract boolean ProcessResponseTag(XmlPullParser parser);
    /**
	 * 상속한 객체에서 부모의 Loopback 기능을 자식에서 서버 시뮬레이션 기능을 구현한다.
	 * Loopback mode로 request한 정보로 수신된 것처럼 동작 후, 자신을 호출한 object에게 nortify한다.
	 */
	public abstract boolean Loopback();
	
}
