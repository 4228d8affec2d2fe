/*
 * Static front end that polls an alarm server on a background thread. Initialize stores the app's
 * callback. Start reads the server address, timeouts and ids from it into static fields and
 * launches a daemon worker. On each cycle the worker runs DoWork: connect, send a request built
 * from those fields, check the reply header, read the NextInterval and Alarm elements, pass new
 * alarms to the callback through AlarmContainer, disconnect, and sleep for the interval. Stop
 * flags and interrupts the worker; Release also clears the settings.
 */
package com.elrevio.deliveryalarm;

import android.content.ContentValues;
import android.util.Log;

import com.elrevio.deliveryalarm.util.XMLUtil;

import java.io.IOException;
import java.io.StringReader;
import java.util.Locale;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlPullParserFactory;

public class DAClient
{
	/**
	 * Supplied by the app. Start reads the five getters once, and AlarmReceived is called on the
	 * worker thread.
	 */
	public interface CallerInterface
	{
		// caller 에 값을 요청하거나, 값을 전달받을때 호출됨 
		public String GetServerAddress();
		
		public int GetConnectTimeout();
		public int GetRecvTimeout();
		
		public String GetAppId();
		public String GetLoginId();
		
		// called once for each newly received alarm.
		// nTotalCnt : the number of new alarms delivered in this round
		// nIndex : the position of the current alarm, from 1 to nTotalCnt
		public void AlarmReceived( int nTotalCnt,  int nIndex, int nSeq, int nAlarmType, int nOrderId, int nDeliveryState, int nSelfAssign, String sServerTime, String sLaunchingTime );
	}	
    private static final String TAG = "DAClient";

	/**
	 * Element and attribute names used on the wire. The request templates here and in MsgRequestor
	 * are built from them.
	 */
	public static final String TAG_Root = "T0";
	public static final String TAG_RequestHeader = "T1"; 
	public static final String TAG_RequestBody = "T2";
	public static final String TAG_ResponseHeader = "T3";
	public static final String TAG_ResponseBody = "T4";

	public static final String TAG_Request = "T5";
	public static final String TAG_Response = "T6";
	public static final String TAG_Alarm = "T7";
	
	public static final String ATT_MaxMsgSize		= "A0";
	public static final String ATT_ModuleName 		= "A1";
	public static final String ATT_MethodName 		= "A2";
	public static final String ATT_ErrorCode 			= "A3";
	public static final String ATT_HasRemainData  	= "A4";

	public static final String ATT_Id  					= "A5";

	public static final String ATT_AppId 				= "A6";
	public static final String ATT_LoginId  			= "A7";
	
	public static final String ATT_Seq					= "A8";
	public static final String ATT_AlarmType			= "A9";
	public static final String ATT_OrderId				= "AA";
	public static final String ATT_DeliveryState		= "AB";
	public static final String ATT_NextInterval		= "AC";
	public static final String ATT_SelfAssign			= "AD";
	
	public static final String ATT_ServerTime		= "AE";
	public static final String ATT_LaunchingTime		= "AF";
	
	/**
	 * Sent as the module name in the request header built by MsgRequestor.MakeRequestMsg.
	 */
	public static final String SERVER_MODULE_NAME = "DeliveryAlarm";    	
    
    /**
     * Holds the worker launched by Start. Start refuses to run while it is set, and Stop or the
     * ending worker clears it.
     */
    protected static CallerInterface mCallerInterface = null;
    protected static DAWorkerThread mWorker = null;
    
    protected static String msURL 				= null;
    protected static int mnConnectTimeout 	= 0;
    protected static int mnRecvTimeout 		= 0;	
    
    protected static String msAppId = null;
    protected static String msLoginId = null;

    
    /**
     * Only stores the callback. Start returns false until this has been called with a non-null
     * callback.
     */
    public static boolean Initialize( CallerInterface callerInterface )
    {    	
    	mCallerInterface = callerInterface;

    	return true;
    }

    //-------------------------------------------------------------------------------------------
    
    public static void Release()
    {
    	// Stop runs first so the worker is told to end before the settings it reads are cleared.
    	Stop();
    	
    	mCallerInterface	= null;
    	msURL 				= null;
    	mnConnectTimeout	= 0;
    	mnRecvTimeout		= 0;
    	
    	msAppId				= null;
    	msLoginId 			= null;
    }
    
    //-------------------------------------------------------------------------------------------
    
