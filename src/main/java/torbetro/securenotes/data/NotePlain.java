/*
 * Stores a note unencrypted as the type ordinal, flags, two dates, tags, a reserved gap, the title
 * and the attachment count, followed by each attachment's type ordinal, 8-byte size and data.
 * `Serialize` allocates exactly `GetLength` bytes, so both must change together. `Deserialize`
 * mirrors the layout and reads attachments only for non-partial storage objects. `IsValid` always
 * returns true, and `Encrypt` and `Decrypt` do nothing.
 */
package torbetro.securenotes.data;

import java.nio.ByteBuffer;

public class NotePlain extends Note {

    public NotePlain() {
        type = NoteEncryptionType.NOTE_ENCRYPTION_PLAIN;
    }

    /**
     * Reads the stored data at once. Throws if the stored type is not the plain ordinal.
     */
    public NotePlain(StorageObject storageObject) throws DataException {
        type = NoteEncryptionType.NOTE_ENCRYPTION_PLAIN;
        this.storageObject = storageObject;
        Deserialize();
    }

    public NotePlain(Note note) {
        super(note);
        type = NoteEncryptionType.NOTE_ENCRYPTION_PLAIN;
    }

    // Methods
    @Override
    public boolean IsValid() {
        return true;
    }

    @Override
    public void Serialize() throws DataException {
        // A gap between `GetLength` and the bytes put below ends in a `BufferOverflowException` or
        // in trailing zeros.
        ByteBuffer buf = ByteBuffer.allocate(GetLength());

        buf.putInt(type.ordinal()); // type
        buf.putLong(flags); // + flags
        putDate(buf, createDate); // + createDate
        putDate(buf, modifiedDate); // + modifiedDate
        buf.putLong(tags); // + tags
        // Skipped bytes stay zero because `ByteBuffer.allocate` zero-fills.
        buf.position(buf.position() + SnData.RESERVED_SIZE);
        putString(buf, title, SnData.TITLE_MAX_SIZE - SnData.INT_SIZE); // title
        // The count is cast to `short`. `Deserialize` rejects a negative value.
        buf.putShort((short) attachments.size()); // + number of attachments

        for (int i = 0; i < attachments.size(); i++) {
            Attachment attachment = attachments.get(i);

            buf.putInt(attachment.GetType().ordinal()); // + attachment type
            buf.putLong(attachment.GetSize()); // + attachment size
            buf.put(attachment.GetData()); // + attachment data
        }

        storageObject.data = buf.array();
    }

    @Override
    public void Deserialize() throws DataException {
        ByteBuffer buf = ByteBuffer.wrap(storageObject.data);

        // Rejects any type ordinal other than `NOTE_ENCRYPTION_PLAIN`.
        if (type.ordinal() != buf.getInt())
            throw new DataException(DataException.Status.STATUS_FILE_CONTENT_ERROR); // type
        flags = buf.getLong(); // + flags
        createDate = getDate(buf); // + createDate
        modifiedDate = getDate(buf); // + modifiedDate
        tags = buf.getLong(); // + tags
        buf.position(buf.position() + SnData.RESERVED_SIZE);
        title = getString(buf, SnData.TITLE_MAX_SIZE - SnData.INT_SIZE); // +
                                                                         // title

        if (!storageObject.partial) {
            // Reached only for full reads. A partial read stops after the title, without reading
            // the count and without clearing existing attachments.
            attachments.clear();

            short attachmentsCount = buf.getShort(); // + number of attachments

            // A stored count with the high bit set reads as negative, e.g. `0x8000` as -32768, and
            // is rejected.
            if (attachmentsCount < 0)
                throw new DataException(DataException.Status.STATUS_FILE_CONTENT_ERROR);

            for (int i = 0; i < attachmentsCount; i++) {
                Attachment.AttachmentType type = readAttachmentType(buf); // +
                                                                                                   // type

                switch (type) {
                    case ATTACHMENT_TYPE_TEXT: {
                        byte[] tmp = new byte[readLength(buf)]; // size
                        buf.get(tmp); // text

                        // Decodes with the platform default charset, matching `getBytes` in
                        // `GetLength`.
                        AttachmentText attachment = new AttachmentText(new String(tmp));
                        attachments.add(attachment);
                        break;
                    }

                    case ATTACHMENT_TYPE_TABLE: {
                        byte[] tmp = new byte[readLength(buf)]; // size
                        buf.get(tmp); // data

                        AttachmentTable attachment = new AttachmentTable(tmp);
                        attachments.add(attachment);
                        break;
                    }

                    // `readAttachmentType` has already range-checked the ordinal, so this only
                    // skips enum types other than text and table, using their length prefix.
                    default:
                        int skipSize = readLength(buf);
                        buf.position(buf.position() + skipSize);

                        break;
                }

            }
        }

    }

    /**
     * The length must be between 0 and `remaining()`, so the `int` cast cannot overflow. For
     * example, 5 bytes left with a length of 6 throws.
     */
    private static int readLength(ByteBuffer buf) throws DataException {
        long length = buf.getLong();

        if (length < 0 || length > buf.remaining())
            throw new DataException(DataException.Status.STATUS_FILE_CONTENT_ERROR);

        return (int) length;
    }

    /**
     * Maps a stored ordinal to the enum. A negative or too-large index throws a file content
     * error.
     */
    private static Attachment.AttachmentType readAttachmentType(ByteBuffer buf) throws DataException {
        int index = buf.getInt();
        Attachment.AttachmentType[] types = Attachment.AttachmentType.values();

        if (index < 0 || index >= types.length)
            throw new DataException(DataException.Status.STATUS_FILE_CONTENT_ERROR);

        return types[index];
    }

    /**
     * The fixed part is 4+8+8+8+8+128+4+2 = 170 bytes, counting each date as 8. A 2-byte title and
     * one 5-byte attachment give 170+2+12+5 = 189.
     */
    @Override
    int GetLength() {
        int length = 0;
        length += SnData.INT_SIZE; // type
        length += SnData.LONG_SIZE; // flags
        length += SnData.LONG_SIZE; // createDate
        length += SnData.LONG_SIZE; // modifiedDate
        length += SnData.LONG_SIZE; // tags
        length += SnData.RESERVED_SIZE;
        length += SnData.INT_SIZE; // title string length
        length += title.getBytes().length; // title data
        length += SnData.SHORT_SIZE; // number of attachments

        for (int i = 0; i < attachments.size(); i++) {
            length += SnData.INT_SIZE; // type
            length += SnData.LONG_SIZE; // data size
            length += attachments.get(i).GetSize(); // data
        }

        return length;
    }

    @Override
    public void Decrypt(byte[] masterKey, byte[] masterIv) {
    }

    @Override
    public void Encrypt(byte[] masterKey, byte[] masterIv) {
    }
}
