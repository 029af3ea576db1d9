/*
 * A checklist attachment: an ordered list of text items with checked flags, editable by index. It
 * is serialized as an int count, then per item an 8-byte flag, an 8-byte byte length and the text
 * bytes in the platform default charset. GetSize computes exactly the buffer that Serialize
 * allocates, and Deserialize rebuilds the list from the same layout.
 */
package torbetro.securenotes.data;

import java.nio.ByteBuffer;
import java.util.Arrays;
import java.util.Vector;

public class AttachmentTable extends Attachment
{
	private Vector<Item> data;
	
	public class Item
	{
		public String text;
		public boolean checked;
		
		public Item()
		{
		}
		
		public Item(String text, boolean checked)
		{
			this.text = text;
			this.checked = checked;
		}
	}
	
	public AttachmentTable(Item [] text)
	{
		this.type = AttachmentType.ATTACHMENT_TYPE_TABLE;
		data = new Vector<Item>();
		data.addAll(Arrays.asList(text));
	}
	
	public AttachmentTable(byte[] data)
	{
		this.type = AttachmentType.ATTACHMENT_TYPE_TABLE;
		Deserialize(data);
	}
	
	public AttachmentTable()
	{
		this.type = AttachmentType.ATTACHMENT_TYPE_TABLE;
		data = new Vector<Item>();
	}
	
	public long GetSize()
	{
		long length = SnData.INT_SIZE;
		for(Item item : data)
			length += item.text.getBytes().length + 16;  //8 bytes for item.checked (converted to long) and 8 bytes for string length
		return length;
	}
	
	private byte[] Serialize()
	{
		byte[] data = new byte[(int) GetSize()];
		ByteBuffer dataBuf = ByteBuffer.wrap(data);
		
		dataBuf.putInt(this.data.size());
		
		for(Item item : this.data)
		{
			long flags = 0;
			if(item.checked == true)
				flags = 1;
			// Only 0 or 1 is written, and Deserialize tests just the low bit.
			dataBuf.putLong(flags);
			dataBuf.putLong(item.text.getBytes().length);
			dataBuf.put(item.text.getBytes());
		}
		return data;
	}
	
	private void Deserialize(byte[] data)
	{
		this.data = new Vector<Item>();
		ByteBuffer dataBuf = ByteBuffer.wrap(data);
		
		int count = dataBuf.getInt();
		for(int i = 0; i < count; i++)
		{
			Item item = new Item();
			
			long flags = dataBuf.getLong();

            if((flags & 1) == 1)
            	item.checked = true;
            else
            	item.checked = false;
            
            long strBufLen = dataBuf.getLong();
            // Data shorter than the declared lengths makes ByteBuffer throw
            // BufferUnderflowException.
            byte[] strBuf = new byte[(int) strBufLen];
			dataBuf.get(strBuf);
			item.text = new String(strBuf);

			this.data.add(item);
		}
	}
	
	public byte[] GetData()
	{
		return Serialize();
	}
	
	public void AddText(String text, boolean checked)
	{
		data.add(new Item(text, checked));
	}
	
	/**
	 * Vector accepts index 0 through size here; anything else throws
	 * ArrayIndexOutOfBoundsException.
	 */
	public void InsertText(int index, String text, boolean checked)
	{
		data.insertElementAt(new Item(text, checked), index);
	}
	
	public void DeleteText(int index)
	{
		data.removeElementAt(index);
	}
	
	public void UpdateText(int index, String text, boolean checked)
	{
		data.setElementAt(new Item(text, checked), index);
	}
	
	public int GetItemCount()
	{
		return data.size();
	}
	
	public Item GetItem(int index)
	{
		return data.get(index);
	}
}
