/*
 * Shows the list of notes and drives the user flows around it (first-run password setup, login,
 * conversion of an old-format file, adding, showing, deleting and retyping notes, import and
 * export) as chains of Handler messages. Each MessageCode is handled in snListHandleMessage on the
 * main thread, and each step queues the next. Steps that touch storage in OpenNotes, Export,
 * OpenImportFile and Import run on new threads and report back only by posting messages. A
 * MessageData object rides in Message.obj along a chain, carrying passwords, chosen note
 * positions, the encryption type and, for a login detour, the code to resume with after
 * MESSAGE_CODE_LOGIN_DONE. The notes themselves live in SnApp.getInstance().data, which every step
 * reads and changes; handler must be created in onActivityCreated before any message is sent.
 */
package torbetro.securenotes;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.preference.PreferenceManager;
import android.support.v4.app.ListFragment;
import android.text.InputType;
import android.text.method.PasswordTransformationMethod;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;
import java.text.DateFormat;
import java.util.Collections;
import java.util.Vector;

import torbetro.securenotes.data.AttachmentText;
import torbetro.securenotes.data.Data;
import torbetro.securenotes.data.DataException;
import torbetro.securenotes.data.DataException.Status;
import torbetro.securenotes.data.Note;
import torbetro.securenotes.data.Note.NoteEncryptionType;
import torbetro.securenotes.data.Note.NoteInfo;
import torbetro.securenotes.data.NoteContentEncrypted;
import torbetro.securenotes.data.NoteEncrypted;
import torbetro.securenotes.data.NotePlain;
import torbetro.securenotes.data.Storage;
import torbetro.securenotes.data.StorageFile;

public class SnList extends ListFragment {
	
	/**
	 * Steps of the message-driven flow. A Message carries its code as the ordinal in what, and
	 * snListHandleMessage maps it back with values()[msg.what], so only codes of this enum may be
	 * sent to handler. Several *_SHOW codes open a dialog whose answer comes back under the
	 * matching code without the suffix, for example LOGIN_ENTER_PASSWORD_SHOW answered by
	 * LOGIN_ENTER_PASSWORD.
	 */
	protected enum MessageCode {
		MESSAGE_CODE_SHOW_TOAST,
		MESSAGE_CODE_SHOW_PROGRESS_DIALOG,
		MESSAGE_CODE_HIDE_PROGRESS_DIALOG,		
		MESSAGE_CODE_LOGIN_NEW_PASSWORD_SHOW,
		MESSAGE_CODE_LOGIN_NEW_PASSWORD,
		MESSAGE_CODE_LOGIN_CONFIRM_PASSWORD_SHOW,
		MESSAGE_CODE_LOGIN_CONFIRM_PASSWORD,
		MESSAGE_CODE_OPEN_NOTES,
		MESSAGE_CODE_DISPLAY_NOTES,
		MESSAGE_CODE_OPEN_NOTES_V1_LOGIN_ENTER_PASSWORD_SHOW,
		MESSAGE_CODE_OPEN_NOTES_V1_LOGIN_ENTER_PASSWORD,
		MESSAGE_CODE_OPEN_NOTES_V1,
		MESSAGE_CODE_LOGIN_ENTER_PASSWORD_SHOW,
		MESSAGE_CODE_LOGIN_ENTER_PASSWORD,
		MESSAGE_CODE_DECRYPT,
		MESSAGE_CODE_LOGIN_DONE,
		MESSAGE_CODE_SELECT_NOTE_ENCRYPTION_TYPE,
		MESSAGE_CODE_SELECT_NOTE_TYPE,
		MESSAGE_CODE_NEW_NOTE_ADD_NOTE_TEXT,
		MESSAGE_CODE_NEW_NOTE_ADD_NOTE_TABLE,
		MESSAGE_CODE_SHOW_NOTE,
		MESSAGE_CODE_SHOW_NOTE_SHOW,
		MESSAGE_CODE_NOTE_ACTION_SHOW,
		MESSAGE_CODE_NOTE_ACTION_DELETE_CONFIRM_SHOW,
		MESSAGE_CODE_NOTE_ACTION_DELETE,
		MESSAGE_CODE_NOTE_ACTION_CHANGE_TYPE_SHOW,
		MESSAGE_CODE_NOTE_ACTION_CHANGE_TYPE,
		MESSAGE_CODE_LOGIN_IMPORT_PASSWORD_SHOW,
		MESSAGE_CODE_LOGIN_IMPORT_PASSWORD,
		MESSAGE_CODE_OPEN_IMPORT_NOTES,
		MESSAGE_CODE_CONFIRM_IMPORT_NOTES,
		MESSAGE_CODE_IMPORT_NOTES_CHECK_DECRYPT,
		MESSAGE_CODE_IMPORT_NOTES_SHOW_PROGRESS,
		MESSAGE_CODE_IMPORT_NOTES,
		MESSAGE_CODE_EXPORT_NOTES,
		MESSAGE_CODE_EXPORT_NOTES_SHOW_PROGRESS,
		MESSAGE_CODE_EXPORT_NOTES_EXPORT,
	};

	/**
	 * Mutable payload in Message.obj. One instance is often passed from step to step, so a later
	 * step sees and may change what earlier ones set; for example passwordLogin set in
	 * LOGIN_NEW_PASSWORD is read in LOGIN_CONFIRM_PASSWORD. Messages sent with sendEmptyMessage
	 * carry no MessageData, so their handlers get null.
	 */
	protected class MessageData {
		/**
		 * Code to resume with when a login detour ends; MESSAGE_CODE_LOGIN_DONE re-sends the same
		 * MessageData under this code.
		 */
		public MessageCode nextMessage;
		public String toastMsg;
		public String progressMsg;
		public String password;
		/**
		 * First entry of a new password, kept while the confirm dialog overwrites password with
		 * the second entry.
		 */
		public String passwordLogin;
		public String passwordConfirm;
		/**
		 * Position in data.notes of the note to show; Decrypt remaps it after the notes are
		 * re-sorted.
		 */
		public int index;
		/**
		 * Positions in data.notes of the notes to delete or retype; Decrypt remaps them too.
		 */
		public int[] indexes;
		/**
		 * Type chosen for a new note or for a type change.
		 */
		public NoteEncryptionType noteEncryptionType;
	};

	/**
	 * Builds a message with a fresh MessageData in which only these three strings are set; all
	 * other fields keep Java defaults (null, 0).
	 */
	protected Message CreateMessage(MessageCode what, String password, String toastMsg, String progressMsg) {
		Message msg;
        msg = new Message();
        MessageData msgData = new MessageData();
        msgData.password = password;
        msgData.toastMsg = toastMsg;
        msgData.progressMsg = progressMsg;
        msg.what = what.ordinal();
        msg.obj = msgData;
        return msg;		
	}

	/**
	 * Starts a login detour: the fresh MessageData holds only nextMessage, which LOGIN_DONE will
	 * resume with.
	 */
	protected Message CreateMessage(MessageCode what, MessageCode nextMessage) {
		Message msg;
        msg = new Message();
        MessageData msgData = new MessageData();
        msgData.nextMessage = nextMessage;
        msg.what = what.ordinal();
        msg.obj = msgData;
        return msg;		
	}

	protected Message CreateMessage(MessageCode what, int[] indexes) {
		Message msg;
        msg = new Message();
        MessageData msgData = new MessageData();
        msgData.indexes = indexes;
        msg.what = what.ordinal();
        msg.obj = msgData;
        return msg;		
	}

	protected Message CreateMessage(MessageCode what, int index) {
		Message msg;
        msg = new Message();
        MessageData msgData = new MessageData();
        msgData.index = index;
        msg.what = what.ordinal();
        msg.obj = msgData;
        return msg;		
	}

	/**
	 * Reuses the caller's MessageData instead of copying it, so the next step shares and may
	 * change the same object.
	 */
	protected Message CreateMessage(MessageCode what, MessageData msgData) {
		Message msg;
        msg = new Message();
        msg.what = what.ordinal();
        msg.obj = msgData;
        return msg;		
	}

	/**
	 * Returns null for messages sent with sendEmptyMessage or without a payload.
	 */
	protected MessageData GetMessageData(Message msg) {
		return (MessageData)msg.obj;
	}

