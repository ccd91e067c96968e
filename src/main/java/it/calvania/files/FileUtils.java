/*
 * Static path helpers: counting a character, copying a File's details into a FileNode, and pulling
 * an extension, last name or selected path out of strings or a FilesPacket.
 */
package it.calvania.files;

import it.calvania.protocol.packet.FilesPacket;

import java.io.File;

public class FileUtils {
	public static int countChar(String s, char c){
		int count=0;
		for(int i=0;i<s.length();i++)
			if(s.charAt(i) == c)
				count++;
		return count;
	}

	public static FileNode fromFile(File f) {
		FileNode output=new FileNode();
		output.name=f.getName();
		output.path=f.getAbsolutePath();
		output.directory=f.isDirectory();
		output.selected=false;
		output.readable=f.canRead();
		output.writable=f.canWrite();
		output.size=f.length();
		return output;
	}

	/**
	 * Empty for a null or empty packet; a single file yields its own absolute path, several yield
	 * the parent directory of the first file.
	 */
	public static String getSelectedPath(FilesPacket packet) {
		if(packet==null||packet.files.size()<1) return "";
		return packet.files.size()==1 ? packet.files.get(0).getAbsolutePath() : packet.files.get(0).getParentFile().getAbsolutePath(); 
	}

	public static String getExtension(String path) {
		String output="";
		int posPar=path.lastIndexOf(File.separator);
		int posDot=path.lastIndexOf(".");
		// Taken only when the last dot follows the last separator: "/a.b/c" gives "" while
		// "/x/y.TXT" gives "txt".
		if(posDot!=-1 && ( posPar<=posDot || posPar==path.length()-1))
			output=path.substring(posDot+1);
		return output.toLowerCase();
	}	
	
	public static String getFileName(String path) {
		String output="";
		if(path.length()==0) return "";
		int posSep=path.lastIndexOf(File.separator);
		if(posSep==path.length()-1) output=getFileName(path.substring(0, path.length()-1));
		else output=path.substring(posSep+1);
		return output;
	}	
}
