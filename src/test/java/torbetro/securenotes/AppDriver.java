package torbetro.securenotes;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.EditText;
import android.widget.ListView;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import torbetro.securenotes.data.AttachmentText;
import torbetro.securenotes.data.Data;
import torbetro.securenotes.data.Note;
import torbetro.securenotes.data.StorageFile;

/** Drives the app as a user does: SnMain started from the manifest, its dialogs, buttons and menus. */
public abstract class AppDriver {

    protected static final String PASSWORD = "secret";

    protected SnMain main;

    private ActivityController<SnMain> controller;

    protected SnMain start() {
        controller = Robolectric.buildActivity(SnMain.class).setup();
        main = controller.get();
        idle();
        return main;
    }

    /** Recreates SnMain, as a rotation does, and waits for its list. */
    protected SnMain recreate() {
        main = controller.recreate().get();
        settle(() -> list().getAdapter() != null && topDialog() == null);
        return main;
    }

    /** Starts SnMain on an existing notes file and waits for its list, still locked. */
    protected SnMain startOpened() {
        start();
        settle(() -> data() != null && list().getAdapter() != null && topDialog() == null);
        return main;
    }

    /** First start: sets the password and waits for the empty list. */
    protected SnMain startNew(String password) {
        start();
        enter(password);
        enter(password);
        settle(() -> data() != null && list().getAdapter() != null && topDialog() == null);
        return main;
    }

    protected static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Runs the main looper until the background steps have reported back. */
    protected static void settle(BooleanSupplier done) {
        for (int i = 0; i < 1000; i++) {
            idle();
            if (done.getAsBoolean()) {
                return;
            }
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }
        }
        fail("the app did not get there in time");
    }

    protected static Data data() {
        return SnApp.getInstance().data;
    }

    protected File notesFile() {
        return RuntimeEnvironment.getApplication().getFileStreamPath("secure_notes.bin");
    }

    /** Writes a notes file under the password, holding the given text notes, as the app's data layer does. */
    protected Data seed(String password, Note... notes) throws Exception {
        Data seeded = new Data(new StorageFile(notesFile().getPath(), true), password);
        for (Note note : notes) {
            note.attachments.add(new AttachmentText(note.title + " text"));
            seeded.AddNote(note);
        }
        return seeded;
    }

    protected static <T extends Note> T titled(T note, String title) {
        note.title = title;
        return note;
    }

    /** Reads the notes file anew, as the next start does, decrypted with the password. */
    protected Data reread(String password) throws Exception {
        Data reread = new Data(new StorageFile(notesFile().getPath(), false));
        reread.Decrypt(password);
        return reread;
    }

    /** The note with that title, loaded whole. */
    protected static Note find(Data from, String title) throws Exception {
        for (int i = 0; i < from.notes.size(); i++) {
            if (title.equals(from.notes.get(i).title)) {
                return from.GetNote(i);
            }
        }
        return null;
    }

    /** The first attachment of the note with that title, its bytes read as text. */
    protected static String content(Data from, String title) throws Exception {
        return new String(find(from, title).attachments.get(0).GetData());
    }

    /** New note from the list's Add button: encryption type, Text or Table, then the title. */
    protected void newNote(int encryption, int kind, String title) {
        clickView(R.id.button_add_note);
        choose(encryption);
        if (encryption > 0 && !data().Decrypted()) {
            enter(PASSWORD);
            settle(() -> data().Decrypted() && topDialog() != null);
        }
        choose(kind);
        settle(() -> topDialog() != null);
        enter(title);
    }

    protected void type(String value) {
        ((EditText) main.findViewById(R.id.content_edit)).setText(value);
    }

    protected String shown(int id) {
        return ((android.widget.TextView) main.findViewById(id)).getText().toString();
    }

    /** The titles the list shows, top to bottom. */
    protected List<String> titles() {
        List<String> titles = new ArrayList<>();
        for (int i = 0; i < list().getAdapter().getCount(); i++) {
            titles.add(((Note.NoteInfo) list().getAdapter().getItem(i)).title);
        }
        return titles;
    }

    protected ListView list() {
        return (ListView) main.findViewById(android.R.id.list);
    }

    protected static String text(int res) {
        return RuntimeEnvironment.getApplication().getString(res);
    }

    protected static String toast() {
        return ShadowToast.getTextOfLatestToast();
    }

    /** The dialog on top: the last one shown that still shows. */
    protected static Dialog topDialog() {
        List<Dialog> shown = ShadowDialog.getShownDialogs();
        for (int i = shown.size() - 1; i >= 0; i--) {
            if (shown.get(i).isShowing()) {
                return shown.get(i);
            }
        }
        return null;
    }

    protected static AlertDialog alert() {
        return (AlertDialog) topDialog();
    }

    /** Types into the top dialog's field and presses its positive button. */
    protected static void enter(String value) {
        AlertDialog dialog = alert();
        findEditText(dialog.getWindow()).setText(value);
        press(AlertDialog.BUTTON_POSITIVE);
    }

    protected static void press(int button) {
        alert().getButton(button).performClick();
        idle();
    }

    protected static void choose(int item) {
        shadowOf(alert()).clickOnItem(item);
        idle();
    }

    protected void clickView(int id) {
        main.findViewById(id).performClick();
        idle();
    }

    protected void menu(int id) {
        shadowOf(main).clickMenuItem(id);
        idle();
    }

    protected void clickRow(int position) {
        shadowOf(list()).performItemClick(position);
        idle();
    }

    protected void longClickRow(int position) {
        list().getOnItemLongClickListener().onItemLongClick(list(), null, position, position);
        idle();
    }

    protected static EditText findEditText(Window window) {
        return findEditText(window.getDecorView());
    }

    private static EditText findEditText(View view) {
        if (view instanceof EditText) {
            return (EditText) view;
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                EditText found = findEditText(group.getChildAt(i));
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }
}
