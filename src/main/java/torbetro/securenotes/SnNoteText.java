/*
 * Shows one note's text and lets the user edit, save, delete or share it inside a fragment whose
 * layout holds a read-only TextView and an EditText, only one of them visible at a time.
 * onCreateView loads the text from the note's first attachment, or adds an empty text attachment
 * for a new note, then opens in edit mode for new notes or when the "action" argument is
 * ACTION_EDIT. NoteEdit and NoteSave switch between the two modes, with the content field holding
 * the last loaded or saved text. Menu items go through onOptionsItemSelected, and returning from
 * SnOptions reapplies the text size preference.
 */
package torbetro.securenotes;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import java.io.IOException;

import torbetro.securenotes.data.AttachmentText;
import torbetro.securenotes.data.Data;
import torbetro.securenotes.data.DataException;

public class SnNoteText extends DetailFragment {

	/**
	 * Request codes for startActivityForResult; onActivityResult only acts on ACTIVITY_ID_OPTIONS.
	 */
	private final static int ACTIVITY_ID_NOTE_EDIT=1;
	private final static int ACTIVITY_ID_OPTIONS=2;

	//action step
	static int ACTION_SHOW=0;
	static int ACTION_EDIT=1;

	protected TextView contentView;
	protected EditText contentEdit;	
	protected View buttonsView;
	
	/**
	 * Last loaded or saved text, used to reset the editor and as the shared text, so unsaved edits
	 * in contentEdit are not included.
	 */
	protected String content;
	protected int action;
	/**
	 * Read from the "id" argument; a negative value (default -1) marks a new note.
	 */
	protected int id;


	public SnNoteText() {
		super();
		layoutId = R.layout.note_text;
	}


	@Override
	public void onCreate (Bundle savedInstanceState){
		super.onCreate(savedInstanceState);
		// Without this the fragment's onCreateOptionsMenu is never called and the note menu does
		// not appear.
		setHasOptionsMenu(true);	

	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// Runs first because the lines below look up widgets in view.
		super.onCreateView(inflater, container, savedInstanceState);
		
		// The "text_size" preference holds a style resource id written by
		// SnOptions.TextSizeDialog, not a size, so it is passed to setTextAppearance.
		int textSize = PreferenceManager.getDefaultSharedPreferences(getActivity()).getInt("text_size",  android.R.style.TextAppearance_Medium );

		contentView = (TextView)view.findViewById(R.id.content_view);
		contentEdit = (EditText)view.findViewById(R.id.content_edit);		
		buttonsView = view.findViewById(R.id.buttons);
		
        // The editor's colors are saved before setTextAppearance, which can replace the text color
        // with the style's, and are restored on the next line but one.
        ColorStateList contentEditTextColor = contentEdit.getTextColors();
 
		contentView.setTextColor(Color.BLACK);
		contentView.setTextAppearance(getActivity(), textSize);
		contentView.setOnTouchListener(onTouchListener);

		contentEdit.setTextAppearance(getActivity(), textSize);
		contentEdit.setTextColor(contentEditTextColor);

		// Hidden by default; only the edit-mode branches below and NoteEdit show it.
		buttonSave.setVisibility(View.GONE);
		
		//for detecting double tap on scroll view
		view.findViewById(R.id.content_scroll_view).setOnTouchListener(onTouchListener);

		// Empty rather than null so a new note, or one with no attachments, can still be edited
		// and shared.
		content = "";

		id = getArguments().getInt("id", -1);
		if(id>=0)
		{
			if(note.attachments.size()>0)
			{
				// Only the first attachment is read, and it is cast to AttachmentText.
				AttachmentText attachment = (AttachmentText)note.attachments.get(0);
				// new String(byte[]) decodes with the platform default charset.
				content = new String(attachment.GetData()); //convert to string
				contentView.setText(content);
			}
		}else{
			//no data , create default attachment
			AttachmentText attachment = new AttachmentText();
			// Gives a new note an attachment at index 0 for NoteSave to write into.
			note.attachments.add(attachment);
		}

		action = getArguments().getInt("action", ACTION_SHOW);

		// A new note opens in the editor even when action is ACTION_SHOW, e.g. id -1 with no
		// "action" argument.
		if(id < 0 || action==ACTION_EDIT)//note is new or in edit mode?
		{
			contentEdit.setText(content);
			contentView.setVisibility(View.GONE);
			contentEdit.setVisibility(View.VISIBLE);
			buttonSave.setVisibility(View.VISIBLE);
		};

		return view;
	}

	/**************************options menu methods*************************/


	@Override
	public void onCreateOptionsMenu (Menu menu, MenuInflater inflater){
		super.onCreateOptionsMenu(menu, inflater);
		inflater.inflate(R.menu.note,menu); 
	}
	