    public static boolean Start()
    {  
    	if ( mCallerInterface == null )
    		return false;
    	
    	// Checked first, so that a refused Start leaves the running worker's fields alone.
    	if ( mWorker != null )
    		return false;
    	
    	// The settings are snapshotted here, so later changes in the callback apply only on the
    	// next Start. If a check below fails, these fields keep the new values but no worker is
    	// created.
    	msURL 					= mCallerInterface.GetServerAddress();
    	mnConnectTimeout		= mCallerInterface.GetConnectTimeout();
    	mnRecvTimeout			= mCallerInterface.GetRecvTimeout();
    	
    	msAppId					= mCallerInterface.GetAppId();
    	msLoginId				= mCallerInterface.GetLoginId();
    	
    	if ( msURL == null || msAppId == null || msLoginId == null )
    		return false; 
    	
    	if ( mnConnectTimeout < 0 || mnRecvTimeout < 0 )    		
    		return false;
 
    	// The worker is a daemon so it does not keep the JVM alive. The flag must be set before
    	// start().
    	mWorker = new DAWorkerThread();
    	if ( !mWorker.isDaemon() )
    		mWorker.setDaemon(true);

    	// the login id is placed inside a single-quoted XML attribute
    	msLoginId = msLoginId.replaceAll("&", "&amp;");
    	// The & replacement runs first so the entities added here are not escaped again. For
    	// example, 'a<b' becomes 'a&lt;b', whereas replacing & last would give 'a&amp;lt;b'.
    	msLoginId = msLoginId.replaceAll("<", "&lt;");
    	msLoginId = msLoginId.replaceAll(">", "&gt;");  
    	msLoginId = msLoginId.replaceAll("'", "&apos;");
    	
    	mWorker.start();
    	
    	return true;
    }
    
    //-------------------------------------------------------------------------------------------
    
    public static void Stop()
    {
    	if ( mWorker == null )
    		return;

    	// Stop does not wait for the thread. interrupt wakes Thread.sleep, the loop swallows the
    	// InterruptedException and then sees the flag. A DoWork already under way continues until
    	// its next flag check.
    	mWorker.SetTerminate();

    	if ( mWorker != null )
	    	mWorker.interrupt();
    			
    	mWorker = null;
    }
    
    //-------------------------------------------------------------------------------------------
    
    private static class DAWorkerThread extends Thread
    {
    	/**
    	 * Pause between polls in ms. It is 1000 until a response sets NextInterval, and 200 after
    	 * a data-update error code. Each value stays until another one is set.
    	 */
    	private int mnNextInterval = 1000;
    	
    	/**
    	 * Set by Stop from another thread. It is polled at the top of each loop and between the
    	 * steps of DoWork and ProcessResponse.
    	 */
    	private boolean mbIsTerminate = false;
    	
    	private MsgRequestor mMsgRequestor = null;
    	private AlarmContainer mAlarmContainer = null;
    	
    	private void SetTerminate()
    	{
    		mbIsTerminate = true;
    	}
    	
    	private boolean IsWaitTerminate()
    	{
    		return mbIsTerminate;
    	}
    	
        @Override
        public void run()
        {
        	// The requestor and container are created on the worker thread and live for the
        	// worker's whole run, so deduplication of alarms holds across polls.
        	mMsgRequestor = new MsgRequestor();
        	mMsgRequestor.Initialize( mnConnectTimeout, mnRecvTimeout );
        	
        	mAlarmContainer = new AlarmContainer();
        	mAlarmContainer.Initialize();
        	
        	while(true)
        	{
            	try
            	{
            		if ( IsWaitTerminate() )
            			break;
            		
            		// The return code is ignored. Failures are logged inside DoWork, and the next
            		// poll follows after the current interval.
            		DoWork();

            		Thread.sleep(mnNextInterval);
            	}
        		catch ( InterruptedException e )
            	{	            		
            	}  
            }
        	
        	// Runs only after the loop ends. Clearing mWorker lets Start launch a new worker; a newer
        	// worker started after Stop stays registered.
        	mAlarmContainer.Release();
        	
        	// Stop may already have set mWorker to null or Start may have replaced it, so only
        	// this worker's own reference is cleared.
        	if ( mWorker == this )
        		mWorker = null;    	
        }
        

