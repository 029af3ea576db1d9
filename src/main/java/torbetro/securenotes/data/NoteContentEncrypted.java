/*
 * A note whose metadata is stored in the clear while its attachments are encrypted under the
 * note's own key block in crypt. Notes built in memory start valid. A note read from a
 * StorageObject starts invalid, so its constructor's Deserialize stops after the metadata. Only a
 * later Deserialize, after Decrypt has unwrapped the key block with the given key and IV, parses
 * the attachments. Serialize writes fields in the order Deserialize reads them, sizing the buffer
 * with GetLength and encrypting the attachment block through SerializeAttachments.
 */
package torbetro.securenotes.data;

import java.nio.ByteBuffer;
import java.util.Arrays;

public class NoteContentEncrypted extends Note 
{
	/**
	 * False while the key block is still wrapped; it guards Serialize, Encrypt, attachment parsing
	 * and the base class's attachment accessors.
	 */
	boolean isValid;
	
	public NoteContentEncrypted()
	{
		super();
		
		isValid = true;
		crypt = new AesCryptData();
		type = NoteEncryptionType.NOTE_ENCRYPTION_CONTENT;
	}
	
	public NoteContentEncrypted(Note copy)
	{
		super(copy);		
		
		isValid = true;
		crypt = new AesCryptData();		
		type = NoteEncryptionType.NOTE_ENCRYPTION_CONTENT;
	}
	
	public NoteContentEncrypted(StorageObject so) throws DataException 
	{
		isValid = false;
		type = NoteEncryptionType.NOTE_ENCRYPTION_CONTENT;
		crypt = new AesCryptData();
		
		storageObject = so;
		Deserialize();
	}	
	
	public boolean IsValid()
	{
		return isValid;
	}
	
	public void Serialize() throws DataException
	{		
		if (!isValid)
			throw new DataException(DataException.Status.STATUS_NOTE_ENCRYPTED);
		
		// GetLength has to count exactly the bytes put below, or a put runs past the buffer and
		// throws.
		ByteBuffer buf = ByteBuffer.allocate(GetLength());
		
		buf.putInt(type.ordinal());
		buf.putLong(flags);
		
		buf.put(crypt.data);
		
		putDate(buf, createDate);
		putDate(buf, modifiedDate);		
		
		buf.putLong(tags);
		// Reserved bytes are skipped rather than written; they stay zero from allocate.
		buf.position(buf.position() + SnData.RESERVED_SIZE);
		
		putString(buf, title, SnData.TITLE_MAX_SIZE - SnData.INT_SIZE);
		
		// The encrypted length goes before the ciphertext so Deserialize can bounds-check and
		// slice it out.
		buf.putLong(GetAttachmentsLength(true));
		buf.put(SerializeAttachments());
						
		storageObject.data = buf.array();
	}
	
	public byte[] SerializeAttachments() throws DataException
	{
		// The plain block holds AES_IV_SIZE random bytes and a short count. Each attachment
		// follows as an int type, a long size and its data, and a hash of all preceding bytes
		// closes the block. One 10-byte attachment gives AES_IV_SIZE + SHORT_SIZE + INT_SIZE +
		// LONG_SIZE + 10 + HASH_SIZE, matching GetAttachmentsLength(false).
		ByteBuffer buf = ByteBuffer.allocate(GetAttachmentsLength(false));
				
		// These leading bytes are never read back; Deserialize skips over them.
		buf.put(SnData.GenerateRand(SnData.AES_IV_SIZE));
		
		buf.putShort((short)attachments.size());
		
		for (int i = 0; i < attachments.size(); i++) {
			Attachment attachment = attachments.get(i);
			buf.putInt(attachment.type.ordinal());
			buf.putLong(attachment.GetSize());
			buf.put(attachment.GetData());			
		}
		
		byte[] hash = SnData.CalculateHash(buf.array(), 0, buf.position());
		buf.put(hash);

		return crypt.EncryptData(buf.array(), true);
	}
	
