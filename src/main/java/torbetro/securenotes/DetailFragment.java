/*
 * Base screen for one note: it shows the title and an encryption-type icon, and wires the save,
 * edit, change-type and delete buttons to hooks. onCreateView inflates the subclass's layout, then
 * reads "id" and "type" from the fragment arguments. It loads an existing note through SnApp's
 * data object, or builds an empty note of the requested type and asks for its title. Type changes
 * and title edits write into the shared note field. After a type change it refreshes the icon and
 * reports the change to the main interface. Data and I/O failures are shown in an OK-only dialog
 * instead of being rethrown.
 */
package torbetro.securenotes;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.app.Fragment;
import android.view.GestureDetector;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import java.io.IOException;

import torbetro.securenotes.data.DataException;
import torbetro.securenotes.data.Note;
import torbetro.securenotes.data.Note.NoteEncryptionType;
import torbetro.securenotes.data.NoteContentEncrypted;
import torbetro.securenotes.data.NoteEncrypted;
import torbetro.securenotes.data.NotePlain;

public abstract class DetailFragment extends Fragment
{
    protected View view;
    protected TextView titleView;
    protected ImageView iconView;
    protected Button buttonSave;
    protected Button buttonEdit;
    protected Button buttonChangeType;
    protected Button buttonDelete;
    protected View buttonView;

    protected GestureDetector gestureDetector;
    protected View.OnTouchListener onTouchListener;

    /**
     * Index of the shown note in the data store; -1 marks a note that has not been stored yet.
     */
    protected int id;
    protected Note note;
    protected String title;
    /**
     * Set to true by a title edit; subclasses decide what to do with it when saving.
     */
    protected boolean changed;
    /**
     * Must be set through SetMainInterface before a type change completes, since the change
     * callback calls UpdateNoteTitle on it.
     */
    protected SnMainViewInterface mMainInterface;
    /**
     * Subclasses must put a real layout id here before onCreateView runs; the layout must contain
     * title, icon, buttons and the four button ids looked up there.
     */
    protected int layoutId = -1;

    public void SetMainInterface(SnMainViewInterface main)
    {
        mMainInterface = main;
    }


