/*
 * Abstract Parcelable base holding an int handle and a list of names, where a nonzero handle means
 * initialized. Subclasses supply Initialize and Release. The parcel carries the handle and then
 * the names, and unparcelling marks the copy as a clone.
 */
package com.elrevio.deliveryalarm.util;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;

abstract class WrapperBase implements Parcelable
{
	public final static int	ERR_SUCCESS							= 0;

	public final static int	ERR_FILE_NOTFOUND					= -20;
	public final static int	ERR_NOT_ENOUGH_BUFFER				= -57;
	public final static int	ERR_FILE_EMPTY						= -58;
	public final static int	ERR_ADAPTER_DATA_NOTFOUND			= -3002;

	protected int			m_ipObject							= 0;
	/**
	 * Set only by readFromParcel.
	 */
	protected boolean		m_bClone							= false;
	protected ArrayList<String> m_arlName					 	= null;

	public abstract boolean Initialize(int nSecLevel, int nConnectTimeout, int nRecvTimeout, int nMaxMsgKByte, int nLogLevel);

	public abstract void Release();

	public boolean IsInitialized()
	{
		if (m_ipObject != 0)
			return true;

		return false;
	}

	public ArrayList<String> getNames()
	{
		return m_arlName;
	}

	public WrapperBase()
	{
		m_ipObject = 0;
		m_bClone = false;
		m_arlName = new ArrayList<String>();
	}

	@Override
	public int describeContents()
	{
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags)
	{
		dest.writeInt(m_ipObject);
		dest.writeStringList(m_arlName);
	}

	/**
	 * Must read in the same order writeToParcel writes, and it fills the list the constructor
	 * created.
	 */
	protected void readFromParcel(Parcel src)
	{
		m_ipObject = src.readInt();
		src.readStringList(m_arlName);

		m_bClone = true;
	}
}
