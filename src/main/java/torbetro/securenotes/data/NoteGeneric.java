/*
 * Reads only the leading type ordinal of a stored note into `type` and leaves the rest of the data
 * unread. It always reports itself invalid, throws `STATUS_NOT_SUPPORTED` from `Serialize` and
 * `GetLength`, and its `Encrypt` and `Decrypt` do nothing.
 */
package torbetro.securenotes.data;

import java.nio.ByteBuffer;

public class NoteGeneric extends Note {

    /**
     * Unlike the other note classes, the stored ordinal replaces the `NOTE_ENCRYPTION_PLAIN` set
     * here rather than being checked against it.
     */
    public NoteGeneric(StorageObject storageObject) throws DataException {
        type = NoteEncryptionType.NOTE_ENCRYPTION_PLAIN;
        this.storageObject = storageObject;
        Deserialize();
    }

    // Methods
    @Override
    public void Deserialize() throws DataException {
        ByteBuffer buf = ByteBuffer.wrap(storageObject.data);
        // An ordinal outside the enum is a file content error.
        int index = buf.getInt();
        if (index < 0 || index >= NoteEncryptionType.values().length)
            throw new DataException(DataException.Status.STATUS_FILE_CONTENT_ERROR);
        type = NoteEncryptionType.values()[index];
    }

    @Override
    public boolean IsValid() {
        // Always false, so callers never treat this note as readable content.
        return false;
    }

    @Override
    public void Serialize() throws DataException {
        throw new DataException(DataException.Status.STATUS_NOT_SUPPORTED);
    }

    @Override
    public void Decrypt(byte[] masterKey, byte[] masterIv) {
    }

    @Override
    public void Encrypt(byte[] masterKey, byte[] masterIv) {
    }

    @Override
    int GetLength() throws DataException {
        throw new DataException(DataException.Status.STATUS_NOT_SUPPORTED);
    }
}
