/*
 * Checks the data layer directly, with no activity. Each test builds a notes file in a temporary
 * folder through Data or StorageFile, writes to it or damages it, and then opens it again through
 * a new object with the false flag, so it reads what the next start would see. The cases are
 * records that grow or shrink in place, a wrong password, a corrupted note type, and the older
 * data_v1 format.
 */
package torbetro.securenotes;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.File;
import java.io.RandomAccessFile;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import torbetro.securenotes.data.AttachmentTable;
import torbetro.securenotes.data.AttachmentText;
import torbetro.securenotes.data.Data;
import torbetro.securenotes.data.DataException;
import torbetro.securenotes.data.Note;
import torbetro.securenotes.data.NoteContentEncrypted;
import torbetro.securenotes.data.NoteEncrypted;
import torbetro.securenotes.data.NotePlain;
import torbetro.securenotes.data.StorageFile;
import torbetro.securenotes.data.StorageObject;

/** The notes file's rules that the note jobs rest on. */
public class DataTest {

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    /**
     * The 2000 NUL chars are each replaced by 'x', which gives a 2000-character ASCII text far
     * longer than the "short" text it replaces.
     */
    private static final String LONG = new String(new char[2000]).replace('\0', 'x');

    @Test
    public void everyNoteTypeIsReadBackWholeAfterUpdatesThatOutgrowTheirSlot() throws Exception {
        // newFile reserves a unique name and delete removes the file, so Data starts on a path
        // where no file exists yet.
        File file = folder.newFile();
        file.delete();
        Data data = new Data(new StorageFile(file.getPath(), true), "pw");
        // The read-back loop finds each original through notes[kind], so each array index must
        // equal that note's type ordinal.
        Note[] notes = {new NotePlain(), new NoteContentEncrypted(), new NoteEncrypted()};
        for (int i = 0; i < notes.length; i++) {
            notes[i].title = "title " + i;
            AttachmentTable table = new AttachmentTable();
            table.AddText("row", true);
            notes[i].attachments.add(new AttachmentText("short"));
            notes[i].attachments.add(table);
            data.AddNote(notes[i]);
        }
        // Only the content-encrypted note grows, from 5 to 2000 characters, so its updated record
        // is larger than the one first written.
        notes[1].attachments.set(0, new AttachmentText(LONG));
        data.UpdateNote(notes[1]);

        // Opened without a password, all-encrypted notes have a null title and the others show
        // theirs at once.
        Data reread = new Data(new StorageFile(file.getPath(), false));
        assertEquals(3, reread.notes.size());
        for (Note note : reread.notes) {
            assertEquals(note.type == Note.NoteEncryptionType.NOTE_ENCRYPTION_ALL, note.title == null);
        }
        reread.Decrypt("pw");
        // Each note is matched to its original by type ordinal, so the check does not depend on
        // the order in which GetNote returns them.
        for (int i = 0; i < notes.length; i++) {
            Note note = reread.GetNote(i);
            int kind = note.type.ordinal();
            assertEquals(notes[kind].title, note.title);
            assertEquals(kind == 1 ? LONG : "short", new String(note.attachments.get(0).GetData()));
            AttachmentTable table = (AttachmentTable) note.attachments.get(1);
            // The table row keeps its text and its checked flag through storage.
            assertEquals("row", table.GetItem(0).text);
            assertTrue(table.GetItem(0).checked);
        }
    }

    @Test
    public void aWrongPasswordIsRefusedAndLeavesEncryptedNotesLocked() throws Exception {
        File file = folder.newFile();
        file.delete();
        Data data = new Data(new StorageFile(file.getPath(), true), "pw");
        NoteContentEncrypted note = new NoteContentEncrypted();
        note.title = "locked";
        note.attachments.add(new AttachmentText("body"));
        data.AddNote(note);

        Data reread = new Data(new StorageFile(file.getPath(), false));
        try {
            // A wrong password throws STATUS_HASH_ERROR and must leave the Data still locked.
            reread.Decrypt("wrong");
            fail();
        } catch (DataException e) {
            assertEquals(DataException.Status.STATUS_HASH_ERROR, e.status);
        }
        assertFalse(reread.Decrypted());
        // After the failed attempt, a type change on the locked note is refused with
        // STATUS_NOTE_ENCRYPTED.
        try {
            reread.ChangeType(reread.notes.get(0), Note.NoteEncryptionType.NOTE_ENCRYPTION_PLAIN);
            fail();
        } catch (DataException e) {
            assertEquals(DataException.Status.STATUS_NOTE_ENCRYPTED, e.status);
        }
    }

    @Test
    public void aShrunkRecordReadsBackExactlyAndAnUnknownNoteTypeIsAContentError() throws Exception {
        File file = folder.newFile();
        file.delete();
        StorageFile storage = new StorageFile(file.getPath(), true);
        StorageObject object = storage.CreateStorageObject();
        object.data = "a longer first version".getBytes();
        object.Save();
        // The second save is 7 bytes against 22 for the first, so the stored length must cut the
        // record to exactly "shorter", with no tail left from the longer version.
        object.data = "shorter".getBytes();
        object.Save();
        StorageFile reread = new StorageFile(file.getPath(), false);
        StorageObject read = reread.Read();
        // Records marked deleted are skipped until the live one is found.
        while (read.deleted) {
            read = reread.Read();
        }
        assertEquals("shorter", new String(read.data));

        file.delete();
        Data data = new Data(new StorageFile(file.getPath(), true), "pw");
        NotePlain note = new NotePlain();
        note.title = "note";
        data.AddNote(note);
        // Overwrites four bytes at a fixed offset in the new file with the int 7, after which the
        // reopen must fail as a content error.
        try (RandomAccessFile raw = new RandomAccessFile(file, "rw")) {
            raw.seek(2 * 16 + 512);
            raw.writeInt(7);
        }
        try {
            new Data(new StorageFile(file.getPath(), false));
            fail();
        } catch (DataException e) {
            assertEquals(DataException.Status.STATUS_FILE_CONTENT_ERROR, e.status);
        }
    }

    @Test
    public void anOldFormatNoteThatGrowsInModifiedUtf8MovesAndLeavesTheNextWhole() throws Exception {
        File file = folder.newFile();
        file.delete();
        torbetro.securenotes.data_v1.Data old = new torbetro.securenotes.data_v1.Data();
        old.OpenNotes(file.getPath(), "pw", true, false);
        // Seven é characters take 2 bytes each in modified UTF-8, 14 bytes in all.
        old.AddNote("t", "\u00e9\u00e9\u00e9\u00e9\u00e9\u00e9\u00e9");
        old.AddNote("u", "second");
        // In modified UTF-8 each surrogate half takes 3 bytes, so three emoji take 18 bytes and é
        // adds 2, for 20 in all, while standard UTF-8 needs 14 (4 per emoji); the note grows only
        // under modified UTF-8.
        String grown = "\uD83D\uDE00\uD83D\uDE00\uD83D\uDE00\u00e9";
        old.UpdateNote(0, "t", grown);
        old.CloseNotes();

        torbetro.securenotes.data_v1.Data reread = new torbetro.securenotes.data_v1.Data();
        reread.OpenNotes(file.getPath(), "pw", false, true);
        // The grown note reads back whole, and the second note, stored after it, is unharmed.
        assertEquals(grown, reread.GetNoteContent(0));
        assertEquals("second", reread.GetNoteContent(1));
    }
}