        /**
         * With app id 'app' and login id 'user' this yields <T5 A5='1'><T7 A6='app'
         * A7='user'/></T5>.
         */
        private static final String REQUEST_TEMPLATE = "<" + TAG_Request + " " + ATT_Id + "='%s'>" + 
													   "<" + TAG_Alarm + " " + ATT_AppId + "='%s' " + ATT_LoginId + "='%s'/>" + 
													   "</" + TAG_Request + ">";        
        
        
        /**
         * One poll on a fresh connection. Every exit after a successful Connect calls Disconnect,
         * and a terminate request seen between steps returns 0. Otherwise the result is 0 or the
         * first nonzero code met.
         */
        private int DoWork()
        {        
        	// Release clears these static fields without waiting for this thread.
        	if ( msURL == null || msAppId == null || msLoginId == null )
        		return MsgRequestor.ERR_FAIL;  // 인자지정 안됨!!

	        String sRequestDoc = String.format(Locale.KOREA, REQUEST_TEMPLATE , "1", msAppId, msLoginId);
	        
	        int nRet = 0;
	        
	        StringBuilder sErrMsg = new StringBuilder();
	        
	        // A failed Connect has already closed and cleared its socket, so no Disconnect follows
	        // here.
	        nRet = mMsgRequestor.Connect( msURL, sErrMsg );
	        if ( nRet != 0 ) 
	        {
	        	Log.e(TAG, "Connect fail. nRet=" + nRet);
	        	if ( !sErrMsg.toString().isEmpty() )
	        		Log.e(TAG, sErrMsg.toString());
	        	
	        	return nRet;
	        }	        
	                
	        if ( IsWaitTerminate() )
	        {
	    	    mMsgRequestor.Disconnect();
	        	return 0;
	        }
	        
	        //--------------------------------------------
	        
	        StringBuilder sReqMsg = new StringBuilder();
	        
	        nRet = mMsgRequestor.MakeRequestMsg( SERVER_MODULE_NAME, "exp_Alarm", sRequestDoc, sReqMsg, sErrMsg );
	        if ( nRet != 0 ) 
	        {
	        	Log.e(TAG, "MakeRequestMsg fail. nRet=" + nRet);
	        	if ( !sErrMsg.toString().isEmpty() )
	        		Log.e(TAG, sErrMsg.toString());
	        	
	    	    mMsgRequestor.Disconnect();
	    	    
	        	return nRet;
	        }
	        
	        if ( IsWaitTerminate() )
	        {
	    	    mMsgRequestor.Disconnect();
	        	return 0;
	        }
	        
	        //--------------------------------------------
	        
	        StringBuilder sResponseMsg = new StringBuilder();
	        
	        nRet = mMsgRequestor.SendRequest(sReqMsg.toString(), sResponseMsg, sErrMsg );
	        if ( nRet != 0 ) 
	        {
	        	Log.e(TAG, "SendRequest fail. nRet=" + nRet);
	        	if ( !sErrMsg.toString().isEmpty() )
	        		Log.e(TAG, sErrMsg.toString());
	        	
	    	    mMsgRequestor.Disconnect();
	    	    
	        	return nRet;
	        }
	        
	        if ( IsWaitTerminate() )
	        {
	    	    mMsgRequestor.Disconnect();
	        	return 0;
	        }
	        
	        //--------------------------------------------
	        
	        MsgRequestor.ResponseHeader resHeader = new MsgRequestor.ResponseHeader();
	        StringBuilder sResponseBody = new StringBuilder();
	        
	        nRet = mMsgRequestor.ParseResponseMsg(sResponseMsg.toString(), resHeader, sResponseBody, sErrMsg);
	        if ( nRet != 0 ) 
	        {
	        	Log.e(TAG, "ParseResponseMsg fail. nRet=" + nRet);
	        	if ( !sErrMsg.toString().isEmpty() )
	        		Log.e(TAG, sErrMsg.toString());
	        	
	    	    mMsgRequestor.Disconnect();
	    	    
	        	return nRet;
	        }
	        
	        // A server error in the header ends the poll. Code 142 shortens the next sleep to 200
	        // ms, and that value stays until a later response sets NextInterval.
	        if ( resHeader.nErrorCode != LibGlobal.ERR_SUCCESS )
	        {	        	
	        	nRet = resHeader.nErrorCode;
	        	
	        	if ( MsgRequestor.ERR_SVR_WHILE_DATAUPDATE == nRet )
	        		mnNextInterval = 200;
	        	
	    	    mMsgRequestor.Disconnect();	        	
	        	return nRet;
	        }
	        
	        //--------------------------------------------
	         
	        if ( IsWaitTerminate() )
	        {
	    	    mMsgRequestor.Disconnect();
	        	return 0;
	        }
	        
	        //--------------------------------------------
	        
	        boolean bRet = ProcessResponse( sResponseBody.toString(), sErrMsg );
	        // A false result, including a stop for termination inside ProcessResponse, is reported
	        // as ERR_IN_PROCESSMSG.
	        if ( !bRet ) 
	        {
	        	if ( !sErrMsg.toString().isEmpty() )
	        		Log.e(TAG, sErrMsg.toString());
	        	
	        	nRet = MsgRequestor.ERR_IN_PROCESSMSG;
	        }

	        //--------------------------------------------
    	    
    	    mMsgRequestor.Disconnect();	        
	        
	        return nRet;
        }
        
