/*
 * Keeps a password-protected notes file with three encrypted layers: a 512-byte header at offset
 * 0, a fixed 16384-byte notes descriptor right after it, and each note stored separately further
 * on. The header is encrypted with the SHA-256 of the password and holds a random AES key, which
 * encrypts the descriptor and every note. The descriptor lists each note's hash, IV, offset and
 * ciphertext length, and the header holds the descriptor's hash. OpenNotes decrypts and checks the
 * layers in that order and keeps all notes in memory. AddNote, UpdateNote, DeleteNote and Compact
 * change that state and write it back, refreshing note fields before the descriptor and the
 * descriptor before the header, since each layer's hash or IV is stored in the one above.
 */
package torbetro.securenotes.data_v1;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.io.UnsupportedEncodingException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.util.Arrays;
import java.util.Date;
import java.util.Vector;

import javax.crypto.Cipher;
import javax.crypto.KeyGenerator;
import javax.crypto.SecretKey;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * One instance holds one open file, its decrypted header and all its notes; the nested types are
 * inner classes, so their objects are created through a Data instance.
 */
public class Data {
	
	/**
	 * Starts empty and writable, and derives magic as the first AES_IV_SIZE bytes of the SHA-256
	 * of a single zero byte. That value is both the header's IV and the marker VerifyHeader
	 * expects after decryption, so it must stay the same for existing files to open.
	 */
	public Data() throws DataException {
		
		byte[] data = new byte[] { 0 };
		readOnly = false;
		header = new Header();
		notes = new Vector<Note>();

		try {
			MessageDigest md;
			
			md = MessageDigest.getInstance("SHA-256");
			
			md.reset();
			magic = new byte[AES_IV_SIZE];
			System.arraycopy(md.digest(data), 0, magic, 0, AES_IV_SIZE);

		} catch(NoSuchAlgorithmException e) {
			throw new DataException(Status.STATUS_HASH_ERROR);
		}
		
	}
	
	/**
	 * An IOException on close is only printed; OpenNotes must run again before any read or save.
	 */
	public void CloseNotes() {
		
		try 
		{
			file.close();
		}
		catch (IOException e) 
		{
			e.printStackTrace();
		}
		file = null;
		
	}
	
	@SuppressWarnings("deprecation")
	@Override
	protected void finalize() throws Throwable {
		
		file.close();
		
	}

	/**
	 * Byte lengths of the on-disk layout. The header and descriptor sizes are multiples of 16,
	 * which their unpadded AES/CBC encryption needs; notes start at 512 + 16384 = 16896.
	 */
	public static int HEADER_SIZE = 512;
	public static int MAGIC_SIZE = 16;
	public static int HASH_SIZE = 32;
	public static int CRYPT_KEY_SIZE = 32;
	public static int RAND_SIZE = 4;
	public static int INT_SIZE = 4;
	public static int LONG_SIZE = 8;
	public static int AES_IV_SIZE = 16;
	public static int NOTES_DESCRIPTOR_CHUNK_SIZE = 16384;
	/**
	 * Files with another version number are converted on open: version 1 notes are parsed in the
	 * older layout, and the file is then compacted.
	 */
	public static int CURRENT_VERSION = 2;
	public static int RESERVED_SIZE = 128;
	
	public static Data instance = null;
	
	public enum Status {

		STATUS_FILE_CREATE_ERROR, 
		STATUS_FILE_ACCESS_ERROR,
		STATUS_NOTES_DESCRIPTOR_SIZE_ERROR,
		STATUS_ERROR_SERIALIZING_DATA,
		STATUS_ERROR_DESERIALIZING_DATA,
		STATUS_HASH_ERROR,
		STATUS_AES_ENCRYPTION_ERROR,
		STATUS_FILE_CONTENT_ERROR,
		STATUS_INCORRECT_PASSWORD,
		STATUS_NO_SUCH_ALGORITHM_ERROR

	};

	/**
	 * Decrypted header fields in the order SerializeHeader writes them, except
	 * notesDescriptorRand, which belongs to the descriptor bytes. The two flags gate SaveHeader
	 * and SaveNotesDescriptor.
	 */
	public class Header {
		
