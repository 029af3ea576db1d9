package torbetro.securenotes;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.File;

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

/** The notes file's rules that the note jobs rest on. */
public class DataTest {

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    private static final String LONG = new String(new char[2000]).replace('\0', 'x');

    @Test
    public void everyNoteTypeIsReadBackWholeAfterUpdatesThatOutgrowTheirSlot() throws Exception {
        File file = folder.newFile();
        file.delete();
        Data data = new Data(new StorageFile(file.getPath(), true), "pw");
        Note[] notes = {new NotePlain(), new NoteContentEncrypted(), new NoteEncrypted()};
        for (int i = 0; i < notes.length; i++) {
            notes[i].title = "title " + i;
            AttachmentTable table = new AttachmentTable();
            table.AddText("row", true);
            notes[i].attachments.add(new AttachmentText("short"));
            notes[i].attachments.add(table);
            data.AddNote(notes[i]);
        }
        notes[1].attachments.set(0, new AttachmentText(LONG));
        data.UpdateNote(notes[1]);

        Data reread = new Data(new StorageFile(file.getPath(), false));
        assertEquals(3, reread.notes.size());
        for (Note note : reread.notes) {
            assertEquals(note.type == Note.NoteEncryptionType.NOTE_ENCRYPTION_ALL, note.title == null);
        }
        reread.Decrypt("pw");
        for (int i = 0; i < notes.length; i++) {
            Note note = reread.GetNote(i);
            int kind = note.type.ordinal();
            assertEquals(notes[kind].title, note.title);
            assertEquals(kind == 1 ? LONG : "short", new String(note.attachments.get(0).GetData()));
            AttachmentTable table = (AttachmentTable) note.attachments.get(1);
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
            reread.Decrypt("wrong");
            fail();
        } catch (DataException e) {
            assertEquals(DataException.Status.STATUS_HASH_ERROR, e.status);
        }
        assertFalse(reread.Decrypted());
        try {
            reread.ChangeType(reread.notes.get(0), Note.NoteEncryptionType.NOTE_ENCRYPTION_PLAIN);
            fail();
        } catch (DataException e) {
            assertEquals(DataException.Status.STATUS_NOTE_ENCRYPTED, e.status);
        }
    }
}
