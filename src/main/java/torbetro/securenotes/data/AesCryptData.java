/*
 * Holds an AES-CBC key and IV and wraps them for storage. EncryptKeyIv packs a block from
 * SnData.GenerateRand, the IV, the key and a hash of those three into one buffer, then encrypts it
 * without padding under a caller-supplied key and IV. DecryptKeyIv reverses this and checks the
 * hash. EncryptData and DecryptData then use key and iv for payloads. The no-argument constructor
 * generates a fresh key and IV. The byte[] constructor only stores a wrapped blob, which
 * DecryptKeyIv must unwrap before key and iv are usable.
 */
package torbetro.securenotes.data;

import java.nio.ByteBuffer;
import java.util.Arrays;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

public class AesCryptData
{
	public byte [] hash;
	public byte [] rand;
	public byte [] key;
	public byte [] iv;
	public byte [] data;
	
	public AesCryptData()
	{
		key = SnData.GenerateRand(SnData.CRYPT_KEY_SIZE);
		iv = SnData.GenerateRand(SnData.AES_IV_SIZE);
	}
	
	public AesCryptData(byte [] data)
	{
		this.data = data;
	}
	
	/**
	 * Uses a throwaway key and IV of the right sizes, because getOutputSize depends only on mode,
	 * padding and input length. With padding, 20 bytes gives 32, and 32 gives 48 because a full
	 * pad block is added.
	 */
	public int GetEncryptedLength(int length, boolean padding) throws DataException
	{
		SecretKeySpec aesKey = new SecretKeySpec(new byte[SnData.CRYPT_KEY_SIZE], "AES");
        IvParameterSpec ips = new IvParameterSpec(new byte[SnData.AES_IV_SIZE]);
    
        try 
        {
            Cipher cipher;
            if(padding)
            	cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
            else
            	cipher = Cipher.getInstance("AES/CBC/NoPadding");
            
            cipher.init(Cipher.ENCRYPT_MODE, aesKey, ips);
            return cipher.getOutputSize(length);
        } 
        catch (Exception e)
        {
        	// Any failure, including an unavailable transformation, becomes an encryption error,
        	// and the caught exception is not kept as the cause.
        	throw new DataException(DataException.Status.STATUS_ENCRYPTION_ERROR);
        }
	}
	
    /**
     * The padding flag must match the one used to encrypt. Without padding, input not a multiple
     * of the 16-byte AES block makes doFinal throw, which ends as STATUS_ENCRYPTION_ERROR.
     */
    private byte[] Decrypt(byte[] data, byte[] key, byte[] iv, boolean padding) throws DataException
    {
        SecretKeySpec aesKey = new SecretKeySpec(key, "AES");
        IvParameterSpec ips = new IvParameterSpec(iv);
    
        try 
        {
            Cipher cipher;
            if(padding)
            	cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
            else
            	cipher = Cipher.getInstance("AES/CBC/NoPadding");
            
            cipher.init(Cipher.DECRYPT_MODE, aesKey, ips);
            return cipher.doFinal(data);
        } 
        catch (Exception e)
        {
        	throw new DataException(DataException.Status.STATUS_ENCRYPTION_ERROR);
        }
    }

    /**
     * A key of an invalid AES length, or unpadded input that is not block-aligned, also ends as
     * STATUS_ENCRYPTION_ERROR.
     */
    private byte[] Encrypt(byte[] data, byte[] key, byte[] iv, boolean padding) throws DataException
    {
        SecretKeySpec aesKey = new SecretKeySpec(key, "AES");
        IvParameterSpec ips = new IvParameterSpec(iv);
    
        try 
        {
            Cipher cipher;
            if(padding)
            	cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
            else
            	cipher = Cipher.getInstance("AES/CBC/NoPadding");
            
            cipher.init(Cipher.ENCRYPT_MODE, aesKey, ips);
            return cipher.doFinal(data);
        } 
        catch (Exception e)
        {
        	throw new DataException(DataException.Status.STATUS_ENCRYPTION_ERROR);
        }
    }
	
	public byte[] EncryptKeyIv(byte[] cryptKey, byte[] cryptIv)throws DataException
	{
		// Layout is rand, iv, key, hash, and GetCryptData in DataObject reads back this same total
		// size.
		ByteBuffer buf = ByteBuffer.allocate(SnData.AES_IV_SIZE + SnData.AES_IV_SIZE + SnData.CRYPT_KEY_SIZE + SnData.HASH_SIZE);
		rand = SnData.GenerateRand(SnData.AES_IV_SIZE);
	    buf.put(rand);
	    buf.put(iv);
		buf.put(key);
		// The hash covers only the bytes written so far (rand, iv, key), not the still-empty hash
		// slot.
		hash = SnData.CalculateHash(buf.array(), 0, buf.position());
		buf.put(hash);
		// Encrypted with NoPadding, so the ciphertext has the buffer's length. It is also kept in
		// data for later serialization.
		data = Encrypt(buf.array(), cryptKey, cryptIv, false);
		return data;
	}
	
	public void DecryptKeyIv(byte[] cryptKey, byte[] cryptIv) throws DataException
	{
		// Needs data set beforehand, for example by the byte[] constructor.
		byte[] tmp = Decrypt(data, cryptKey, cryptIv, false);
		ByteBuffer buf = ByteBuffer.wrap(tmp);
	    rand = new byte[SnData.AES_IV_SIZE];
	    buf.get(rand);
	    iv = new byte[SnData.AES_IV_SIZE];
	    buf.get(iv);
	    key = new byte[SnData.CRYPT_KEY_SIZE];
	    buf.get(key);
	    // Recomputed over rand, iv and key, the same span that EncryptKeyIv hashed, before the
	    // stored hash is read.
	    byte[] hashTmp = SnData.CalculateHash(buf.array(), 0, buf.position());
	    hash = new byte[SnData.HASH_SIZE];
	    buf.get(hash);
	    // A wrong unwrapping key or IV, or corrupted data, shows up here as STATUS_HASH_ERROR. By
	    // then rand, iv and key have already been overwritten.
	    if(Arrays.equals(hashTmp, hash) == false)
	    	throw new DataException(DataException.Status.STATUS_HASH_ERROR);
	}
	
	public byte[] EncryptData(byte[] plainData, boolean padding) throws DataException
	{
		return Encrypt(plainData, key, iv, padding);
	}
	
	public byte[] DecryptData(byte[] encryptedData, boolean padding) throws DataException
	{
		return Decrypt(encryptedData, key, iv, padding);
	}
}