		public int version;
		public byte[] magic;
		public byte[] rand;
		public byte[] notesDescriptorHash;
		public byte[] notesDescriptorRand;
		public byte[] notesDescriptorIv;
		public int notesCount;
		public long notesDescriptorSize = -1;
		public byte[] cryptKey;
		
		public boolean modified = false, notesDescriptorModified = false;
		
	}

	public class Note {
		
		/**
		 * In this class modified is only ever set to true, so SaveNote writes every note it is
		 * given.
		 */
		protected boolean modified = true;
		
		protected byte[] iv;
		protected byte[] rand;
		protected byte[] hash;
		/**
		 * offset, size and encryptedSize start at -1, so the first UpdateNote on a new note sees
		 * both sizes grow and places the note at newNoteOffset.
		 */
		protected long offset = -1;
		protected long size = -1;
		protected long encryptedSize = -1;
		
		public Date date;
		public long tags;
		public String title;
		public String content;
		public byte[] reserved;
		
		Note() {
		}
		
	}

	public class NoteTitle {
		
		public Date date;
		public String title;
		
	}
	
	public class DataException extends Exception {
		
		private static final long serialVersionUID = 5393889877335754358L;

		public DataException(Status _status) {
			
			status = _status;
			
		}
		
		public Status status;
		
	}
	
	RandomAccessFile file;
	File fileInstance;
	String fileName;
	boolean fileLoaded;
	/**
	 * passwordHash is the 32-byte SHA-256 of the password and serves directly as the AES-256 key
	 * for the header.
	 */
	byte[] passwordHash, magic;
	boolean readOnly;
	
	/**
	 * File position for the next new or relocated note; set to the file length on open and
	 * advanced by UpdateNote.
	 */
	long newNoteOffset;
	
	protected Header header;
	
	protected Vector<Note> notes;
	
	/**
	 * Uses a fresh SecureRandom on each call; it supplies the random prefixes, IVs and reserved
	 * filler, so each rewrite yields different ciphertext and hashes.
	 */
	public byte[] GenerateRand(int byteCount) {
		
		byte[] ret = new byte[byteCount];
		SecureRandom rnd = new SecureRandom();
		rnd.nextBytes(ret);
		return ret;
		
	}
	
	protected byte[] CalculateHash(byte[] data) throws DataException {
		
		try {
			MessageDigest md = MessageDigest.getInstance("SHA-256");
			md.reset();
			return md.digest(data);
			
		} catch(NoSuchAlgorithmException e) {
			throw new DataException(Status.STATUS_HASH_ERROR);
		}
		
	}
	
	/**
	 * The hash covers the whole zero-padded chunk, including notesDescriptorRand and each entry,
	 * so any change to a note's hash, IV, offset or length needs a new hash in the header.
	 */
	protected byte[] CalculateNotesDescriptorHash() throws DataException {
		
		return CalculateHash(SerializeNotesDescriptor());
		
	}
	
	protected byte[] CalculateNoteHash(int noteNum) throws DataException {
		
		return CalculateHash(SerializeNote(noteNum));
		
	}
	
	/**
	 * Writes 4+16+4+32+16+4+8+32 = 116 bytes of fields and leaves the rest of the 512 bytes zero.
	 * Every array must already be set, so Initialize and UpdateNotesDescriptor must have run
	 * first.
	 */
	protected byte[] SerializeHeader() throws DataException {
		
		byte[] ret = new byte[HEADER_SIZE];
		
		ByteArrayOutputStream headerStream = new ByteArrayOutputStream(HEADER_SIZE);
		DataOutputStream headerData = new DataOutputStream(headerStream);
		
		try {
			
			headerData.write(header.rand, 0, RAND_SIZE);
			headerData.write(header.magic, 0, MAGIC_SIZE);
			headerData.writeInt(header.version);
			headerData.write(header.cryptKey, 0, CRYPT_KEY_SIZE);
			headerData.write(header.notesDescriptorIv, 0, AES_IV_SIZE);
			headerData.writeInt(header.notesCount);
			headerData.writeLong(header.notesDescriptorSize);
			headerData.write(header.notesDescriptorHash, 0, HASH_SIZE);
			
		} catch (IOException e) {
			
			throw new DataException(Status.STATUS_ERROR_SERIALIZING_DATA);
			
		}
		
		System.arraycopy(headerStream.toByteArray(), 0, ret, 0, headerStream.size());
		
		return ret;
		
	}
	
