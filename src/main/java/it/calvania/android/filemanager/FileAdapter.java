/*
 * Shows the entries of one folder in a grid and tracks which grid positions are selected.
 * setFolder sorts the folder's children in place, directories first and then by name, so every
 * position used by getItem, getView and the selection refers to that sorted order. The selection
 * is a table of positions kept apart from the folder, and setFolder does not clear it;
 * getSelectedItems maps positions back to nodes. getView reuses recycled cells, so it resets the
 * background and selected state before applying the icon, the sharing marker and the name.
 */
package it.calvania.android.filemanager;

import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import it.calvania.files.FileNode;
import it.calvania.files.ShareSelection;
import it.calvania.calvania.R;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Hashtable;

public class FileAdapter extends BaseAdapter
{

    FileNode folder;
    /**
     * Holds only selected positions, each mapped to TRUE; deselected positions are removed rather
     * than stored as false.
     */
    Hashtable<Integer,Boolean> selected=new Hashtable<>();
    FileManagerActivity activity;
    ShareSelection sharingPolicy;
    public FileAdapter(FileManagerActivity activity,ShareSelection policy)
    {
        this.activity=activity;
        this.sharingPolicy=policy;
    }

    /**
     * Order follows the Hashtable's key iteration, not grid order; positions are skipped only when
     * getItem returns null, which happens when no folder is loaded.
     */
    public ArrayList<FileNode> getSelectedItems()
    {
        ArrayList<FileNode> items=new ArrayList<FileNode>();
        for(Integer i:selected.keySet())
        {
            Object obj=getItem(i);
            if(obj==null) continue;
            items.add((FileNode)obj);
        }
        return items;
    }

    public void setSelected(int index, boolean selected)
    {
        // Removing instead of storing false keeps the table's size equal to the selected count,
        // which getSelectedCount returns directly.
        if(selected)this.selected.put(index,selected);
        else this.selected.remove(index);
        notifyDataSetChanged();
    }
    public void setFolder(FileNode folder)
    {

        this.folder=folder;
        // directories first, then by name
        Collections.sort(folder.children, new Comparator() {
            public int compare(Object object1,Object object2) {
                return compareItems((FileNode)object1,(FileNode)object2);
            }
            int compareItems(FileNode o1, FileNode o2) {
                // XOR is true only when exactly one is a directory: a directory named "b" against
                // a file named "a" gives -1, so the directory comes first; two files fall through
                // to the case-sensitive String.compareTo.
                if(o1.directory ^ o2.directory)
                    return o1.directory ? -1 : 1;
                return o1.name.compareTo(o2.name);
            }
        });

        notifyDataSetChanged();
    }
    public boolean isSelected(int index)
    {
        Boolean bool=selected.get(index);
        // An absent key yields null and counts as not selected.
        return !(bool==null||bool==Boolean.FALSE);
    }


    public int getSelectedCount()
    {
        return selected.size();
    }

    public void clearSelection()
    {
        selected.clear();
        notifyDataSetChanged();
    }
    public FileNode getFolder() {
        return folder;
    }

    public int getCount() {
        return folder==null?0:folder.children.size();
    }

    public Object getItem(int position) {
        return folder==null?null:folder.children.get(position);
    }

    public long getItemId(int position)
    {
        // The id is the position, so it changes whenever setFolder reorders or replaces the
        // children.
        return position;
    }
    public View getView(int position, View convertView, ViewGroup parent) {
        if(convertView==null)
        {
            convertView=View.inflate(activity,R.layout.grid_item,null);
        }

        TextView nameView=(TextView)convertView.findViewById(R.id.name);


        // Reset on every call because a recycled cell may still carry a shared or locked
        // background from another item.
        nameView.setBackground(activity.getDrawable(R.drawable.grid_selector));

        FileNode item=(FileNode)getItem(position);


        if(item.directory)
        {
            nameView.setCompoundDrawablesWithIntrinsicBounds(null,activity.getDrawable(R.drawable.folder),null,null);

            // Sharing markers are drawn only when the activity has no client; the included check
            // runs first, so a path in both sets shows as shared.
            if(activity.client==null)
            {
                if(sharingPolicy.containsIncluded(item.path)) nameView.setBackground(activity.getDrawable(R.drawable.shareddirectory_selector));
                else if(sharingPolicy.containsExcluded(item.path))nameView.setBackground(activity.getDrawable(R.drawable.lockeddirectory_selector));
            }
        }
        else
        {
            nameView.setCompoundDrawablesWithIntrinsicBounds(null,activity.getDrawable(R.drawable.file),null,null);

        }
        // Set in both directions so a recycled cell does not keep another position's selected
        // state.
        if(isSelected(position)) nameView.setSelected(true);
        else nameView.setSelected(false);
        nameView.setText(item.name);
        return convertView;
    }
}