    /**
     * DataException carries a string resource id, so its message is resolved through getString
     * rather than taken from the exception.
     */
    protected final void ExceptionDialog(DataException e)
    {
        AlertDialog.Builder alert = new AlertDialog.Builder(getActivity());
        alert.setMessage(getString(e.descriptionRes));
        alert.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int whichButton) {
                }
            });

        alert.show();
    }

    protected final void ExceptionDialog(IOException e)
    {
        AlertDialog.Builder alert = new AlertDialog.Builder(getActivity());

        alert.setMessage(e.getLocalizedMessage());
        alert.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int whichButton) {
                }
            });

        alert.show();
    }

    /**
     * Changing the type needs the data store to be decrypted. Otherwise only a toast is shown and
     * no dialog opens.
     */
    protected void NoteChangeType()
    {
        if (!SnApp.getInstance().data.Decrypted()) {
            Toast toast = Toast.makeText(getActivity(), R.string.not_logged_in_type_change, Toast.LENGTH_LONG);
            toast.show();
        } else {
            // The item order fixes the switch below: 0 is plain, 1 is content-encrypted and 2 is
            // fully encrypted.
            String[] items = {getString(R.string.note_encryption_type_plain), getString(R.string.note_encryption_type_content_encrypted), getString(R.string.note_encryption_type_encrypted)};
            AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
            builder.setTitle(R.string.select_note_encryption_type);
            builder.setItems(items, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialogInterface, int item)
                    {
                        try {
                            switch (item) {
                            case 0:
                            {
                                // ChangeType returns the note object to use from now on, so the
                                // field is replaced rather than changed in place.
                                note = SnApp.getInstance().data.ChangeType(note, NoteEncryptionType.NOTE_ENCRYPTION_PLAIN);
                                Toast toast = Toast.makeText(getActivity(), R.string.note_encryption_type_changed, Toast.LENGTH_LONG);
                                toast.show();
                            }
                            break;
                            case 1:
                            {
                                if (SnApp.getInstance().data.Decrypted()) {
                                    note = SnApp.getInstance().data.ChangeType(note, NoteEncryptionType.NOTE_ENCRYPTION_CONTENT);
                                    Toast toast = Toast.makeText(getActivity(), R.string.note_encryption_type_changed, Toast.LENGTH_LONG);
                                    toast.show();
                                }
                            }
                            break;
                            case 2:
                            {
                                if (SnApp.getInstance().data.Decrypted()) {
                                    note = SnApp.getInstance().data.ChangeType(note, NoteEncryptionType.NOTE_ENCRYPTION_ALL);
                                    Toast toast = Toast.makeText(getActivity(), R.string.note_encryption_type_changed, Toast.LENGTH_LONG);
                                    toast.show();
                                }
                            }
                            break;
                            }
                            // Runs after any of the three cases, so the icon and the main title
                            // list are refreshed even when a case made no change. Passing null as
                            // the title leaves it to the main interface.
                            ShowTypeIcon(getView());
                            mMainInterface.UpdateNoteTitle(id, null);
                        } catch (DataException e) {
                            ExceptionDialog(e);
                        } catch (IOException e) {
                            ExceptionDialog(e);
                        }
                    }
                });

            AlertDialog alert = builder.create();
            alert.show();
        }
    }



    protected void ShowTypeIcon(View view)
    {
        // A content-encrypted note shows a locked or unlocked icon depending on the store's
        // decryption state. A fully encrypted note always gets the unlocked icon here.
        switch (note.type) {
        case NOTE_ENCRYPTION_PLAIN:
        {
            iconView.setImageResource(R.drawable.plain);
        }
        break;
        case NOTE_ENCRYPTION_CONTENT:
        {
            if (SnApp.getInstance().data.Decrypted())
                iconView.setImageResource(R.drawable.content_unlocked);
            else
                iconView.setImageResource(R.drawable.content_locked);
        }
        break;
        case NOTE_ENCRYPTION_ALL:
        {
            iconView.setImageResource(R.drawable.encrypted_unlocked);
        }
        break;
        }
    }


    /**
     * Reads the "note_buttons_visible" preference, which defaults to true. GONE takes the bar out
     * of the layout entirely, and a null view is ignored.
     */
    protected void ShowButtons(View view)
    {
        if (view != null) {
            SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getActivity());
            boolean visible = prefs.getBoolean("note_buttons_visible", true);
            if (visible)
                view.setVisibility(View.VISIBLE);
            else
                view.setVisibility(View.GONE);
        }
    }

    /**
     * Default does nothing; it is called from the gesture detector on a double tap, so subclasses
     * can override it.
     */
    protected void NoteDoubleTap()
    {
    }

    protected abstract void NoteSave();

    protected abstract void NoteEdit();

    protected abstract void NoteDelete();

    /**
     * Updates the fragment's copy and the note object together and marks the note changed. It
     * needs the fragment's view to exist, because it looks the title view up through getView().
     */
    protected void NoteSetTitle( String value )
    {
        changed = true;
        title = note.title = value;
        TextView view = (TextView)(getView().findViewById(R.id.title));
        view.setText(value);
    }

    protected void EditTitleDialog(String content)
    {
        AlertDialog.Builder alert = new AlertDialog.Builder( getActivity() );
        // The single-line input is pre-filled with the current title, if any. The cursor is placed
        // at its end by selecting an empty range at content.length().
        final EditText input = new EditText(getActivity());
        input.setSingleLine();

        alert.setTitle(R.string.note_table_set_title);
        alert.setView(input);

        String positiveButtonCaption = getString(R.string.note_table_set_title_button);

        if( content != null ) {
            input.setText( content );
            input.setSelection( content.length(),content.length());
        }

        alert.setPositiveButton(positiveButtonCaption, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int id) {
                    NoteSetTitle( input.getText().toString() );
                }
            });

        alert.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener()  {
                public void onClick(DialogInterface dialog, int id) {
                    dialog.cancel();
                }
            });
        alert.show();
    }

    @Override
        public void onSaveInstanceState(Bundle outState)
    {
    }

    @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container,
                                 Bundle savedInstanceState)
    {
        // Inflating with layoutId still at -1 would fail, which is why subclasses must set it
        // first.
        view = inflater.inflate(layoutId, container, false);

        titleView = (TextView) view.findViewById(R.id.title);
        iconView = (ImageView) view.findViewById(R.id.icon);

        buttonView = view.findViewById(R.id.buttons);
        buttonSave = (Button) view.findViewById(R.id.button_save);
        buttonSave.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) { NoteSave(); }
            });

        ShowButtons(buttonView);

        buttonEdit = (Button) view.findViewById(R.id.button_edit);
        // Drawable alpha runs from 0 to 255, so 180 makes these three buttons about 71% opaque;
        // the save button keeps full opacity.
        buttonEdit.getBackground().setAlpha(180);
        buttonEdit.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) { NoteEdit(); }
            });

        buttonChangeType = (Button) view.findViewById(R.id.button_change_type);
        buttonChangeType.getBackground().setAlpha(180);
        buttonChangeType.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) { NoteChangeType(); }
            });

        buttonDelete = (Button) view.findViewById(R.id.button_delete);
        buttonDelete.getBackground().setAlpha(180);
        buttonDelete.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) { NoteDelete(); }
            });

        titleView.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) { EditTitleDialog(title); }
            });

        iconView.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) { NoteChangeType(); }
            });


        // The listener reads gestureDetector only when a touch arrives, so creating the detector
        // after it is fine. Subclasses attach this listener to their own views.
        onTouchListener = new View.OnTouchListener() {
                public boolean onTouch(View v,MotionEvent event)
                {
                    return gestureDetector.onTouchEvent(event);
                }
            };

        gestureDetector = new GestureDetector(getActivity(), new GestureDetector.SimpleOnGestureListener() {
               public boolean onDoubleTap(MotionEvent e)
                {
                    NoteDoubleTap();
                    return true;
                }

                // Returning true from onDown claims the gesture, so the detector keeps getting the
                // following events and can recognize the second tap of a double tap.
                public boolean onDown(MotionEvent evt)
                {
                    return true;
                }
            });


        // Defaults are reset before reading arguments, so a missing "id" argument gives -1 and an
        // empty title.
        id = -1;
        title = "";
        changed = false;

        id =  getArguments().getInt("id",-1);

        // Any id of 0 or more loads a stored note. If the lookup throws, the error dialog appears
        // and a still-null note falls through to the new-note branch below.
        if( id >= 0 ) {
            try {
                note = SnApp.getInstance().data.GetNote(id);
                title = note.title;
            } catch (DataException e) {
                ExceptionDialog(e);
            } catch (IOException e) {
                ExceptionDialog(e);
            }
        }

        if( note == null ) {
            // "type" is used as an ordinal into NoteEncryptionType, so it must lie within the
            // enum's range. When the argument is missing, 0 picks the first declared constant.
            NoteEncryptionType type = NoteEncryptionType.values()[getArguments().getInt("type",0)];

            switch( type )
            {
            case NOTE_ENCRYPTION_PLAIN: note = new NotePlain(); break;
            case NOTE_ENCRYPTION_CONTENT: note = new NoteContentEncrypted(); break;
            case NOTE_ENCRYPTION_ALL:  note = new NoteEncrypted(); break;
            }
            note.title = "";

            // A new note starts with an empty title, so the title dialog opens straight away. The
            // save button is shown only in this case and hidden for notes that are already stored.
            EditTitleDialog(null);
            buttonSave.setVisibility(Button.VISIBLE);
        }else{
            buttonSave.setVisibility(Button.GONE);
        }

        ShowTypeIcon( view );

        titleView.setGravity( Gravity.CENTER );
        titleView.setText(title);

        return view;
    }
}
