/*
 * Drives SnMain through AppDriver, with the list on page 0 of the pager and a note's detail on
 * page 1. Each test seeds or creates the notes file, acts through rows, buttons, menus and
 * dialogs, and then checks both the screen and a new read of the file. This covers saving,
 * renaming, deleting, type changes and sharing from end to end. The private helpers at the end
 * read the table note's rows through their adapter.
 */
package torbetro.securenotes;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Paint;
import android.os.SystemClock;
import android.support.v4.view.ViewPager;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import torbetro.securenotes.data.AttachmentTable;
import torbetro.securenotes.data.Data;
import torbetro.securenotes.data.Note.NoteEncryptionType;
import torbetro.securenotes.data.NoteContentEncrypted;
import torbetro.securenotes.data.NoteEncrypted;
import torbetro.securenotes.data.NotePlain;

/** Notes on a phone: the list and the detail in the pager. */
@RunWith(RobolectricTestRunner.class)
public class NotesTest extends AppDriver {

    @Test
    public void newTextNotesOfEachTypeAreStoredEncryptedAsChosen() throws Exception {
        // An empty file under the password, so the list opens locked and the first encrypted note
        // asks for the password inside newNote.
        seed(PASSWORD);
        startOpened();

        // As the raw-file checks below show, encryption item 1 hides only the body and item 2
        // hides the title as well; kind 0 is a text note.
        newNote(1, 0, "content title");
        type("content body");
        clickView(R.id.button_save);
        assertEquals(text(R.string.note_saved), toast());

        main.onBackPressed();
        // Logged in since the first note, so newNote asks for no password here.
        newNote(2, 0, "hidden title");
        type("hidden body");
        clickView(R.id.button_save);

        main.onBackPressed();
        // The long title is refused at save with an alert; once that is dismissed, tapping the
        // title renames the note, and Edit then Save stores it.
        newNote(0, 0, "a title longer than the sixty bytes that the file format holds for it");
        type("plain body");
        clickView(R.id.button_save);
        assertEquals(text(R.string.status_title_too_long), shadowOf(alert()).getMessage());
        press(android.app.AlertDialog.BUTTON_POSITIVE);
        clickView(R.id.title);
        enter("plain title");
        clickView(R.id.button_edit);
        clickView(R.id.button_save);
        assertEquals(text(R.string.note_saved), toast());

        assertEquals(Arrays.asList("content title", "hidden title", "plain title"), titles());
        // ISO-8859-1 maps each byte to one char, so contains searches the raw bytes for the ASCII
        // text.
        String file = new String(Files.readAllBytes(notesFile().toPath()), StandardCharsets.ISO_8859_1);
        assertTrue(file.contains("content title"));
        assertFalse(file.contains("content body"));
        // The word "hidden" appears nowhere in the file, so neither the title nor the body of the
        // all-encrypted note is readable there.
        assertFalse(file.contains("hidden"));
        Data stored = reread(PASSWORD);
        assertEquals("content body", content(stored, "content title"));
        assertEquals("hidden body", content(stored, "hidden title"));
        assertEquals("plain body", content(stored, "plain title"));
    }

    @Test
    public void tableNoteRowsAreAddedMarkedEditedDeletedAndStored() throws Exception {
        startNew(PASSWORD);
        newNote(0, 1, "shopping");
        // With nothing selected, Edit opens a one-line prompt whose positive button adds a single
        // row; the neutral button then takes several lines and adds one row per line, three after
        // milk.
        clickView(R.id.button_edit);
        enter("milk");
        clickView(R.id.button_edit);
        findEditText(alert().getWindow()).setText("bread\neggs\ntea");
        press(android.app.AlertDialog.BUTTON_NEUTRAL);
        assertEquals(Arrays.asList("milk", "bread", "eggs", "tea"), rows());

        // row(1) builds a new view from the adapter, so the strike-through shows that the mark is
        // held in the item and not only in the tapped view.
        row(1).findViewById(R.id.item_text).performClick();
        TextView bread = (TextView) row(1).findViewById(R.id.item_text);
        assertTrue((bread.getPaintFlags() & Paint.STRIKE_THRU_TEXT_FLAG) != 0);
        // Selecting rows by checkbox turns Edit into an edit-items button, whose dialog holds the
        // selected rows joined by newlines.
        row(2).findViewById(R.id.check_box_selected).performClick();
        row(3).findViewById(R.id.check_box_selected).performClick();
        assertEquals(text(R.string.note_table_edit_items), shown(R.id.button_edit));
        clickView(R.id.button_edit);
        EditText field = findEditText(alert().getWindow());
        assertEquals("eggs\ntea", field.getText().toString());
        // Editing the two selected lines and adding a third keeps eggs and tea and appends jam as
        // row 4.
        field.setText("eggs\ntea\njam");
        press(android.app.AlertDialog.BUTTON_NEUTRAL);
        row(4).findViewById(R.id.check_box_selected).performClick();
        // Delete removes only jam, so the edit left eggs and tea unselected.
        clickView(R.id.button_delete);
        assertEquals(Arrays.asList("milk", "bread", "eggs", "tea"), rows());
        clickView(R.id.button_save);
        assertEquals(text(R.string.note_saved), toast());

        Data stored = reread(PASSWORD);
        // A row marked by a text tap is stored as checked, while the checkbox selection of eggs is
        // not.
        AttachmentTable table = (AttachmentTable) stored.GetNote(0).attachments.get(0);
        assertEquals(4, table.GetItemCount());
        assertEquals("bread", table.GetItem(1).text);
        assertTrue(table.GetItem(1).checked);
        assertFalse(table.GetItem(2).checked);

        // With a long title and a row marked after it, the failed save leaves the Save button
        // visible.
        clickView(R.id.title);
        enter("a title longer than the sixty bytes that the file format holds for it");
        row(0).findViewById(R.id.item_text).performClick();
        clickView(R.id.button_save);
        assertEquals(text(R.string.status_title_too_long), shadowOf(alert()).getMessage());
        assertEquals(View.VISIBLE, main.findViewById(R.id.button_save).getVisibility());
    }

