/*
 * Carries out one request/response exchange with the alarm server over a TCP socket held in
 * mSocket. Initialize sets the timeouts, and Connect parses a "tcp:host:port" address, opens the
 * socket and writes a greeting. MakeRequestMsg wraps Base64-encoded content in an XML envelope.
 * SendRequest compresses and writes it, then reads a status code and the compressed reply.
 * ParseResponseMsg pulls the header fields and decodes the body. Disconnect closes the socket, and
 * DAClient calls these methods in this order for each poll.
 */
package com.elrevio.deliveryalarm;

import android.content.ContentValues;
import android.util.Base64;

import com.elrevio.deliveryalarm.util.CompressUtil;
import com.elrevio.deliveryalarm.util.SockUtil;
import com.elrevio.deliveryalarm.util.XMLUtil;

import java.io.IOException;
import java.io.StringReader;
import java.net.Socket;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.Locale;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlPullParserFactory;

public class MsgRequestor
{	
	/**
	 * Server error code that DAClient answers by polling again after 200 ms.
	 */
	public static final int ERR_SVR_WHILE_DATAUPDATE = 142;
	
	public static final int ERR_SUCCESS			= 0;	// 성공
	public static final int ERR_FAIL			= -1;  	// 실패
	public static final int ERR_FAIL_CONNECT	= -2;	// 접속실패
	public static final int ERR_FAIL_SEND		= -4;  	// 전송실패
	public static final int ERR_FAIL_RECV		= -5;  	// 수신실패
	public static final int ERR_COMPRESS		= -11;
	
	public static final int ERR_UNKNOWN_COMMTYPE = -13;  	// Not support commtype
	
	public static final int ERR_IN_PROCESSMSG = -15;  	// 메시지처리 실패
	
	public static final int ERR_FAIL_XML_PARSE 	= -128; // xml data parse fail
	
	/**
	 * Filled by ParseResponseMsg. nErrorCode must be present in the reply, while the other two
	 * fields may keep their defaults.
	 */
	public static class ResponseHeader
	{
		int nErrorCode = 0;
		String sModuleName = null;
		boolean bHasRemainData = false;		
	}
		
	/**
	 * Set by Connect and cleared by a failed Connect or by Disconnect. SendRequest writes to it,
	 * so Connect must succeed first.
	 */
	private Socket mSocket = null;

	private int mnConnectTimeout 	= 0;
	private int mnRecvTimeout 		= 0;	
	
	/**
	 * The timeouts are passed on to SockUtil, so this must run before Connect.
	 */
	public void Initialize( int nConnectTimeout, int nRecvTimeout )
	{
		mnConnectTimeout 	= nConnectTimeout;
		mnRecvTimeout 		= nRecvTimeout;
	}

	public int Connect( String sURL, StringBuilder sErrMsg )
	{	    	
    	int nCommPos = sURL.indexOf(":");
    	if ( -1 == nCommPos )
    		return ERR_UNKNOWN_COMMTYPE;
    	     	
    	String sCommType = sURL.substring( 0, nCommPos ); 
    	if ( !sCommType.equals( "tcp") )
    		return ERR_UNKNOWN_COMMTYPE;
       	
    	///////////////////////////////////////////////////////////////////////
    	
    	// Without a second colon there is no port.
    	int nPortPos = sURL.lastIndexOf(":"); 
    	if ( nPortPos == nCommPos )
    		return ERR_UNKNOWN_COMMTYPE;
    	 
    	String sHost = sURL.substring( nCommPos+1, nPortPos );  
    	String sPort = sURL.substring( nPortPos+1 );
    	
    	int nRet = 0;
    	
    	try
    	{
    		int nPort = Integer.parseInt(sPort);
    		
    		// A null socket maps to ERR_FAIL_CONNECT. On success the literal "hi" is written
    		// before any request.
    		mSocket = SockUtil.PrepareCommunication(sHost, nPort, mnConnectTimeout, sErrMsg);
    		if ( mSocket != null )
    		{
    			boolean bRet = SockUtil.WriteDataToSock_DataOnly(mSocket, "hi", sErrMsg);
    			if ( !bRet )
    				nRet = MsgRequestor.ERR_FAIL_SEND;
    		}
    		else
    			nRet = MsgRequestor.ERR_FAIL_CONNECT;   		
    		
    	} 
    	catch ( NumberFormatException e )
    	{
			e.printStackTrace();
			sErrMsg.append( e.getMessage() );
			nRet = MsgRequestor.ERR_FAIL_CONNECT;
		}
    	
    	// On any failure the socket is closed and cleared, so callers do not need Disconnect after
    	// a failed Connect.
    	if ( nRet != 0 && mSocket != null )
    	{
    		if ( mSocket.isConnected() )
    		{
    			try
    			{
					mSocket.close();
				} 
    			catch ( IOException e )
				{
					e.printStackTrace();
				}
    		}
    		
    		mSocket = null;
    	}

	    return nRet;
	}
	
