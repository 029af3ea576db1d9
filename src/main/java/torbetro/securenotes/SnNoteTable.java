/*
 * Detail fragment for a checklist note. The note's first attachment, an AttachmentTable, is copied
 * into a list of items shown in a ListView, edited in memory and written back as a fresh
 * AttachmentTable on save. Each item carries two flags: checked, shown as strike-through and
 * toggled by tapping the text, and selected, set by the row's checkbox. When any item is selected,
 * the edit and delete actions work on the selected items; otherwise they add an item or delete the
 * whole note. Every in-memory change sets the inherited changed flag and shows the save button.
 */
package torbetro.securenotes;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Paint;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import torbetro.securenotes.data.AttachmentTable;
import torbetro.securenotes.data.Data;
import torbetro.securenotes.data.DataException;

public class SnNoteTable extends DetailFragment {

    private static final int ACTIVITY_ID_NOTE_EDIT = 1;
    private static final int ACTIVITY_ID_OPTIONS = 2;

    static int ACTION_SHOW = 0;
    static int ACTION_EDIT = 1;

    protected int action;

    protected ArrayAdapter<String> sad;

    protected NoteTableListAdapter contentAdapter;
    protected ListView contentListView;
    protected List<NoteTableListItem> contentData;

    /**
     * One row: checked and value are saved to the attachment, while selected exists only on screen
     * and starts false on each load.
     */
    public class NoteTableListItem {

        public boolean checked;
        public boolean selected;
        public String value;

        public NoteTableListItem(boolean checked, boolean selected, String value)
        {
            this.checked = checked;
            this.selected = selected;
            this.value = value;
        }

    }

    public SnNoteTable() {

        super();

        layoutId = R.layout.note_table;

    }

