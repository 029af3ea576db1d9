/*
 * Robolectric tests drive the export and import menu actions and the conversion of a first-version
 * notes file. Each test seeds or writes a file, starts the activity, and answers password dialogs
 * with enter. It then waits with settle for the expected toast or dialog before asserting. Results
 * are checked by reading files back through Data and StorageFile, comparing note types and
 * decrypted contents. The export and import tests share one file path on external storage.
 */
package torbetro.securenotes;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.os.Environment;

import java.io.File;
import java.io.RandomAccessFile;
import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import torbetro.securenotes.data.AttachmentText;
import torbetro.securenotes.data.Data;
import torbetro.securenotes.data.Note;
import torbetro.securenotes.data.Note.NoteEncryptionType;
import torbetro.securenotes.data.NoteContentEncrypted;
import torbetro.securenotes.data.NoteEncrypted;
import torbetro.securenotes.data.NotePlain;
import torbetro.securenotes.data.StorageFile;

/** Export, import and the old file format. */
@RunWith(RobolectricTestRunner.class)
public class TransferTest extends AppDriver {

    /**
     * Export writes to this path, and the import tests place their prepared file here.
     */
    private final File exported = new File(Environment.getExternalStorageDirectory(), "SecureNotes/secure_notes.bin");

    private void startLocked() {
        startOpened();
    }

    @Test
    public void exportWritesEveryNoteUnderThePasswordAfterLogin() throws Exception {
        seed(PASSWORD, titled(new NotePlain(), "plain"), titled(new NoteContentEncrypted(), "content"),
                titled(new NoteEncrypted(), "hidden"));
        startOpened();
        // Putting a file inside the export path turns that path into a directory, so the first
        // export cannot write its file. The test then expects an alert naming the path and no
        // toast.
        File inTheWay = new File(exported, "in the way");
        inTheWay.getParentFile().mkdirs();
        inTheWay.createNewFile();
        menu(R.id.export_data);
        // The first export asks for the password, while the second export below proceeds without
        // any enter call.
        enter(PASSWORD);
        settle(() -> topDialog() != null && String.valueOf(shadowOf(alert()).getMessage()).contains(exported.getPath()));
        assertEquals(null, toast());
        press(AlertDialog.BUTTON_POSITIVE);
        // The blocker and then the now-empty directory are removed so the second export can create
        // the file.
        inTheWay.delete();
        exported.delete();
        menu(R.id.export_data);
        settle(() -> toast() != null && toast().startsWith(text(R.string.saved)));
        assertEquals("Saved to " + exported.getPath(), toast());

        Data copy = new Data(new StorageFile(exported.getPath(), false));
        copy.Decrypt(PASSWORD);
        assertEquals(3, copy.notes.size());
        // The note seeded as NoteEncrypted keeps the fully encrypted type in the exported file.
        assertEquals(NoteEncryptionType.NOTE_ENCRYPTION_ALL, find(copy, "hidden").type);
        assertEquals("hidden text", content(copy, "hidden"));
        assertEquals("content text", content(copy, "content"));
        assertEquals("plain text", content(copy, "plain"));
    }

    @Test
    public void importAsksItsPasswordConfirmsTheCountAndAddsTheNotes() throws Exception {
        exported.getParentFile().mkdirs();
        // The export gets its own password, "exported", which differs from PASSWORD, so the import
        // has to ask for it separately.
        Data export = new Data(new StorageFile(exported.getPath(), true), "exported");
        for (Note note : new Note[] {titled(new NotePlain(), "in plain"), titled(new NoteContentEncrypted(), "in content")}) {
            note.attachments.add(new AttachmentText(note.title + " body"));
            export.AddNote(note);
        }
        seed(PASSWORD, titled(new NotePlain(), "mine"));
        startOpened();

        menu(R.id.import_data);
        enter("wrong");
        // A wrong password shows the incorrect-password toast and brings the dialog back for
        // another try.
        settle(() -> text(R.string.password_incorrect).equals(toast()) && topDialog() != null);
        enter("exported");
        settle(() -> topDialog() instanceof AlertDialog && shadowOf(alert()).getMessage() != null
                && shadowOf(alert()).getMessage().toString().startsWith(text(R.string.import_confirm1)));
        // The confirmation message carries the count of notes found, here the two written above.
        assertTrue(shadowOf(alert()).getMessage().toString().contains(" 2\n"));
        press(AlertDialog.BUTTON_POSITIVE);
        // After the confirmation, the app's own password is requested before the notes are added.
        enter(PASSWORD);
        settle(() -> titles().size() == 3 && topDialog() == null);

        // The expected order is the alphabetical order of the three titles.
        assertEquals(Arrays.asList("in content", "in plain", "mine"), titles());
        Data stored = reread(PASSWORD);
        assertEquals(NoteEncryptionType.NOTE_ENCRYPTION_CONTENT, find(stored, "in content").type);
        assertEquals("in content body", content(stored, "in content"));
        assertEquals("in plain body", content(stored, "in plain"));
    }

