/*
 * Holds one stored record's type, deleted flag and bytes, and forwards Read, Save and Delete to
 * the Storage it belongs to, which must be set before those calls.
 */
package torbetro.securenotes.data;

import java.io.IOException;

public abstract class StorageObject {
    public static final int TYPE_HEADER = 1;
    public static final int TYPE_NOTE = 2;

    public int type;
    public boolean deleted;
    public byte[] data;

    public Storage storage = null;
    public boolean partial = false;

    protected StorageObject() {
    }

    public void Read() throws IOException, DataException {
        storage.Read(this);
    }

    public void Save() throws IOException, DataException {
        storage.Save(this);
    }

    public void Delete() throws IOException, DataException {
        storage.Delete(this);
    }
}
