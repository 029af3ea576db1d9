/*
 * Stores a note as a plain header (type ordinal, flags, raw key material held by `crypt`) followed
 * by two encrypted sections, one for the title block and one for the attachments, each preceded by
 * an 8-byte encrypted length. `Serialize` builds each section with a random leading IV block and a
 * trailing SHA-256 hash, then encrypts it through `crypt`. `Deserialize` always reads the header.
 * It decrypts the title block only once `Decrypt` has unwrapped the key and set `isValid`, and it
 * decrypts the attachments only when the storage object is not partial. The `Get*Length` methods
 * must count exactly the bytes that `Serialize` writes, because the output buffer is allocated at
 * that fixed size.
 */
package torbetro.securenotes.data;

import java.nio.ByteBuffer;
import java.util.Arrays;

public class NoteEncrypted extends Note {
    /**
     * False for a note loaded from storage until `Decrypt` runs. While false, `Serialize` and
     * `Encrypt` throw `STATUS_NOTE_ENCRYPTED`, and `Deserialize` reads only the header.
     */
    boolean isValid;

    /**
     * A new note is valid at once, so it can be serialized without a prior `Decrypt`.
     */
    public NoteEncrypted() {
        isValid = true;
        crypt = new AesCryptData();
        type = NoteEncryptionType.NOTE_ENCRYPTION_ALL;
    }

    /**
     * Starts invalid, so this `Deserialize` reads only the type, flags and key material. Reading
     * the title and attachments needs `Decrypt` first, followed by another `Deserialize`.
     */
    public NoteEncrypted(StorageObject storageObject) throws DataException {
        isValid = false;
        type = NoteEncryptionType.NOTE_ENCRYPTION_ALL;
        crypt = new AesCryptData();
        this.storageObject = storageObject;
        Deserialize();
    }

    /**
     * Copies the note's fields through `super`, then gives it its own `crypt` and marks it valid.
     */
    public NoteEncrypted(Note note) {
        super(note);
        isValid = true;
        crypt = new AesCryptData();
        type = NoteEncryptionType.NOTE_ENCRYPTION_ALL;
    }

    // Methods
    @Override
    public boolean IsValid() {
        return isValid;
    }

    @Override
    public void Serialize() throws DataException {
        if (!isValid)
            throw new DataException(DataException.Status.STATUS_NOTE_ENCRYPTED);

        // Any gap between `GetLength` and the bytes put below ends in a `BufferOverflowException`
        // or in trailing zero bytes.
        ByteBuffer buf = ByteBuffer.allocate(GetLength());

        buf.putInt(type.ordinal()); // type
        buf.putLong(flags); // + flags
        // `Deserialize` reads this back as exactly `AES_IV_SIZE*2 + CRYPT_KEY_SIZE + HASH_SIZE` =
        // 16+16+32+32 = 96 bytes.
        buf.put(this.crypt.data); // + crypt data
        // The prefix is the encrypted length, so it must equal the length of the array
        // `SerializeTitle` returns.
        buf.putLong(GetTitleLength(true));
        buf.put(SerializeTitle()); // + title data
        buf.putLong(GetAttachmentsLength(true));
        buf.put(SerializeAttachments()); // + attachments

        storageObject.data = buf.array();
    }

    public byte[] SerializeTitle() throws DataException {
        ByteBuffer buf = ByteBuffer.allocate(GetTitleLength(false));

        // Random bytes fill the first block. `Deserialize` skips them without reading their value.
        buf.put(SnData.GenerateRand(SnData.AES_IV_SIZE)); // iv
        putDate(buf, createDate); // createDate
        putDate(buf, modifiedDate); // modifiedDate
        buf.putLong(tags); // + tags
        // `ByteBuffer.allocate` zero-fills, so skipping the position leaves the reserved bytes as
        // zeros.
        buf.position(buf.position() + SnData.RESERVED_SIZE);
        // The size argument is `TITLE_MAX_SIZE - INT_SIZE`, i.e. 64 - 4 = 60, the same value
        // `Deserialize` passes to `getString`.
        putString(buf, title, SnData.TITLE_MAX_SIZE - SnData.INT_SIZE); // +
                                                                        // title
        buf.putShort((short) attachments.size()); // + number of attachments

        // The hash covers every byte from the IV through the attachment count. `Deserialize`
        // recomputes it over the same span after decrypting.
        byte[] hash = SnData.CalculateHash(buf.array(), 0, buf.position());
        buf.put(hash); // + hash

        // The hash is inside the encrypted block, so it can be checked only after decryption.
        return crypt.EncryptData(buf.array(), true);
    }