    @Test
    public void aDamagedImportShowsItsErrorAndClosesTheProgress() throws Exception {
        exported.getParentFile().mkdirs();
        Data export = new Data(new StorageFile(exported.getPath(), true), PASSWORD);
        NoteContentEncrypted note = titled(new NoteContentEncrypted(), "damaged");
        // A zeroed 100-char array with each NUL replaced gives one hundred 'x' characters.
        note.attachments.add(new AttachmentText(new String(new char[100]).replace('\0', 'x')));
        export.AddNote(note);
        try (RandomAccessFile raw = new RandomAccessFile(exported, "rw")) {
            // a byte inside the encrypted text, whose 176 bytes end the file
            long at = raw.length() - 176 + 69;
            // The single read moves the file pointer, so the code seeks back before writing the
            // byte with its lowest bit flipped. The position is the file length minus 176 plus 69,
            // that is 107 bytes before the end.
            raw.seek(at);
            int b = raw.read();
            raw.seek(at);
            raw.write(b ^ 1);
        }
        seed(PASSWORD);
        startOpened();

        menu(R.id.import_data);
        enter(PASSWORD);
        settle(() -> topDialog() instanceof AlertDialog && String.valueOf(shadowOf(alert()).getMessage()).startsWith(text(R.string.import_confirm1)));
        press(AlertDialog.BUTTON_POSITIVE);
        enter(PASSWORD);
        // Instead of a success, the import is expected to end in an alert with the hash-error
        // status text.
        settle(() -> text(R.string.status_hash_error).equals(String.valueOf(shadowOf(alert()).getMessage())));
        // Every shown dialog is checked, so a progress dialog left visible after the error fails
        // the test.
        for (Dialog dialog : ShadowDialog.getShownDialogs()) {
            assertFalse(dialog instanceof ProgressDialog && dialog.isShowing());
        }
    }

    @Test
    public void anOldFormatFileIsConvertedToFullyEncryptedNotes() throws Exception {
        torbetro.securenotes.data_v1.Data old = new torbetro.securenotes.data_v1.Data();
        old.OpenNotes(notesFile().getPath(), "old", true, false);
        old.AddNote("first", "first content");
        old.AddNote("second", "second content");
        old.CloseNotes();

        // Plain start is used so the login password dialog appears, and the old file is only
        // opened after a correct password.
        start();
        enter("wrong");
        settle(() -> text(R.string.password_incorrect).equals(toast()) && topDialog() != null);
        enter("old");
        // The wait lasts until the notes are loaded, the list has an adapter and no dialog
        // remains.
        settle(() -> data() != null && list().getAdapter() != null && topDialog() == null);
        assertEquals(Arrays.asList("first", "second"), titles());

        // No ".v1" file may remain beside the notes file once conversion finishes.
        assertFalse(new File(notesFile().getPath() + ".v1").exists());
        Data converted = reread("old");
        // Converted notes come out fully encrypted, unlike the plain notes the old format held.
        assertEquals(NoteEncryptionType.NOTE_ENCRYPTION_ALL, find(converted, "first").type);
        assertEquals("first content", content(converted, "first"));
        assertEquals("second content", content(converted, "second"));
    }
}