	protected byte[] SerializeNotesDescriptor() throws DataException {

		// Fails with STATUS_NOTES_DESCRIPTOR_SIZE_ERROR before writing when the computed size
		// exceeds the chunk. Otherwise each 64-byte entry (32 + 16 + 8 + 8) is written in the
		// order DeserializeNotesDescriptor reads it.
		int notesDescriptorSize = RAND_SIZE + (notes.size() * (HASH_SIZE + LONG_SIZE * 2));
		if(notesDescriptorSize > NOTES_DESCRIPTOR_CHUNK_SIZE) {
			throw new DataException(Status.STATUS_NOTES_DESCRIPTOR_SIZE_ERROR);
		}
		
		byte[] ret = new byte[NOTES_DESCRIPTOR_CHUNK_SIZE];
		ByteArrayOutputStream notesDescriptor = new ByteArrayOutputStream(NOTES_DESCRIPTOR_CHUNK_SIZE);
		DataOutputStream notesDescriptorData = new DataOutputStream(notesDescriptor);
		
		try {
			
			notesDescriptorData.write(header.notesDescriptorRand, 0, RAND_SIZE);
			
			for(int i=0; i<notes.size(); i++) {
				
				Note note = notes.get(i);
				notesDescriptorData.write(note.hash);
				notesDescriptorData.write(note.iv, 0, AES_IV_SIZE);
				notesDescriptorData.writeLong(note.offset);
				notesDescriptorData.writeLong(note.encryptedSize);
				
			}
			
		} catch (IOException e) {
			
			throw new DataException(Status.STATUS_ERROR_SERIALIZING_DATA);
			
		}
		
		System.arraycopy(notesDescriptor.toByteArray(), 0, ret, 0, notesDescriptor.size());
		
		return ret;
		
	}
	
	/**
	 * Writes 4 random bytes, size, date in milliseconds, tags, 128 reserved bytes, then title and
	 * content via writeUTF. note.size is only the buffer capacity and must not be -1. A string
	 * longer than 65535 encoded bytes makes writeUTF throw, reported as
	 * STATUS_ERROR_SERIALIZING_DATA.
	 */
	protected byte[] SerializeNote(int noteNum) throws DataException {

		Note note = notes.get(noteNum);
		
		ByteArrayOutputStream notesStream = new ByteArrayOutputStream((int) note.size);
		DataOutputStream notesDataStream = new DataOutputStream(notesStream);
		
		try {
			
			notesDataStream.write(note.rand, 0, RAND_SIZE);
			notesDataStream.writeLong(note.size);
			notesDataStream.writeLong(note.date.getTime());
			notesDataStream.writeLong(note.tags);
			notesDataStream.write(note.reserved, 0, RESERVED_SIZE);
			notesDataStream.writeUTF(note.title);
			notesDataStream.writeUTF(note.content);
			
		} catch (IOException e) {
			
			throw new DataException(Status.STATUS_ERROR_SERIALIZING_DATA);
			
		}
		
		return notesStream.toByteArray();
		
	}
	
	/**
	 * Uses CBC with the raw key bytes, so a 32-byte key gives AES-256. Without padding the input
	 * must be a multiple of 16. With PKCS5 padding, 167 bytes become 176. Any failure, such as a
	 * bad key or IV length, becomes STATUS_AES_ENCRYPTION_ERROR.
	 */
	public byte[] Encrypt(byte[] data, byte[] key, byte[] IV, boolean usePadding) throws DataException {

		SecretKeySpec skeySpec = new SecretKeySpec(key, "AES");
		IvParameterSpec ips = new IvParameterSpec(IV);
		Cipher cipher;
		
		try {
			
			if(usePadding) {
				
				cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
				
			} else {
				
				cipher = Cipher.getInstance("AES/CBC/NoPadding");
				
			}
			
			cipher.init(Cipher.ENCRYPT_MODE, skeySpec, ips);
			
			return cipher.doFinal(data);
			
		} catch(Exception e) {
			
			throw new DataException(Status.STATUS_AES_ENCRYPTION_ERROR);
			
		}
		
	}
	
	/**
	 * Only this block uses the password hash, and its IV is the constant magic.
	 */
	protected byte[] EncryptHeader() throws DataException {
		
		return Encrypt(SerializeHeader(), passwordHash, magic, false);
		
	}
	