    /**
     * Each record is the type ordinal, an 8-byte size from `GetSize` and the `GetData` bytes, so
     * `GetSize` must match the data length or the buffer overflows.
     */
    public byte[] SerializeAttachments() throws DataException {
        ByteBuffer buf = ByteBuffer.allocate(GetAttachmentsLength(false));

        buf.put(SnData.GenerateRand(SnData.AES_IV_SIZE)); // iv

        for (int i = 0; i < attachments.size(); i++) {
            Attachment attachment = attachments.get(i);

            buf.putInt(attachment.type.ordinal()); // + attachment type
            buf.putLong(attachment.GetSize()); // + attachment size
            buf.put(attachment.GetData()); // + attachment data
        }

        // The hash covers the IV and all attachment records.
        byte[] hash = SnData.CalculateHash(buf.array(), 0, buf.position());
        buf.put(hash); // + hash

        return crypt.EncryptData(buf.array(), true);
    }

    @Override
    public void Deserialize() throws DataException {
        ByteBuffer buf = ByteBuffer.wrap(storageObject.data);

        // Any type ordinal other than `NOTE_ENCRYPTION_ALL` is rejected as a file content error.
        if (type.ordinal() != buf.getInt())
            throw new DataException(DataException.Status.STATUS_FILE_CONTENT_ERROR); // type
        flags = buf.getLong(); // + flags

        // Sized to the 96 bytes `Serialize` wrote from `crypt.data`.
        crypt.data = new byte[SnData.AES_IV_SIZE + SnData.AES_IV_SIZE + SnData.CRYPT_KEY_SIZE + SnData.HASH_SIZE];
        buf.get(crypt.data); // + crypt data

        // Without `Decrypt`, reading stops here and the title, dates, tags and attachments keep
        // their current values.
        if (IsValid()) {
            // `readLength` rejects a length beyond the bytes left, so a corrupt prefix cannot
            // allocate past the input.
            int titleEncryptedLength = readLength(buf);

            byte[] dataEncrypted = new byte[titleEncryptedLength];
            buf.get(dataEncrypted);
            ByteBuffer dataBuf = ByteBuffer.wrap(crypt.DecryptData(dataEncrypted, true));

            // The random leading block has no meaning on read and is skipped.
            dataBuf.position(dataBuf.position() + SnData.AES_IV_SIZE); // iv

            createDate = getDate(dataBuf); // createDate
            modifiedDate = getDate(dataBuf); // modifiedDate
            tags = dataBuf.getLong(); // + tags
            dataBuf.position(dataBuf.position() + SnData.RESERVED_SIZE);
            title = getString(dataBuf, SnData.TITLE_MAX_SIZE - SnData.INT_SIZE); // +
                                                                                 // title
            short attachmentsCount = dataBuf.getShort(); // + number of
                                                         // attachments

            if (attachmentsCount < 0)
                throw new DataException(DataException.Status.STATUS_HASH_ERROR);

            // Hashes the decrypted bytes up to the hash field, mirroring `SerializeTitle`. A
            // mismatch raises `STATUS_HASH_ERROR`.
            byte[] hashTmp = SnData.CalculateHash(dataBuf.array(), 0, dataBuf.position());
            byte[] hash = new byte[SnData.HASH_SIZE];
            dataBuf.get(hash); // + hash

            if (!Arrays.equals(hashTmp, hash))
                throw new DataException(DataException.Status.STATUS_HASH_ERROR);

            // A partial object stops after the title. Because `clear` sits inside this branch, a
            // partial read leaves any attachments already in the list untouched.
            if (!storageObject.partial) {
                attachments.clear();

                long attachmentsEncryptedLength = buf.getLong();

                // Same bounds rule as `readLength`, but checked against the limit of the outer
                // buffer.
                if (attachmentsEncryptedLength < 0
                        || buf.position() + attachmentsEncryptedLength > buf.limit())
                    throw new DataException(DataException.Status.STATUS_FILE_CONTENT_ERROR);

                dataEncrypted = new byte[(int) attachmentsEncryptedLength];
                buf.get(dataEncrypted);
                dataBuf = ByteBuffer.wrap(crypt.DecryptData(dataEncrypted, true));

                dataBuf.position(dataBuf.position() + SnData.AES_IV_SIZE); // iv

                for (int i = 0; i < attachmentsCount; i++) {
                    Attachment.AttachmentType type = readAttachmentType(dataBuf); // +
                                                                                                           // type

                    switch (type) {
                        case ATTACHMENT_TYPE_TEXT: {
                            byte[] tmp = new byte[readLength(dataBuf)]; // size
                            dataBuf.get(tmp); // text

                            // `new String(byte[])` decodes with the platform default charset, as
                            // `getBytes` did when encoding.
                            AttachmentText attachment = new AttachmentText(new String(tmp));
                            attachments.add(attachment);
                            break;
                        }

                        case ATTACHMENT_TYPE_TABLE: {
                            byte[] tmp = new byte[readLength(dataBuf)]; // size
                            dataBuf.get(tmp); // data

                            AttachmentTable attachment = new AttachmentTable(tmp);
                            attachments.add(attachment);
                            break;
                        }

                        // `readAttachmentType` has already rejected out-of-range ordinals, so this
                        // only handles enum types other than text and table. Their data is skipped
                        // via the length prefix.
                        default:
                            // skip size field and data of unsupported attachment
                            int skipSize = readLength(dataBuf);
                            dataBuf.position(dataBuf.position() + skipSize);

                            break;
                    }

                }

                // The hash spans the IV and every record, skipped ones included. A mismatch raises
                // `STATUS_HASH_ERROR`.
                hashTmp = SnData.CalculateHash(dataBuf.array(), 0, dataBuf.position());
                hash = new byte[SnData.HASH_SIZE];
                dataBuf.get(hash); // + hash

                if (!Arrays.equals(hashTmp, hash))
                    throw new DataException(DataException.Status.STATUS_HASH_ERROR);
            }
        }
    }