    @Test
    public void lockedNoteOpensAfterLoginAndIsEditedAndRenamed() throws Exception {
        seed(PASSWORD, titled(new NoteEncrypted(), "alpha"), titled(new NoteContentEncrypted(), "beta"),
                titled(new NotePlain(), "gamma"));
        // The 2 ms sleep puts before after the seeding writes, so a modified date not below before
        // shows that the later save set it.
        Thread.sleep(2);
        long before = System.currentTimeMillis();
        startOpened();
        // Row 0 of the locked list is beta, since alpha's title is unreadable; opening a
        // content-encrypted note asks for the password first.
        clickRow(0);
        enter(PASSWORD);
        settle(() -> topDialog() == null && main.findViewById(R.id.content_view) != null);
        assertEquals("beta", shown(R.id.title));
        assertEquals("beta text", shown(R.id.content_view));

        // The Edit button, the Edit menu item and a double tap on the text each switch the detail
        // into editing.
        clickView(R.id.button_edit);
        assertEquals(View.VISIBLE, main.findViewById(R.id.content_edit).getVisibility());
        type("beta changed");
        clickView(R.id.button_save);
        assertEquals("beta changed", shown(R.id.content_view));
        menu(R.id.edit);
        assertEquals(View.VISIBLE, main.findViewById(R.id.content_edit).getVisibility());
        clickView(R.id.button_save);
        doubleTap(main.findViewById(R.id.content_view));
        assertEquals(View.VISIBLE, main.findViewById(R.id.content_edit).getVisibility());
        // The detail holds the new title: the title dialog shows it again, and cancelling that
        // second dialog keeps it.
        clickView(R.id.title);
        enter("beta renamed");
        clickView(R.id.title);
        assertEquals("beta renamed", findEditText(alert().getWindow()).getText().toString());
        press(android.app.AlertDialog.BUTTON_NEGATIVE);
        clickView(R.id.button_save);

        assertEquals(Arrays.asList("alpha", "beta renamed", "gamma"), titles());
        Data stored = reread(PASSWORD);
        assertEquals("beta changed", content(stored, "beta renamed"));
        assertTrue(find(stored, "beta renamed").modifiedDate.getTime() >= before);
    }

    @Test
    public void notesAreDeletedFromTheDetailAndFromTheList() throws Exception {
        seed(PASSWORD, titled(new NotePlain(), "one"), titled(new NotePlain(), "two"),
                titled(new NotePlain(), "three"));
        startOpened();
        // Row 0 is "one", the only title missing afterwards.
        clickRow(0);
        clickView(R.id.button_delete);
        press(android.app.AlertDialog.BUTTON_POSITIVE);
        assertEquals(Arrays.asList("three", "two"), titles());

        // Long-press on row 1 ("two"), then the first menu item, then confirm.
        longClickRow(1);
        choose(0);
        press(android.app.AlertDialog.BUTTON_POSITIVE);
        assertEquals(Arrays.asList("three"), titles());
        Data stored = reread(PASSWORD);
        assertEquals(1, stored.notes.size());
        assertEquals("three", stored.notes.get(0).title);
    }