	protected byte[] EncryptNotesDescriptor() throws DataException {
		
		return Encrypt(SerializeNotesDescriptor(), header.cryptKey, header.notesDescriptorIv, false);
		
	}
	
	/**
	 * note.iv must be set before this call.
	 */
	protected byte[] EncryptNote(int noteNum) throws DataException {
		
		Note note = notes.get(noteNum);
		
		return Encrypt(SerializeNote(noteNum), header.cryptKey, note.iv, true);
		
	}
	
	/**
	 * Fields must be read in exactly SerializeHeader's order; the trailing zero padding is
	 * ignored.
	 */
	protected void DeserializeHeader(byte[] headerData) throws DataException {
		
		ByteArrayInputStream headerStream = new ByteArrayInputStream(headerData);
		DataInputStream headerDataStream = new DataInputStream(headerStream);
		
		try {
			
			header.rand = new byte[RAND_SIZE];
			headerDataStream.read(header.rand, 0, RAND_SIZE);
			
			header.magic = new byte[MAGIC_SIZE];
			headerDataStream.read(header.magic, 0, MAGIC_SIZE);
			
			header.version = headerDataStream.readInt();
			
			header.cryptKey = new byte[CRYPT_KEY_SIZE];
			headerDataStream.read(header.cryptKey, 0, CRYPT_KEY_SIZE);
			
			header.notesDescriptorIv = new byte[AES_IV_SIZE];
			headerDataStream.read(header.notesDescriptorIv, 0, AES_IV_SIZE);

			header.notesCount = headerDataStream.readInt();
			
			header.notesDescriptorSize = headerDataStream.readLong();

			header.notesDescriptorHash = new byte[HASH_SIZE];
			headerDataStream.read(header.notesDescriptorHash, 0, HASH_SIZE);

		} catch (IOException e) {
			
			throw new DataException(Status.STATUS_ERROR_DESERIALIZING_DATA);
			
		}
	
	}
	
	/**
	 * Reads header.notesCount entries, so DecryptHeader must run first. Entries are appended to
	 * notes, which OpenNotes empties beforehand. Note text is filled in later by DecryptNote.
	 */
	protected void DeserializeNotesDescriptor(byte[] notesDescriptor) throws DataException {
		
		if(notesDescriptor.length > NOTES_DESCRIPTOR_CHUNK_SIZE) {
			throw new DataException(Status.STATUS_NOTES_DESCRIPTOR_SIZE_ERROR);
		}
		
		ByteArrayInputStream notesDescriptorStream = new ByteArrayInputStream(notesDescriptor);
		DataInputStream notesDescriptorDataStream = new DataInputStream(notesDescriptorStream);
		
		try {
			
			header.notesDescriptorRand = new byte[RAND_SIZE];
			notesDescriptorDataStream.read(header.notesDescriptorRand, 0, RAND_SIZE);
			
			for(int i=0; i<header.notesCount; i++) {
				
				Note note = new Note();
				
				note.hash = new byte[HASH_SIZE];
				notesDescriptorDataStream.read(note.hash);
				
				note.iv = new byte[AES_IV_SIZE];
				notesDescriptorDataStream.read(note.iv);
				
				note.offset = notesDescriptorDataStream.readLong();
				
				note.encryptedSize = notesDescriptorDataStream.readLong();
				
				notes.add(note);
				
			}
			
		} catch (IOException e) {
			
			throw new DataException(Status.STATUS_ERROR_DESERIALIZING_DATA);
			
		}
		
	}
	
