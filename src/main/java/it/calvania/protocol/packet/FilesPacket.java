/*
 * Transfers a set of files and folders in one packet body. writeTo expands the chosen items
 * depth-first and sends a count, a root path and one entry per item. It then sends the raw bytes
 * of each regular file in the same order, followed by a closing byte. readFrom reads that sequence
 * back, recreates folders under the resolved root, writes each file and rejects any target outside
 * Protocol.dataDirectory. Both sides update the public progress, speed, index and state fields
 * while running, so another thread can poll them.
 */
package it.calvania.protocol.packet;

import it.calvania.protocol.FileEntry;
import it.calvania.net.socket.Protocol;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Date;

public class FilesPacket extends Packet
{
	public static int STATE_IDLE 		=  1;
	public static int STATE_HEADER		=  4;
	public static int STATE_LIST 		=  5;
	public static int STATE_TRANSFER	= 10;
	public static int STATE_ERROR		= 19;
	public static int STATE_DONE 		= 20;
	
	public int					state 				= STATE_IDLE;
	/**
	 * Percentages from 0 to 100 for the current file and for the whole set; speed is in bytes per
	 * second.
	 */
	public int 					fileProgress 		= 0;
	public int 					totalProgress 		= 0;
	public String				rootPath;
	public ArrayList<File>		files 				= new ArrayList<File>();
	public ArrayList<FileEntry> fileInfos 			= new ArrayList<FileEntry>();
	public int 					fileIndex			= 0;
	public String				currentFolder		= "";
	public String				currentName			= "";
	public long					currentFileSize		= 0;
	public int					errorCount			= 0;
	public long					totalSize			= 0;
	public long					bytesTransferred	= 0;
	public int					speed				= 0;

	public FilesPacket() {
		
	}
	
	public FilesPacket(String rootPath, ArrayList<File> files) 
	{
		this.rootPath 	= rootPath;
		this.files		= files;
	}

	/**
	 * Canonical paths resolve '..' and links first. The separator suffix keeps /data/abc from
	 * counting as inside /data/ab, while the base itself counts as inside.
	 */
	private static boolean isInside(File base, File target) throws IOException
	{
		String basePath 	= base.getCanonicalPath();
		String targetPath 	= target.getCanonicalPath();
		String prefix 		= basePath.endsWith(File.separator) ? basePath : basePath + File.separator;
		return targetPath.equals(basePath) || targetPath.startsWith(prefix);
	}
	
	/**
	 * Parent before children; this order is the order of entries and of file bodies on the wire.
	 */
	private void collectFiles(ArrayList<File> allFilesList, File file)
	{
		allFilesList.add(file);
		if (file.isDirectory())
		{
			File[] directoryFiles = file.listFiles();
			// An unreadable folder lists null and is sent empty.
			if (directoryFiles != null)
				for (File sub : directoryFiles)
					collectFiles(allFilesList, sub);
		}
	}
	
	@Override
	public void readFrom(DataInputStream s) throws IOException
	{
		try 
		{
		
			// Read the files counter
			int 		totalFiles 			= s.readInt();
			
			System.out.println("Numero file totali: " + totalFiles);
			
			// Read the root path   {DEFAULT} ==> your settings
			rootPath 	= Protocol.readString(s); 
			// {DEFAULT} becomes the local data directory; any other root is kept but must still
			// pass the checks below.
			rootPath    = rootPath.replace("{DEFAULT}", Protocol.dataDirectory);
			
			state				= STATE_HEADER;
			fileProgress	= 0;
			
			for (int i = 0; i < totalFiles; i++)
			{
				FileEntry fileInfo = Protocol.readFileEntry(s);
				fileInfos.add(fileInfo);
				// The sum of all file sizes is the divisor for totalProgress; directories carry -1.
				totalSize += Math.max(fileInfo.size, 0);
			}
			
			state = STATE_LIST;
			state = STATE_TRANSFER;
			
			// Read all files
			for (FileEntry fileInfo : fileInfos)
			{
				// Read single file...
				String shortName	= fileInfo.name;
				currentFolder		= fileInfo.path;
				currentName			= fileInfo.name; // Name of file
				
				// Create folder/subfolders
				File dataDir = new File(Protocol.dataDirectory);
				// Wire paths use '/', mapped back to the local separator. The check runs before
				// mkdirs, so no folder is created outside the data directory.
				File tOut = new File(rootPath + currentFolder.replace("/", File.separator));
				if (!isInside(dataDir, tOut))
					throw new IOException("Folder outside data directory: " + currentFolder);
				tOut.mkdirs();
				
				if (tOut.exists() == false)
				{
					System.out.println("FOLDER NON ESISTE!!");
				}
				
				File out	= new File(tOut.getAbsolutePath() + File.separator + shortName);
				// A name climbing out of its folder with '..' fails here.
				if (!isInside(tOut, out) || !isInside(dataDir, out))
					throw new IOException("File outside data directory: " + shortName);
				
				System.out.println(tOut.getAbsolutePath() + File.separator + shortName);
				
				if (fileInfo.directory)
				{
					out.mkdirs();
				}
				else
				{
					// Create file
					FileOutputStream fo	= new FileOutputStream(out); // Create file
					
					byte[] inBuffer; 	// Create input buffer
					long   progress = 0;
					
					currentFileSize = fileInfo.size;
					
					System.out.println("lenght: " + currentFileSize);
					
					// Read all file bytes
					
					Date from = new Date();
					long sp = 0;
					
					while (progress < currentFileSize)
					{
						// Check if low buffer size
						if ((currentFileSize - progress) >= 16384)
							inBuffer = new byte[16384]; // Create new buffer
						else
							inBuffer = new byte[(int) (currentFileSize - progress)]; // Set smallest buffer size
						
						// ... read bytes from file
						int readBytes = s.read(inBuffer);
						
						fo.write(inBuffer, 0, readBytes); // Write chunk in file...
		
						// Counts what read actually returned, which can be less than the buffer;
						// the loop runs until the entry's size is reached. Example: 8192 of 32768
						// bytes gives fileProgress 25.
						progress 			+= readBytes; 			// Progress counter
						bytesTransferred 	+= readBytes;
						
						fileProgress	= (int) ((progress * 100) / currentFileSize);
						totalProgress	= (int) ((bytesTransferred * 100) / totalSize);
						
						// Calculate speed every 1s
						Date now = new Date();
						// The else branch keeps from at the window start until a full second has
						// passed. Elapsed time is divided in whole seconds, so 30000 bytes over
						// 1500 ms gives speed 30000.
						if (now.getTime() - from.getTime() >= 1000)
						{
							speed = (int) ((progress - sp) / ((now.getTime() - from.getTime()) / 1000));
							sp		= progress;
						} else {
							now = from;
						}
						
						from = now;
					}
					
					fo.close();
				}
				
				files.add(out);
				
				if (fileIndex != (fileInfos.size() - 1))
					fileIndex	+= 1;
			}
			
			// Consumes the closing byte that writeTo sends after the last body, leaving the stream
			// at the next packet id.
			int id = s.readByte();
			
			System.out.println(id);
			
			state = STATE_DONE;
		}
		catch (Exception X) 
		{
			// Any failure, a rejected path included, closes the stream and ends in STATE_ERROR;
			// nothing is rethrown.
			System.out.println("Error during FilesPacket Transfer");
			s.close();
			
			state = STATE_ERROR;
		}
	}