	public void Disconnect()
	{
	    if ( mSocket != null ) 
	    {
            // The socket is closed by the try even when a shutdown step throws.
            try ( Socket sock = mSocket )
            {
                mSocket.shutdownInput();
                mSocket.shutdownOutput();
            } 
            catch (IOException e) 
            {
            	e.printStackTrace();
            }
	    }
	    
	    mSocket = null;
	}
	
    /**
     * MakeRequestMsg fills these as <T0><T1 A0='1000' A1='module' A2='method'/><T2>, then the
     * Base64 body, then </T2></T0>.
     */
    private static String REQ_TEMPLATE_HEAD = "<" + DAClient.TAG_Root + ">" +
    						 				  "<" + DAClient.TAG_RequestHeader + " " + DAClient.ATT_MaxMsgSize + "='%s' " + 
    						 				  		  								 DAClient.ATT_ModuleName + "='%s' " + 
    						 				  		  								 DAClient.ATT_MethodName + "='%s'/>" +
    						 				  "<" + DAClient.TAG_RequestBody + ">";

    
    private static String REQ_TEMPLATE_TAIL = "</" + DAClient.TAG_RequestBody + ">" +
    						 				  "</" + DAClient.TAG_Root + ">";  
    
    
	public int MakeRequestMsg( String sServerModuleName, String sMethodName, String sContent, StringBuilder sReqMsg, StringBuilder sErrMsg )
	{		
		int nRet = ERR_FAIL;
		
		try
		{
			// Base64.DEFAULT breaks long output into lines, so the body text can contain newlines.
			String sEncoding = Base64.encodeToString(sContent.getBytes("utf-8"), Base64.DEFAULT);
	
			// The module and method names are inserted without escaping, so they must contain no
			// quotes or angle brackets.
			sReqMsg.append( String.format(Locale.KOREA, REQ_TEMPLATE_HEAD, "1000" , sServerModuleName,  sMethodName) );
			sReqMsg.append( sEncoding );
			sReqMsg.append( REQ_TEMPLATE_TAIL );
			
			nRet = ERR_SUCCESS;
		}
		catch ( Exception e )
		{
			e.printStackTrace();
		}

		return nRet;
	}
	
	public int SendRequest( String sReqMsg, StringBuilder sResponseMsg, StringBuilder sErrMsg )
	{
		// The reply is read in three steps: 4 bytes, then a 2-byte status, then the compressed
		// body.
		byte[] btCompress = CompressUtil.Compress( sReqMsg );
		if ( btCompress == null )
			return ERR_COMPRESS;

		if ( !SockUtil.WriteDataToSock( mSocket, btCompress, sErrMsg ) )
			return MsgRequestor.ERR_FAIL_SEND;  //전송실패
		
		//-------------------------------------------------------------------
		
		ContentValues readValue = new ContentValues();
		if ( !SockUtil.ReadDataFromSock_DataOnly(mSocket, mnRecvTimeout, 4, readValue, sErrMsg) )
			return MsgRequestor.ERR_FAIL_RECV;   // 수신버퍼가 비어서 안됨.
		
		if ( !SockUtil.ReadDataFromSock_DataOnly(mSocket, mnRecvTimeout, 2, readValue, sErrMsg) )
			return MsgRequestor.ERR_FAIL_RECV;   // 수신버퍼가 비어서 안됨.
		
		// getShort reads the first two bytes as a big-endian signed value; for example, 0x00 0x8E
		// gives 142.
		ByteBuffer buff = ByteBuffer.allocate(4);
		buff.order(ByteOrder.BIG_ENDIAN);			
		buff.put( readValue.getAsByteArray(SockUtil.KEY_VALUE) );
		buff.flip();
		
		int nError = buff.getShort();
		// A nonzero status becomes the method's return value, so a server code can reach DAClient
		// from here as well as from the response header.
		if ( nError != LibGlobal.ERR_SUCCESS )
		{
			sErrMsg.append( "recv server errorcode:" + nError );
			return nError;			
		}

		//////////////////////////////////////////////////////////////
		
		if ( !SockUtil.ReadDataFromSock(mSocket, mnRecvTimeout, readValue, sErrMsg) )
			return MsgRequestor.ERR_FAIL_RECV;   // 수신버퍼가 비어서 안됨.

		String sDecompress = CompressUtil.Decompress( readValue.getAsByteArray(SockUtil.KEY_VALUE) );		
		sResponseMsg.append( sDecompress );

		return ERR_SUCCESS;
	}
	
