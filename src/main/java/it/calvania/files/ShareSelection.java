/*
 * Holds included and excluded folder prefixes, decides whether a path is shared, and saves the
 * lists through a ShareSink. Paths added or queried here get a trailing separator, so prefix tests
 * match whole names: "/a/bc/" does not start with "/a/b/". loadPaths fills the lists from the
 * sink; normalizePaths sorts them by depth, prunes redundant entries and rewrites the sink.
 */
package it.calvania.files;

import it.calvania.protocol.ShareSink;

import java.io.File;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;

public class ShareSelection {
	ShareSink listener;
	private ArrayList<String> includedPaths=new ArrayList<String>();
	private ArrayList<String> excludedPaths=new ArrayList<String>();

	public ShareSelection(ShareSink listener){
		this.listener=listener;
	}
	private String withSeparator(String path){
		if(path.lastIndexOf(File.separatorChar)!=path.length()-1)
			path+=File.separator;
		return path;
	}
	public void loadPaths(){
		try{
			listener.loadPaths(includedPaths, excludedPaths);
			System.out.println("PATHS:");
			for(String path : includedPaths)
				System.out.println(path);
			for(String path : excludedPaths)
				System.out.println(path);
		}
		catch(SQLException e){e.printStackTrace();}
	}
	/**
	 * Exclusions are checked first, so a path under both an excluded and an included prefix is not
	 * shared; a path under neither is not shared either.
	 */
	public boolean isIncluded(String path){
		path=withSeparator(path);
		for(String p : excludedPaths)
			if(path.startsWith(p)) return false;
		for(String p : includedPaths)
			if(path.startsWith(p)) return true;
		return false;
	}
	public ArrayList<String> getIncludedPaths() {
		ArrayList<String> output = new ArrayList<String>();
		for(String path : includedPaths)
			output.add(path);
		return output;
	}
	/**
	 * True only for a path covered by neither list, whereas isIncluded treats such a path and an
	 * excluded one alike.
	 */
	public boolean isUnlisted(String path) {
		path=withSeparator(path);
		for(String p : excludedPaths)
			if(path.startsWith(p)) return false;
		for(String p : includedPaths)
			if(path.startsWith(p))
				return false;
		return true;
	}
	public void normalizePaths(){
		// Orders paths by separator count, shallowest first; equal depths keep their order because
		// Collections.sort is stable.
		Comparator cmp=new Comparator(){
			int depth(String o1, String o2){
				int d1 = FileUtils.countChar(o1, File.separatorChar);
				int d2 = FileUtils.countChar(o2, File.separatorChar);
				return (d1>d2)? 1:(d1==d2 ? 0 : -1);
			}

			@Override
			public int compare(Object o1, Object o2) {
				return depth((String)o1, (String)o2);
			}
		};
		
		Collections.sort(includedPaths,cmp);
		Collections.sort(excludedPaths,cmp);
		// an exclusion is kept only if it is not nested in another exclusion and lies inside an included path
		for(Iterator<String> exIter=excludedPaths.iterator();exIter.hasNext();){
			// E.g. included "/a/" with excluded "/a/b/" and "/a/b/c/": "/a/b/c/" goes as nested in
			// "/a/b/", which stays since it lies in "/a/".
			String i=exIter.next();
			boolean b1 = false;
			boolean b2 = false;
			for(String e:excludedPaths){
				if(i.startsWith(e) && !i.equals(e)){
					b1=true;
					break;}
			}
			for(String e:includedPaths){
				if(i.startsWith(e)){
					b2=true;
					break;}
			}
			if(b1||!b2)
				exIter.remove();
		}
		// an inclusion is dropped if it lies in an exclusion or is nested in another inclusion
		for(Iterator<String> inIter=includedPaths.iterator();inIter.hasNext();){
			String i=inIter.next();
			boolean b1 = false;
			boolean b2 = false;
			for(String e:excludedPaths){
				if(i.startsWith(e)){
					b1=true;
					break;}
			}
			for(String e:includedPaths){
				if(i.startsWith(e)&&!i.equals(e)){
					b2=true;
					break;}
			}
			if(b1||b2)
				inIter.remove();
		}
		// Storage is wiped before the pruned lists are written, so entries pruned here do not
		// survive in it.
		try{
			listener.clearPaths();
			listener.updatePaths(includedPaths, excludedPaths);
		}catch(SQLException e){e.printStackTrace();}
	}
	public boolean containsIncluded(String path) {
		return includedPaths.contains(withSeparator(path));
	}
	public boolean containsExcluded(String path) {
		return excludedPaths.contains(withSeparator(path));
	}
	public void addIncluded(String path){includedPaths.add(withSeparator(path));}
	public void addExcluded(String path){excludedPaths.add(withSeparator(path));}
	public void removeIncluded(String path){includedPaths.remove(withSeparator(path));}
	public void removeExcluded(String path){excludedPaths.remove(withSeparator(path));}
}