	/**
	 * The layout is chosen by header.version, which during OpenNotes still holds the file's own
	 * version.
	 */
	protected void DeserializeNote(int noteNum, byte[] noteArray) throws DataException {
		
		Note note = notes.get(noteNum);
		
		ByteArrayInputStream noteStream = new ByteArrayInputStream(noteArray);
		DataInputStream noteDataStream = new DataInputStream(noteStream);
		
		try {
			
			// update to version 2
			if(header.version==1) {
				

				// Version 1 notes lack date, tags and reserved bytes, so defaults are filled in.
				// UpdateNote then re-encrypts the note in the current layout and saves the
				// descriptor and header.
				note.rand = new byte[RAND_SIZE];
				noteDataStream.read(note.rand, 0, RAND_SIZE);
				note.size = noteDataStream.readLong();
				note.date = new Date();
				note.tags = 0;
				note.reserved = GenerateRand(RESERVED_SIZE);
				note.title = noteDataStream.readUTF();
				note.content = noteDataStream.readUTF();
				
				UpdateNote(noteNum, note.title, note.content);
				
			} else {

				// Mirrors SerializeNote field for field.
				note.rand = new byte[RAND_SIZE];
				noteDataStream.read(note.rand, 0, RAND_SIZE);
				note.size = noteDataStream.readLong();
				note.date = new Date(noteDataStream.readLong());
				note.tags = noteDataStream.readLong();
				note.reserved = new byte[RESERVED_SIZE];
				noteDataStream.read(note.reserved, 0, RESERVED_SIZE);
				note.title = noteDataStream.readUTF();
				note.content = noteDataStream.readUTF();
				
			}
			
		} catch (IOException e) {
			
			throw new DataException(Status.STATUS_ERROR_DESERIALIZING_DATA);
			
		}
		
		
	}
	
	/**
	 * With NoPadding a wrong key does not fail here and yields garbage, which VerifyHeader
	 * detects. With PKCS5Padding a wrong key or damaged bytes usually fail the padding check and
	 * are reported as STATUS_AES_ENCRYPTION_ERROR.
	 */
	public byte[] Decrypt(byte[] data, byte[] key, byte[] IV, boolean usePadding) throws DataException {

		SecretKeySpec skeySpec = new SecretKeySpec(key, "AES");
		IvParameterSpec ips = new IvParameterSpec(IV);
		Cipher cipher;
		
		try {
			
			if(usePadding) {
				
				cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
				
			} else {
				
				cipher = Cipher.getInstance("AES/CBC/NoPadding");
				
			}
			
			cipher.init(Cipher.DECRYPT_MODE, skeySpec, ips);
			
			return cipher.doFinal(data);
			
		} catch(Exception e) {
			
			throw new DataException(Status.STATUS_AES_ENCRYPTION_ERROR);
			
		}
		
	}
	
	protected void DecryptHeader(byte[] header) throws DataException {
		
		DeserializeHeader(Decrypt(header, passwordHash, magic, false));
		
	}
	
	protected void DecryptNotesDescriptor(byte[] noteDescriptor) throws DataException {
		
		DeserializeNotesDescriptor(Decrypt(noteDescriptor, header.cryptKey, header.notesDescriptorIv, false));
		
	}
	
	protected void DecryptNote(int noteNum, byte[] noteArray) throws DataException {
		
		Note note = notes.get(noteNum);
		
		DeserializeNote(noteNum, Decrypt(noteArray, header.cryptKey, note.iv, true));
		
	}
	
	/**
	 * This is the password check: decrypting with another password hash almost surely yields
	 * different magic bytes.
	 */
	protected void VerifyHeader() throws DataException {
		
		if(!Arrays.equals(header.magic, magic))
			throw new DataException(Status.STATUS_INCORRECT_PASSWORD);
		
	}
	
	/**
	 * Works because re-serializing the parsed fields reproduces the same bytes, zero padding
	 * included.
	 */
	protected void VerifyNotesDescriptor() throws DataException {
		
		if(!Arrays.equals(header.notesDescriptorHash, CalculateNotesDescriptorHash())) 
			throw new DataException(Status.STATUS_FILE_CONTENT_ERROR);
		
	}
	
	protected void VerifyNote(int noteNum) throws DataException {
		
		if(!Arrays.equals(notes.get(noteNum).hash, CalculateNoteHash(noteNum))) {
			throw new DataException(Status.STATUS_FILE_CONTENT_ERROR);
		}
		
	}
	
