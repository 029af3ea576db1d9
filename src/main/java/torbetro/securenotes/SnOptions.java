/*
 * Settings screen listing six options; each one opens a dialog that writes its choice straight
 * into the default SharedPreferences, where other screens read it. The keys are "new_theme" and
 * "theme", "text_size", "sort", "list_buttons_visible" and "note_buttons_visible". Changing the
 * password is different: PasswordDialog and onPasswordDialogResult call each other across three
 * dialogs (current, new, confirm), keeping the typed values in fields, and the last step hands
 * them to the app's Data object. onCreate applies any saved theme before building the list.
 */
package torbetro.securenotes;

import android.app.AlertDialog;
import android.app.ListActivity;
import android.content.DialogInterface;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.text.method.PasswordTransformationMethod;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Toast;

import java.io.IOException;

import torbetro.securenotes.data.DataException;

//settings form
public class SnOptions extends ListActivity {

	/**
	 * Stored by ordinal under "sort", so reordering these constants changes the meaning of values
	 * already saved.
	 */
	public enum SortType{
		BY_TITLE,
		BY_CREATE_DATE,
		BY_MODIFIED_DATE
	}
	//password change state step
	private final int PASSWORD_CHANGE_STATE_CURRENT_PASSWORD=1;
	private final int PASSWORD_CHANGE_STATE_NEW_PASSWORD=2;
	private final int PASSWORD_CHANGE_STATE_CONFIRM_PASSWORD=3;

	/**
	 * Kept in fields because each password step arrives in a separate dialog callback.
	 */
	private String oldPassword;
	private String newPassword;
	private String confirmedPassword;
	/**
	 * Rebuilt in every onCreate; its order must match the case numbers in onListItemClick.
	 */
	private static String[] options;

	/**
	 * ButtonsVisible uses the list key only for BUTTONS_LIST; any other value selects the note
	 * key.
	 */
	private final int BUTTONS_LIST=1;
	private final int BUTTONS_NOTE=2;