	/**
	 * Returns ERR_FAIL_XML_PARSE when the header or its error code is missing, and ERR_FAIL on a
	 * null message or a parser exception.
	 */
	public int ParseResponseMsg( String sResponseMsg, ResponseHeader resHeader, StringBuilder sResponseBody, StringBuilder sErrMsg )
	{		
		if ( sResponseMsg == null )
			return ERR_FAIL;  // 인자체크바람
		
		int nRet = ERR_FAIL;  			
		
		XmlPullParserFactory factory = null;
        XmlPullParser parser = null;

		StringReader strReader = null;

		try
		{			
			factory = XmlPullParserFactory.newInstance();
		    factory.setNamespaceAware( true );		      
		    parser = factory.newPullParser();

			strReader = new StringReader(sResponseMsg);
			parser.setInput( strReader );				
			
			/////////////////////////////////////////////////////////////////////////////////
			
			if ( !XMLUtil.GotoTag(parser, DAClient.TAG_ResponseHeader, DAClient.TAG_ResponseBody, DAClient.TAG_ResponseBody) )
			{
				sErrMsg.append("find ResponseHeader fail");
				return ERR_FAIL_XML_PARSE;
			}
								
			ContentValues attrValues = new ContentValues();
            boolean bReadAttrs = XMLUtil.GetAttributes( parser, 	new String[] {DAClient.ATT_ModuleName, DAClient.ATT_ErrorCode, DAClient.ATT_HasRemainData }, 
            											attrValues, false );	
            
            if ( !bReadAttrs)
            {
            	sErrMsg.append("Response header attribute read fail.");
            	return ERR_FAIL_XML_PARSE;
            }
            
            resHeader.sModuleName = attrValues.getAsString(DAClient.ATT_ModuleName);
            Integer nErrorCode = attrValues.getAsInteger(DAClient.ATT_ErrorCode);
            // getAsInteger yields null when the value is absent or not numeric, and that counts as
            // a parse failure.
            if ( nErrorCode == null )
            {
            	sErrMsg.append("Response header error code read fail.");
            	return ERR_FAIL_XML_PARSE;
            }
            resHeader.nErrorCode   = nErrorCode;
            
            // The remain-data flag is optional and stays false when the attribute is absent.
            if(attrValues.containsKey(DAClient.ATT_HasRemainData))
            	resHeader.bHasRemainData = attrValues.getAsBoolean(DAClient.ATT_HasRemainData);
            
            ///////////////////////////////////////////////////////////////////////////////////////////////////
            
            if ( XMLUtil.GotoTag (parser, DAClient.TAG_ResponseBody, DAClient.TAG_ResponseBody, DAClient.TAG_Root ) )
            {
            	String sResponse = XMLUtil.GetTextNodeData( parser );
	        
	            byte[] btDecoding_bytes = Base64.decode( sResponse, Base64.DEFAULT );
	            // new String decodes the bytes with the platform default charset.
	            sResponseBody.append( new String(btDecoding_bytes) ); 
            }
            
            nRet = ERR_SUCCESS;
            
		} 
		catch ( XmlPullParserException e )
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
		   
        return nRet;
	}
	
}
