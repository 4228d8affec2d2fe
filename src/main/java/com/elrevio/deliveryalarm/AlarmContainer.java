/*
 * Keeps received alarms keyed by sequence number, so an alarm that arrives again before it expires
 * is not delivered twice. Append parses the attribute strings into an entry marked new.
 * ProcessAlarm hands every new entry to DAClient's callback, clears its new mark, and then drops
 * entries held for more than a minute. Initialize must run first, and after Release both methods
 * return false.
 */
package com.elrevio.deliveryalarm;

import android.util.SparseArray;

import java.util.ArrayList;

public class AlarmContainer
{
	/**
	 * One received alarm. The ints are parsed from attribute strings; when an attribute is null or
	 * empty they keep 0, or 1 for nSelfAssign.
	 */
	private class AlarmInfo 
	{
		int nSeq				= 0;
		int nAlarmType		= 0;
		int nOrderId			= 0;
		int nDeliveryState	= 0;
		int nSelfAssign		= 1;
		
		String sServerTime		= null;
		String sLaunchingTime	= null;
		
		/**
		 * True from Append until ProcessAlarm has offered the alarm to the callback once.
		 */
		boolean bIsNew = false;
		
		/**
		 * Wall-clock time of Append in ms. It starts the 60000 ms retention window that
		 * ProcessAlarm checks.
		 */
		long lReceive = 0;
	}
	
	/**
	 * Keyed by nSeq. It is null before Initialize and after Release.
	 */
	private SparseArray<AlarmInfo> mMapAlarmInfo = null;
	
	public int Initialize()
	{	
		mMapAlarmInfo = new SparseArray<AlarmInfo>();

		return MsgRequestor.ERR_SUCCESS;
	}
	
	public void Release()
	{
		// After this, Initialize must run again before the container is reused.
		mMapAlarmInfo.clear();
		mMapAlarmInfo = null;
	}

	public boolean Append(	String sSeq, String sAlarmType, String sOrderId, String sDeliveryState,
							String sSelfAssign, String sServerTime, String sLaunchingTime )
	{	
		if ( mMapAlarmInfo == null )
			return false;

		int nSeq = Integer.parseInt(sSeq);
		
		// A sequence number already held is ignored and still reported as success, so a repeat
		// within the retention window is not delivered again.
		AlarmInfo info = mMapAlarmInfo.get(nSeq);
		if ( info != null )
			return true;
		
		info = new AlarmInfo();
		
		info.nSeq			= nSeq;
		info.nAlarmType	= Integer.parseInt(sAlarmType);
		
		if ( sOrderId != null && !sOrderId.isEmpty() )
			info.nOrderId = Integer.parseInt(sOrderId);
		
		if ( sDeliveryState != null && !sDeliveryState.isEmpty() )
			info.nDeliveryState = Integer.parseInt(sDeliveryState);		
		
		if ( sSelfAssign != null && !sSelfAssign.isEmpty() )
			info.nSelfAssign = Integer.parseInt(sSelfAssign);

		info.sServerTime 		= sServerTime;
		info.sLaunchingTime	= sLaunchingTime;
		
		info.bIsNew		= true;
		info.lReceive		= System.currentTimeMillis();
		
		mMapAlarmInfo.put(nSeq, info);
		
		return true;
	}
	
	public boolean ProcessAlarm()
	{
		if ( mMapAlarmInfo == null )
			return false;
		
		AlarmInfo info = null;
		
		ArrayList<AlarmInfo> arNew = new ArrayList<AlarmInfo>();
		// New entries are gathered first so the total count is known before the first callback.
		for ( int i = 0; i < mMapAlarmInfo.size(); ++i )
		{
			info = mMapAlarmInfo.valueAt(i);
			if ( info.bIsNew )
				arNew.add(info);
		}
		
		int nTotalCnt = arNew.size();
		for ( int i = 0; i < arNew.size(); ++i )
		{
			info = arNew.get(i);
			
			// With three new alarms the callback gets (3,1), (3,2) and (3,3). The flag below is
			// cleared even when no callback is registered, so those alarms are never offered
			// again.
			if ( DAClient.mCallerInterface != null )
				DAClient.mCallerInterface.AlarmReceived(	nTotalCnt, i+1, info.nSeq, info.nAlarmType, 
															info.nOrderId, info.nDeliveryState, info.nSelfAssign, 
															info.sServerTime, info.sLaunchingTime );
			
			info.bIsNew = false;
		}
		
		arNew.clear();
		
		// Keys are collected here and removed afterwards, because removing during the index loop
		// would shift later entries.
		ArrayList<Integer> arRemove = new ArrayList<Integer>();
		long lMinute = 1000 * 60;
		
		long lCurrenttime = System.currentTimeMillis();
		for ( int i = 0; i < mMapAlarmInfo.size(); ++i )
		{
			info = mMapAlarmInfo.valueAt(i);

			// The comparison is strict, so an entry exactly 60000 ms old survives one more round.
			if ( (lCurrenttime - info.lReceive) > lMinute )
				arRemove.add( info.nSeq );
		}
		
		for ( Integer nKey : arRemove )
			mMapAlarmInfo.remove(nKey);

		return true;		
	}

}
