package torbetro.securenotes;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import torbetro.securenotes.data.Data;
import torbetro.securenotes.data.NoteContentEncrypted;
import torbetro.securenotes.data.NoteEncrypted;
import torbetro.securenotes.data.NotePlain;
import torbetro.securenotes.data.AttachmentText;
import torbetro.securenotes.data.StorageFile;

/** J1 first start and J2 reopen and log in. */
@RunWith(RobolectricTestRunner.class)
public class StartTest extends AppDriver {

    @Test
    public void firstStartAsksTwiceAndCreatesTheEncryptedFile() throws Exception {
        start();
        assertFalse(notesFile().exists());
        enter("secret");
        enter("other");
        assertEquals(text(R.string.password_do_not_match), toast());
        enter("");
        enter("");
        assertEquals(text(R.string.password_cannot_be_empty), toast());
        enter("secret");
        enter("secret");
        settle(() -> data() != null && list().getAdapter() != null && topDialog() == null);

        assertTrue(notesFile().exists());
        assertEquals(0, list().getAdapter().getCount());
        assertEquals(View.VISIBLE, main.findViewById(R.id.button_login).getVisibility());
        assertEquals(View.VISIBLE, main.findViewById(R.id.button_add_note).getVisibility());
        Data reopened = new Data(new StorageFile(notesFile().getPath(), false));
        reopened.Decrypt("secret");
    }

    @Test
    public void cancellingTheNewPasswordFinishes() {
        start();
        press(AlertDialog.BUTTON_NEGATIVE);
        assertTrue(main.isFinishing());
    }
}
