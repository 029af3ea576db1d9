/*
 * Exception carrying a Status code and the Android string resource id of a user-facing
 * description. The id is resolved once, in the constructor, through a switch on the status.
 */
package torbetro.securenotes.data;

import torbetro.securenotes.R;

public class DataException extends Exception
{	
	/**
	 * Fixed so serialized instances stay compatible as long as the fields are unchanged.
	 */
	private static final long serialVersionUID = -6692481571883875417L;

	public enum Status
	{
		STATUS_FILE_CREATE_ERROR,
		STATUS_FILE_ACCESS_ERROR,
		STATUS_NOTES_DESCRIPTOR_SIZE_ERROR,
		STATUS_ERROR_SERIALIZING_DATA,
		STATUS_ERROR_DESERIALIZING_DATA,
		STATUS_HASH_ERROR,
		STATUS_ENCRYPTION_ERROR,
		STATUS_FILE_CONTENT_ERROR,
		STATUS_PASSWORD_REQUIRED,
		STATUS_INCORRECT_PASSWORD,
		STATUS_NO_SUCH_ALGORITHM_ERROR,
		STATUS_NOTE_ENCRYPTED,
		STATUS_PARTIAL_DATA_CANNOT_BE_SAVED,
		STATUS_STORAGE_OBJECT_PARENT_INCORRECT,
		STATUS_TITLE_TOO_LONG,
		STATUS_NOT_SUPPORTED
	}
	
	public Status status;
	/**
	 * An R.string id, resolved to text by the caller through Android resources.
	 */
	public int descriptionRes;
	
	/**
	 * A null status makes the switch in GetDescription throw NullPointerException.
	 */
	public DataException(Status status)
	{
		this.status = status;
		descriptionRes = GetDescription();
	}
	
	/**
	 * Every current Status value has its own case. Default is reached only by a value added
	 * without one, which then maps to status_unknown_error.
	 */
	private int GetDescription()
	{
		int i;
		switch(status)
		{
		case STATUS_FILE_CREATE_ERROR:
			i = R.string.status_file_create_error;
			break;
		case STATUS_FILE_ACCESS_ERROR:
			i = R.string.status_file_access_error;
			break;
		case STATUS_NOTES_DESCRIPTOR_SIZE_ERROR:
			i = R.string.status_notes_descriptor_size_error;
			break;
		case STATUS_ERROR_SERIALIZING_DATA:
			i = R.string.status_error_serializing_data;
			break;
		case STATUS_ERROR_DESERIALIZING_DATA:
			i = R.string.status_error_deserializing_data;
			break;
		case STATUS_HASH_ERROR:
			i = R.string.status_hash_error;
			break;
		case STATUS_ENCRYPTION_ERROR:
			i = R.string.status_encryption_error;
			break;
		case STATUS_FILE_CONTENT_ERROR:
			i = R.string.status_file_content_error;
			break;
		case STATUS_PASSWORD_REQUIRED:
			i = R.string.status_password_required;
			break;
		case STATUS_INCORRECT_PASSWORD:
			i = R.string.status_incorrect_password;
			break;
		case STATUS_NO_SUCH_ALGORITHM_ERROR:
			i = R.string.status_no_such_algorithm_error;
			break;
		case STATUS_NOTE_ENCRYPTED:
			i = R.string.status_note_encrypted;
			break;
		case STATUS_PARTIAL_DATA_CANNOT_BE_SAVED:
			i = R.string.status_partial_data_cannot_be_saved;
			break;
		case STATUS_STORAGE_OBJECT_PARENT_INCORRECT:
			i = R.string.status_storage_object_parent_incorrect;
			break;
		case STATUS_TITLE_TOO_LONG:
			i = R.string.status_title_too_long;
			break;
		case STATUS_NOT_SUPPORTED:
			i = R.string.status_not_supported;
			break;
		default:
			i = R.string.status_unknown_error;
			break; 
		}
		return i;
	}
}
