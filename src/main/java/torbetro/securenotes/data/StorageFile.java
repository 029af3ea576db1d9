/*
 * Keeps records back to back in one read-write file, each written as an int type, a long size, an
 * int flag word and then the data bytes. Read without an offset starts at the file pointer, and
 * each successful read seeks past the whole record, so repeated calls walk the file record by
 * record until null marks its end. Save overwrites a record in place, or appends it when it is new
 * or its length changed. Delete keeps the slot but flags it deleted and zero-fills it.
 */
package torbetro.securenotes.data;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;

public class StorageFile extends Storage {

    RandomAccessFile file;

    /**
     * A missing file is created empty only when create is set; otherwise opening fails with a file
     * access error.
     */
    public StorageFile(String fileName, boolean create) throws IOException, DataException {
        File fileInstance = new File(fileName);
        if (!fileInstance.exists()) {
            if (create) {
                fileInstance.createNewFile();
            } else {
                throw new DataException(DataException.Status.STATUS_FILE_ACCESS_ERROR);
            }
        }
        file = new RandomAccessFile(fileInstance, "rw");
    }

    @Override
    public StorageObject Read() throws IOException, DataException {
        return Read(file.getFilePointer(), Long.MAX_VALUE);
    }

    @Override
    public StorageObject ReadPartial(long maxSize) throws IOException, DataException {
        return Read(file.getFilePointer(), maxSize);
    }

    @Override
    public StorageObject Read(long offset) throws IOException, DataException {
        return Read(offset, Long.MAX_VALUE);
    }

    @Override
    public StorageObject Read(long offset, long maxSize) throws IOException, DataException {
        StorageObjectFile object = new StorageObjectFile();
        return Read(object, offset, maxSize);
    }

    /**
     * Fills the given object from the record at offset, reading at most maxSize data bytes and
     * marking the object partial when fewer than its size were requested; for example, size 100
     * with maxSize 40 gives 40 bytes and partial true. An offset equal to the file length returns
     * null.
     */
    public StorageObject Read(StorageObject so, long offset, long maxSize) throws IOException, DataException {
        StorageObjectFile object = (StorageObjectFile) so;
        if (offset == file.length()) {
            object = null;
        } else {
            object.offset = offset;
            file.seek(object.offset);
            object.type = file.readInt();
            object.size = file.readLong();
            object.storage = this;
            SetObjectFlags(object, file.readInt());
            // A size that is negative or reaches past the file end means a corrupt record.
            if (object.size < 0) {
                throw new DataException(DataException.Status.STATUS_FILE_CONTENT_ERROR);
            } else if (object.size + offset + HEADER_SIZE > file.length()) {
                throw new DataException(DataException.Status.STATUS_FILE_CONTENT_ERROR);
            } else if (maxSize >= object.size) {
                maxSize = object.size;
                object.partial = false;
            } else {
                object.partial = true;
            }
            object.data = new byte[(int) maxSize];
            file.read(object.data);
            // Skipping the unread rest leaves the pointer at the next record header.
            file.seek(object.offset + HEADER_SIZE + object.size);
        }
        return object;
    }

    @Override
    public void Save(StorageObject object) throws IOException, DataException {
        StorageObjectFile obj = (StorageObjectFile) object;
        if (obj.storage != this) {
            throw new DataException(DataException.Status.STATUS_STORAGE_OBJECT_PARENT_INCORRECT);
        } else if (obj.partial) {
            throw new DataException(DataException.Status.STATUS_PARTIAL_DATA_CANNOT_BE_SAVED);
        } else if (obj.offset < 0) {
            obj.offset = file.length();
            obj.size = obj.data.length;
        } else if (obj.size != obj.data.length) {
            // Data no longer fits its slot exactly, so the old slot is marked deleted and the
            // object is appended with its own size.
            // Delete zero-fills data and sets deleted, so both are restored here.
            byte[] data = obj.data;
            Delete(object);
            obj.deleted = false;
            obj.data = data;
            obj.offset = file.length();
            obj.size = obj.data.length;
        }
        // Equal sizes reach here with the offset unchanged, so the record is overwritten in place.
        file.seek(obj.offset);
        file.writeInt(obj.type);
        file.writeLong(obj.size);
        file.writeInt(GetObjectFlags(obj));
        file.write(obj.data);
    }

    @Override
    public void Delete(StorageObject object) throws IOException {
        StorageObjectFile obj = (StorageObjectFile) object;
        file.seek(obj.offset);
        file.writeInt(obj.type);
        file.writeLong(obj.size);
        object.deleted = true;
        file.writeInt(GetObjectFlags(obj));
        // The zero-filled data keeps the slot at its recorded size, so later records stay at the
        // same offsets.
        object.data = new byte[(int) obj.size];
        file.write(object.data);
    }

    @Override
    public void Read(StorageObject object) throws IOException, DataException {
        StorageObjectFile so = (StorageObjectFile) object;
        Read(so, so.offset, Long.MAX_VALUE);
    }

    @Override
    public void Compact() {

    }

    private int GetObjectFlags(StorageObject so) {
        int flags = 0;
        if (so.deleted) flags |= FLAG_DELETED;
        return flags;

    }

    private int SetObjectFlags(StorageObject so, int flags) {
        if ((flags & FLAG_DELETED) == FLAG_DELETED)
            so.deleted = true;
        else
            so.deleted = false;
        return flags;

    }

    @Override
    public StorageObject CreateStorageObject() {
        StorageObject so = new StorageObjectFile();
        so.storage = this;
        return so;
    }

}
