/*
 * Runs queued request agents one at a time on a background worker thread and posts each outcome to
 * a main-thread Handler; static helpers also check connectivity, scan Wi-Fi access points and join
 * a Wi-Fi network. RequestDocs appends an agent through Handle_Queue, which starts a
 * CommunicationRunnable when no worker is running. The worker peeks at the head, either loops it
 * back or posts its request document over HTTP, sends a WHAT_FINISH_COMMUNICATION message, then
 * removes and releases the agent. Initialize must come before SetServerAddress, because the URLs
 * are built from the stored service paths, and both must come before requests are made.
 */
package com.elrevio.deliveryalarm.util.inheritance;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

import com.elrevio.deliveryalarm.util.HTTPUtil;

import java.util.ArrayList;
import java.util.List;

/**
 * Its instance state is shared between the threads that call it and the worker thread, and the
 * queue and the running flag are touched only inside Handle_Queue.
 */
public final class CommunicationManager {
	//
	//! Local tag.
	private static final String TAG = "CommunicationManager";
	
	//
	//! Request url service path.
	private String msRequestServicePath = null;
	
	//
	//! Binary request url service path.
	private String msBinaryRequestServicePath = null;

	//
	//! Request url.
	private String msRequestURL = null;
	
	//
	//! Binary request url.
	private String msBinaryRequestURL = null;
	
	//
	//! Connect timeout.
	private int mnConnectTimeout = 10;
	
	//
	//! Read timeout.
	private int mnReadTimeout = 30;
	
	//
	//! Request thread run.
	private boolean mbThreadRun = false;

	//
	//! Is Released?
	private boolean mbReleased = false;
	
	//
	//! Communication docs log.
	private boolean mbCommunicationDocsLog = false;
	
	//
	//! Handle Main thread message.
	private Handler	mhMainMsgHandler = null;
	
	//! Request CommunicationBaseDataAgent agents.
	// it must use synchronized.
	private ArrayList<CommunicationBaseDataAgent> marQueue = new ArrayList<CommunicationBaseDataAgent>();
	
	//
	//! WHAT_FINISH_COMMUNICATION Send message data bundle fields.
	public static final String KEY_CALLER							= "Caller";
	/**
	 * Every finish message carries KEY_CALLER, KEY_LASTERROR and KEY_PROCESSRESPONSE; the detail,
	 * user data, user bundle and error message keys are present only when the agent returns
	 * non-null values for them.
	 */
	public static final String KEY_CALLER_DETAIL				= "CallerDetail";
	public static final String KEY_USERDATA					= "UserData";	
	// User data by Bundle class. 
	public static final String KEY_USERBUNDLEDATA		= "UserBundleData";	
	public static final String KEY_LASTERROR					= "LastError";
	public static final String KEY_LASTERRORMSG			= "LastErrorMsg";
	public static final String KEY_PROCESSRESPONSE	= "ProcessResponse";
	
	//! Send message what define
	public static final int WHAT_FINISH_COMMUNICATION	= 1;
	
	//
	//! Request queue flag.
	private static final int QUEUE_APPEND			= 0;
	/**
	 * Operation codes for Handle_Queue, so that every queue access goes through one synchronized
	 * method.
	 */
	private static final int QUEUE_PEEK				= 1;
	private static final int QUEUE_REMOVE			= 2;
	private static final int QUEUE_CLEAR			= 3;
	/**
	 * Synchronized on this manager, so the append-then-start decision and the peek-then-stop
	 * decision cannot interleave. It returns the agent that was appended, peeked or removed, or
	 * null when there was no such agent.
	 */
	private synchronized CommunicationBaseDataAgent Handle_Queue ( int nType, CommunicationBaseDataAgent agent )
	{
		CommunicationBaseDataAgent retAgent = null;
		boolean	bExist = false;
		
		switch( nType )
		{
		case QUEUE_APPEND:
			// Duplicates are found with IsSameRequest; a duplicate leaves retAgent null, which
			// RequestDocs reads as a skipped request.
			bExist = false;
			for ( CommunicationBaseDataAgent hasAgent : marQueue )
			{
				if ( hasAgent.IsSameRequest(agent) )
				{
					bExist = true;
					break;
				}
			}
			
			if (bExist)
				break;
			
			marQueue.add ( agent );
			retAgent = agent;
			// The flag is set under the lock before the thread starts, so a second append made
			// right afterwards sees it and starts no second worker.
			if ( false == mbThreadRun )
			{
				Thread	thread = new Thread ( new CommunicationRunnable() );
				mbThreadRun = true;
				thread.start();
			}
			break;
			
			// ArrayList의 첫 번째 요소를 반환한다.
		case QUEUE_PEEK:
			// The head stays in the queue while it is processed and is removed only after its
			// result has been sent. An empty queue ends the worker under the lock, so the next
			// append starts a fresh one.
			if ( marQueue.size() > 0 )
				retAgent = marQueue.get(0);
			else
				mbThreadRun = false;
			
			break;
			
		case QUEUE_REMOVE:
			// Returns null if the agent has already gone, for example after QUEUE_CLEAR emptied
			// the queue.
			if ( marQueue.contains ( agent ) )
			{
				retAgent = agent;
				marQueue.remove(agent);
			}
			
			break;
			
		case QUEUE_CLEAR:
			// Releases every queued agent, including the head the worker may still be processing.
			for ( CommunicationBaseDataAgent hasAgent : marQueue )
			{
				hasAgent.Release();
			}
			marQueue.clear();
			retAgent = null;
			break;
		}
		
		return retAgent;
	}
	
