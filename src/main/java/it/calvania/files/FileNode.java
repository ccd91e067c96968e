/*
 * Mutable tree node for one file or directory: path, name, size, read/write flags and a selection
 * flag, linked upward through parent and downward through its child list.
 */
package it.calvania.files;

import java.util.ArrayList;

public class FileNode {
	public FileNode parent;
	public String path;
	public String name;
	public long size;
	public boolean directory;
	public boolean readable;
	public boolean writable;
	public boolean selected;
	public ArrayList<FileNode> children=new ArrayList<FileNode>();
	public FileNode() {}
	public FileNode(FileNode parent, String path, String name, boolean isDir, boolean isSelected, ArrayList<FileNode> children) {
		this.parent=parent;
		this.path=path;
		this.name=name;
		this.directory=isDir;
		this.selected=isSelected;
		this.children=children;
	}
}
