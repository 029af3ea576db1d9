/*
 * Base for objects persisted through a StorageObject. Subclasses supply length, Serialize and
 * Deserialize and share these ByteBuffer helpers. Dates are 8-byte millisecond longs, and strings
 * are a 4-byte length plus bytes in the platform default charset.
 */
package torbetro.securenotes.data;

import java.nio.ByteBuffer;
import java.util.Date;

public abstract class DataObject 
{
	public StorageObject storageObject;
	
	abstract int GetLength() throws DataException;
	
	abstract public void Serialize() throws DataException;
	
	abstract public void Deserialize() throws DataException;
	
	byte[] GetCryptData(ByteBuffer buf)
	{
		// Same size as the block AesCryptData.EncryptKeyIv produces, whose ciphertext keeps its
		// length because no padding is used.
		byte[] cryptData = new byte[SnData.AES_IV_SIZE + SnData.AES_IV_SIZE + SnData.CRYPT_KEY_SIZE + SnData.HASH_SIZE];
        buf.get(cryptData);
		return cryptData;
	}
	
	void putDate(ByteBuffer buf, Date date)
	{
		buf.putLong(date.getTime());
	}

	Date getDate(ByteBuffer buf)
	{
		return new Date(buf.getLong());
	}
	
	void putString(ByteBuffer buf, String str) throws DataException
	{
		byte[] tmp = str.getBytes();
		buf.putInt(tmp.length);
		buf.put(tmp);
	}
	
	void putString(ByteBuffer buf, String str, long maxLen) throws DataException
	{
		// The limit applies to encoded bytes, not characters, so a multi-byte charset reaches it
		// sooner. Exceeding it is reported as STATUS_TITLE_TOO_LONG.
		if(str.getBytes().length > maxLen)
			throw new DataException(DataException.Status.STATUS_TITLE_TOO_LONG);
		byte[] tmp = str.getBytes();
		buf.putInt(tmp.length);
		buf.put(tmp);
	}
	
	String getString(ByteBuffer buf) throws DataException
	{
		int length = buf.getInt();
		// A negative or oversized length becomes a deserializing error rather than a buffer
		// exception.
		if(length < 0)
			throw new DataException(DataException.Status.STATUS_ERROR_DESERIALIZING_DATA);
		if(length > buf.remaining())
			throw new DataException(DataException.Status.STATUS_ERROR_DESERIALIZING_DATA);
		byte[] tmp = new byte[length];
		buf.get(tmp);
		return new String(tmp);
	}
	
	String getString(ByteBuffer buf, long maxLen) throws DataException
	{
		int length = buf.getInt();
		if(length < 0)
			throw new DataException(DataException.Status.STATUS_ERROR_DESERIALIZING_DATA);
		if(length > buf.remaining())
			throw new DataException(DataException.Status.STATUS_ERROR_DESERIALIZING_DATA);
		// Checked after the remaining-bytes test, so either failure gives the same status.
		if(length > maxLen)
			throw new DataException(DataException.Status.STATUS_ERROR_DESERIALIZING_DATA);
		byte[] tmp = new byte[length];
		buf.get(tmp); 
		return new String(tmp);
	}
}
