/*
 * A plain text attachment whose size and data are the text's bytes in the platform default
 * charset. Text must be set first.
 */
package torbetro.securenotes.data;

public class AttachmentText extends Attachment
{
	private String text;
	
	public AttachmentText(String text)
	{
		this.type = AttachmentType.ATTACHMENT_TYPE_TEXT;
		this.text = text;
	}
	
	public AttachmentText()
	{
		this.type = AttachmentType.ATTACHMENT_TYPE_TEXT;
	}
	
	/**
	 * Throws NullPointerException if neither the constructor nor SetText supplied text.
	 */
	public long GetSize()
	{
		return text.getBytes().length;
	}
	
	public byte[] GetData()
	{
		return text.getBytes();
	}
	
	public void SetText(String text)
	{
		this.text = text;
	}
}
