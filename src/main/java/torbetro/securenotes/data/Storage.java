/*
 * Declares the operations a record store of `StorageObject`s must provide: creating objects,
 * reading them in sequence, partially from an offset, by id or by id and version, saving, deleting
 * and compacting. It also defines the flag bits and header size of a stored record.
 */
package torbetro.securenotes.data;

import java.io.IOException;

public abstract class Storage {
    /**
     * Bit values for the record's flags, combinable with bitwise OR.
     */
    public static final int FLAG_DELETED = 0x01;
    public static final int FLAG_PARTIAL = 0x02;
    /**
     * Evaluates to 4*2 + 8 = 16 bytes: the four one-byte fields and the 4-byte size listed below
     * make 8, and the 8-byte id or offset makes the rest.
     */
    public static final int HEADER_SIZE = SnData.INT_SIZE * 2 + SnData.LONG_SIZE;

    // Deleted 1 byte
    // Flags 1 byte
    // Reserved 1 byte
    // Reserved 1 byte
    // Note ID/Partial data offset 8 byte
    // Size 4 byte
    // Data

    public abstract StorageObject CreateStorageObject();

    public abstract StorageObject Read() throws IOException, DataException;

    public abstract StorageObject ReadPartial(long offset) throws IOException, DataException;

    public abstract void Read(StorageObject obj) throws IOException, DataException;

    public abstract StorageObject Read(long id) throws IOException, DataException;

    public abstract StorageObject Read(long id, long version) throws IOException, DataException;

    public abstract void Save(StorageObject object) throws IOException, DataException;

    public abstract void Delete(StorageObject object) throws IOException;

    public abstract void Compact();
}