	/**
	 * Sets up a header for an empty file, including a new 256-bit AES key that will encrypt the
	 * descriptor and all notes. The descriptor's rand and hash are left unset, so
	 * UpdateNotesDescriptor must follow before any serialization.
	 */
	protected void Initialize(byte[] passwordHash) throws DataException {
		
		try {
			
			header.rand = GenerateRand(RAND_SIZE);
			header.magic = magic;
			header.notesDescriptorIv = GenerateRand(AES_IV_SIZE);
			header.version = CURRENT_VERSION;
			header.notesCount = 0;
			header.notesDescriptorSize = NOTES_DESCRIPTOR_CHUNK_SIZE;
			header.modified = true;

			KeyGenerator kgen = KeyGenerator.getInstance("AES");
			kgen.init(256); // key size
			SecretKey skey = kgen.generateKey();
			header.cryptKey = skey.getEncoded();
			
		} catch(NoSuchAlgorithmException e) {
			
			throw new DataException(Status.STATUS_AES_ENCRYPTION_ERROR);
			
		}
		
	}
	
	/**
	 * In read-only mode this returns without writing anything.
	 */
	protected void SaveHeader() throws DataException {
		
		if(readOnly) return;
		
		if(header.modified) {
			
			try {
				
				file.seek(0);
				file.write(EncryptHeader());
				
			} catch (IOException e) {
				
				throw new DataException(Status.STATUS_FILE_ACCESS_ERROR);
				
			}
		}
		
	}
	
	/**
	 * Returns the bytes SaveHeader would write without touching the file.
	 */
	public byte[] GetEncryptedHeader() throws DataException {
		
		return EncryptHeader();
		
	}
	
	protected void SaveNotesDescriptor() throws DataException {
		
		if(readOnly) return;
		
		if(header.notesDescriptorModified) {
			
			try {
				
				file.seek(HEADER_SIZE);
				file.write(EncryptNotesDescriptor());
				
			} catch (IOException e) {
				
				throw new DataException(Status.STATUS_FILE_ACCESS_ERROR);
				
			}
		}
		
	}
	
	public byte[] GetEncryptedNotesDescriptor() throws DataException {
		
		return EncryptNotesDescriptor();
		
	}
	
	/**
	 * Writing past the current end extends the file.
	 */
	protected void SaveNote(int noteNum) throws DataException {
		
		if(readOnly) return;

		Note note = notes.get(noteNum);
		
		if(note.modified) {
			
			try {
				
				file.seek(note.offset);
				file.write(EncryptNote(noteNum));
				
			} catch (IOException e) {
				throw new DataException(Status.STATUS_FILE_ACCESS_ERROR);
			}
			
		}
		
	}
	
	/**
	 * The password is hashed over getBytes() in the platform default charset. The file is created
	 * only when create is true. A file shorter than 16896 bytes is treated as new: a fresh header
	 * and empty descriptor are saved, then read back like any existing file.
	 */
	public void OpenNotes(String _fileName, String password, boolean create, boolean _readOnly) throws DataException {
		
		readOnly = _readOnly;
		
		try {
			MessageDigest md;
			
			md = MessageDigest.getInstance("SHA-256");
			
			md.reset();
			passwordHash = md.digest(password.getBytes());
			
			header = new Header();
			notes = new Vector<Note>();

			header.version = -1;
			header.notesCount = -1;
			newNoteOffset = -1;
			
			File fileInstance = new File(_fileName);
			
			if(!fileInstance.exists()) {
			
				if(create) {
	
				    fileInstance.createNewFile();
					
				} else {
					
					throw new DataException(Status.STATUS_FILE_ACCESS_ERROR);
					
				}
				
			} 
			
			if(readOnly) {
				
				file = new RandomAccessFile(fileInstance, "r");
				
			} else {
			
				file = new RandomAccessFile(fileInstance, "rw");
				
			}
				
			            			
			if(file.length()<HEADER_SIZE + NOTES_DESCRIPTOR_CHUNK_SIZE) {
				
				Initialize(passwordHash);
				UpdateHeader();
				UpdateNotesDescriptor();
				SaveHeader();
				SaveNotesDescriptor();
				
			}
			
			// New and grown notes are appended after everything now in the file.
			newNoteOffset = file.length();
			
			byte[] headerBuf = new byte[HEADER_SIZE];
			
			file.seek(0);
			file.read(headerBuf);
			
			// The order matters: the header supplies cryptKey, the descriptor IV and notesCount,
			// and the descriptor supplies each note's IV, offset and length.
			DecryptHeader(headerBuf);
			VerifyHeader();
			
			byte[] notesDescriptorBuf = new byte[NOTES_DESCRIPTOR_CHUNK_SIZE];
			
			file.seek(HEADER_SIZE);
			file.read(notesDescriptorBuf);
			
			DecryptNotesDescriptor(notesDescriptorBuf);
			VerifyNotesDescriptor();
			
			
			for(int i=0; i<notes.size(); i++) {
				
				Note note = notes.get(i);
				byte[] noteBuf = new byte[(int) note.encryptedSize];
				
				file.seek(note.offset);
				file.read(noteBuf);
				
				DecryptNote(i, noteBuf);
				VerifyNote(i);
				
			}

			// update to new version
			if(header.version!=CURRENT_VERSION) {

				header.version = CURRENT_VERSION;
				
				Compact();
				
			}

		} catch(IOException e) {
			
			throw new DataException(Status.STATUS_FILE_ACCESS_ERROR);
			
		} catch (NoSuchAlgorithmException e) {
			
			throw new DataException(Status.STATUS_NO_SUCH_ALGORITHM_ERROR);
			
		}
			
	}
	
