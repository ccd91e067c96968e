package it.calvania.android.filemanager;

import android.content.Context;
import android.support.v7.widget.i;

import it.calvania.files.FileNode;
import it.calvania.calvania.R;

 /**
  * Shows one FileNode with a fixed background set at construction.
  */
 class FileItemView extends i
{

    FileNode item;


    public FileItemView(Context context,FileNode item)
    {

        super(context);

        this.item=item;

        this.setBackground(context.getDrawable(R.color.bluetransparent));


    }


}
