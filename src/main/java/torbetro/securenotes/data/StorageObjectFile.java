/*
 * Unwritten objects keep offset -1, so their first Save appends them.
 */
package torbetro.securenotes.data;

public class StorageObjectFile extends StorageObject {
    public long offset = -1;
    public long size = -1;
}