	//
	//! A request runnable class.
	private class CommunicationRunnable implements Runnable
	{
		@Override
		public synchronized void run() 
		{
			mbThreadRun = true;
			CommunicationBaseDataAgent agent = null;
			String	sReqDoc = null;
			String	sResDoc = null;
			boolean	bRet = false;

			// Loop until the queue is empty.
			while ( null != (agent = Handle_Queue ( QUEUE_PEEK, null )) )
			{
				// Loopback agents make no HTTP call, and the result of Loopback becomes the
				// reported process result.
				if ( agent.IsLoopback() )
				{
					bRet = agent.Loopback();
				}
				else
				{
					// make request document.
					sReqDoc = agent.GetRequestDoc();
					if ( mbCommunicationDocsLog )
					{
						Log.d ( TAG, "######Request #############" );
						Log.d ( TAG, sReqDoc );
						Log.d ( TAG, "######End Request #############" );
					}

					// Uses the URL built by SetServerAddress and the timeouts from SetTimeout,
					// which default to 10 and 30.
					sResDoc = HTTPUtil.RequestDoc ( msRequestURL, sReqDoc
						, mnConnectTimeout, mnReadTimeout );
					if ( mbCommunicationDocsLog )
					{
						Log.d ( TAG, "######Response #############" );
						Log.d ( TAG, String.valueOf ( sResDoc ) );
						Log.d ( TAG, "######End Response #############" );
					}
					

					//! process a response result value.
					// if received data is not null then pass, else fail.
					if ( null != sResDoc )
					{
						//! The return value is whether the application receive response data has processed or not.
						//! Not whether the response result value.
						bRet = agent.ProcessResponseDoc ( sResDoc );
					}
					else
					{
						// A null response counts as a failure; the reported error code is whatever
						// the agent already holds.
						Log.d ( TAG, "RequestData. fail" );
						bRet = false;
					}
				}

				//
				//! Need notify to Main thread that a request has finished.
				// Read once, since Release may clear it on another thread meanwhile.
				Handler hMainMsgHandler = mhMainMsgHandler;
				// The message is sent only after the response has been processed, so the receiver
				// sees the agent's final error state.
				if ( hMainMsgHandler != null )
				{
					// obtain bundle data.
					Bundle b = new Bundle();
					// A fixed placeholder caller name is used when the agent gives none, so
					// KEY_CALLER is always present.
					if ( agent.GetCaller() != null )
						b.putString( KEY_CALLER, agent.GetCaller() );
					else
						b.putString( KEY_CALLER, "알수없는 호출자" );
					if ( agent.GetCallerDetail() != null )
						b.putString( KEY_CALLER_DETAIL, agent.GetCallerDetail() );
					if ( agent.GetUserData() != null )
						b.putString ( KEY_USERDATA, agent.GetUserData() );
					if ( agent.GetUserBundleData() != null )
						b.putBundle( KEY_USERBUNDLEDATA, new Bundle(agent.GetUserBundleData()) );
					b.putInt( KEY_LASTERROR, agent.GetLastError() );
					if ( agent.GetLastErrorMsg() != null )
						b.putString( KEY_LASTERRORMSG, agent.GetLastErrorMsg() );
					// Reports whether the agent handled the response, not the result value the
					// server sent.
					b.putBoolean( KEY_PROCESSRESPONSE, bRet );
					

					// Send message.
					Message msg = hMainMsgHandler.obtainMessage ( WHAT_FINISH_COMMUNICATION );
					msg.setData(b);
					hMainMsgHandler.sendMessage ( msg );
				}

				//
				//! remove & release.
				// if not released is true.
				if ( !mbReleased )
				{
					// After Release, removal is skipped because QUEUE_CLEAR has already released
					// and removed every agent; the next peek then finds the queue empty and ends
					// the loop.
					Handle_Queue ( QUEUE_REMOVE, agent );
					agent.Release();
					agent = null;
				}
			}
		}		
	}	
	
	
	/**
	 * With a null handler the worker still processes requests but sends no finish messages.
	 */
	public CommunicationManager(Handler hMainMsgHandler, boolean bCommunicationDocsLog)
	{
		mhMainMsgHandler = hMainMsgHandler;
		mbCommunicationDocsLog = bCommunicationDocsLog;
	}

