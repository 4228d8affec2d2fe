package com.elrevio.deliveryalarm.example;

import com.elrevio.deliveryalarm.DAClient;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The library's example: an app that polls for its rider's delivery alarms. It runs under
 * Robolectric, the Android host here, against the stand-in alarm server (see README).
 */
@RunWith(RobolectricTestRunner.class)
public class AlarmExample implements DAClient.CallerInterface
{
	public String GetServerAddress()	{ return "tcp:127.0.0.1:" + System.getProperty("alarm.port", "9100"); }
	public int GetConnectTimeout()		{ return 5; }	// seconds
	public int GetRecvTimeout()			{ return 5; }	// seconds
	public String GetAppId()			{ return "7"; }
	public String GetLoginId()			{ return "rider01"; }

	// called on the polling thread, once for each new alarm
	public void AlarmReceived( int nTotalCnt, int nIndex, int nSeq, int nAlarmType, int nOrderId, int nDeliveryState, int nSelfAssign, String sServerTime, String sLaunchingTime )
	{
		System.out.println( "alarm " + nIndex + "/" + nTotalCnt + ": seq " + nSeq + ", type " + nAlarmType + ", order " + nOrderId
							+ ", delivery state " + nDeliveryState + ", self assign " + nSelfAssign
							+ ", server time " + sServerTime + ", launching time " + sLaunchingTime );
	}

	@Test
	public void run() throws InterruptedException
	{
		DAClient.Initialize( this );
		if ( !DAClient.Start() )
			throw new IllegalStateException( "Start refused" );

		// a few polling rounds
		Thread.sleep( 5000 );

		DAClient.Stop();
		DAClient.Release();
	}
}