	public int GetNotesCount() {
		
		return notes.size();
		
	}
	
	/**
	 * The new random prefix makes each saved header encrypt differently. Its order against
	 * UpdateNotesDescriptor does not matter, but both must precede SaveHeader.
	 */
	protected void UpdateHeader() {
		
    	header.modified = true;
		header.rand = GenerateRand(RAND_SIZE);
		header.notesCount = notes.size();
		
	}
	
	/**
	 * The hash is computed last because it covers the new rand and every note entry; note fields
	 * must be final before this call.
	 */
	protected void UpdateNotesDescriptor() throws DataException {
		
		header.notesDescriptorModified = true;
		header.notesDescriptorIv = GenerateRand(AES_IV_SIZE);
		header.notesDescriptorRand = GenerateRand(RAND_SIZE);
		header.notesDescriptorHash = CalculateNotesDescriptorHash();
		
	}
	
	/**
	 * The descriptor and notes use the cryptKey stored inside the header, so rewriting the header
	 * under the new hash is enough. SaveHeader writes only when header.modified is set and the
	 * file is writable.
	 */
	public void ChangePassword(String oldPassword, String newPassword) throws DataException {
		
		try 
		{

			MessageDigest md = MessageDigest.getInstance("SHA-256");
			md.reset();
			byte[] oldPasswordHash = md.digest(oldPassword.getBytes());

			if(!Arrays.equals(passwordHash, oldPasswordHash))
				throw new DataException(Status.STATUS_INCORRECT_PASSWORD);
			
			md.reset();
			
			passwordHash = md.digest(newPassword.getBytes());
	    	
			SaveHeader();
			
		} catch (NoSuchAlgorithmException e) {

			throw new DataException(Status.STATUS_NO_SUCH_ALGORITHM_ERROR);
			
		}
    	
	}
	
	public int AddNote(String title, String content) throws DataException {
		
		// (16384 - 4) / (32 + 16 + 16) = 16380 / 64 = 255 notes at most.
		int notesMaxCount = (NOTES_DESCRIPTOR_CHUNK_SIZE - RAND_SIZE) / (HASH_SIZE + AES_IV_SIZE + LONG_SIZE * 2);
		
		if(notes.size()>=notesMaxCount)
			throw new DataException(Status.STATUS_NOTES_DESCRIPTOR_SIZE_ERROR);
		
		int noteNum = notes.size();
		
    	Note note = new Note();
    	notes.add(note);
    	
    	UpdateNote(noteNum , title, content);
    	
    	return noteNum;
    	
	}
	