	/**
	 * Only stores the paths and always returns true.
	 */
	public boolean Initialize(String sRequestServicePath, String sBinaryRequestServicePath)
	{
		msRequestServicePath = sRequestServicePath;
		msBinaryRequestServicePath = sBinaryRequestServicePath;

		return true;
	}
	
	/**
	 * Reads without the lock. The head stays queued while it is processed, so this turns true only
	 * after the last agent is removed.
	 */
	public boolean IsEmpty() 
	{
		return marQueue.isEmpty();
	}	
	
	/**
	 * Plain concatenation with no separator: server "A" and path "/req" give "A/req". A path never
	 * set appears as the text "null".
	 */
	public void SetServerAddress(String sServerAddress)
	{	
		msRequestURL = sServerAddress + msRequestServicePath;
		msBinaryRequestURL = sServerAddress + msBinaryRequestServicePath;		
	}
	
	public void SetTimeout(int nConnectTimeout, int nReadTimeout)
	{
		mnConnectTimeout = nConnectTimeout;
		mnReadTimeout = nReadTimeout;
	}
	
	/**
	 * The handler is cleared first, so a running worker posts no more messages; the flag is set
	 * after the clear.
	 */
	public void Release()
	{
		mhMainMsgHandler = null;
		Handle_Queue ( QUEUE_CLEAR, null );
		
		mbReleased = true;
	}

	/**
	 * Returns false when an equal request is already queued, and true when the agent was appended
	 * and a worker is running.
	 */
	public boolean RequestDocs(CommunicationBaseDataAgent agent)
	{
		CommunicationBaseDataAgent agentRet = Handle_Queue ( QUEUE_APPEND, agent );

		// 같은 요청이 왔기 때문에 skip하였다.
		if ( agentRet != agent )
			return false;

		return true;
	}	
	
	/**
	 * Runs on the caller's thread and bypasses the queue, using the binary URL and the same
	 * timeouts.
	 */
	public byte[] RequestBinary(String sReqDoc)
	{
		return	HTTPUtil.RequestData(msBinaryRequestURL, sReqDoc, mnConnectTimeout, mnReadTimeout);
	}
	
	/**
	 * A null or empty type accepts any connected network. Otherwise the active network's type name
	 * is compared without regard to case, so "wifi" matches "WIFI".
	 */
	public static boolean IsConnected(Context ctx, String sType)
	{
		ConnectivityManager cm = (ConnectivityManager)ctx.getSystemService ( Context.CONNECTIVITY_SERVICE );
		if ( cm == null )
			return false;
		NetworkInfo	ni = cm.getActiveNetworkInfo();
		if ( ni == null )
			return false;
		if ( !ni.isAvailable() )
			return false;
		if ( !ni.isConnected() )
			return false;
		
		if ( sType == null )
			return true;
		if ( sType.isEmpty() )
			return true;
		
		if ( ni.getTypeName().equalsIgnoreCase(sType) )
			return true;
		
		return false;
	}
	
