/*
 * Snapshot of one file's name, size, type, path and read/write flags, copied from a File at
 * construction.
 */
package it.calvania.protocol;

import java.io.File;

public class FileEntry {
	public String name;
	public long size;
	public boolean directory;
	public String path;
	public boolean readable;
	public boolean writable;
	public File file;
	
	public FileEntry(){
		
	} 
	public FileEntry(File f){
		file=f;
		name=f.getName();
		size=f.length();
		directory=f.isDirectory();
		path=f.getAbsolutePath();
		readable=f.canRead();
		writable=f.canWrite();
	}
	/**
	 * Same as the one-argument form but keeps the given path instead of the absolute one.
	 */
	public FileEntry(File f,String path){
		file=f;
		name=f.getName();
		size=f.length();
		directory=f.isDirectory();
		this.path=path;
		readable=f.canRead();
		writable=f.canWrite();
	}
	@Override
	public String toString(){
		return name+" \t "+size+" \t "+directory+" \t "+path; 
	}
}
