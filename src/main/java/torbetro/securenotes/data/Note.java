/*
 * Base class for a stored note: metadata shared by every encryption type, a list of attachments,
 * and abstract hooks for encryption state and key handling that subclasses fill in. The attachment
 * accessors throw STATUS_NOTE_ENCRYPTED while IsValid is false. As a result, the list can only be
 * read or changed once a subclass reports its content as usable. Three static comparators order
 * notes by title, creation date or modification date.
 */
package torbetro.securenotes.data;

import java.util.Comparator;
import java.util.Date;
import java.util.Vector;

public abstract class Note extends DataObject
{
	public enum NoteEncryptionType
	{
		NOTE_ENCRYPTION_PLAIN,
		NOTE_ENCRYPTION_CONTENT,
		NOTE_ENCRYPTION_ALL
	}
	
	public enum NoteType
	{
		NOTE_TYPE_TEXT,
		NOTE_TYPE_TABLE		
	}
	
	/**
	 * flags stays 0, and title and reserved stay null; crypt and type are left for subclasses to
	 * set.
	 */
	protected Note()
	{
		tags = 0;			
		createDate = new Date();
		modifiedDate = new Date();
		attachments = new Vector<Attachment>();
	}
	
	/**
	 * Fields are copied by reference, so the copy shares the Date objects and the attachments
	 * Vector with the source; crypt and type are not copied.
	 */
	protected Note(Note copy)
	{
		flags = copy.flags;		 
		tags = copy.tags;		
		title = copy.title;
		createDate = copy.createDate;
		modifiedDate = copy.modifiedDate;
		reserved = copy.reserved;
		attachments = copy.attachments;
	}
	
	public static final long HEADER_SIZE = SnData.INT_SIZE + SnData.LONG_SIZE + (SnData.AES_IV_SIZE + SnData.CRYPT_KEY_SIZE) * 2 + SnData.LONG_SIZE + SnData.AES_IV_SIZE + SnData.LONG_SIZE * 3 + SnData.RESERVED_SIZE + SnData.INT_SIZE + SnData.TITLE_MAX_SIZE + SnData.SHORT_SIZE + SnData.HASH_SIZE + 32;
	
	public AesCryptData crypt;
	public NoteEncryptionType type;
	
	public long flags;		
	
	public long tags;
	
	public Date createDate;
	public Date modifiedDate;
	public String title;	
	
	public byte[] reserved;
	
	public Vector<Attachment> attachments;
	
	public abstract boolean IsValid();
	public abstract void Decrypt(byte[] key, byte[] iv) throws DataException;
	public abstract void Encrypt(byte[] key, byte[] iv) throws DataException;	
	
	/**
	 * A non-static inner class, so each instance is bound to an enclosing Note instance.
	 */
	public class NoteInfo
	{		
		public Note note;
		
		public int index;
				
		public Date createDate;
		public Date modifiedDate;
		public String title;		
		public NoteEncryptionType type;
	}
		
	/**
	 * index is not set here and stays 0; the info points back at this note and shares its Date
	 * objects.
	 */
	public NoteInfo GetInfo()
	{
		NoteInfo info = new NoteInfo();		
		info.note = this;
		info.createDate = createDate;
		info.modifiedDate = modifiedDate;
		info.title = title;
		info.type = type;
		
		return info;
	}
	
	public Vector<Attachment> GetAttachments() throws DataException 
	{
		if (!IsValid())
			throw new DataException(DataException.Status.STATUS_NOTE_ENCRYPTED);
		return attachments;
	}
	
	public void SetAttachments(Vector<Attachment> attachments) throws DataException 
	{
		if (!IsValid())
			throw new DataException(DataException.Status.STATUS_NOTE_ENCRYPTED);		
		this.attachments = attachments;
	}
	
	public void ClearAttachments() throws DataException 
	{
		if (!IsValid())
			throw new DataException(DataException.Status.STATUS_NOTE_ENCRYPTED);
		attachments = new Vector<Attachment>();
	}
	
	public void AddAttachment(Attachment attachment) throws DataException 
	{
		if (!IsValid())
			throw new DataException(DataException.Status.STATUS_NOTE_ENCRYPTED);
		attachments.add(attachment);
	}
	
	/**
	 * Vector.remove drops only the first element equal to the argument and changes nothing if none
	 * matches.
	 */
	public void DeleteAttachment(Attachment attachment) throws DataException 
	{
		if (!IsValid())
			throw new DataException(DataException.Status.STATUS_NOTE_ENCRYPTED);
		attachments.remove(attachment);
	}

	/**
	 * Null titles sort after all others and two nulls count as equal; for example, titles "b",
	 * null, "a" sort to "a", "b", null.
	 */
	public static Comparator<Note> COMPARE_BY_TITLE = new Comparator<Note>() {
		public int compare(Note one, Note other) { 
			return one.title == null && other.title == null ? 0 :
			 		one.title == null ? 1 : 
			 			other.title == null ? -1 : 			 				
			 			one.title.compareTo(other.title);
		} 
	};
	
	/**
	 * Same null-last rule as COMPARE_BY_TITLE, applied to createDate; a note with no date goes to
	 * the end.
	 */
	public static Comparator<Note> COMPARE_BY_CREATE_DATE = new Comparator<Note>() {
		public int compare(Note one, Note other) { 
			return one.createDate == null && other.createDate == null ? 0 :
			 		one.createDate == null ? 1 : 
			 			other.createDate == null ? -1 : 			 				
			 			one.createDate.compareTo(other.createDate);
		} 
	};
	
	/**
	 * Same null-last rule again, applied to modifiedDate.
	 */
	public static Comparator<Note> COMPARE_BY_MODIFIED_DATE = new Comparator<Note>() {
		public int compare(Note one, Note other) { 
			return one.modifiedDate == null && other.modifiedDate == null ? 0 :
			 		one.modifiedDate == null ? 1 : 
			 			other.modifiedDate == null ? -1 : 			 				
			 			one.modifiedDate.compareTo(other.modifiedDate);
		} 
	};
}
