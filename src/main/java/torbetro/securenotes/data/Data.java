/*
 * Manages a notes store. The password constructor creates a new store and saves a header for it.
 * The storage constructor reads the header from offset 0 and scans note headers until ReadPartial
 * returns null. Notes are encrypted with header.crypt key and iv on add and update. GetNote reads
 * and decrypts full content lazily. Decrypt(password) unlocks the header, then fully decrypts
 * NOTE_ENCRYPTION_ALL notes. Every change is written through the note's own storage object.
 */
package torbetro.securenotes.data;

import java.io.IOException;
import java.util.Date;
import java.util.Vector;

public class Data
{
	boolean readOnly;
	private boolean decrypted;
	public Storage storage;
	public Vector<Note> notes;
	Header header;
	
	public Data(Storage storage, String password) throws DataException, IOException
	{
		this.storage = storage;
		notes = new Vector<Note>();
		StorageObject object = storage.CreateStorageObject();
		header = new Header(password, object);
		header.Serialize();
		header.storageObject.Save();
		decrypted = true;
	}
	
	public Data(Storage storage) throws DataException, IOException
	{
		decrypted = false;
		this.storage = storage;
		notes = new Vector<Note>();
		header = new Header(storage.Read(0, SnData.HEADER_SIZE));
		while(true)
		{
			StorageObject so = storage.ReadPartial(Note.HEADER_SIZE);
			if(so == null) //EOF
				break;
			// NoteGeneric is used only to read the type and deleted flag. The same storage object
			// is then wrapped in the type-specific class, and unmatched types are skipped.
			Note note = new NoteGeneric(so); 
			if(note.storageObject.deleted != true)
			{
				switch(note.type)
				{
				case NOTE_ENCRYPTION_PLAIN:
					notes.add(new NotePlain(so));
					break;
				case NOTE_ENCRYPTION_CONTENT:
					notes.add(new NoteContentEncrypted(so));
					break;
				case NOTE_ENCRYPTION_ALL:
					notes.add(new NoteEncrypted(so));
					break;
				}
			}
		}
	}
	
	public void AddNote(Note note) throws IOException, DataException
	{
		// Assigned first so the later Serialize and Save act on a fresh storage object. The order
		// encrypt, serialize, save is required.
		note.storageObject = storage.CreateStorageObject();
		notes.add(note);
		note.Encrypt(header.crypt.key, header.crypt.iv);
		note.Serialize();
		note.storageObject.Save();
	}
	
	public void DeleteNote(Note note) throws IOException, DataException
	{
		note.storageObject.Delete();
		notes.remove(note);
	}
	
	public void UpdateNote(Note note) throws IOException, DataException
	{
		note.Encrypt(header.crypt.key, header.crypt.iv);
		note.modifiedDate = new Date();
		note.Serialize();
		note.storageObject.Save();
	}
	
	/**
	 * Two passes: count the notes that have a title and both dates, allocate, then fill. Index
	 * records the position in notes. Example: titles [A, null, B] give two infos with indexes 0
	 * and 2.
	 */
	public Note.NoteInfo[] GetTitles() throws IOException, DataException
	{
		int count = 0;
		int i;
		for(i = 0; i < notes.size(); i++)
		{
			Note note = notes.get(i);
			if(note.title != null && note.createDate != null && note.modifiedDate != null)
				count++;
		}
		Note.NoteInfo[] infos = new Note.NoteInfo[count];
		
		count = 0;
		for(i = 0; i < notes.size(); i++)
		{
			Note note = notes.get(i);
			if(note.title != null && note.createDate != null && note.modifiedDate != null)
			{
				infos[count] = notes.get(i).GetInfo();
				infos[count].index = i;
				count++;
			}
		}
		return infos;
	}
	
	public Note.NoteInfo GetNoteInfo(int id) throws DataException
	{
		return notes.get(id).GetInfo();
	}
	
	public Note GetNote(int id) throws IOException, DataException
	{
		Note note = notes.get(id);
		// Full content is read and decrypted only when the note is partial or invalid; otherwise
		// the loaded note is returned as is.
		if(note.storageObject.partial == true || note.IsValid() == false)
		{
			note.storageObject.Read();
			note.Decrypt(header.crypt.key, header.crypt.iv);
			note.Deserialize();
		}
		return note;
	}
	
	public Vector<Attachment> GetNoteAttachments(int id)
	{
		return notes.get(id).attachments;
	}
	
	public void Decrypt(String password) throws DataException
	{
		header.Decrypt(password);
		for(int i = 0; i < notes.size(); i++)
		{
			Note note = notes.get(i);
			if(note.type == Note.NoteEncryptionType.NOTE_ENCRYPTION_ALL)
			{
				note.Decrypt(header.crypt.key, header.crypt.iv);
				note.Deserialize();
			}
		}
		decrypted = true;
	}
	
	public boolean Decrypted()
	{
		return decrypted;
	}
	
	/**
	 * Requires a readable note. It is replaced by a new object of the target type that keeps the
	 * same storage object, then rewritten. The new note is appended, so indexes shift: converting
	 * note 0 of 3 moves it to index 2.
	 */
	public Note ChangeType(Note note, Note.NoteEncryptionType type) throws DataException, IOException
	{
		if(note.IsValid() == false)
			throw new DataException(DataException.Status.STATUS_NOTE_ENCRYPTED);
		if(note.type != type)
		{
			Note newNote;
			switch(type)
			{
			case NOTE_ENCRYPTION_PLAIN: 
				newNote = new NotePlain(note);
				break;
			case NOTE_ENCRYPTION_CONTENT: 
				newNote = new NoteContentEncrypted(note);
				break;
			case NOTE_ENCRYPTION_ALL: 
				newNote = new NoteEncrypted(note);
				break;
			default:
				throw new DataException(DataException.Status.STATUS_NOT_SUPPORTED);
			}
			
			newNote.storageObject = note.storageObject;
			notes.remove(note);
			notes.add(newNote);
			UpdateNote(newNote);
			note = newNote;
		}
		return note;
	}
	
	/**
	 * Only the header is rewritten; notes are left as stored.
	 */
	public void ChangePassword(String oldPassword, String newPassword) throws DataException, IOException
	{
		header.ChangePassword(oldPassword, newPassword);
		header.Serialize();
		header.storageObject.Save();
	}
	
	/**
	 * Clears only the in-memory list; nothing in storage is deleted.
	 */
	public void DeleteAllNotes()
	{
		notes.clear();
	}
}