	@Override
	protected void NoteEdit()
	{
		// Resets the editor to the last saved text, dropping any earlier unsaved edits.
		contentEdit.setText(content);
		contentView.setVisibility(View.GONE);
		buttonsView.setVisibility(View.GONE);
		
		contentEdit.setVisibility(View.VISIBLE);
		buttonSave.setVisibility(View.VISIBLE);
		// An empty selection at content.length() puts the caret at the end, e.g. at 12 for a
		// 12-character note.
		contentEdit.setSelection(content.length(),content.length());
		contentEdit.requestFocus();
	}

	@Override
	protected void NoteDoubleTap()
	{
		NoteEdit();
	}
	
	@Override
	protected void NoteDelete(){
		// Yes deletes the note from the store and then reports the deletion through
		// mMainInterface; No only dismisses the dialog.
		AlertDialog deleteAlert = new AlertDialog.Builder(getActivity()).create();
		deleteAlert.setTitle(R.string.delete_note);
		deleteAlert.setMessage(getResources().getText(R.string.delete_note_question));
		deleteAlert.setButton(Dialog.BUTTON_POSITIVE, getResources().getText(R.string.yes), 
				new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				try {
					Data data = SnApp.getInstance().data;
					data.DeleteNote(note);
					mMainInterface.DeletNote(0);
				}catch (DataException e) {
					ExceptionDialog(e);
				}
				catch (IOException e) {
					ExceptionDialog(e);
				}

			}
		});
		deleteAlert.setButton(Dialog.BUTTON_NEGATIVE,getResources().getText(R.string.no), 
				new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
			}
		});
		deleteAlert.show();
	}

	protected void NoteShare()
	{
		Intent shareIntent = new Intent(Intent.ACTION_SEND);
		shareIntent.setType("text/plain");
		shareIntent.putExtra(Intent.EXTRA_SUBJECT, title);
		shareIntent.putExtra(Intent.EXTRA_TEXT, content);
		startActivity(Intent.createChooser(shareIntent,  getString(R.string.share)));
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// True for items handled here; any other item is passed to the superclass and its result
		// returned.
		boolean next = true;
		switch (item.getItemId()) {
			case R.id.options:{	
				Intent intent = new Intent(getActivity(),torbetro.securenotes.SnOptions.class);
				startActivityForResult(intent, ACTIVITY_ID_OPTIONS);
				break;
			}
	 		case R.id.edit:{
				NoteEdit();
				break;
			}
			case R.id.delete:{
				NoteDelete();
				break;
			}
			case R.id.change_type:{
				NoteChangeType();
				break;
			}
			case R.id.share:{
				NoteShare();
				break;
			}
			default:
				next =  super.onOptionsItemSelected(item);
				break;
			}	
		return next;
	}


	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		switch (requestCode) {
			case ACTIVITY_ID_OPTIONS:{
				// The text size may have changed in SnOptions, so it is read again and applied to
				// the read-only view.
				int textSize = PreferenceManager.getDefaultSharedPreferences(getActivity()).getInt("text_size",  android.R.style.TextAppearance_Medium );
				((TextView)getView().findViewById(R.id.content_view)).setTextAppearance(getActivity(), textSize);
				ShowButtons(buttonView);
				break;
			}
		}
	 	
	}
	
	@Override
	protected void NoteSave()
	{
		// content is taken from the editor before storing, so it holds the edited text whether or
		// not storing succeeds.
		content = contentEdit.getText().toString();
		try {
			note.attachments.get(0).SetText(content);
			// A note with no storageObject has not been stored yet and is added; otherwise the
			// stored copy is updated.
			if(note.storageObject==null)
				SnApp.getInstance().data.AddNote(note);
			else
				SnApp.getInstance().data.UpdateNote(note);

			Toast toast = Toast.makeText(getActivity(), R.string.note_saved, Toast.LENGTH_LONG);
			toast.show();

		}catch (DataException e) {
			ExceptionDialog(e);
		}
		catch (IOException e) {
			ExceptionDialog(e);
		}
		catch (Exception e) {
			// Any other exception only shows a generic toast.
			Toast.makeText(getActivity(), R.string.unknown_error, Toast.LENGTH_LONG).show();
		}

		// The switch back to view mode runs after every save attempt, successful or not.
		contentView.setText(content);
		contentView.setVisibility(View.VISIBLE);
		contentEdit.setVisibility(View.GONE);
		buttonSave.setVisibility(View.GONE);
		mMainInterface.UpdateNoteTitle(0, null);
		ShowButtons(buttonsView);
	}
}