    /**
     * The value must be between 0 and `remaining()`, which is an `int`, so the cast cannot
     * overflow. For example, with 10 bytes left, a length of 12 throws
     * `STATUS_FILE_CONTENT_ERROR`.
     */
    private static int readLength(ByteBuffer buf) throws DataException {
        long length = buf.getLong();

        if (length < 0 || length > buf.remaining())
            throw new DataException(DataException.Status.STATUS_FILE_CONTENT_ERROR);

        return (int) length;
    }

    /**
     * Maps a stored ordinal to the enum. A negative or too-large index throws instead of an
     * `ArrayIndexOutOfBoundsException`.
     */
    private static Attachment.AttachmentType readAttachmentType(ByteBuffer buf) throws DataException {
        int index = buf.getInt();
        Attachment.AttachmentType[] types = Attachment.AttachmentType.values();

        if (index < 0 || index >= types.length)
            throw new DataException(DataException.Status.STATUS_FILE_CONTENT_ERROR);

        return types[index];
    }

    /**
     * Total is 4 + 8 + the key material length + `GetDataLength(true)`, matching what `Serialize`
     * puts.
     */
    @Override
    int GetLength() throws DataException {
        int length = 0;
        length += SnData.INT_SIZE; // type
        length += SnData.LONG_SIZE; // flags
        length += crypt.data.length; // crypt data
        length += GetDataLength(true);

        return length;
    }

    /**
     * Adds two 8-byte length prefixes to the two section lengths.
     */
    int GetDataLength(boolean encrypted) throws DataException {
        int length = 0;
        length += SnData.LONG_SIZE; // titleLength
        length += GetTitleLength(encrypted);
        length += SnData.LONG_SIZE; // attachmentsLength
        length += GetAttachmentsLength(encrypted);

        return length;
    }

    /**
     * The plain block is 16+8+8+8+128+4+2+32 = 206 bytes plus the title bytes, e.g. 209 for "abc".
     * When `encrypted` is true, `crypt` converts this to its ciphertext size.
     */
    int GetTitleLength(boolean encrypted) throws DataException {
        int length = 0;
        length += SnData.AES_IV_SIZE; // iv
        length += SnData.LONG_SIZE; // createDate
        length += SnData.LONG_SIZE; // modifiedDate
        length += SnData.LONG_SIZE; // tags
        length += SnData.RESERVED_SIZE;
        length += SnData.INT_SIZE; // title string length
        length += title.getBytes().length; // title data
        length += SnData.SHORT_SIZE; // number of attachments
        length += SnData.HASH_SIZE; // hash

        if (encrypted)
            length = crypt.GetEncryptedLength(length, true);

        return length;
    }

    /**
     * 16 bytes of IV plus 32 of hash, plus 12 header bytes and `GetSize` for each attachment. One
     * 10-byte attachment gives 16+12+10+32 = 70 before encryption.
     */
    int GetAttachmentsLength(boolean encrypted) throws DataException {
        int length = 0;
        length += SnData.AES_IV_SIZE; // iv

        for (int i = 0; i < attachments.size(); i++) {
            length += SnData.INT_SIZE; // type
            length += SnData.LONG_SIZE; // data size
            length += attachments.get(i).GetSize(); // data
        }

        length += SnData.HASH_SIZE; // hash

        if (encrypted)
            length = crypt.GetEncryptedLength(length, true);

        return length;
    }

    /**
     * Unwraps the note key with the master key and IV, then allows the encrypted sections to be
     * read and written.
     */
    @Override
    public void Decrypt(byte[] masterKey, byte[] masterIv) throws DataException {
        crypt.DecryptKeyIv(masterKey, masterIv);
        isValid = true;
    }

    /**
     * Wraps the note key with the master key and IV. Refuses while the note has not been
     * decrypted.
     */
    @Override
    public void Encrypt(byte[] masterKey, byte[] masterIv) throws DataException {
        if (!isValid)
            throw new DataException(DataException.Status.STATUS_NOTE_ENCRYPTED);

        crypt.EncryptKeyIv(masterKey, masterIv);
    }

}