	/**
	 * Called when the activity is first created
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {


		// load theme
		int theme = PreferenceManager.getDefaultSharedPreferences(this).getInt("theme",  -1 );
		// The default -1 means no theme is saved and the manifest theme stays; setTheme must run
		// before super.onCreate so the views are created with it.
		if(theme>=0)
			setTheme(theme);

		super.onCreate(savedInstanceState);
		options = new String[6];
		options[0]=getString(R.string.change_password);
		options[1]=getString(R.string.theme);
		options[2]=getString(R.string.text_size);
		options[3]=getString(R.string.list_buttons);
		options[4]=getString(R.string.note_buttons);
		options[5]=getString(R.string.sorting);

		setListAdapter(new ArrayAdapter<String>(this,android.R.layout.simple_list_item_1,options));

	}

	@Override
	protected void onListItemClick(ListView l, View v, int position, long id) {
		// position is the index into options.
		switch (position)
		{
		// change password
		case 0:
			PasswordDialog(getString(R.string.current_password),PASSWORD_CHANGE_STATE_CURRENT_PASSWORD);
			break;
			// set theme
		case 1:
			ThemeDialog();
			break;
			// text size
		case 2:
			TextSizeDialog();
			break;
			// list buttons
		case 3:
			ButtonsVisible(BUTTONS_LIST);
			break;
			// note buttons
		case 4:
			ButtonsVisible(BUTTONS_NOTE);
			break;
		case 5:
			SortDialog();
			break;

		}
	}

	//password dialog
	protected void PasswordDialog(String title, int state)
	{
		// Masked single-line input; OK passes this dialog's state and the typed text on, while
		// Cancel ends the chain and leaves values from earlier steps in the fields.
		AlertDialog.Builder alert = new AlertDialog.Builder(this);
		alert.setTitle(title);
		final EditText input = new EditText(this);
		input.setSingleLine();
		input.setTransformationMethod(PasswordTransformationMethod.getInstance());
		alert.setView(input);
		alert.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int whichButton) {
				onPasswordDialogResult(state, input.getText().toString());
			}
		});

		alert.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int whichButton) {
			}
		});

		alert.show();
	}
	/**
	 * The first item clears both theme keys; every other item stores a style id under "new_theme"
	 * and leaves "theme" as it is. The toast puts the chosen item's name between two strings.
	 */
	protected void ThemeDialog()
	{
		final String items[] = new String[]{
				getString(R.string.deflt),
				getString(R.string.blue),
				getString(R.string.purple),
				getString(R.string.orange),
				getString(R.string.violet),
				getString(R.string.red)
		};
		// A local copy of this for use inside the listener, where this is the listener; it shadows
		// the static options array.
		final SnOptions options = this;
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle(R.string.select_theme);
		builder.setItems(items, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int item) {
				switch(item)
				{
				case 1:
					PreferenceManager.getDefaultSharedPreferences(options).edit().putInt("new_theme", R.style.Theme1 ).commit();
					Toast.makeText(getApplicationContext(), 
							getString(R.string.style_changed_1)+items[item]+getString(R.string.style_changed_2), 
							Toast.LENGTH_LONG).show();
					break;
				case 2:
					PreferenceManager.getDefaultSharedPreferences(options).edit().putInt("new_theme", R.style.Theme2 ).commit();
					Toast.makeText(getApplicationContext(), 
							getString(R.string.style_changed_1)+items[item]+getString(R.string.style_changed_2), 
							Toast.LENGTH_LONG).show();
					break;
				case 3:
					PreferenceManager.getDefaultSharedPreferences(options).edit().putInt("new_theme", R.style.Theme4 ).commit();
					Toast.makeText(getApplicationContext(), 
							getString(R.string.style_changed_1)+items[item]+getString(R.string.style_changed_2), 
							Toast.LENGTH_LONG).show();
					break;
				case 4:
					PreferenceManager.getDefaultSharedPreferences(options).edit().putInt("new_theme", R.style.Theme5 ).commit();
					Toast.makeText(getApplicationContext(), 
							getString(R.string.style_changed_1)+items[item]+getString(R.string.style_changed_2), 
							Toast.LENGTH_LONG).show();
					break;
				case 5:
					PreferenceManager.getDefaultSharedPreferences(options).edit().putInt("new_theme", R.style.Theme6 ).commit();
					Toast.makeText(getApplicationContext(), 
							getString(R.string.style_changed_1)+items[item]+getString(R.string.style_changed_2), 
							Toast.LENGTH_LONG).show();
					break;
				default:
					PreferenceManager.getDefaultSharedPreferences(options).edit().remove("new_theme").commit();
					PreferenceManager.getDefaultSharedPreferences(options).edit().remove("theme").commit();
					Toast.makeText(getApplicationContext(), 
							getString(R.string.style_changed_1)+items[item]+getString(R.string.style_changed_2), 
							Toast.LENGTH_LONG).show();
				}
				
			}
		});
		AlertDialog alert = builder.create();
		alert.show();
	}


	protected void onPasswordDialogResult(int state, String value)
	{
		// Steps 1 and 2 store the value and open the next dialog; step 3 checks it and ends the
		// chain. Example: new "abc" and confirm "abd" give a nonzero compareTo, so only the
		// mismatch toast shows and the user must start again from the first step.
		switch(state)
		{
		case PASSWORD_CHANGE_STATE_CURRENT_PASSWORD:
			oldPassword = value;
			PasswordDialog(getString(R.string.new_password),PASSWORD_CHANGE_STATE_NEW_PASSWORD);
			break;
		case PASSWORD_CHANGE_STATE_NEW_PASSWORD:
			newPassword = value;
			PasswordDialog(getString(R.string.confirm_password),PASSWORD_CHANGE_STATE_CONFIRM_PASSWORD);
			break;
		case PASSWORD_CHANGE_STATE_CONFIRM_PASSWORD:
			confirmedPassword = value;
			// compareTo returns 0 only for identical strings, so case differences count as a
			// mismatch.
			if(newPassword.compareTo(confirmedPassword)!=0)
			{
				Toast.makeText(getApplicationContext(), 
						R.string.new_password_does_not_match, 
						Toast.LENGTH_SHORT).show();

			} 
			else //confirmed password matches
			{
				try {
					// oldPassword is passed along as typed; a DataException or IOException from
					// this call shows the failure toast.
					SnApp.getInstance().data.ChangePassword(oldPassword, newPassword);
					Toast.makeText(getApplicationContext(), 
							R.string.password_changed, 
							Toast.LENGTH_SHORT).show();
				}
				catch (DataException | IOException ex)
				{
					Toast.makeText(getApplicationContext(), 
							R.string.changing_password_failed, 
							Toast.LENGTH_SHORT).show();
				}
			} 

			break;
		} 
	}


	/**
	 * Each item stores an Android TextAppearance style id, not a number; the last three are the
	 * inverse variants of small, medium and large.
	 */
	protected void TextSizeDialog()
	{
		final String items[] = new String[]{
			getString(R.string.text_size_small),
			getString(R.string.text_size_medium),
			getString(R.string.text_size_large),
			getString(R.string.text_size_small_inverse),
			getString(R.string.text_size_medium_inverse),
			getString(R.string.text_size_large_inverse)
		};
		final SnOptions options = this;
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle(R.string.select_text_size);
		 
		builder.setItems(items, new DialogInterface.OnClickListener() {
		    public void onClick(DialogInterface dialog, int item) {
		    	switch(item)
		    	{
		    	case 0: PreferenceManager.getDefaultSharedPreferences(options).edit().putInt("text_size", android.R.style.TextAppearance_Small ).commit();break;
		    	case 1: PreferenceManager.getDefaultSharedPreferences(options).edit().putInt("text_size", android.R.style.TextAppearance_Medium ).commit();break;
		    	case 2: PreferenceManager.getDefaultSharedPreferences(options).edit().putInt("text_size", android.R.style.TextAppearance_Large).commit();break;
		    	case 3: PreferenceManager.getDefaultSharedPreferences(options).edit().putInt("text_size", android.R.style.TextAppearance_Small_Inverse).commit();break;
		    	case 4: PreferenceManager.getDefaultSharedPreferences(options).edit().putInt("text_size", android.R.style.TextAppearance_Medium_Inverse ).commit();break;
		    	case 5: PreferenceManager.getDefaultSharedPreferences(options).edit().putInt("text_size", android.R.style.TextAppearance_Large_Inverse).commit();break;
		    	}
		    }
		});
		AlertDialog alert = builder.create();		
		alert.show();
	}

	/**
	 * Each item index equals the ordinal it stores, e.g. item 2 stores BY_MODIFIED_DATE.ordinal(),
	 * which is 2.
	 */
	protected void SortDialog()
	{
		final String items[] = new String[]{
			getString(R.string.sort_by_title),
			getString(R.string.sort_by_create_date),
			getString(R.string.sort_by_modified_date),
		};
		final SnOptions options = this;
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle(R.string.sort);
		 
		builder.setItems(items, new DialogInterface.OnClickListener() {
		    public void onClick(DialogInterface dialog, int item) {
		    	switch(item)
		    	{
		    	case 0: PreferenceManager.getDefaultSharedPreferences(options).edit().putInt("sort", SortType.BY_TITLE.ordinal()).commit();break;
		    	case 1: PreferenceManager.getDefaultSharedPreferences(options).edit().putInt("sort", SortType.BY_CREATE_DATE.ordinal()).commit();break;
		    	case 2: PreferenceManager.getDefaultSharedPreferences(options).edit().putInt("sort", SortType.BY_MODIFIED_DATE.ordinal()).commit();break;
		    	}
		    }
		});
		AlertDialog alert = builder.create();		
		alert.show();
	}

	
	/**
	 * Item 0 stores true and item 1 stores false; closing the dialog without picking an item
	 * leaves the preference unchanged.
	 */
	protected void ButtonsVisible(int type)
	{
		final String items[] = new String[]{
			getString(R.string.buttons_visible),
			getString(R.string.buttons_hidden)
		};
		// For example, BUTTONS_NOTE (2) selects "note_buttons_visible".
		final String config = 
				type==BUTTONS_LIST?"list_buttons_visible":"note_buttons_visible";
		
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setItems(items, new DialogInterface.OnClickListener() {
		    public void onClick(DialogInterface dialog, int item) {
		    	switch(item)
		    	{
		    	case 0: PreferenceManager.getDefaultSharedPreferences(SnOptions.this).edit().putBoolean(config, true ).commit();break;
		    	case 1: PreferenceManager.getDefaultSharedPreferences(SnOptions.this).edit().putBoolean(config, false ).commit();break;
		    	}
		    }
		});
		AlertDialog alert = builder.create();		
		alert.show();
	}
}
