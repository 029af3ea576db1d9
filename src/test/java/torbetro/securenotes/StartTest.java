/*
 * Covers what SnMain does before the list can be used: a first start that asks for a new password
 * twice, a cancelled first start, a reopened file that is only partly readable until login,
 * damaged files and a recreated screen. Each test drives dialogs through AppDriver and waits with
 * settle where the app works in the background.
 */
package torbetro.securenotes;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.view.View;
import android.view.ViewGroup;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import static org.robolectric.Shadows.shadowOf;

import android.widget.ImageView;
import android.widget.TextView;

import java.io.RandomAccessFile;
import java.nio.file.Files;
import java.text.DateFormat;

import java.util.Arrays;

import torbetro.securenotes.data.DataException;
import torbetro.securenotes.data.NoteContentEncrypted;
import torbetro.securenotes.data.NoteEncrypted;
import torbetro.securenotes.data.NotePlain;

/** First start, and reopen and log in. */
@RunWith(RobolectricTestRunner.class)
public class StartTest extends AppDriver {

    @Test
    public void firstStartAsksTwiceAndCreatesTheEncryptedFile() throws Exception {
        // No file exists until a password is accepted.
        start();
        assertFalse(notesFile().exists());
        enter("secret");
        // A mismatch and then an empty pair are each refused with a toast, and the dialog asks
        // again.
        enter("other");
        assertEquals(text(R.string.password_do_not_match), toast());
        enter("");
        enter("");
        assertEquals(text(R.string.password_cannot_be_empty), toast());
        enter("secret");
        enter("secret");
        settle(() -> data() != null && list().getAdapter() != null && topDialog() == null);

        assertTrue(notesFile().exists());
        // An empty list, with the login and add buttons shown.
        assertEquals(0, list().getAdapter().getCount());
        assertEquals(View.VISIBLE, main.findViewById(R.id.button_login).getVisibility());
        assertEquals(View.VISIBLE, main.findViewById(R.id.button_add_note).getVisibility());
        assertEquals(0, reread("secret").notes.size());
    }

    @Test
    public void cancellingTheNewPasswordFinishes() {
        start();
        // The negative button on the first password dialog ends the app.
        press(AlertDialog.BUTTON_NEGATIVE);
        assertTrue(main.isFinishing());
    }

    @Test
    public void reopenShowsUnlockedTitlesAndLoginRevealsTheRest() throws Exception {
        seed("secret", titled(new NotePlain(), "plain"), titled(new NoteContentEncrypted(), "content"),
                titled(new NoteEncrypted(), "hidden"));
        startOpened();
        // Before login the all-encrypted note has no title and is left out, and the
        // content-encrypted note shows with a locked icon.
        assertEquals(Arrays.asList("content", "plain"), titles());
        assertEquals(R.drawable.content_locked, icon(0));
        assertEquals(R.drawable.plain, icon(1));
        // Row dates show createDate in the medium date-time format.
        TextView date = (TextView) list().getAdapter().getView(1, null, list()).findViewById(R.id.bottomtext);
        assertEquals(DateFormat.getDateTimeInstance(DateFormat.MEDIUM, DateFormat.MEDIUM)
                .format(data().notes.get(1).createDate), date.getText().toString());

        clickView(R.id.button_login);
        // A wrong password is reported by a toast, and the dialog stays up for another try.
        enter("wrong");
        settle(() -> text(R.string.password_incorrect).equals(toast()) && topDialog() != null);
        assertFalse(data().Decrypted());
        enter("secret");
        settle(() -> data().Decrypted() && topDialog() == null);
        // After login the hidden note is listed and the icons change to their unlocked forms.
        assertEquals(Arrays.asList("content", "hidden", "plain"), titles());
        assertEquals(R.drawable.content_unlocked, icon(0));
        assertEquals(R.drawable.encrypted_unlocked, icon(1));

        // A second login is refused with a toast and opens no dialog.
        menu(R.id.login);
        assertEquals(text(R.string.already_logged_in), toast());
        assertNull(topDialog());
    }

    @Test
    public void aDamagedFileIsReportedByAToastOrADialog() throws Exception {
        // A file of ten zero bytes gets an io_error toast, and the activity finishes.
        Files.write(notesFile().toPath(), new byte[10]);
        start();
        settle(() -> text(R.string.io_error).equals(toast()));
        assertTrue(main.isFinishing());

        notesFile().delete();
        seed(PASSWORD, titled(new NotePlain(), "plain"));
        // Overwrites an int at a fixed offset in the seeded file with 100; the start then shows an
        // alert with the deserializing error's message.
        try (RandomAccessFile raw = new RandomAccessFile(notesFile(), "rw")) {
            raw.seek(2 * 16 + 512 + 4 + 4 * 8 + 128);
            raw.writeInt(100);
        }
        start();
        String message = text(new DataException(DataException.Status.STATUS_ERROR_DESERIALIZING_DATA).descriptionRes);
        // Polls until the alert's message matches; String.valueOf lets a null message compare as
        // text.
        settle(() -> message.equals(String.valueOf(shadowOf(alert()).getMessage())));
    }

    @Test
    public void aRecreatedScreenHoldsOneMainViewAndList() throws Exception {
        seed(PASSWORD, titled(new NotePlain(), "plain"));
        startOpened();
        // Recreation must leave a single child in the main container, and rows must still open
        // their detail.
        recreate();
        assertEquals(1, ((ViewGroup) main.findViewById(R.id.main)).getChildCount());
        clickRow(0);
        assertEquals("plain", shown(R.id.title));
    }

    private int icon(int row) {
        // The resource id the row's drawable was created from, compared with the R.drawable
        // values.
        ImageView icon = (ImageView) list().getAdapter().getView(row, null, list()).findViewById(R.id.icon);
        return shadowOf(icon.getDrawable()).getCreatedFromResId();
    }
}
