/*
 * Carries a named list of file entries, written and read field by field in the same order so each
 * side mirrors the other.
 */
package it.calvania.protocol.packet;

import it.calvania.protocol.FileEntry;
import it.calvania.net.socket.Protocol;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.ArrayList;

/**
 * Body: the name string, an int count, then that many entries in Protocol.writeFileEntry format.
 */
public class FileListPacket extends Packet
{
	public String 				name;
	public ArrayList<FileEntry> files = new ArrayList<FileEntry>();

	public FileListPacket() {
		
	}
	
	@Override
	public void writeTo(DataOutputStream s) throws IOException 
	{
		Protocol.writeString(s, name);
		
		s.writeInt(files.size());
		for (FileEntry entry : files)
			Protocol.writeFileEntry(s, entry);
		
	}

	@Override
	public void readFrom(DataInputStream s) throws IOException
	{
		name = Protocol.readString(s);
		
		// readFrom appends to files rather than replacing it, so entries already in the list are
		// kept; a count of 0 leaves the list as it was.
		int count = s.readInt();
		
		for (int i = 0; i < count; i++)
		{
			FileEntry entry = Protocol.readFileEntry(s);
			files.add(entry);
		}
	}
}
