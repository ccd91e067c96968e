/*
 * SQLite store in CalvaNia.db with two tables: transfer history and shared paths, where a path's
 * type 0 marks it included and any other value excluded. The constructor opens the database for
 * writing and keeps it in db, which every method then uses. As a ShareSink, loadPaths fills the
 * caller's two lists, clearPaths empties the path table and updatePaths appends both lists to it.
 */
package it.calvania.android;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import it.calvania.protocol.DeviceInfo;
import it.calvania.protocol.ShareSink;
import it.calvania.protocol.TransferInfo;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Date;

public class TransferDatabase extends SQLiteOpenHelper implements ShareSink
{
    SQLiteDatabase db;
    /**
     * getWritableDatabase creates the file and runs onCreate on first use, so both tables exist
     * before any other method runs.
     */
    public TransferDatabase(Context context) {
        super(context, "CalvaNia.db", null, 1);
        db = getWritableDatabase();
    }

    /**
     * Returns every transfer, newest first by the stored millisecond date; the size column is read
     * back into bytesDone and tid into id.
     */
    public ArrayList<TransferInfo> getTransfers() throws SQLException
    {
        ArrayList<TransferInfo> transfers = new ArrayList<TransferInfo>();

        Cursor cursor = db.rawQuery("SELECT * FROM transfers ORDER BY date DESC;", null);
        while (cursor.moveToNext())
        {
            int tid = cursor.getInt(cursor.getColumnIndex("tid"));
            String clientMac = cursor.getString(cursor.getColumnIndex("client_mac"));
            String clientName = cursor.getString(cursor.getColumnIndex("client_name"));
            String filePath = cursor.getString(cursor.getColumnIndex("file_path"));
            long size = cursor.getLong(cursor.getColumnIndex("size"));
            long dateMillis = cursor.getLong(cursor.getColumnIndex("date"));
            Date date = new Date(dateMillis);
            int type = cursor.getInt(cursor.getColumnIndex("type"));

            TransferInfo transfer = new TransferInfo();
            transfer.id = tid;
            transfer.device = new DeviceInfo(clientMac, clientName);
            transfer.filePath = filePath;
            transfer.startedAt = date;
            transfer.type = type;
            transfer.bytesDone = size;

            transfers.add(transfer);
        }
        cursor.close();
        return transfers;
    }

    /**
     * tid comes from AUTOINCREMENT, so transfer.id is not stored; device and startedAt must be
     * set, and the date is stored as getTime() milliseconds so getTransfers can rebuild it.
     */
    public void insertTransfer(TransferInfo transfer) throws SQLException
    {
        System.out.println("DATABASE: Aggiungo transfer");
        String query = "INSERT INTO transfers (client_mac, client_name, file_path, size, date, type) VALUES (?,?,?,?,?,?);";
        db.execSQL(query, new Object[]{transfer.device.getMac(), transfer.device.getName(), transfer.filePath, transfer.bytesDone, transfer.startedAt.getTime(), transfer.type});
    }

    public void insertSharedPath(String path, int type)
    {
        String query = "INSERT INTO sharedpaths (path, type) VALUES (?,?);";
        db.execSQL(query, new Object[]{path, type});
    }

    @Override
    public void loadPaths(ArrayList<String> includedPaths, ArrayList<String> excludedPaths)
    {
        Cursor cursor = db.rawQuery("SELECT * FROM sharedpaths;", null);
        while (cursor.moveToNext())
        {
            String path = cursor.getString(cursor.getColumnIndex("path"));
            int type = cursor.getInt(cursor.getColumnIndex("type"));

            // Type 0 goes to included and every other type to excluded.
            if(type == 0)
                includedPaths.add(path);
            else
                excludedPaths.add(path);
        }
        cursor.close();
    }

    @Override
    public void clearPaths()
    {
        db.execSQL("DELETE FROM sharedpaths;");
    }

    /**
     * Appends without deleting anything, so replacing the stored paths needs clearPaths first, or
     * duplicates pile up.
     */
    @Override
    public void updatePaths(ArrayList<String> includedPaths, ArrayList<String> excludedPaths)
    {
        for(String path : includedPaths)
            insertSharedPath(path, 0);
        for(String path : excludedPaths)
            insertSharedPath(path, 1);
    }

    /**
     * Runs once, when the database file is first created at version 1.
     */
    @Override
    public void onCreate(SQLiteDatabase sqLiteDatabase)
    {
        sqLiteDatabase.execSQL("CREATE TABLE 'transfers' ('tid'\tINTEGER PRIMARY KEY AUTOINCREMENT,'client_mac'\tTEXT,'client_name'\tTEXT,'file_path'\tTEXT,'size'\tNUMERIC,'date'\tNUMERIC,'type'\tINTEGER);");
        sqLiteDatabase.execSQL("CREATE TABLE 'sharedpaths' ('pid'\tINTEGER PRIMARY KEY AUTOINCREMENT,'path'\tTEXT,'type'\tINTEGER);");
    }

    @Override
    public void onUpgrade(SQLiteDatabase sqLiteDatabase, int i, int i1) { }

    @Override
    public void onDowngrade(SQLiteDatabase db, int oldVersion, int newVersion) { }
}
