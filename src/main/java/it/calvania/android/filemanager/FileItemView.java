/*
 * A button bound to one FileNode, with its background taken from the bluetransparent color
 * resource.
 */
package it.calvania.android.filemanager;

import android.content.Context;
import android.widget.Button;

import it.calvania.files.FileNode;
import it.calvania.calvania.R;

 class FileItemView extends Button
{

    FileNode item;


    public FileItemView(Context context,FileNode item)
    {

        super(context);

        this.item=item;

        this.setBackground(context.getDrawable(R.color.bluetransparent));


    }


}