	private static final int ACTIVITY_ID_LOGIN = 1;
	private static final int ACTIVITY_ID_NOTE = 2;
	/**
	 * Request code for the options screen, matched in onActivityResult to refresh the list.
	 */
	private static final int ACTIVITY_ID_OPTIONS = 3;
	/**
	 * Values of msg.arg1 in messages from LoginDialog and ConfirmDialog.
	 */
	private static final int LOGIN_DIALOG_RESULT_CANCEL = 0;
	private static final int LOGIN_DIALOG_RESULT_OK = 1;
	/**
	 * Name of the notes file in the app's private files; also the file name used under exportPath
	 * for export and import.
	 */
	private static String FILE_NAME = "secure_notes.bin";
	/**
	 * Name the old-format file is moved to while OpenNotesV1 converts it; it is deleted on success
	 * and renamed back on an IOException or DataException.
	 */
	private static String FILE_NAME_V1 = "secure_notes.bin.v1";
	
	/**
	 * Last login dialog shown, kept so its input can be focused right after show().
	 */
	public LoginDialog ld;
	/**
	 * Null means no progress dialog is shown; SHOW creates one only while this is null, and HIDE
	 * resets it.
	 */
	private ProgressDialog progressDialog = null;
	private Handler handler;
	/**
	 * Background job of the last started thread; each of OpenNotes, Export, OpenImportFile and
	 * Import overwrites it.
	 */
	private Runnable processData;
	/**
	 * Password last entered: OpenNotes keys a new file with it, OpenNotesV1, Decrypt and Export
	 * use it too.
	 */
	protected String password;
	/**
	 * Set in onActivityCreated and ending in a slash, so FILE_NAME can be appended directly.
	 */
	private String exportPath;
	/**
	 * Store opened by OpenImportFile, read later by CONFIRM_IMPORT_NOTES,
	 * IMPORT_NOTES_CHECK_DECRYPT and Import.
	 */
	private Data importData = null;
	/**
	 * Set once OpenNotes succeeds; until then cancelling the login prompt finishes the activity.
	 */
	private boolean initialized = false;
	
	private SnMainViewInterface mainInterface;
	
	/**
	 * Password prompt that checks nothing itself: both buttons post messageCode to handler with
	 * arg1 set to OK or CANCEL and the typed text in msgData.password, so the handler for that
	 * code decides what follows. It is not cancelable, so only its two buttons close it.
	 */
	private class LoginDialog extends AlertDialog {
		private Context context;
		private EditText input;
		private String title;
		private MessageCode messageCode;
		private Handler handler;
		/**
		 * Replaced when the second constructor passes a chain's MessageData, so the typed password
		 * is written into that shared object.
		 */
		private MessageData msgData = new MessageData();
		
		public LoginDialog(Context context, Handler handler, String title, MessageCode messageCode) {
			super(context);
			this.context = context;
			this.messageCode = messageCode;
			this.title = title;
			this.handler = handler;
		}

		public LoginDialog(Context context, Handler handler, String title, MessageCode messageCode, MessageData msgData) {
			super(context);
			this.context = context;
			this.messageCode = messageCode;
			this.title = title;
			this.handler = handler;
			this.msgData = msgData;
		}

