/*
 * Drives the About and options screens started from SnMain's menu. Robolectric only records the
 * intent that SnMain starts, so openOptions builds SnOptions from that intent. option taps a row
 * and answers the choice dialogs that follow, and closeOptions finishes SnOptions and hands SnMain
 * the result. Each test then checks the effect on the list, the note detail, the theme or the
 * notes file.
 */
package torbetro.securenotes;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.util.TypedValue;
import android.view.View;
import android.widget.TextView;

import java.util.Arrays;
import java.util.Date;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import torbetro.securenotes.data.DataException;
import torbetro.securenotes.data.Note;
import torbetro.securenotes.data.NoteContentEncrypted;
import torbetro.securenotes.data.NotePlain;

/** Options and about. */
@RunWith(RobolectricTestRunner.class)
public class OptionsTest extends AppDriver {

    /**
     * Kept so that closeOptions can return the result for this same request.
     */
    private Intent optionsIntent;
    private SnOptions options;

    private void openOptions() {
        menu(R.id.options);
        optionsIntent = shadowOf(main).getNextStartedActivity();
        options = Robolectric.buildActivity(SnOptions.class, optionsIntent).setup().get();
    }

    /**
     * Each answer is an item position in the next dialog that appears, in order.
     */
    private void option(int position, int... answers) {
        shadowOf(options.getListView()).performItemClick(position);
        idle();
        for (int answer : answers) {
            choose(answer);
        }
    }

    private void changePassword(String current, String fresh, String confirm) {
        // Row 0 asks in three dialogs: the current password, the new one and its confirmation.
        option(0);
        enter(current);
        enter(fresh);
        enter(confirm);
    }

    private void closeOptions() {
        options.finish();
        // Even a cancelled result makes SnMain apply the changed options, as the tests below
        // check.
        shadowOf(main).receiveResult(optionsIntent, Activity.RESULT_CANCELED, null);
        idle();
    }

    @Test
    public void aboutShowsTheVersionAndCloseReturns() {
        startNew(PASSWORD);
        menu(R.id.about);
        Intent intent = shadowOf(main).getNextStartedActivity();
        // Built from the captured intent; Close finishes About with RESULT_OK.
        About about = Robolectric.buildActivity(About.class, intent).setup().get();
        assertTrue(((TextView) about.findViewById(R.id.about)).getText().toString().contains("version 1.0"));
        about.findViewById(R.id.close).performClick();
        assertTrue(about.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(about).getResultCode());
    }

    @Test
    public void passwordChangesOnlyWithTheCurrentOneAndTwoEqualEntries() throws Exception {
        Note note = titled(new NoteContentEncrypted(), "kept");
        seed(PASSWORD, note);
        startOpened();
        openOptions();
        // Two failed attempts in a row are each reported, and the options screen still takes a new
        // attempt.
        for (int attempt = 0; attempt < 2; attempt++) {
            changePassword("wrong", "new", "new");
            assertEquals(text(R.string.changing_password_failed), toast());
        }
        changePassword(PASSWORD, "new", "other");
        assertEquals(text(R.string.new_password_does_not_match), toast());
        changePassword(PASSWORD, "new", "new");
        assertEquals(text(R.string.password_changed), toast());

        // The file now opens only with the new password, and the old one fails the hash check.
        assertEquals("kept text", content(reread("new"), "kept"));
        try {
            reread(PASSWORD);
            fail();
        } catch (DataException e) {
            assertEquals(DataException.Status.STATUS_HASH_ERROR, e.status);
        }
    }

    @Test
    public void aChosenThemeIsAppliedAtTheNextStart() {
        startNew(PASSWORD);
        openOptions();
        // Row 1, item 1 picks Blue; the toast says it waits for the next start, which start() then
        // makes with a new SnMain.
        option(1, 1);
        assertEquals("Theme set to Blue; it is applied at the next start", toast());
        start();
        TypedValue background = new TypedValue();
        main.getTheme().resolveAttribute(android.R.attr.windowBackground, background, true);
        // The new SnMain's theme resolves windowBackground to the expected colour.
        assertEquals(0xFF0D47A1, background.data);
    }

    @Test
    public void theListAppliesSortingAndButtonsOnReturn() throws Exception {
        Note older = titled(new NotePlain(), "z older");
        // Date(1000) is one second after the epoch, so this note is older than the one seeded now.
        older.createDate = new Date(1000);
        seed(PASSWORD, older, titled(new NotePlain(), "a newer"));
        startOpened();
        assertEquals(Arrays.asList("a newer", "z older"), titles());
        openOptions();
        // Rows 5 and 3 each get item 1, and on return the list is in reverse order and the button
        // bar is gone.
        option(5, 1);
        option(3, 1);
        closeOptions();
        assertEquals(Arrays.asList("z older", "a newer"), titles());
        assertEquals(View.GONE, main.findViewById(R.id.buttons).getVisibility());
    }

    @Test
    public void anOpenTextNoteAppliesTextSizeAndButtonsOnReturn() throws Exception {
        seed(PASSWORD, titled(new NotePlain(), "note"));
        startOpened();
        clickRow(0);
        TextView content = (TextView) main.findViewById(R.id.content_view);
        // Captured before the options open, so the checks below are made on the same views,
        // updated on return.
        float medium = content.getTextSize();
        View note = (View) content.getParent().getParent().getParent();
        openOptions();
        // Rows 2 and 4 give a larger text size and a hidden button bar, while the note itself
        // stays visible.
        option(2, 2);
        option(4, 1);
        closeOptions();
        assertTrue(content.getTextSize() > medium);
        assertEquals(View.VISIBLE, note.getVisibility());
        assertEquals(View.GONE, note.findViewById(R.id.buttons).getVisibility());
    }
}