	@Override
	public void writeTo(DataOutputStream s) throws IOException
	{
		try 
		{
			fileProgress 		= 0;
			// An empty list throws here and ends in STATE_ERROR. Entry paths are cut relative to
			// this first item's parent folder.
			File firstFile 	= files.get(0);
			String rootPath		= firstFile.getParentFile().getAbsolutePath(); // Getting folder of first file
			
			// Collecting files
			ArrayList<File> allFilesList = new ArrayList<File>();
			for (File file : files)
				collectFiles(allFilesList, file);
			
			// Write files count
			s.writeInt(allFilesList.size());
			
			// The header root is the rootPath field set by the constructor, not the local folder
			// computed above.
			System.out.println("Numero file totali: " + allFilesList.size());
			
			// Send source folder to user
			Protocol.writeString(s, this.rootPath);
			s.flush();
			
			state				= STATE_HEADER;
			
			// Send all files infos
			for (File file : allFilesList)
			{
				String absPath 		= file.getAbsolutePath();
				// Keeps the text between the root and the file name: root /home/u/docs and file
				// /home/u/docs/a/b.txt give /a/.
				String fixedPath	= file.getAbsolutePath().substring(rootPath.length(), absPath.lastIndexOf(file.getName()));
				fixedPath			= fixedPath.replace(File.separator, "/");
				
				FileEntry fileInfo 	= new FileEntry(file, fixedPath);
				fileInfos.add(fileInfo);
				Protocol.writeFileEntry(s, fileInfo);
				totalSize += fileInfo.size;
			}
			s.flush();
			
			state = STATE_LIST;
			state = STATE_TRANSFER;
			
			// Send single file
			for (File file : allFilesList)
			{
				// fileInfos was filled from allFilesList in the same order, so fileIndex pairs
				// each file with its own entry; directories send no bytes.
				FileEntry fileInfo 	= fileInfos.get(fileIndex);
				currentName 		= fileInfo.name;
				
				if (file.isDirectory() == false)
				{	
					currentFileSize	= fileInfo.size;
			
					// Open stream
					Date from = new Date();
					
					byte[] inBuffer	= new byte[12288]; 	// Create input buffer
					
					InputStream fin = new FileInputStream(file);
					
					// Start reading bytes
					
					long progress = 0;
					long sp = 0;
					int  readBytes;
					
					// The bytes sent must equal the entry's size, because the receiver reads
					// exactly that many.
					while ((readBytes = fin.read(inBuffer)) > 0)
					{
						// Send all bytes to user
						s.write(inBuffer, 0, readBytes);
						
						progress				+= readBytes;
						this.bytesTransferred	+= readBytes;
						
						fileProgress	= (int) ((progress * 100) / currentFileSize);
						this.totalProgress	= (int) ((bytesTransferred * 100) / totalSize);
						
						// Calculate speed every 1s
						Date now = new Date();
						if (now.getTime() - from.getTime() >= 1000)
						{
							speed = (int) ((progress - sp) / ((now.getTime() - from.getTime()) / 1000));
							sp		= progress;
						} else {
							now = from;
						}
						
						s.flush();
						from = now;
					}
					
					fin.close();
					s.flush();
				}
				
				if (fileIndex != (allFilesList.size() - 1))
					fileIndex	+= 1;
			}
			
			s.writeByte(5);
			s.flush();
			
			state = STATE_DONE;
			
		} catch (Exception X) 
		{
			state = STATE_ERROR;
			s.close();
		}
	}
}