		/**
		 * Title, input view and buttons are set before super.onCreate, where AlertDialog builds
		 * its content, so they appear in the dialog.
		 */
		@Override
	    public void onCreate(Bundle savedInstanceState) {
	        setTitle(title);
	        input = new EditText(context);
	        input.setSingleLine();
	        // Password input type together with the transformation method masks the typed
	        // characters.
	        input.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
	        input.setTransformationMethod(PasswordTransformationMethod.getInstance());
	        setView(input);
	        setCancelable(false);
	        setButton(DialogInterface.BUTTON_POSITIVE, getString(R.string.ok), new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int whichButton) {
					Message msg = new Message();
					msg.what = messageCode.ordinal();
					msg.arg1 = LOGIN_DIALOG_RESULT_OK;
					msgData.password = input.getText().toString();
					msg.obj = msgData;
					handler.sendMessage(msg);
				}
	        });
	        setButton(DialogInterface.BUTTON_NEGATIVE, getString(R.string.cancel), new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int whichButton) {
					// Cancel still reports the typed text, but each handler of a code used with
					// this dialog checks arg1 for CANCEL before reading it.
					Message msg = new Message();
					msg.what = messageCode.ordinal();
					msg.arg1 = LOGIN_DIALOG_RESULT_CANCEL;
					msgData.password = input.getText().toString();
					msg.obj = msgData;
					handler.sendMessage(msg);
				}
	        });
	        super.onCreate(savedInstanceState);
	        input.requestFocus();
	    }
	}
	
	/**
	 * Must be set before a note page is opened, as each new DetailFragment receives this
	 * interface.
	 */
	public void SetMainInterface(SnMainViewInterface intf) {
		mainInterface = intf;
	}
	
	// confirmation dialog
	protected void ConfirmDialog(String title) {
		// OK always posts MESSAGE_CODE_IMPORT_NOTES_CHECK_DECRYPT with arg1 OK and no MessageData,
		// so this dialog only serves the import flow; Cancel does nothing and the import stops
		// there.
		AlertDialog.Builder alert = new AlertDialog.Builder(getActivity());

		alert.setMessage(title);

		// ok button
		alert.setPositiveButton(R.string.ok,
			new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int whichButton) {
					Message msg = new Message();
					msg.what = MessageCode.MESSAGE_CODE_IMPORT_NOTES_CHECK_DECRYPT.ordinal();
					msg.arg1 = LOGIN_DIALOG_RESULT_OK;
					handler.sendMessage(msg);
				}
			}
		);

		// cancel button
		alert.setNegativeButton(R.string.cancel,
			new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int whichButton) {
				}
			}
		);

		alert.show();
	}

	// Dialog for data exceptions
	final protected void ExceptionDialog(final DataException e) {
		// Background steps report here too; their dialog is built on the main thread.
		if (Looper.myLooper() != Looper.getMainLooper()) {
			// Re-posts the call to handler, whose Looper is the main one because it was created in
			// onActivityCreated, so the dialog is built on the UI thread.
			handler.post(new Runnable() {
				public void run() { ExceptionDialog(e); }
			});
			return;
		}
		AlertDialog.Builder alert = new AlertDialog.Builder(getActivity());

		// descriptionRes is a string resource id chosen by the data layer for the failure.
		alert.setMessage(getString(e.descriptionRes));

		// ok button
		alert.setPositiveButton(R.string.ok,
			new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int whichButton) {
				}
		    }
		);

		alert.show();
	}

	// Dialog for IOExceptions
	final protected void ExceptionDialog(final IOException e) {
		// Background steps report here too; their dialog is built on the main thread.
		if (Looper.myLooper() != Looper.getMainLooper()) {
			handler.post(new Runnable() {
				public void run() { ExceptionDialog(e); }
			});
			return;
		}
		AlertDialog.Builder alert = new AlertDialog.Builder(getActivity());

		// Shows the IOException's localized message text as it stands.
		alert.setMessage(e.getLocalizedMessage());

		// ok button
		alert.setPositiveButton(R.string.ok,
			new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int whichButton) {
				}
			}
		);

		alert.show();
	}

	/**
	 * Opens the notes file on a new thread. An existing file is loaded without a password; a
	 * missing one is created and keyed with the password field from the new-password flow. Success
	 * displays the notes, hides the progress dialog and sets initialized; a wrong password shows a
	 * toast and asks again; STATUS_FILE_CONTENT_ERROR leads to the old-format password prompt.
	 */
	protected void OpenNotes() {
		processData = new Runnable() {
		    @Override
			public void run() {
				// getFileStreamPath resolves FILE_NAME inside the app's private files directory.
				File file = getActivity().getApplicationContext().getFileStreamPath(FILE_NAME);
				try {
					if (file.exists()) {
						Storage storage = new StorageFile(file.getAbsolutePath(), false);
						SnApp.getInstance().data = new Data(storage);
					} else {
						Storage storage = new StorageFile(file.getAbsolutePath(), true);
						SnApp.getInstance().data = new Data(storage, password);
					}
					// Both messages are queued in this order, so the list is redrawn before the
					// progress dialog closes.
					handler.sendEmptyMessage(MessageCode.MESSAGE_CODE_DISPLAY_NOTES.ordinal());
					handler.sendEmptyMessage(MessageCode.MESSAGE_CODE_HIDE_PROGRESS_DIALOG.ordinal());
					initialized = true;
				} catch (DataException e) {
					if (e.status == Status.STATUS_INCORRECT_PASSWORD) {
						Message msg = CreateMessage(MessageCode.MESSAGE_CODE_SHOW_TOAST, null,
								getString(R.string.password_incorrect), null);
						handler.sendMessage(msg);
						handler.sendEmptyMessage(MessageCode.MESSAGE_CODE_LOGIN_ENTER_PASSWORD_SHOW.ordinal());
					} else if (e.status == Status.STATUS_FILE_CONTENT_ERROR) {
						handler.sendEmptyMessage(MessageCode.MESSAGE_CODE_OPEN_NOTES_V1_LOGIN_ENTER_PASSWORD_SHOW.ordinal());
					} else {
						// Called from the worker thread; ExceptionDialog re-posts itself to the
						// main thread.
						ExceptionDialog(e);
					}
				} catch (IOException e) {
					Message msg = CreateMessage(MessageCode.MESSAGE_CODE_SHOW_TOAST, null,
							getString(R.string.io_error), null);
					handler.sendMessage(msg);
					getActivity().finish();
				}
			}
		};
		Thread thread = new Thread(null, processData);
		thread.start();
	}

	/**
	 * Runs on the handler's thread for MESSAGE_CODE_OPEN_NOTES_V1. Reads the old file with the old
	 * data package and the entered password, moves it to FILE_NAME_V1, creates a new store at
	 * FILE_NAME keyed with the same password and copies each old note as a fully encrypted note
	 * with one text attachment holding its content. The moved copy is deleted only after every
	 * note was added and the redraw was queued.
	 */
	protected void OpenNotesV1() {
		File file = getActivity().getApplicationContext().getFileStreamPath(FILE_NAME);
		File fileV1 = getActivity().getApplicationContext().getFileStreamPath(FILE_NAME_V1);
		try {
			torbetro.securenotes.data_v1.Data data = new torbetro.securenotes.data_v1.Data();
			data.OpenNotes(file.getAbsolutePath(), password, false, true);
			data.CloseNotes();
			// The old file stays under FILE_NAME_V1 while the new one is written under the
			// original name, so it can be renamed back in the IOException and DataException
			// branches.
			file.renameTo(fileV1);
			Storage storage = new StorageFile(file.getAbsolutePath(), true);
			SnApp.getInstance().data = new Data(storage, password);
			for (int i = 0; i < data.GetNotesCount(); ++i) {
				NoteEncrypted note = new NoteEncrypted();
				note.title = data.GetNoteTitle(i);
				// Each old note becomes one AttachmentText; the old title becomes the new title.
				note.attachments.add(new AttachmentText(data.GetNoteContent(i)));
				SnApp.getInstance().data.AddNote(note);
			}
			handler.sendEmptyMessage(MessageCode.MESSAGE_CODE_DISPLAY_NOTES.ordinal());
			handler.sendEmptyMessage(MessageCode.MESSAGE_CODE_HIDE_PROGRESS_DIALOG.ordinal());
			fileV1.delete();
		} catch (torbetro.securenotes.data_v1.Data.DataException e) {
			if (e.status == torbetro.securenotes.data_v1.Data.Status.STATUS_INCORRECT_PASSWORD) {
				Message msg = CreateMessage(MessageCode.MESSAGE_CODE_SHOW_TOAST, null,
					getString(R.string.password_incorrect), null);
				handler.sendMessage(msg);
				handler.sendEmptyMessage(MessageCode.MESSAGE_CODE_OPEN_NOTES_V1_LOGIN_ENTER_PASSWORD_SHOW.ordinal());
			} else {
				Message msg = CreateMessage(MessageCode.MESSAGE_CODE_SHOW_TOAST, null,
					getString(R.string.unknown_error), null);
				handler.sendMessage(msg);
				handler.sendEmptyMessage(MessageCode.MESSAGE_CODE_OPEN_NOTES_V1_LOGIN_ENTER_PASSWORD_SHOW.ordinal());
			}
		} catch (IOException e) {
			fileV1.renameTo(file);
			Toast.makeText(getActivity().getApplicationContext(), R.string.io_error, Toast.LENGTH_LONG).show();
	    } catch (DataException e) {
	    	fileV1.renameTo(file);
	    	ExceptionDialog(e);
		}
	}

	/**
	 * Dispatcher for every MessageCode, run on the main thread by handler. Each case does one step
	 * and queues the next with sendMessage, so a flow spreads over several cases linked by a
	 * MessageData, and a queued message is handled only after this case returns and after those
	 * queued before it.
	 */
	protected void snListHandleMessage(Message msg) throws IOException, DataException {
		// Decodes the ordinal that every sender stores in what.
		MessageCode messageCode = MessageCode.values()[msg.what];
		// Null for messages sent with sendEmptyMessage.
		MessageData msgData = (MessageData)msg.obj;
		
		switch (messageCode) {
		// shows a toast on the screen
		case MESSAGE_CODE_SHOW_TOAST: {
			Toast.makeText(getActivity().getApplicationContext(), msgData.toastMsg, Toast.LENGTH_LONG).show();
			break;
		}
		
		// shows progress dialog
		case MESSAGE_CODE_SHOW_PROGRESS_DIALOG: {
			// Only one progress dialog at a time; a second SHOW while one is open is ignored.
			if (progressDialog == null) {
				progressDialog = ProgressDialog.show(getActivity(), getString(R.string.please_wait), msgData.progressMsg, true, false);
			}
			break;
		}
		
		// hides progress dialog
		case MESSAGE_CODE_HIDE_PROGRESS_DIALOG: {
			// Each HIDE must follow a handled SHOW, as progressDialog is used here without a null
			// check.
			progressDialog.dismiss();
			progressDialog = null;
			break;
		}
		
		// shows login dialog with new password
		case MESSAGE_CODE_LOGIN_NEW_PASSWORD_SHOW: {
			// The dialog gets its own fresh MessageData, which starts the new-password chain.
			ld = new LoginDialog(getActivity(), handler, getString(R.string.new_password), MessageCode.MESSAGE_CODE_LOGIN_NEW_PASSWORD);
			ld.show();
			ld.input.requestFocus();
			break;
		}

		// processes new password
		case MESSAGE_CODE_LOGIN_NEW_PASSWORD: {
			if (msg.arg1 == LOGIN_DIALOG_RESULT_CANCEL) {
				getActivity().setResult(Activity.RESULT_CANCELED);
				getActivity().finish();
				break;
			}
			// The first entry is kept in passwordLogin and the same MessageData goes to the
			// confirm dialog, which writes the second entry into password.
			msgData.passwordLogin = msgData.password;
			ld = new LoginDialog(getActivity(), handler, getString(R.string.confirm_password), MessageCode.MESSAGE_CODE_LOGIN_CONFIRM_PASSWORD, msgData);
			ld.show();
			ld.input.requestFocus();
			break;
		}

		// processes confirm password dialog
		case MESSAGE_CODE_LOGIN_CONFIRM_PASSWORD: {
			if (msg.arg1 == LOGIN_DIALOG_RESULT_CANCEL) {
				getActivity().setResult(Activity.RESULT_CANCELED);
				getActivity().finish();
				break;
			}
			// The password field takes the confirmed entry before any check; on a mismatch or
			// empty entry the flow restarts at the first prompt with a fresh MessageData, and the
			// next confirm overwrites the field again.
			password = msgData.passwordConfirm = msgData.password;
			// The mismatch test comes first, so only a matching pair reaches the empty test; for
			// example "" and "" match and then fail as empty, showing the prompt again.
			if (msgData.passwordLogin.compareTo(msgData.passwordConfirm) != 0) {
				Toast.makeText(getActivity().getApplicationContext(), R.string.password_do_not_match, Toast.LENGTH_LONG).show();
				handler.sendEmptyMessage(MessageCode.MESSAGE_CODE_LOGIN_NEW_PASSWORD_SHOW.ordinal());
			} else if (msgData.passwordLogin.compareTo("") == 0) {
				Toast.makeText(getActivity().getApplicationContext(), R.string.password_cannot_be_empty, Toast.LENGTH_LONG).show();
				handler.sendEmptyMessage(MessageCode.MESSAGE_CODE_LOGIN_NEW_PASSWORD_SHOW.ordinal());
			} else {
				// Progress is queued before OPEN_NOTES so the dialog is up before the worker
				// thread starts; with no file yet, OpenNotes creates it with this password.
				Message message = CreateMessage(MessageCode.MESSAGE_CODE_SHOW_PROGRESS_DIALOG, null,
						null, getString(R.string.opening_message));
				handler.sendMessage(message);
				Message openMessage = CreateMessage(MessageCode.MESSAGE_CODE_OPEN_NOTES, msgData);
				handler.sendMessage(openMessage);
			}
			break;
		}

		// opens notes
		case MESSAGE_CODE_OPEN_NOTES: {
			OpenNotes();
			break;
		}

		// displays notes
		case MESSAGE_CODE_DISPLAY_NOTES: {
			DisplayNotes();
			break;
		}
				
		// shows old version login dialog
		case MESSAGE_CODE_OPEN_NOTES_V1_LOGIN_ENTER_PASSWORD_SHOW: {
			// Old-format prompt; its answer comes back as OPEN_NOTES_V1_LOGIN_ENTER_PASSWORD.
			ld = new LoginDialog(getActivity(), handler, getString(R.string.enter_password), MessageCode.MESSAGE_CODE_OPEN_NOTES_V1_LOGIN_ENTER_PASSWORD);
			ld.show();
			ld.input.requestFocus();
			break;
		}

		// processes old version login dialog
		case MESSAGE_CODE_OPEN_NOTES_V1_LOGIN_ENTER_PASSWORD: {
			if (msg.arg1 == LOGIN_DIALOG_RESULT_CANCEL) {
				getActivity().setResult(Activity.RESULT_CANCELED);
				getActivity().finish();
				break;
			}
			// Stored in the field because OpenNotesV1 reads the old file and keys the new file
			// with it.
			password = msgData.password;
			Message message = CreateMessage(MessageCode.MESSAGE_CODE_SHOW_PROGRESS_DIALOG, null,
					null, getString(R.string.opening_message));
			handler.sendMessage(message);
			handler.sendEmptyMessage(MessageCode.MESSAGE_CODE_OPEN_NOTES_V1.ordinal());
			break;
		}
    	
		// opens and converts old version notes
		case MESSAGE_CODE_OPEN_NOTES_V1: {
			OpenNotesV1();
			break;
		}

		// shows login dialog
		case MESSAGE_CODE_LOGIN_ENTER_PASSWORD_SHOW: {
			// Used for every login detour: msgData may carry nextMessage, index and indexes, and
			// the dialog writes the password into that same object, so LOGIN_ENTER_PASSWORD and
			// DECRYPT keep them. The soft keyboard is forced visible for the password field.
			ld = new LoginDialog(getActivity(), handler, getString(R.string.enter_password), MessageCode.MESSAGE_CODE_LOGIN_ENTER_PASSWORD, msgData);
			ld.show();
			ld.input.requestFocus();
			ld.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);
			break;
		}

		// processes login dialog
		case MESSAGE_CODE_LOGIN_ENTER_PASSWORD: {
			if (msg.arg1 == LOGIN_DIALOG_RESULT_CANCEL) {
				// Before the first successful open, cancelling the login closes the activity;
				// afterwards the detour is dropped and the list stays as it is.
				if (!initialized) {
					getActivity().setResult(Activity.RESULT_CANCELED);
					getActivity().finish();
				}
			} else {
				password = msgData.password;
				Message message = CreateMessage(MessageCode.MESSAGE_CODE_SHOW_PROGRESS_DIALOG, null,
						null, getString(R.string.opening_message));
				handler.sendMessage(message);
				// The same MessageData goes on to DECRYPT, carrying the detour's nextMessage and
				// positions.
				Message decryptMessage = CreateMessage(MessageCode.MESSAGE_CODE_DECRYPT, msgData);
				handler.sendMessage(decryptMessage);
			}
			break;
		}

		// decrypts notes
		case MESSAGE_CODE_DECRYPT: {
			Decrypt(msgData);
			break;
		}

		// continues with the next message after login
		case MESSAGE_CODE_LOGIN_DONE: {
			// Resumes the detour by re-sending the same MessageData under nextMessage. Clearing
			// nextMessage after sendMessage still takes effect before the resumed step runs, since
			// that message waits until this case returns, so the resumed step sees it null.
			Message message = CreateMessage(msgData.nextMessage, msgData);
			handler.sendMessage(message);
			msgData.nextMessage = null;
			break;
		}
			
		// show add note encryption type dialog
		case MESSAGE_CODE_SELECT_NOTE_ENCRYPTION_TYPE: {
			// The item order must match NoteEncryptionType's declaration order, because the login
			// check below uses values()[item] while the switch sets the type by position.
			String[] items = new String[3];
		    items[0] = getString(R.string.note_encryption_type_plain);
		    items[1] = getString(R.string.note_encryption_type_content_encrypted);
		    items[2] = getString(R.string.note_encryption_type_encrypted);
		    AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
		    builder.setTitle(R.string.select_note_encryption_type);
		    builder.setItems(items, new DialogInterface.OnClickListener() {
		        public void onClick(DialogInterface dialogInterface, int item) {
		        	Message msg;
		        	NoteEncryptionType type = NoteEncryptionType.values()[item];
		        	// Non-plain notes need the data decrypted, so locked data first goes through a
		        	// login detour that resumes at SELECT_NOTE_TYPE; a plain note skips it.
		        	if (!SnApp.getInstance().data.Decrypted() && type != Note.NoteEncryptionType.NOTE_ENCRYPTION_PLAIN) {
			        	msg = CreateMessage(MessageCode.MESSAGE_CODE_LOGIN_ENTER_PASSWORD_SHOW, MessageCode.MESSAGE_CODE_SELECT_NOTE_TYPE);
		        	} else {
			        	msg = CreateMessage(MessageCode.MESSAGE_CODE_SELECT_NOTE_TYPE, null, null, null);
		        	}
		        	// The type is set on the message's MessageData on both branches, so it reaches
		        	// SELECT_NOTE_TYPE directly or after LOGIN_DONE.
		        	switch (item) {
		        	case 0:
		        		GetMessageData(msg).noteEncryptionType = Note.NoteEncryptionType.NOTE_ENCRYPTION_PLAIN;
		    			break;
		        	case 1:
		        		GetMessageData(msg).noteEncryptionType = Note.NoteEncryptionType.NOTE_ENCRYPTION_CONTENT;
		    			break;
		        	case 2:
		        		GetMessageData(msg).noteEncryptionType = Note.NoteEncryptionType.NOTE_ENCRYPTION_ALL;
		    			break;
		    		default:
		    			break;
		        	}
		        	handler.sendMessage(msg);
		        }
		    });
		    builder.create().show();
			break;
		}
			
		// show note type dialog
		case MESSAGE_CODE_SELECT_NOTE_TYPE: {
			// The chosen item passes the same msgData, with its noteEncryptionType, on to the text
			// or the table page step.
			String[] items = new String[2];
		    items[0] = getString(R.string.note_type_text);
		    items[1] = getString(R.string.note_type_table);
		    AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
		    builder.setTitle(R.string.select_note_type);
		    builder.setItems(items, new DialogInterface.OnClickListener() {
		        public void onClick(DialogInterface dialog, int item) {
		        	switch (item) {
		        	case 0:
		        	{
			        	Message msg = CreateMessage(MessageCode.MESSAGE_CODE_NEW_NOTE_ADD_NOTE_TEXT, msgData);
			        	handler.sendMessage(msg);
		        		break;
		        	}
		        	case 1:
		        	{
			        	Message msg = CreateMessage(MessageCode.MESSAGE_CODE_NEW_NOTE_ADD_NOTE_TABLE, msgData);
			        	handler.sendMessage(msg);
		        		break;
		        	}
		    		default:
		    			break;
		        	}
		        }
		    });
		    builder.create().show();			
			break;
		}
			
		// show add note text
		case MESSAGE_CODE_NEW_NOTE_ADD_NOTE_TEXT: {
			// New-note page: the arguments hold the encryption type ordinal and no id, unlike
			// SHOW_NOTE_SHOW, which passes the note's id.
			Bundle args = new Bundle();
            args.putInt("type", msgData.noteEncryptionType.ordinal());
            args.putInt("action", SnNoteTable.ACTION_SHOW);
            DetailFragment snNote = new SnNoteText();
            snNote.SetMainInterface(mainInterface);
            snNote.setArguments(args);
            mainInterface.SetDetailPage(snNote);
            break;
		}

		// show add note table
		case MESSAGE_CODE_NEW_NOTE_ADD_NOTE_TABLE: {
			Bundle args = new Bundle();
            args.putInt("type", msgData.noteEncryptionType.ordinal());
            args.putInt("action", SnNoteTable.ACTION_SHOW);
            DetailFragment snNote = new SnNoteTable();
            snNote.SetMainInterface(mainInterface);
            snNote.setArguments(args);
            mainInterface.SetDetailPage(snNote);
            break;
		}

		// show note, asking for the password first if needed
		case MESSAGE_CODE_SHOW_NOTE: {
        	Data data = SnApp.getInstance().data;
            Note note = data.notes.get(msgData.index);
			NoteEncryptionType type = note.type;
			// A non-plain note on locked data needs a login; the detour keeps index in msgData and
			// resumes at SHOW_NOTE_SHOW, by which time Decrypt has remapped index to the note's
			// new position.
			if (!data.Decrypted() && type != NoteEncryptionType.NOTE_ENCRYPTION_PLAIN) {
	        	Message loginMessage = CreateMessage(MessageCode.MESSAGE_CODE_LOGIN_ENTER_PASSWORD_SHOW, msgData);
	        	GetMessageData(loginMessage).nextMessage = MessageCode.MESSAGE_CODE_SHOW_NOTE_SHOW;
	        	handler.sendMessage(loginMessage);
	        } else {
	        	Message showMessage = CreateMessage(MessageCode.MESSAGE_CODE_SHOW_NOTE_SHOW, msgData);
	        	handler.sendMessage(showMessage);
	        }
			break;
		}

		// continue to show note after decryption
		case MESSAGE_CODE_SHOW_NOTE_SHOW: {
        	Data data = SnApp.getInstance().data;
        	Note note = data.GetNote(msgData.index);
        	// A note without attachments cannot be shown; otherwise the first attachment's type
        	// picks the text or the table page.
        	if (note.attachments.size() == 0) {
				Toast.makeText(getActivity().getApplicationContext(), R.string.note_error, Toast.LENGTH_LONG).show();
        		break;
        	}
        	switch (note.attachments.get(0).GetType()) {
        	case ATTACHMENT_TYPE_TEXT:
        	{
    			Bundle args = new Bundle();
                args.putInt("id", msgData.index);
                args.putInt("action", SnNoteTable.ACTION_SHOW);
                DetailFragment snNote = new SnNoteText();
                snNote.SetMainInterface(mainInterface);
                snNote.setArguments(args);
                mainInterface.SetDetailPage(snNote);
    			break;
        	}
        	case ATTACHMENT_TYPE_TABLE:
        	{
    			Bundle args = new Bundle();
                args.putInt("id", msgData.index);
                args.putInt("action", SnNoteTable.ACTION_SHOW);
                DetailFragment snNote = new SnNoteTable();
                snNote.SetMainInterface(mainInterface);
                snNote.setArguments(args);
                mainInterface.SetDetailPage(snNote);
    			break;
        	}
    		default:
    			break;
        	}
    		break;
		}

		// shows note action dialog
		case MESSAGE_CODE_NOTE_ACTION_SHOW: {
	        // msgData holds the positions from the long click and goes on unchanged to the chosen
	        // action; item 0 is delete, item 1 is change type.
	        final MessageData msgDataLocal = msgData; 
			String items[] = new String[2];
		    items[0] = getString(R.string.delete);
		    items[1] = getString(R.string.change_type);
		    AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
		    builder.setTitle(R.string.select_note_encryption_type);
		    builder.setItems(items, new DialogInterface.OnClickListener() {
		        public void onClick(DialogInterface dialog, int item) {
		        	switch (item) {
		        	case 0:
		        	{
		        		Message msg = CreateMessage(MessageCode.MESSAGE_CODE_NOTE_ACTION_DELETE_CONFIRM_SHOW, msgDataLocal);
			    		handler.sendMessage(msg);
		    			break;
		        	}
		        	case 1:
		        	{
		        		Message msg = CreateMessage(MessageCode.MESSAGE_CODE_NOTE_ACTION_CHANGE_TYPE_SHOW, msgDataLocal);
			    		handler.sendMessage(msg);
		    			break;
		        	}
		    		default:
		    			break;
		        	}
		        }
		    });
		    builder.create().show();
		    break;
		}
			
		// shows delete note confirmation dialog
		case MESSAGE_CODE_NOTE_ACTION_DELETE_CONFIRM_SHOW: {
			// Yes posts DELETE with the same positions; No only closes the dialog.
			final MessageData msgDataLocal = msgData; 
			AlertDialog alert = new AlertDialog.Builder(getActivity()).create();
			alert.setTitle(R.string.delete_note);
			alert.setMessage(this.getResources().getText(R.string.delete_note_question));
			alert.setButton(android.content.DialogInterface.BUTTON_POSITIVE,
				this.getResources().getText(R.string.yes),          
				new android.content.DialogInterface.OnClickListener() {
		    		public void onClick(DialogInterface dialog, int which) {
						Message msg = CreateMessage(MessageCode.MESSAGE_CODE_NOTE_ACTION_DELETE, msgDataLocal);
						handler.sendMessage(msg);
						return; 
		    		} 
				}
			); 
			alert.setButton(android.content.DialogInterface.BUTTON_NEGATIVE,
				this.getResources().getText(R.string.no),
				new android.content.DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						return; 
		    		}
		  		}
		  	); 
			alert.show();
			break;
		}
			
		// deletes note
		case MESSAGE_CODE_NOTE_ACTION_DELETE: {
			DeleteNotes(msgData.indexes);
			break;
		}
			
		// show change type dialog
		case MESSAGE_CODE_NOTE_ACTION_CHANGE_TYPE_SHOW: {
			// Same item order as SELECT_NOTE_ENCRYPTION_TYPE, which must match
			// NoteEncryptionType's order.
			String[] items = new String[3];
		    items[0] = getString(R.string.note_encryption_type_plain);
		    items[1] = getString(R.string.note_encryption_type_content_encrypted);
		    items[2] = getString(R.string.note_encryption_type_encrypted);
		    final MessageData msgDataLocal = msgData; 
		    AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
		    builder.setTitle(R.string.select_note_encryption_type);
		    builder.setItems(items, new DialogInterface.OnClickListener() {
		        public void onClick(DialogInterface dialogInterface, int item) {
		        	Message msg;
		        	Data data = SnApp.getInstance().data;
		        	NoteEncryptionType type = NoteEncryptionType.values()[item];
		        	boolean encrypted = false;
		        	// encrypted becomes true once any selected note is not plain, and the scan
		        	// stops there.
		        	for (int i = 0; i < msgDataLocal.indexes.length; ++i) {
		        		if (data.notes.get(msgDataLocal.indexes[i]).type != Note.NoteEncryptionType.NOTE_ENCRYPTION_PLAIN) {
		        			encrypted = true;
		        			break;
		        		}
		        	}
		        	// A login is needed when data is locked and either the target type or a
		        	// current type is encrypted; for example turning a content-encrypted note
		        	// plain while locked still asks for the password.
		        	if (!SnApp.getInstance().data.Decrypted() && (type != Note.NoteEncryptionType.NOTE_ENCRYPTION_PLAIN || encrypted)) {
			        	msg = CreateMessage(MessageCode.MESSAGE_CODE_LOGIN_ENTER_PASSWORD_SHOW, msgDataLocal);
			        	// The detour resumes at CHANGE_TYPE with indexes already remapped by
			        	// Decrypt.
			        	GetMessageData(msg).nextMessage = MessageCode.MESSAGE_CODE_NOTE_ACTION_CHANGE_TYPE;
		        	} else {
			        	msg = CreateMessage(MessageCode.MESSAGE_CODE_NOTE_ACTION_CHANGE_TYPE, msgDataLocal);
		        	}
		        	switch (item) {
		        	case 0:
		        		GetMessageData(msg).noteEncryptionType = Note.NoteEncryptionType.NOTE_ENCRYPTION_PLAIN;
		    			break;
		        	case 1:
		        		GetMessageData(msg).noteEncryptionType = Note.NoteEncryptionType.NOTE_ENCRYPTION_CONTENT;
		    			break;
		        	case 2:
		        		GetMessageData(msg).noteEncryptionType = Note.NoteEncryptionType.NOTE_ENCRYPTION_ALL;
		    			break;
		    		default:
		    			break;
		        	}
		        	handler.sendMessage(msg);
		        }
		    });
		    builder.create().show();
		    break;
		}

		// change type
		case MESSAGE_CODE_NOTE_ACTION_CHANGE_TYPE: {
			ChangeType(msgData.indexes, msgData.noteEncryptionType);
			break;
		}
		
		// shows import password dialog
		case MESSAGE_CODE_LOGIN_IMPORT_PASSWORD_SHOW: {
			// Prompt for the password of the exported file, answered as LOGIN_IMPORT_PASSWORD.
			ld = new LoginDialog(getActivity(), handler, getString(R.string.enter_import_password), MessageCode.MESSAGE_CODE_LOGIN_IMPORT_PASSWORD);
			ld.show();
			ld.input.requestFocus();
			break;
		}

		// processes import password dialog
		case MESSAGE_CODE_LOGIN_IMPORT_PASSWORD: {
			if (msg.arg1 == LOGIN_DIALOG_RESULT_CANCEL) {
				break;
			}
			Message message = CreateMessage(MessageCode.MESSAGE_CODE_SHOW_PROGRESS_DIALOG, null,
					null, getString(R.string.opening_message));
			handler.sendMessage(message);
			// The import password travels in msgData to OPEN_IMPORT_NOTES rather than into the
			// password field.
			Message importMessage = CreateMessage(MessageCode.MESSAGE_CODE_OPEN_IMPORT_NOTES, msgData);
			handler.sendMessage(importMessage);
			break;
		}

		// opens exported file
		case MESSAGE_CODE_OPEN_IMPORT_NOTES: {
			OpenImportFile(msgData.password);
			break;
		}
		
		// confirm import
		case MESSAGE_CODE_CONFIRM_IMPORT_NOTES: {
			// Shows import_confirm1, the number of notes found, a blank line and import_confirm2.
			ConfirmDialog(getString(R.string.import_confirm1) + " " + importData.notes.size() + "\n\n" + getString(R.string.import_confirm2));
			break;
		}

		// check if decryption is needed
		case MESSAGE_CODE_IMPORT_NOTES_CHECK_DECRYPT: {
			// Reached from ConfirmDialog's OK, which sends no MessageData, so msgData is null here
			// and in the messages this case passes on. Locked data needs a login only when some
			// imported note is content- or fully encrypted; an all-plain import goes straight on.
			if (msg.arg1 == LOGIN_DIALOG_RESULT_CANCEL) {
				break;
			}
			if (SnApp.getInstance().data.Decrypted()) {
				Message progressMsg = CreateMessage(MessageCode.MESSAGE_CODE_IMPORT_NOTES_SHOW_PROGRESS, msgData);
				handler.sendMessage(progressMsg);
			} else {
				boolean encrypted = false;
				for (int i = 0; i < importData.notes.size(); ++i) {
					switch (importData.notes.get(i).type) {
					case NOTE_ENCRYPTION_CONTENT:
					case NOTE_ENCRYPTION_ALL:
						encrypted = true;
						break;
					default:
						break;
					}
					if (encrypted) break;
				}
				if (encrypted) {
					// The detour gets a fresh MessageData that resumes at
					// IMPORT_NOTES_SHOW_PROGRESS.
					Message loginMessage = CreateMessage(MessageCode.MESSAGE_CODE_LOGIN_ENTER_PASSWORD_SHOW, MessageCode.MESSAGE_CODE_IMPORT_NOTES_SHOW_PROGRESS);
					handler.sendMessage(loginMessage);
				} else {
					Message progressMsg = CreateMessage(MessageCode.MESSAGE_CODE_IMPORT_NOTES_SHOW_PROGRESS, msgData);
					handler.sendMessage(progressMsg);
				}
			}
			break;
		}
		
		// shows progress dialog
		case MESSAGE_CODE_IMPORT_NOTES_SHOW_PROGRESS: {
			// Progress is queued before IMPORT_NOTES so the dialog is up before the import thread
			// starts.
			Message message = CreateMessage(MessageCode.MESSAGE_CODE_SHOW_PROGRESS_DIALOG, null,
					null, getString(R.string.import_in_progress));
			handler.sendMessage(message);
			Message importMessage = CreateMessage(MessageCode.MESSAGE_CODE_IMPORT_NOTES, msgData);
			handler.sendMessage(importMessage);
			break;
		}

		// imports file
		case MESSAGE_CODE_IMPORT_NOTES: {
			Import();
			break;
		}
		
		// exports notes
		case MESSAGE_CODE_EXPORT_NOTES: {
			// Export copies every note, so locked data first goes through a login detour that
			// resumes at EXPORT_NOTES_SHOW_PROGRESS.
			if (SnApp.getInstance().data.Decrypted()) {
				handler.sendEmptyMessage(MessageCode.MESSAGE_CODE_EXPORT_NOTES_SHOW_PROGRESS.ordinal());
			} else {
				Message loginMessage = CreateMessage(MessageCode.MESSAGE_CODE_LOGIN_ENTER_PASSWORD_SHOW, MessageCode.MESSAGE_CODE_EXPORT_NOTES_SHOW_PROGRESS);
				handler.sendMessage(loginMessage);
			}
			break;
		}
		
		// shows progress dialog
		case MESSAGE_CODE_EXPORT_NOTES_SHOW_PROGRESS: {
			Message message = CreateMessage(MessageCode.MESSAGE_CODE_SHOW_PROGRESS_DIALOG, null,
					null, getString(R.string.export_in_progress));
			handler.sendMessage(message);
			handler.sendEmptyMessage(MessageCode.MESSAGE_CODE_EXPORT_NOTES_EXPORT.ordinal());
			break;
		}

		// exports to file
		case MESSAGE_CODE_EXPORT_NOTES_EXPORT: {
			// mkdirs creates the export folder if needed; Export then runs on its own thread, so
			// the DISPLAY_NOTES queued here is handled without waiting for the export to finish.
			File dir = new File(exportPath);
			dir.mkdirs();
			Export(exportPath + FILE_NAME);
			handler.sendEmptyMessage(MessageCode.MESSAGE_CODE_DISPLAY_NOTES.ordinal());
			break;
		}
		
		default:
			break;
		}
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// enables the options menu
		setHasOptionsMenu(true);
	}	

	/**
	 * The inflated layout serves as the ListFragment's view, so it must hold a ListView with the
	 * id android.R.id.list as well as the login button and buttons area used below.
	 */
	@Override
	 public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
	     View rootView = inflater.inflate(R.layout.list, container, false);
	     return rootView;
	 }
	
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		// Created here on the main thread, so every message is handled on the UI thread; all other
		// members assume this ran before they send anything.
		handler = new Handler() {
			@Override 
			public void handleMessage(Message msg) {
				// A failing step is only printed, and the flow it belonged to stops there.
				try {
					snListHandleMessage(msg);
				} catch (IOException e) {
					e.printStackTrace();
				} catch (DataException e) {
					e.printStackTrace();
				}
			}
		};
		Button button = (Button)getView().findViewById(R.id.button_login);
		button.getBackground().setAlpha(180);
		button.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// Login is offered only while locked; the detour resumes at DISPLAY_NOTES so
				// titles and icons are redrawn after decryption.
				if (SnApp.getInstance().data.Decrypted()) {
					Toast.makeText(getActivity().getApplicationContext(), R.string.already_logged_in, Toast.LENGTH_LONG).show();
				} else {
					Message msg = CreateMessage(MessageCode.MESSAGE_CODE_LOGIN_ENTER_PASSWORD_SHOW, MessageCode.MESSAGE_CODE_DISPLAY_NOTES);
					handler.sendMessage(msg);
				}
			}
		});
		
		// The add-note button is looked up in the activity's view, unlike the login button, which
		// lives in this fragment's view.
		button = (Button)getActivity().findViewById(R.id.button_add_note);
		button.getBackground().setAlpha(180);
		button.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				handler.sendEmptyMessage(MessageCode.MESSAGE_CODE_SELECT_NOTE_ENCRYPTION_TYPE.ordinal());
			}
		});
		
        // long click shows the note action dialog
		getListView().setLongClickable(true);
		getListView().setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
			@Override
			public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
				NoteTitleAdapter adapter = (NoteTitleAdapter)getListAdapter();
				int c = 0;
				for (int i = 0; i < adapter.getCount(); ++i) {
					if (adapter.isSelected(i)) {
						++c;
					}
				}
				int[] index = new int[c];
				c = 0;
				for (int i = 0; i < adapter.getCount(); ++i) {
					if (adapter.isSelected(i)) {
						index[c++] = i;
					}
				}
				index = new int[] {position};
				Message msg = CreateMessage(MessageCode.MESSAGE_CODE_NOTE_ACTION_SHOW, index);
				handler.sendMessage(msg);
				// Returning true consumes the long click, so no item click follows it.
				return true;
			}
		});

		File sdCard = Environment.getExternalStorageDirectory();
		// Export and import both use FILE_NAME in this folder on external storage.
		exportPath = sdCard.getAbsolutePath() + "/SecureNotes/";
		
		// first starts notes opening
		File file = getActivity().getFileStreamPath(FILE_NAME);
		// An existing file is opened at once; otherwise the new-password flow runs first, and its
		// confirm step leads to OpenNotes creating the file.
		if (file.exists()) {
			Message msg = CreateMessage(MessageCode.MESSAGE_CODE_SHOW_PROGRESS_DIALOG, null,
					null, getString(R.string.opening_message));
			handler.sendMessage(msg);
			OpenNotes();
		} else {
			handler.sendEmptyMessage(MessageCode.MESSAGE_CODE_LOGIN_NEW_PASSWORD_SHOW.ordinal());
		}
		
		ShowButtons();
	}

	/**
	 * Shows or hides the button bar from the list_buttons_visible preference (shown when unset);
	 * layouts without a buttons view are left alone. Called again after the options screen closes.
	 */
	void ShowButtons() {
		View view = getView().findViewById(R.id.buttons);
		if (view != null) {
			if (PreferenceManager.getDefaultSharedPreferences(getActivity()).getBoolean("list_buttons_visible", true)) {
				view.setVisibility(View.VISIBLE);
			} else {
				view.setVisibility(View.GONE);
			}
		}
	}
	
	// receives selected note
	@Override
	public void onListItemClick(ListView l, View v, int position, long id) {
		NoteInfo info = (NoteInfo)getListAdapter().getItem(position);
        // NoteInfo.index, not the row position, identifies the note in data.notes.
        Message msg = CreateMessage(MessageCode.MESSAGE_CODE_SHOW_NOTE, info.index);
        handler.sendMessage(msg);
    }
	
	@Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        inflater.inflate(R.menu.main, menu);
    }
    
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
        case R.id.new_note :
			handler.sendEmptyMessage(MessageCode.MESSAGE_CODE_SELECT_NOTE_ENCRYPTION_TYPE.ordinal());
            break;
        case R.id.about:
	        Intent intent = new Intent(getActivity(), About.class);
	        startActivity(intent);
            break;
        case R.id.options:
        	intent = new Intent(getActivity(), SnOptions.class);
	        // Started for a result under ACTIVITY_ID_OPTIONS so onActivityResult can apply changed
	        // settings.
	        startActivityForResult(intent, ACTIVITY_ID_OPTIONS);
            break;
        case R.id.import_data:
        	handler.sendEmptyMessage(MessageCode.MESSAGE_CODE_LOGIN_IMPORT_PASSWORD_SHOW.ordinal());
        	break;
        case R.id.export_data:
        	handler.sendEmptyMessage(MessageCode.MESSAGE_CODE_EXPORT_NOTES.ordinal());
        	break;
        case R.id.exit:
			getActivity().finish();
            break;
        case R.id.login:
			if (SnApp.getInstance().data.Decrypted()) {
				Toast.makeText(getActivity().getApplicationContext(), R.string.already_logged_in, Toast.LENGTH_LONG).show();
			} else {
				Message loginMsg = CreateMessage(MessageCode.MESSAGE_CODE_LOGIN_ENTER_PASSWORD_SHOW, MessageCode.MESSAGE_CODE_DISPLAY_NOTES);
				handler.sendMessage(loginMsg);
			}
			break;
        default:
            // Unhandled items go to the superclass; every handled one returns true.
            return super.onOptionsItemSelected(item);
        }
        return true;
    }	
	
	/**
	 * Runs on the main thread for MESSAGE_CODE_DECRYPT. Hides the progress dialog, decrypts the
	 * shared data with the password field, redraws, remaps the chosen positions and posts
	 * LOGIN_DONE to resume the detour. A wrong password or hash error shows a toast and reopens
	 * the prompt with the same msgData, so the detour survives; other failures show the exception
	 * dialog and end the flow.
	 */
	protected void Decrypt(MessageData msgData) {
		handler.sendEmptyMessage(MessageCode.MESSAGE_CODE_HIDE_PROGRESS_DIALOG.ordinal());
		try {
			Data data = SnApp.getInstance().data;
			// Copy of the list order as shown before decryption; indexOf later looks each of these
			// entries up in the re-sorted list. Example: a note at 0 that moves to 3 once its
			// title is readable gets index 3.
			Vector<Note> shownOrder = new Vector<Note>(data.notes);
			data.Decrypt(password);
			DisplayNotes();
			// The redraw sorts the notes anew, with the decrypted titles, so the indexes chosen
			// before the login follow their notes.
			if (msgData.index < shownOrder.size()) {
				msgData.index = data.notes.indexOf(shownOrder.get(msgData.index));
			}
			// indexes is null for detours that carry no selection, such as SHOW_NOTE.
			for (int i = 0; msgData.indexes != null && i < msgData.indexes.length; ++i) {
				msgData.indexes[i] = data.notes.indexOf(shownOrder.get(msgData.indexes[i]));
			}
			Message msg = CreateMessage(MessageCode.MESSAGE_CODE_LOGIN_DONE, msgData);
			handler.sendMessage(msg);
		} catch (DataException e) {
			if (e.status == Status.STATUS_INCORRECT_PASSWORD ||
				e.status == Status.STATUS_HASH_ERROR) {
				Message msg = CreateMessage(MessageCode.MESSAGE_CODE_SHOW_TOAST, null,
						getString(R.string.password_incorrect), null);
				handler.sendMessage(msg);
				msg = CreateMessage(MessageCode.MESSAGE_CODE_LOGIN_ENTER_PASSWORD_SHOW, msgData);
				handler.sendMessage(msg);
			} else {
				ExceptionDialog(e);
			}
		}
	}
	
	/**
	 * Sorts data.notes in place by the sort preference (ordinal 0 when unset), so every position
	 * used elsewhere follows this order; any type other than the two date sorts falls to the title
	 * sort. It then rebuilds the adapter from the titles and restores the scroll position.
	 */
	protected void DisplayNotes() {
		Data data = SnApp.getInstance().data;
		SnOptions.SortType type = SnOptions.SortType.values()[PreferenceManager.getDefaultSharedPreferences(getActivity())
				.getInt("sort", 0)];
		switch (type) {
		case BY_CREATE_DATE:
			Collections.sort(data.notes, Note.COMPARE_BY_CREATE_DATE);
			break;
		case BY_MODIFIED_DATE:
			Collections.sort(data.notes, Note.COMPARE_BY_MODIFIED_DATE);
			break;
		default:
			Collections.sort(data.notes, Note.COMPARE_BY_TITLE);
		}
		NoteInfo[] infos;
		try {
			// Saves the first visible row and its pixel offset; for example row 5 scrolled 20
			// pixels off the top gives index 5 and top -20, restored after the new adapter is set.
			int index = getListView().getFirstVisiblePosition();
			View v = getListView().getChildAt(0);
			int top = (v == null) ? 0 : v.getTop();
			infos = data.GetTitles();
			// The list is disabled while the adapter is swapped and re-enabled once the position
			// is restored.
			getListView().setEnabled(false);
			setListAdapter(new NoteTitleAdapter(getActivity(), R.layout.list_item, infos));
			getListView().setChoiceMode(ListView.CHOICE_MODE_MULTIPLE);
			getListView().setSelectionFromTop(index, top);				
			getListView().setEnabled(true);
		} catch (DataException e) {
			ExceptionDialog(e);
		} catch (IOException e) {
			ExceptionDialog(e);
		}
	}
	
	/**
	 * Deletes each note found at the given positions of data.notes. The redraw is queued after a
	 * failure too, so the list shows what was deleted before it.
	 */
	protected void DeleteNotes(int[] index) {
		try {
			Data data = SnApp.getInstance().data;
			for (int i = 0; i < index.length; ++i) {
				data.DeleteNote(data.notes.get(index[i]));
			}
		} catch (DataException e) {
			ExceptionDialog(e);
		} catch (IOException e) {
			ExceptionDialog(e);
		}
		handler.sendEmptyMessage(MessageCode.MESSAGE_CODE_DISPLAY_NOTES.ordinal());
	}

	/**
	 * Converts each note at the given positions to type; as with deletion, the redraw is queued
	 * whether or not a note failed.
	 */
	protected void ChangeType(int[] index, NoteEncryptionType type) {
		try {
			Data data = SnApp.getInstance().data;
			for (int i = 0; i < index.length; ++i) {
				data.ChangeType(data.GetNote(index[i]), type);
			}
		} catch (DataException e) {
			ExceptionDialog(e);
		} catch (IOException e) {
			ExceptionDialog(e);
		}
		handler.sendEmptyMessage(MessageCode.MESSAGE_CODE_DISPLAY_NOTES.ordinal());
	}
	
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		switch (requestCode) {
		// Back from the options screen: button visibility and sort order may have changed, so both
		// are applied again.
		case ACTIVITY_ID_OPTIONS:
			ShowButtons();
	        DisplayNotes();
			break;
		default:
			break;
		}
	}	
	
	/**
	 * Row adapter for the note titles. It remembers the last row view built for each position so
	 * isSelected can read that row's checkbox; a position never built reports false.
	 */
	public class NoteTitleAdapter extends ArrayAdapter<NoteInfo> {
		public NoteInfo[] items;
		private View[] view;
		public NoteTitleAdapter(Context context, int textViewResourceId, NoteInfo[] items) {
			super(context, textViewResourceId, items);
			this.items = items;
			if (items != null) {
				// One slot per item; view stays null when items is null.
				view = new View[items.length];
			}
		}	
		
		public boolean isSelected(int position) {
			if (view == null || view[position] == null) {
				return false;
			}
			CheckBox checkBox = (CheckBox)view[position].findViewById(R.id.checkbox);
			return checkBox.isChecked();
		}
		
        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            View v = convertView;
            if (v == null) {
                LayoutInflater vi = (LayoutInflater)getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                v = vi.inflate(R.layout.list_item, null);
            }
            NoteInfo nt = items[position];
            if (nt != null) {
                TextView tt = (TextView) v.findViewById(R.id.toptext);
                TextView bt = (TextView) v.findViewById(R.id.bottomtext);
                ImageView imageView = (ImageView)v.findViewById(R.id.icon);
                if (tt != null) {
                	tt.setText(nt.title);
                }
                if (bt != null) {
                	// The bottom line shows the creation date in medium date-time format for the
                	// default locale.
                	bt.setText(DateFormat.getDateTimeInstance(DateFormat.MEDIUM, DateFormat.MEDIUM).format(nt.createDate));
                }
                if (imageView != null) {
                	// Icon by type; the content-encrypted icon also depends on whether the shared
                	// data is decrypted.
                	switch (nt.type) {
                	case NOTE_ENCRYPTION_PLAIN:
    					imageView.setImageResource(R.drawable.plain);
	    				break;
                	case NOTE_ENCRYPTION_CONTENT:
                		if (SnApp.getInstance().data.Decrypted()) {
        					imageView.setImageResource(R.drawable.content_unlocked);
                		} else {
        					imageView.setImageResource(R.drawable.content_locked);
                		}
	    				break;
                	case NOTE_ENCRYPTION_ALL:
    					imageView.setImageResource(R.drawable.encrypted_unlocked);
	    				break;
            		default:
                		break;
                	}
                }
            }
            // Stored so isSelected can read this row's checkbox later.
            view[position] = v;
            return v;
       }
	}	
	
   	/**
   	 * Runs on a new thread: deletes any earlier export at fileName, creates a new store there
   	 * keyed with the password field and adds a copy of each note, built by the class for its type.
   	 * The progress dialog is hidden after success and failure alike.
   	 */
   	protected void Export(final String fileName) {
		processData = new Runnable() {
		    @Override
			public void run() {
				try {
					File file = new File(fileName);
					if (file.exists()) {
						file.delete();
					}
					Data data = SnApp.getInstance().data;
					StorageFile storage = new StorageFile(fileName, true);
					Data export = new Data(storage, password);
					for (int i = 0; i < data.notes.size(); ++i) {
						Note note = data.GetNote(i);
						Note newNote;
						switch (note.type) {
						case NOTE_ENCRYPTION_PLAIN:
							newNote = new NotePlain(note);
							break;
						case NOTE_ENCRYPTION_CONTENT:
							newNote = new NoteContentEncrypted(note);
							break;
						case NOTE_ENCRYPTION_ALL:
							newNote = new NoteEncrypted(note);
							break;
						default:
							// An unknown type stops the export at that note and reports
							// STATUS_NOT_SUPPORTED through the exception dialog.
							throw new DataException(Status.STATUS_NOT_SUPPORTED);
						}
						export.AddNote(newNote);
					}
					// Only a finished export is reported as saved.
					Message msg = CreateMessage(MessageCode.MESSAGE_CODE_SHOW_TOAST, null,
							getString(R.string.saved) + fileName, null);
					handler.sendMessage(msg);
				} catch (DataException e) {
					ExceptionDialog(e);
				} catch (IOException e) {
					ExceptionDialog(e);
				}
				handler.sendEmptyMessage(MessageCode.MESSAGE_CODE_HIDE_PROGRESS_DIALOG.ordinal());
			}
   		};
   		Thread thread = new Thread(null, processData);
   		thread.start();
   	}
   	
   	/**
   	 * Runs on a new thread: opens exportPath + FILE_NAME, decrypts it with the entered password
   	 * and keeps the result in importData. Success hides the progress dialog and asks for
   	 * confirmation. Each DataException shows a toast and reopens the import prompt, while an
   	 * IOException shows a dialog and ends the flow.
   	 */
   	protected void OpenImportFile(String password) {
   		// Final copy for the runnable; it shadows the password field, so the import password need
   		// not match the login password.
   		final String importPassword = password;
		processData = new Runnable() {
		    @Override
			public void run() {
				try {
					StorageFile storage = new StorageFile(exportPath+FILE_NAME, false);
					importData = new Data(storage);
					importData.Decrypt(importPassword);
					handler.sendEmptyMessage(MessageCode.MESSAGE_CODE_HIDE_PROGRESS_DIALOG.ordinal());
					handler.sendEmptyMessage(MessageCode.MESSAGE_CODE_CONFIRM_IMPORT_NOTES.ordinal());
				} catch (DataException e) {
					switch (e.status) {
					case STATUS_FILE_ACCESS_ERROR:
					{
						Message msg = CreateMessage(MessageCode.MESSAGE_CODE_SHOW_TOAST, null,
								getString(R.string.file_access_error), null);
						handler.sendMessage(msg);
						break;
					}
					// A wrong password shows as a hash mismatch, as in Decrypt.
					case STATUS_HASH_ERROR:
					case STATUS_INCORRECT_PASSWORD:
					{
						Message msg = CreateMessage(MessageCode.MESSAGE_CODE_SHOW_TOAST, null,
								getString(R.string.password_incorrect), null);
						handler.sendMessage(msg);
						break;
					}
					default:
					{
						Message msg = CreateMessage(MessageCode.MESSAGE_CODE_SHOW_TOAST, null,
								getString(R.string.unknown_error), null);
						handler.sendMessage(msg);
						break;
					}
					}
					handler.sendEmptyMessage(MessageCode.MESSAGE_CODE_HIDE_PROGRESS_DIALOG.ordinal());
					handler.sendEmptyMessage(MessageCode.MESSAGE_CODE_LOGIN_IMPORT_PASSWORD_SHOW.ordinal());
				} catch (IOException e) {
					ExceptionDialog(e);
					handler.sendEmptyMessage(MessageCode.MESSAGE_CODE_HIDE_PROGRESS_DIALOG.ordinal());
				}
			}
   		};
   		Thread thread = new Thread(null, processData);
   		thread.start();
   	}
   	
   	/**
   	 * Runs on a new thread: adds to the shared data a copy of each note in importData, built by
   	 * the class for its type, and queues a redraw only when every note was added. An unknown type
   	 * stops the loop with STATUS_NOT_SUPPORTED.
   	 */
   	protected void Import() {
		processData = new Runnable() {
		    @Override
			public void run() {
				try {
					Data data = SnApp.getInstance().data;
					for (int i = 0; i < importData.notes.size(); ++i) {
						Note note = importData.GetNote(i);
						Note newNote;
						switch (note.type) {
						case NOTE_ENCRYPTION_PLAIN:
							newNote = new NotePlain(note);
							break;
						case NOTE_ENCRYPTION_CONTENT:
							newNote = new NoteContentEncrypted(note);
							break;
						case NOTE_ENCRYPTION_ALL:
							newNote = new NoteEncrypted(note);
							break;
						default:
							throw new DataException(Status.STATUS_NOT_SUPPORTED);
						}
						data.AddNote(newNote);
					}
					handler.sendEmptyMessage(MessageCode.MESSAGE_CODE_DISPLAY_NOTES.ordinal());
				} catch (DataException e) {
					ExceptionDialog(e);
				} catch (IOException e) {
					ExceptionDialog(e);
				}
				// Hidden after a failure too.
				handler.sendEmptyMessage(MessageCode.MESSAGE_CODE_HIDE_PROGRESS_DIALOG.ordinal());
			}
   		};
   		Thread thread = new Thread(null, processData);
   		thread.start();
   	}
}
