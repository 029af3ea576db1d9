/*
 * Base for note attachments. Defaults report zero size and empty data and reject SetText, so
 * subclasses set type and override what they support.
 */
package torbetro.securenotes.data;

public class Attachment 
{
	public enum AttachmentType
	{
		ATTACHMENT_TYPE_TEXT,
		ATTACHMENT_TYPE_TABLE,
		ATTACHMENT_TYPE_PICTURE,
		ATTACHMENT_TYPE_SOUND
	}
	
	protected AttachmentType type;
	
	public AttachmentType GetType()
	{
		return type;
	}
	
	public long GetSize()
	{
		return 0;
	}
	
	public byte[] GetData()
	{
		return new byte[0];
	}
	
	public void SetText(String text) throws Exception
	{
		throw new UnsupportedOperationException();
	}
}