        /**
         * Reads NextInterval from the Response element, appends each Alarm element inside it to
         * the container, and then delivers new alarms through ProcessAlarm. Returns true only when
         * ProcessAlarm ran; parser and IO exceptions are printed and give false.
         */
        private boolean ProcessResponse( String sResponseBody, StringBuilder sErrMsg )
        {
        	boolean bRet = false;
        	
        	XmlPullParserFactory factory = null;
            XmlPullParser parser = null;
            
            StringReader strReader = null;
                        
            try
            {
				factory = XmlPullParserFactory.newInstance();
			    factory.setNamespaceAware( true );
			    parser = factory.newPullParser();

	            strReader = new StringReader(sResponseBody);
	            parser.setInput( strReader );

	            if ( !XMLUtil.GotoTag(parser, TAG_Response, TAG_Response, TAG_Response) )
	            {
	            	sErrMsg.append("find Response fail");
	            	return false;
	            }
	            
	            ContentValues attrValues = new ContentValues();
	            boolean bReadAttrs = XMLUtil.GetAttributes( parser, 	new String[] {ATT_NextInterval}, 
	            											attrValues, true);	            

	            if ( !bReadAttrs )
	            {
	            	sErrMsg.append("find NextInterval attribute fail");
	            	return false;
	            }
	            
	            // The interval is applied before any alarm is read, so it holds even if later
	            // parsing fails.
	            mnNextInterval = attrValues.getAsInteger(ATT_NextInterval);

	            //////////////////////////////////////////////////////////////////////////////
				
	            boolean bFind = XMLUtil.GotoTag(parser, TAG_Alarm, TAG_Alarm, TAG_Response);
	            while( bFind )
	            {
	            	if ( IsWaitTerminate() )
	            		return false;
	            	            	
	            	// The same ContentValues is reused for every alarm.
	            	bReadAttrs = XMLUtil.GetAttributes( parser, 	new String[] {ATT_Seq, ATT_AlarmType, ATT_OrderId, ATT_DeliveryState, ATT_SelfAssign, ATT_ServerTime, ATT_LaunchingTime}, 
	            											attrValues, false );	            
	                if ( !bReadAttrs)
	                {
	                	// A failed attribute read is noted in sErrMsg but does not stop the loop;
	                	// only that alarm is skipped.
	                	sErrMsg.append("Response header attribute read fail.");
	                }				
	                else
	                	mAlarmContainer.Append( attrValues.getAsString(ATT_Seq), attrValues.getAsString(ATT_AlarmType), attrValues.getAsString(ATT_OrderId), 
	                							attrValues.getAsString(ATT_DeliveryState), attrValues.getAsString(ATT_SelfAssign), 
	                							attrValues.getAsString(ATT_ServerTime), attrValues.getAsString(ATT_LaunchingTime) );

					// Steps one token forward so the next search resumes after the current Alarm
					// element.
					parser.nextToken();	            	
	                bFind = XMLUtil.GotoTag(parser, TAG_Alarm, TAG_Alarm, TAG_Response);
	            }	            
				
				//////////////////////////////////////////////////////////////////////////////
             
				if ( IsWaitTerminate() )
					return false;

				// Runs after every alarm in the response has been appended, so the callback's
				// total count covers all of them.
				bRet = mAlarmContainer.ProcessAlarm();
            }
			catch ( XmlPullParserException e )
			{
				e.printStackTrace(); 				
			} 
			catch ( IOException e )
			{
				e.printStackTrace(); 	            	
			} 
			finally
			{    
				if ( strReader != null )
				{
					strReader.close(); 
					strReader = null; 
				}
			}

            return bRet;
        }

        
    } // end of DAWorkerThread
    
    
    
}