	public void Deserialize() throws DataException
	{
		ByteBuffer buf = ByteBuffer.wrap(storageObject.data);
		
		// The stored type ordinal has to match this class, so a record of another encryption type
		// is rejected.
		if (type.ordinal() != buf.getInt())
			throw new DataException(DataException.Status.STATUS_FILE_CONTENT_ERROR); 
		
		flags = buf.getLong();
		
		crypt.data = new byte[SnData.AES_IV_SIZE + SnData.AES_IV_SIZE + SnData.CRYPT_KEY_SIZE + SnData.HASH_SIZE];
		buf.get(crypt.data);
				
		createDate = getDate(buf);
		modifiedDate = getDate(buf);
		
		tags = buf.getLong();		
		
		buf.position(buf.position() + SnData.RESERVED_SIZE);
		
		title = getString(buf, SnData.TITLE_MAX_SIZE - SnData.INT_SIZE);
		
		long attachmentsLength = buf.getLong();
		if (attachmentsLength < 0)
			throw new DataException(DataException.Status.STATUS_FILE_CONTENT_ERROR);

		// When the StorageObject is marked partial, parsing ends after the metadata.
		if (storageObject.partial)
			return;
		
		// While still encrypted, the attachment bytes stay unparsed until Decrypt sets isValid and
		// Deserialize runs again.
		if (!IsValid())
			return;
				
		if (buf.position() + attachmentsLength > buf.limit())
			throw new DataException(DataException.Status.STATUS_FILE_CONTENT_ERROR);
		
		// Clearing first keeps a repeated Deserialize from appending the same attachments twice.
		attachments.clear();
		
		byte[] attachmentsEncrypted = new byte[(int) attachmentsLength];
		buf.get(attachmentsEncrypted);		
		ByteBuffer attachmentsBuf = ByteBuffer.wrap(crypt.DecryptData(attachmentsEncrypted, true));
		attachmentsBuf.position(attachmentsBuf.position() + SnData.AES_IV_SIZE);
								
		short attachmentsCount = attachmentsBuf.getShort();
		if (attachmentsCount < 0)
			throw new DataException(DataException.Status.STATUS_FILE_CONTENT_ERROR);
				
		for (int i = 0; i < attachmentsCount; i++) {						
			int attachmentType = attachmentsBuf.getInt();
			if (attachmentType < 0 || attachmentType >= Attachment.AttachmentType.values().length)
				throw new DataException(DataException.Status.STATUS_FILE_CONTENT_ERROR);
			switch (Attachment.AttachmentType.values()[attachmentType]) {
				case ATTACHMENT_TYPE_TEXT: {				
					long length = attachmentsBuf.getLong();
					if (length < 0 || attachmentsBuf.position() + length > attachmentsBuf.limit())
						throw new DataException(DataException.Status.STATUS_FILE_CONTENT_ERROR);
					
					byte[] tmp = new byte[(int)length];
					attachmentsBuf.get(tmp);						
					
					AttachmentText attachment = new AttachmentText(new String(tmp));
					attachments.add(attachment);						
					break;
				}
												
				case ATTACHMENT_TYPE_TABLE: {
					long length = attachmentsBuf.getLong();
					if (length < 0 || attachmentsBuf.position() + length > attachmentsBuf.limit())
						throw new DataException(DataException.Status.STATUS_FILE_CONTENT_ERROR);

					byte[] tmp = new byte[(int)length];
					attachmentsBuf.get(tmp);						
					
					AttachmentTable attachment = new AttachmentTable(tmp);
					attachments.add(attachment);
					break;
				}
				
				default:
					// skip the length field and the data of unsupported attachment types
					attachmentsBuf.position(attachmentsBuf.position() + SnData.LONG_SIZE + (int)attachmentsBuf.getLong());
					break;
			}				
		}
		
		// The hash covers every decrypted byte before it, from the random prefix to the last
		// entry, and must equal the next HASH_SIZE bytes; a mismatch raises STATUS_HASH_ERROR
		// rather than a content error.
		byte[] hashTmp = SnData.CalculateHash(attachmentsBuf.array(), 0, attachmentsBuf.position());
		byte[] hash = new byte[SnData.HASH_SIZE];
		attachmentsBuf.get(hash);						
		if (!Arrays.equals(hashTmp, hash))
			throw new DataException(DataException.Status.STATUS_HASH_ERROR);
	}
	
	int GetLength() throws DataException
	{
		int length = 0;
		
		length += SnData.INT_SIZE;
		length += SnData.LONG_SIZE;
		length += crypt.data.length;
		
		length += SnData.LONG_SIZE;
		length += SnData.LONG_SIZE;
		
		length += SnData.LONG_SIZE;
		length += SnData.RESERVED_SIZE;
		
		length += SnData.INT_SIZE;
		// The title is counted as an int plus its bytes in the platform default charset.
		length += title.getBytes().length;
		
		length += SnData.LONG_SIZE;
		length += GetAttachmentsLength(true);
		
		return length;
	}
	
	int GetAttachmentsLength(boolean encrypted) throws DataException
	{
		int length = 0;
		
		length += SnData.AES_IV_SIZE;
		length += SnData.SHORT_SIZE;
		
		for (int i = 0; i < attachments.size(); i++) {
			length += SnData.INT_SIZE;
			length += SnData.LONG_SIZE + attachments.get(i).GetSize();
		}
		
		length += SnData.HASH_SIZE;
		
		if (encrypted)
			length = crypt.GetEncryptedLength(length, true);
		
		return length;
	}
	
	public void Decrypt(final byte[] key, final byte[] iv) throws DataException
	{
		crypt.DecryptKeyIv(key, iv);
		// isValid is set only when DecryptKeyIv returns without throwing, so a wrong key leaves
		// the note encrypted.
		isValid = true;
	}
	
	public void Encrypt(final byte[] key, final byte[] iv) throws DataException
	{
		if (!isValid)
			throw new DataException(DataException.Status.STATUS_NOTE_ENCRYPTED);
		
		crypt.EncryptKeyIv(key, iv);
	}
}