	/**
	 * noteSize leaves out writeUTF's length prefixes. For title "Hi" and content "Hello" it is 4 +
	 * 24 + 2 + 5 + 128 = 163, while the serialized note is 167 bytes. A note keeps its offset only
	 * if neither size grew; otherwise its old bytes stay in the file until Compact.
	 */
	public void UpdateNote(int noteNum, String title, String content) throws DataException {
		
		try {
			
			Note note = notes.get(noteNum);
			
			int noteSize = RAND_SIZE + LONG_SIZE*3 + title.getBytes("UTF8").length + content.getBytes("UTF8").length + RESERVED_SIZE;
			if(noteSize>note.size)
				note.offset = newNoteOffset;
	    	note.modified = true;
	    	note.rand = GenerateRand(RAND_SIZE);
	    	note.size = noteSize;
	    	// Every update stamps the current time and clears tags to 0.
	    	note.date = new Date();
	    	note.tags = 0;
	    	note.reserved = GenerateRand(RESERVED_SIZE);
	    	note.title = title;
	    	note.content = content;
	    	// The hash covers plaintext only, so taking it before the IV is drawn is harmless.
	    	note.hash = CalculateNoteHash(noteNum);
	    	note.iv = GenerateRand(AES_IV_SIZE);

	    	byte[] encryptedBuf = EncryptNote(noteNum);
	    	// writeUTF can take more bytes than noteSize counts, so the encrypted size decides too.
	    	if(encryptedBuf.length>note.encryptedSize)
	    		note.offset = newNoteOffset;
	    	note.encryptedSize = encryptedBuf.length;
	    	
	    	// Advances by the new ciphertext length on each call, whether or not the note moved.
	    	newNoteOffset += note.encryptedSize;
	    	
	    	// The descriptor's hash covers this note's entry, and the header carries the new
	    	// descriptor hash and IV.
	    	UpdateNotesDescriptor();
	    	UpdateHeader();
	    	
	    	SaveHeader();
	    	SaveNotesDescriptor();
	    	SaveNote(noteNum);

		} catch (UnsupportedEncodingException e) {

			throw new DataException(Status.STATUS_ERROR_SERIALIZING_DATA);
			
		}
    	
	}
	
	/**
	 * Reuses note.iv, so while the note is unchanged this matches the stored bytes.
	 */
	public byte[] GetEncryptedNote(int noteNum) throws DataException {
		
	    return EncryptNote(noteNum);
		
	}
	
	/**
	 * Indices of later notes shift down by one. The note's ciphertext stays in the file until
	 * Compact or DeleteAllNotes.
	 */
	public void DeleteNote(int noteNum) throws DataException {
		
		notes.remove(noteNum);
		UpdateNotesDescriptor();
		UpdateHeader();
		SaveNotesDescriptor();
		SaveHeader();
		
	}
	
	public void DeleteAllNotes() throws DataException, IOException {
		
		notes.removeAllElements();
		UpdateNotesDescriptor();
		UpdateHeader();
		SaveNotesDescriptor();
		SaveHeader();
		newNoteOffset = HEADER_SIZE + NOTES_DESCRIPTOR_CHUNK_SIZE;
		file.setLength(newNoteOffset);
		
	}
	
	/**
	 * The returned Date objects are shared with the notes.
	 */
	public NoteTitle[] GetTitles() {

		NoteTitle[] ret = new NoteTitle[notes.size()];
		
		for(int i=0; i<notes.size(); i++) {
			
			ret[i] = new NoteTitle();
			ret[i].title = notes.get(i).title;
			ret[i].date = notes.get(i).date;
			
		}
		
		return ret;
		
	}
	
	public String GetNoteTitle(int noteNum) {
		
		return notes.get(noteNum).title;
		
	}
	
	/**
	 * Returns the Note from the list, not a copy.
	 */
	public Note GetNote(int noteNum) {
		
		return notes.get(noteNum);
		
	}
	
	public String GetNoteContent(int noteNum) {
		
		return notes.get(noteNum).content;
		
	}
	
	/**
	 * Packs notes back to back from 16896 in list order: ciphertexts of 176 and 48 bytes land at
	 * 16896 and 17072, and the file is cut at 17120. Offsets must be set before
	 * UpdateNotesDescriptor hashes them.
	 */
	public void Compact() throws DataException, IOException {
		
		long offset = HEADER_SIZE + NOTES_DESCRIPTOR_CHUNK_SIZE;
		
		for(int i=0; i<notes.size(); i++) {
			
			Note note = notes.get(i);
			note.offset = offset;
			offset += note.encryptedSize;
			
		}
		
		UpdateHeader();
		UpdateNotesDescriptor();
		
		SaveHeader();
		SaveNotesDescriptor();
		
		// Each note is re-encrypted from memory with its unchanged fields and IV, so its length
		// stays the same. Overwriting the old place of a note not yet written loses nothing.
		for(int i=0; i<notes.size(); i++) {
			
			SaveNote(i);

		}
		
		// Drops everything after the last packed note.
		file.setLength(offset);
		
	}
    
}