	/**
	 * Registers a one-shot receiver and then starts a scan. Results go to the handler as the
	 * message's obj, a Bundle keyed "0", "1" and so on in list order; a null or empty result list
	 * sends no message.
	 */
	public static void ScanAPList(Context ctx, final Handler handler, final int nMsgId)
	{
		BroadcastReceiver wifiReceiver = new BroadcastReceiver()
		{
			@Override
			public void onReceive(Context context, Intent intent) 
			{
				if ( !intent.getAction().equals( WifiManager.SCAN_RESULTS_AVAILABLE_ACTION ))
					return;

				// Unregistered on the first result, so one call yields at most one message.
				context.unregisterReceiver( this );
	
				WifiManager wm = (WifiManager)context.getSystemService ( Context.WIFI_SERVICE );	  
	 
				List<ScanResult> apList = wm.getScanResults();
				if ( null == apList )
					return;
				if ( apList.isEmpty() )
					return;
				
				int	nSeq = 0;
				Bundle	b = new Bundle();
				for ( ScanResult sr : apList )
				{
					b.putParcelable( String.valueOf(nSeq), sr );
					nSeq++;
				}
				
				Message	msg = handler.obtainMessage( nMsgId, b );
				handler.sendMessage ( msg );
			}
		};	
		
		IntentFilter filter = new IntentFilter( WifiManager.SCAN_RESULTS_AVAILABLE_ACTION );
		ctx.registerReceiver( wifiReceiver, filter );
		  
		WifiManager wm = (WifiManager)ctx.getSystemService ( Context.WIFI_SERVICE );
		// A scan that fails or is throttled may send no results, so the receiver goes at once.
		if ( !wm.startScan() )
			ctx.unregisterReceiver( wifiReceiver );
	}
	
	/**
	 * Builds a configuration from sType: "wep" and "wpa" (any case) pick those setups, and any
	 * other type builds an open network. The SSID and the WPA key are wrapped in double quotes,
	 * while the WEP key goes into slot 0 as given.
	 */
	public static boolean WifiConnect(Context ctx, String sType, String sId, String sPasswd)
	{
		WifiConfiguration wc = new WifiConfiguration();
		
		wc.SSID = "\"" + sId + "\"";
		wc.status = WifiConfiguration.Status.DISABLED;
		wc.priority = 40;
		if ( sType.equalsIgnoreCase("wep") )
		{
			wc.allowedKeyManagement.set ( WifiConfiguration.KeyMgmt.NONE );
			wc.allowedProtocols.set ( WifiConfiguration.Protocol.RSN );
			wc.allowedProtocols.set ( WifiConfiguration.Protocol.WPA );
			wc.allowedAuthAlgorithms.set ( WifiConfiguration.AuthAlgorithm.OPEN );
			wc.allowedAuthAlgorithms.set ( WifiConfiguration.AuthAlgorithm.SHARED );
			wc.allowedPairwiseCiphers.set ( WifiConfiguration.PairwiseCipher.CCMP );
			wc.allowedGroupCiphers.set ( WifiConfiguration.GroupCipher.WEP40 );
			wc.allowedGroupCiphers.set ( WifiConfiguration.GroupCipher.WEP104 );
			wc.wepKeys[0] = sPasswd;
			wc.wepTxKeyIndex = 0;
		}
		else if ( sType.equalsIgnoreCase("wpa") )
		{
			wc.allowedKeyManagement.set ( WifiConfiguration.KeyMgmt.WPA_PSK );
			wc.allowedProtocols.set ( WifiConfiguration.Protocol.RSN );
			wc.allowedAuthAlgorithms.set ( WifiConfiguration.AuthAlgorithm.OPEN );
			wc.allowedPairwiseCiphers.set ( WifiConfiguration.PairwiseCipher.CCMP );
			wc.allowedPairwiseCiphers.set ( WifiConfiguration.PairwiseCipher.TKIP );
			wc.allowedGroupCiphers.set ( WifiConfiguration.GroupCipher.CCMP );
			wc.allowedGroupCiphers.set ( WifiConfiguration.GroupCipher.TKIP );
			wc.preSharedKey = "\"" +sPasswd+ "\"";
		}
		else
		{
			wc.allowedKeyManagement.set ( WifiConfiguration.KeyMgmt.NONE );
			wc.allowedProtocols.set ( WifiConfiguration.Protocol.RSN );
			wc.allowedProtocols.set ( WifiConfiguration.Protocol.WPA );
			wc.allowedAuthAlgorithms.clear();
			wc.allowedPairwiseCiphers.set ( WifiConfiguration.PairwiseCipher.CCMP );
			wc.allowedGroupCiphers.set ( WifiConfiguration.GroupCipher.WEP40 );
			wc.allowedGroupCiphers.set ( WifiConfiguration.GroupCipher.WEP104 );
			wc.allowedGroupCiphers.set ( WifiConfiguration.GroupCipher.CCMP );
			wc.allowedGroupCiphers.set ( WifiConfiguration.GroupCipher.TKIP );
		}
		
		WifiManager wm = (WifiManager)ctx.getSystemService ( Context.WIFI_SERVICE );
		// A result of -1 means the network could not be added; otherwise enableNetwork is called
		// with true, which also disables the other configured networks.
		int nId = wm.addNetwork( wc );
		if ( -1 == nId )
			return false;

		return	wm.enableNetwork(nId, true);
	}
}