    @Test
    public void typeChangesFromTheDetailAndFromTheLockedListKeepTheContent() throws Exception {
        seed(PASSWORD, titled(new NotePlain(), "plain"), titled(new NoteContentEncrypted(), "content"));
        startOpened();
        // Row 1 is the plain note; its icon in the detail, found beside the Save button, starts a
        // type change, which the locked data refuses with a toast.
        clickRow(1);
        ((View) main.findViewById(R.id.button_save).getParent()).findViewById(R.id.icon).performClick();
        assertEquals(text(R.string.not_logged_in_type_change), toast());

        main.onBackPressed();
        // From the list: long-press on the content note, the second menu item, then the plain
        // type; the password is asked for and the change is then stored.
        longClickRow(0);
        choose(1);
        choose(0);
        enter(PASSWORD);
        settle(() -> data().Decrypted() && topDialog() == null);
        assertEquals(NoteEncryptionType.NOTE_ENCRYPTION_PLAIN, find(reread(PASSWORD), "content").type);

        // Now logged in, the detail's change-type button sets all-encrypted, and both bodies
        // survive the changes.
        clickRow(1);
        clickView(R.id.button_change_type);
        choose(2);
        assertEquals(text(R.string.note_encryption_type_changed), toast());
        Data stored = reread(PASSWORD);
        assertEquals(NoteEncryptionType.NOTE_ENCRYPTION_ALL, find(stored, "plain").type);
        assertEquals("plain text", content(stored, "plain"));
        assertEquals("content text", content(stored, "content"));
    }

    @Test
    public void shareSendsTheTitleAndTheTextOrTheRows() throws Exception {
        // The table note is added straight to the seeded Data, so unlike the notes passed to seed
        // it gets no text attachment.
        Data seeded = seed(PASSWORD, titled(new NotePlain(), "letter"));
        NotePlain list = titled(new NotePlain(), "list");
        AttachmentTable rows = new AttachmentTable();
        rows.AddText("first", false);
        rows.AddText("second", true);
        list.attachments.add(rows);
        seeded.AddNote(list);
        startOpened();

        clickRow(0);
        // The note is renamed but not saved, and the share subject is the title the detail shows.
        clickView(R.id.title);
        enter("renamed letter");
        menu(R.id.share);
        assertShared("renamed letter", "letter text");
        main.onBackPressed();
        // Looked up by title instead of by a fixed row.
        clickRow(titles().indexOf("list"));
        menu(R.id.share);
        // Rows are shared one per line, whether checked or not.
        assertShared("list", "first\nsecond");
    }

    private void assertShared(String subject, String body) {
        // Sharing starts a chooser that wraps the ACTION_SEND intent.
        Intent chooser = shadowOf(main).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertEquals(subject, send.getStringExtra(Intent.EXTRA_SUBJECT));
        assertEquals(body, send.getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    public void backLeavesTheDetailThenFinishesAndExitFinishes() throws Exception {
        seed(PASSWORD, titled(new NotePlain(), "note"));
        startOpened();
        ViewPager pager = (ViewPager) main.findViewById(R.id.pager);
        clickRow(0);
        // Opening a row moves the pager to page 1; back returns to page 0 without finishing, and a
        // second back finishes.
        assertEquals(1, pager.getCurrentItem());
        main.onBackPressed();
        idle();
        assertEquals(0, pager.getCurrentItem());
        assertFalse(main.isFinishing());
        main.onBackPressed();
        assertTrue(main.isFinishing());

        // A new SnMain finishes from the Exit menu item.
        startOpened();
        menu(R.id.exit);
        assertTrue(main.isFinishing());
    }

    private static void doubleTap(View view) {
        // Two taps 50 ms apart at (5, 5), each lifted 10 ms after it went down.
        long now = SystemClock.uptimeMillis();
        for (long at : new long[] {now, now + 50}) {
            view.dispatchTouchEvent(MotionEvent.obtain(at, at, MotionEvent.ACTION_DOWN, 5, 5, 0));
            view.dispatchTouchEvent(MotionEvent.obtain(at, at + 10, MotionEvent.ACTION_UP, 5, 5, 0));
        }
        idle();
    }

    private ListView table() {
        return (ListView) main.findViewById(R.id.content_list);
    }

    private View row(int position) {
        // A null convertView makes the adapter build a new row view from its current item on each
        // call.
        return table().getAdapter().getView(position, null, table());
    }

    private List<String> rows() {
        List<String> rows = new ArrayList<>();
        for (int i = 0; i < table().getAdapter().getCount(); i++) {
            // The row texts as the adapter's items hold them.
            rows.add(((SnNoteTable.NoteTableListItem) table().getAdapter().getItem(i)).value);
        }
        return rows;
    }
}
