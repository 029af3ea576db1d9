/*
 * Holds the fixed-size file header: a magic value, a format version, a password-wrapped key block
 * in crypt, and a hash over those fields. A new header derives its wrapping key from a password
 * and encrypts the block at once. A header loaded from a StorageObject is parsed by Deserialize,
 * checked by Validate, and stays wrapped until Decrypt succeeds. The password key and IV are kept
 * between calls so ChangePassword can check the old password.
 */
package torbetro.securenotes.data;

import java.nio.ByteBuffer;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Arrays;

public class Header extends DataObject
{
	public byte[] magic;
	public int version;
	
	public AesCryptData crypt;
	
	public byte[] headerHash;
	
	private byte[] headerCryptKey;
	private byte[] headerCryptIv;	
	
	/**
	 * Takes SHA-256 of one zero byte and keeps its first AES_IV_SIZE bytes, so every header
	 * computes the same value and Validate can recompute it to recognise the file.
	 */
	private byte[] CalculateMagicNumber() throws DataException
	{
		byte[] base = new byte[1];
		byte[] tmp = new byte[SnData.AES_IV_SIZE];
		Arrays.fill(base, (byte)0);
		
		try {
			MessageDigest md;
			md = MessageDigest.getInstance("SHA-256");
			md.reset();
			md.update(base);
			byte[] hash = md.digest();
			System.arraycopy(hash, 0, tmp, 0, tmp.length);		
		}
		catch (NoSuchAlgorithmException e) {
	    	throw new DataException(DataException.Status.STATUS_NO_SUCH_ALGORITHM_ERROR);
	    }
		
		return tmp;
	}
	
	/**
	 * The key is SHA-256 of the password's bytes in the platform default charset; the IV is the
	 * magic array itself, not a copy.
	 */
	private void SetPassword(String password) throws DataException
	{
	    try {
	    	MessageDigest md = MessageDigest.getInstance("SHA-256");
	    	md.reset();
			headerCryptKey = md.digest(password.getBytes());
									
			headerCryptIv = magic;
	    } catch (NoSuchAlgorithmException e) {
	    	throw new DataException(DataException.Status.STATUS_NO_SUCH_ALGORITHM_ERROR);
	    }
	}

	public Header(String password, StorageObject so) throws DataException
	{
		magic = CalculateMagicNumber();
		
		SetPassword(password);
		        
		version = SnData.CURRENT_VERSION;
		
		crypt = new AesCryptData();
		crypt.EncryptKeyIv(headerCryptKey, headerCryptIv);
		
		storageObject = so;
	}
	
	public Header(StorageObject so) throws DataException
	{
		crypt = new AesCryptData();
		
		storageObject = so;
		
		Deserialize();
		Validate();
	}
	
	public void Deserialize() throws DataException
	{
		ByteBuffer buf = ByteBuffer.wrap(storageObject.data);		
		
		magic = new byte[SnData.MAGIC_SIZE];
		buf.get(magic);
		version = buf.getInt();		
				
		// The wrapped block has a fixed size (two IV lengths, a key length and a hash length), so
		// no length prefix is stored before it.
		crypt.data = new byte[SnData.AES_IV_SIZE + SnData.AES_IV_SIZE + SnData.CRYPT_KEY_SIZE + SnData.HASH_SIZE];		
		buf.get(crypt.data);
		
		headerHash = new byte[SnData.HASH_SIZE];
		buf.get(headerHash);								
	}
	
	private void Validate() throws DataException
	{
		ByteBuffer buf = ByteBuffer.allocate(SnData.HEADER_SIZE);
				
		if (!Arrays.equals(magic, CalculateMagicNumber()))
			throw new DataException(DataException.Status.STATUS_FILE_CONTENT_ERROR);
		
		buf.put(magic);
		buf.putInt(version);
		
		buf.put(crypt.data);
		
		// The hash covers magic, version and the wrapped block, rebuilt here in Serialize's order,
		// so any changed byte in them makes it differ from the stored one.
		byte[] hash = SnData.CalculateHash(buf.array(), 0, buf.position()); 
		if (!Arrays.equals(hash, headerHash))
			throw new DataException(DataException.Status.STATUS_FILE_CONTENT_ERROR);
	}
	
	public void Serialize() throws DataException
	{
		ByteBuffer buf = ByteBuffer.allocate(SnData.HEADER_SIZE);	
		
		// buf.array() is the buffer's backing array, so the puts below land directly in
		// storageObject.data.
		storageObject.data = buf.array();
		
		buf.put(magic);
		buf.putInt(version);
		
		buf.put(crypt.data);
		
		headerHash = SnData.CalculateHash(buf.array(), 0, buf.position());
		buf.put(headerHash);		
	}
	
	int GetLength()
	{
		return SnData.HEADER_SIZE;
	}
	
	public void Decrypt(String password) throws DataException
	{
		SetPassword(password);
		try {
			crypt.DecryptKeyIv(headerCryptKey, headerCryptIv);
		} catch (DataException e) {
			// A refused password is not kept, so ChangePassword does not take it as the current one.
			headerCryptKey = null;
			throw e;
		}
	}
	
	public void ChangePassword(String oldPass, String newPass) throws DataException
	{
	    try {
	    	// After loading or after a refused Decrypt the key is null, so the old password is
	    	// checked by unwrapping; otherwise its SHA-256 is compared with the kept key.
	    	if (headerCryptKey == null || headerCryptIv == null) {
	    		Decrypt(oldPass);
	    	} else {
	    	    MessageDigest md = MessageDigest.getInstance("SHA-256");
	    	    md.reset();
	    	    if (!Arrays.equals(headerCryptKey, md.digest(oldPass.getBytes()))) 
	    	    	throw new DataException(DataException.Status.STATUS_INCORRECT_PASSWORD);						
	    	}			
			SetPassword(newPass);									
			// Only crypt.data is rewrapped here; storageObject.data keeps the old bytes until
			// Serialize runs.
			crypt.EncryptKeyIv(headerCryptKey, headerCryptIv);
	    } catch (NoSuchAlgorithmException e) {
	    	throw new DataException(DataException.Status.STATUS_NO_SUCH_ALGORITHM_ERROR);
	    }
	}		
}