    /**
     * Opens a text dialog. A negative itemIndex means add mode, with buttons that add the text as
     * one item or split it into one item per line; otherwise the dialog updates the item at
     * itemIndex and keeps its checked and selected flags. Both add buttons first remove the
     * selected items, so when NoteEdit opens the dialog prefilled with the selected text,
     * confirming replaces those items.
     */
    protected void EditItemDialog(String content, final int itemIndex, final boolean checked, final boolean selected)
    {

        AlertDialog.Builder alert = new AlertDialog.Builder(getActivity());

        alert.setTitle(R.string.note_table_insert_new_item);

        final EditText itemText = new EditText(getActivity());

        itemText.setSingleLine(false);
        itemText.setLines(10);
        itemText.setGravity(Gravity.TOP | Gravity.LEFT);

        alert.setView(itemText);

        if( content != null) {
            itemText.setText(content);
            // Puts the cursor after the existing text.
            itemText.setSelection(content.length(), content.length());
        }

        if (itemIndex < 0) {

            String positiveButtonCaption = getString(R.string.note_table_add_one_item);

            alert.setPositiveButton(positiveButtonCaption, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int id) {

                    NoteItemAdd(false, itemText.getText().toString());

                }
            });

        } else {

            String positiveButtonCaption = getString(R.string.note_table_update_item);

            alert.setPositiveButton(positiveButtonCaption, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int id) {

                    NoteItemUpdate(itemIndex, checked, selected, itemText.getText().toString());

                }
            });
        }

        if (itemIndex < 0) {

            alert.setNeutralButton(R.string.note_table_add_many_items, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int id) {

                    NoteItemAddMany(false, itemText.getText().toString());

                }
            });

        }

        alert.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                dialog.cancel();
            }
        });

        alert.show();

    }

    @Override
    public void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        // Needed for onCreateOptionsMenu to be called, which adds the note menu.
        setHasOptionsMenu(true);

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        super.onCreateView(inflater, container, savedInstanceState);

        contentData = new ArrayList<NoteTableListItem>();

        // A missing id yields -1, which is handled as a new note with no stored content.
        id = getArguments().getInt("id", -1);

        if(id >= 0)
        {
            // Only the first attachment is read, and it is cast to AttachmentTable; every loaded
            // item starts unselected.
            AttachmentTable attachment = (AttachmentTable) note.attachments.get(0);

            for(int i = 0; i < attachment.GetItemCount(); i++)
            {
                AttachmentTable.Item item = attachment.GetItem(i);

                contentData.add(new NoteTableListItem(item.checked, false, item.text) );

            }

        } else {

            AttachmentTable attachment = new AttachmentTable();
            // Gives a new note an empty table attachment, so it has the same shape as a loaded
            // one.
            note.attachments.add(attachment);

        }

        contentAdapter = new NoteTableListAdapter(getActivity(), contentData);
        contentListView = (ListView) view.findViewById(R.id.content_list);
        contentListView.setAdapter(contentAdapter);

        contentListView.setLongClickable(true);

        // A long press opens the edit dialog for that row, prefilled with its text and flags.
        contentListView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
            public boolean onItemLongClick(AdapterView<?> parent, View view, int pos, long id) {

                NoteTableListItem item = contentData.get(pos);
                EditItemDialog(item.value, pos, item.checked, item.selected);

                return true;

            }

        });

        return view;

    }

    /**
     * A note with no storageObject is new and is added to the data store; a stored note is written
     * back only if changed is set. In both cases the attachment is rebuilt from contentData, so
     * only each item's text and checked flag are saved. Data and I/O errors end in an exception
     * dialog and leave the save button visible; any other exception shows a generic toast.
     */
    protected void NoteSave() {

        try {

            if (note.storageObject == null) {

                AttachmentTable attachment = new AttachmentTable();

                for (NoteTableListItem tmp : contentData) {
                    attachment.AddText(tmp.value, tmp.checked);
                }

                note.ClearAttachments();
                note.AddAttachment(attachment);

                SnApp snApp = SnApp.getInstance();
                Data data = snApp.data;

                data.AddNote(note);

                mMainInterface.UpdateNoteTitle(0, null);


            } else if( changed )
            {

                try {

                    AttachmentTable attachment = new AttachmentTable();

                    for(NoteTableListItem tmp : contentData)
                        attachment.AddText(tmp.value, tmp.checked);

                    note.ClearAttachments();
                    note.AddAttachment(attachment);

                    SnApp snApp = SnApp.getInstance();
                    Data data = snApp.data;

                    data.UpdateNote(note);

                } catch (IOException e) {

                    // Rethrown so the outer handlers show the same dialog as for a new note.
                    throw e;

                } catch (DataException e) {

                    throw e;

                }

            }

            // Also reached when a stored note was unchanged, so the button is hidden and the toast
            // shown in that case too.
            buttonSave.setVisibility(View.GONE);

            Toast.makeText(getActivity(), R.string.note_saved, Toast.LENGTH_LONG).show();

            mMainInterface.UpdateNoteTitle(0, null);


        }catch (DataException e) {
            ExceptionDialog(e);
        } catch (IOException e) {
            ExceptionDialog(e);
        }
        catch (Exception e) {
            Toast.makeText(getActivity(), R.string.unknown_error, Toast.LENGTH_LONG).show();
        }

    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        inflater.inflate(R.menu.note, menu);
    }

    protected void NoteItemAdd(boolean checked, String value)
    {

        // Removes the selected items before appending, so the new item lands at the end of the
        // list.
        changed = true;
        buttonSave.setVisibility(View.VISIBLE);

        ItemsDelete();
        contentData.add(new NoteTableListItem(checked, false, value));
        contentAdapter.notifyDataSetChanged();

        UpdateButtonsText();

    }

    /**
     * With the platform line separator, text with two lines becomes two items. String.split drops
     * trailing empty strings but keeps inner ones, so a blank middle line gives an empty item, and
     * empty input gives one empty item.
     */
    protected void NoteItemAddMany(boolean checked, String value)
    {

        String[] lines = value.split(System.getProperty("line.separator"));

        changed = true;
        buttonSave.setVisibility(View.VISIBLE);

        ItemsDelete();

        for(String line : lines)
            contentData.add(new NoteTableListItem(checked, false, line));

        contentAdapter.notifyDataSetChanged();

        UpdateButtonsText();

    }

    /**
     * Replaces the row with a new item object at the same position; the list size does not change,
     * so position must be a valid index.
     */
    protected void NoteItemUpdate(int position, boolean checked, boolean selected, String value)
    {

        changed = true;
        buttonSave.setVisibility(View.VISIBLE);

        contentData.set(position, new NoteTableListItem(checked, selected, value));
        contentAdapter.notifyDataSetChanged();

    }

    /**
     * Joins item texts with a newline and no trailing break. When the flag is true, only items
     * whose selected field is set are included; an empty result is returned as an empty string,
     * not null.
     */
    protected String NoteItemsToString(boolean checkedOnly)
    {

        String inputText = null;

        Iterator<NoteTableListItem> iter = contentData.iterator();

        while(iter.hasNext())
        {
            NoteTableListItem item = iter.next();

            if(checkedOnly && item.selected != true)
                continue;

            if(inputText == null)
                inputText = item.value;
            else
                inputText += "\n" + item.value;

        }

        if(inputText == null)
            inputText = "";

        return inputText;

    }

    /**
     * Removes every selected item through the iterator, which allows removal during iteration. It
     * marks the note changed and shows the save button even if nothing was selected.
     */
    protected void ItemsDelete()
    {

        changed = true;
        buttonSave.setVisibility(View.VISIBLE);

        Iterator<NoteTableListItem> iter = contentData.iterator();

        while(iter.hasNext())
        {

            NoteTableListItem item = iter.next();

            if(item.selected == true)
                iter.remove();

        }

        contentAdapter.notifyDataSetChanged();

        UpdateButtonsText();

    }

    /**
     * Stops at the first selected item; returns false for an empty list.
     */
    protected boolean IsAnyItemSelected()
    {

        boolean anySelected = false;

        for(NoteTableListItem item : contentData)
        {

            if( item.selected )
            {
                anySelected = true;
                break;
            }

        }

        return anySelected;

    }

    /**
     * Relabels the edit and delete buttons to match what they will do: act on the selected items,
     * or add an item and delete the note.
     */
    protected void UpdateButtonsText()
    {
        if(IsAnyItemSelected())
        {
            buttonEdit.setText(R.string.note_table_edit_items);
            buttonDelete.setText(R.string.note_table_delete_items);
        }
        else
        {
            buttonEdit.setText(R.string.note_table_add_item);
            buttonDelete.setText(R.string.delete_note);
        }
    }

    /**
     * With a selection, only the selected items are removed, with no confirmation and no save;
     * otherwise the whole note is deleted after a yes/no dialog.
     */
    @Override
    protected void NoteDelete()
    {

        if(IsAnyItemSelected())
        {
            ItemsDelete();
        } else {

            AlertDialog deleteAlert = new AlertDialog.Builder(getActivity()).create();

            deleteAlert.setTitle(R.string.delete_note);
            deleteAlert.setMessage(getResources().getText(R.string.delete_note_question));

            deleteAlert.setButton(AlertDialog.BUTTON_POSITIVE, getResources().getText(R.string.yes),
                    new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {

                            try {

                                SnApp snApp = SnApp.getInstance();
                                Data data = snApp.data;

                                data.DeleteNote(note);

                                // The main screen closes the detail view and reloads the list.
                                mMainInterface.DeletNote(0);

                            } catch (DataException e) {
                                ExceptionDialog(e);
                            } catch (IOException e) {
                                ExceptionDialog(e);
                            }

                        }
                    });

            deleteAlert.setButton(AlertDialog.BUTTON_NEGATIVE, getResources().getText(R.string.no),
                    new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {

                        }
                    });

            // Showing Alert Message
            deleteAlert.show();

        }

    }

    protected void NoteShare()
    {

        Intent shareIntent = new Intent(android.content.Intent.ACTION_SEND);
        shareIntent.setType("text/plain");
        shareIntent.putExtra(Intent.EXTRA_SUBJECT, title);
        // Shares all items, one per line, whatever their selection.
        shareIntent.putExtra(Intent.EXTRA_TEXT, NoteItemsToString(false));
        startActivity(Intent.createChooser(shareIntent, getString(R.string.share)));

    }


    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        boolean ret = true;

        switch (item.getItemId()) {

            case R.id.edit:
                NoteEdit();
                break;
            case R.id.delete:
                NoteDelete();
                break;

            case R.id.change_type:
                NoteChangeType();
                break;
            case R.id.share:
                NoteShare();
                break;
            // Opens the options screen; onActivityResult handles its result by redrawing the
            // buttons.
            case R.id.options:
                Intent intent = new Intent(getActivity(), SnOptions.class);
                startActivityForResult(intent, ACTIVITY_ID_OPTIONS);
                break;

            default:
                ret = super.onOptionsItemSelected(item);
        }

        return ret;

    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {

        switch(requestCode)
        {

            case ACTIVITY_ID_OPTIONS:
                final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getActivity());
                prefs.getInt("text_size", android.R.style.TextAppearance_Medium_Inverse);
                ShowButtons(buttonView);
                break;

        }

    }

    @Override
    protected void NoteEdit() {

        // Passes only the selected items' text; the -1 index puts the dialog in add mode.
        EditItemDialog(NoteItemsToString(true), -1, false, false);

    }

    /**
     * Binds NoteTableListItem objects to rows: checked drives strike-through on the text and
     * selected drives the checkbox. The adapter wraps contentData itself, so changes to that list
     * appear after notifyDataSetChanged.
     */
    public class NoteTableListAdapter extends ArrayAdapter<NoteTableListItem> {

        final Context mContext;
        static final int mViewResourceId = R.layout.note_table_item;

        public NoteTableListAdapter(Context context, List<NoteTableListItem> items) {
            super(context, mViewResourceId, items);
            this.mContext = context;
        }

        public void onItemDelete(View v) {
            Toast.makeText(getActivity(), R.string.not_logged_in_type_change, Toast.LENGTH_LONG).show();
        }

    @Override
    public NoteTableListItem getItem(int position) {
        return super.getItem(position);
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {

        View itemView = convertView;

        if (itemView == null) {
            itemView = LayoutInflater.from(mContext).inflate(mViewResourceId, parent, false);
        }

        NoteTableListItem list_item = getItem(position);

        if (list_item != null) {

            TextView item_text = (TextView) itemView.findViewById(R.id.item_text);

            // Both branches set the flag explicitly, because a recycled view may still carry
            // strike-through from another row.
            if (list_item.checked)
                item_text.setPaintFlags(item_text.getPaintFlags() | Paint.STRIKE_THRU_TEXT_FLAG);
            else
                item_text.setPaintFlags(item_text.getPaintFlags() & ~Paint.STRIKE_THRU_TEXT_FLAG);

            item_text.setText(list_item.value);

            CheckBox checkBox = (CheckBox) itemView.findViewById(R.id.check_box_selected);
            checkBox.setChecked(list_item.selected == true);

        }


        // Listeners are set on every call, because a recycled row must report the position it now
        // shows.
        CheckBox checkBox = (CheckBox) itemView.findViewById(R.id.check_box_selected);
        checkBox.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                CheckBox checkBox = (CheckBox) v.findViewById(R.id.check_box_selected);

                NoteTableListItem list_item = getItem(position);

                // Changes selected on the shared item object in place; no redraw is needed because
                // the checkbox already shows its new state.
                if(checkBox.isChecked())
                    list_item.selected = true;
                else
                    list_item.selected = false;

                UpdateButtonsText();

            }
        });

        TextView itemText = (TextView) itemView.findViewById(R.id.item_text);

        itemText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                if( !changed) {

                    changed = true;

                    buttonSave.setVisibility(View.VISIBLE);

                }

                NoteTableListItem list_item = getItem(position);

                // Tapping the text toggles checked and redraws the list through NoteItemUpdate,
                // which also marks the note changed.
                NoteItemUpdate(position, !list_item.checked, list_item.selected, list_item.value);

            }
        });

        return itemView;

    }

    }

}
