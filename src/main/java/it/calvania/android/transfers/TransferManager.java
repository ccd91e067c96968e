/*
 * Tracks file transfers carried by FilesPacket packets on client connections. After start
 * registers with the connection manager, each client that reaches state 1 gets this object as read
 * and write listener for the FilesPacket id on its packet manager. beforeRead and beforeWrite
 * create a TransferInfo (type 1 for reads, 2 for writes) with status 2, add it to the active list
 * and start a notification thread. afterRead and afterWrite, once the packet is done, set status
 * 3, move it to the completed list and store it in the database. Any other client state marks that
 * connection's transfers with status 4, and every change is passed to the observers.
 */
package it.calvania.android.transfers;

import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.preference.PreferenceManager;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.FileProvider;
import android.util.Log;
import android.webkit.MimeTypeMap;

import it.calvania.android.NetworkService;
import it.calvania.android.ShareActivity;
import it.calvania.android.TransferDatabase;
import it.calvania.files.FileUtils;
import it.calvania.protocol.ConnectionManager;
import it.calvania.protocol.DeviceInfo;
import it.calvania.protocol.StateListener;
import it.calvania.protocol.TransferInfo;
import it.calvania.protocol2.Connection;
import it.calvania.protocol2.PacketManager;
import it.calvania.protocol2.ReadListener;
import it.calvania.protocol2.WriteListener;
import it.calvania.protocol.packet.FilesPacket;
import it.calvania.protocol.packet.Packet;
import it.calvania.protocol.packet.PacketRegistry;
import it.calvania.calvania.R;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Date;
import java.util.Random;
import java.util.concurrent.CopyOnWriteArrayList;

public class TransferManager implements
        StateListener,
        ReadListener,
        WriteListener, TransferObserver
{
    /**
     * Observers are called from background threads; the list is copied on write, so observers can
     * join or leave while it is walked.
     */
    CopyOnWriteArrayList<TransferObserver> observers=new CopyOnWriteArrayList<>();
    /**
     * Unfinished transfers; this class adds and removes entries only inside synchronized(this).
     */
    ArrayList<TransferInfo> transfers=new ArrayList<>();
    /**
     * Finished transfers in completion order; nothing in this class removes entries from it.
     */
    ArrayList<TransferInfo> completedTransfers =new ArrayList<>();
    NetworkService networkService;
    ConnectionManager clientRegistry;
    SharedPreferences preferences;
    TransferDatabase database;
    boolean active=true;

    /**
     * Preferences and database are fetched once here, so the auto-open settings are read from this
     * preferences object for the manager's whole life.
     */
    public TransferManager(NetworkService networkService,ConnectionManager clientRegistry)
    {
        this.networkService=networkService;
        this.clientRegistry=clientRegistry;
        preferences= PreferenceManager.getDefaultSharedPreferences(networkService);
        database= NetworkService.getTransferDatabase(networkService);
    }

    /**
     * Each call starts its own "Refresh Transfer" thread that rebuilds and reposts one
     * notification each second; tapping it opens ShareActivity with openMode set to openTransfers
     * until a finished transfer supplies an open intent.
     */
    private void showNotification(final TransferInfo transfer)
    {
        // refreshes the notification every second until the transfer has ended
        new Thread(new Runnable()
        {
            public void run()
            {
                FilesPacket packet=transfer.remote;

                int count=0;
                // A random id gives each transfer its own notification entry, unless two random
                // ids happen to collide.
                int notificationId=new Random().nextInt();
                Intent intent=new Intent(networkService, ShareActivity.class);
                intent.putExtra("openMode", "openTransfers");
                NotificationCompat.Builder builder = new NotificationCompat.Builder(networkService)
                        .setContentTitle("CalvaNia")
                        .setSmallIcon(R.drawable.logo)
                        .setAutoCancel(true);

                builder.setContentIntent(PendingIntent.getActivity(networkService, 0, intent,
                        0));



                // count becomes 1 when the transfer has status 4, its connection stops running, or
                // the packet is done.
                while(count==0)
                {
                    // The checks are separate ifs, not else-if, so later branches overwrite
                    // earlier text: when a pass sees status 4 and a done packet together, the done
                    // branch sets the final text and intent.
                    if(packet.state== FilesPacket.STATE_IDLE){
                        builder.setContentText("Prepare to download..");
                        builder.setProgress(100, 0, true);

                    }
                    if(packet.state== FilesPacket.STATE_TRANSFER)
                    {
                        // fileIndex selects the file being sent and totalProgress is drawn on a 0
                        // to 100 scale.
                        builder.setContentText(packet.fileInfos.get(packet.fileIndex).name);
                        builder.setProgress(100,packet.totalProgress, false);
                    }
                    if(transfer.status==4||!transfer.connection.isRunning())
                    {
                        builder.setContentText("Transfert has stopped");
                        builder.setProgress(0, 0, false);
                        count=1;

                    }
                    if(packet.state== FilesPacket.STATE_DONE)
                    {
                        // Counts the packet's files present on disk; with files A and B both
                        // present, existing is 2 and target is B.
                        int existing=0;
                        File target=null;
                        // target is the last file that exists
                        for(File file: packet.files)
                        {
                            if(file.exists())
                            {
                              existing++;
                              target=file;
                            }
                        }


                        Intent open = new Intent(Intent.ACTION_VIEW);
                        // With no file on disk the loop still ends, leaving whatever text the
                        // earlier branches set.
                        if(existing>0)
                        {

                            try
                            {

                                // An open action is built only for a single existing file; with
                                // several, the content intent stays a bare ACTION_VIEW with no
                                // data.
                                if(existing==1&&target!=null)
                                {
                                    boolean isWeb=false;

                                    String extension= FileUtils.getExtension(target.getAbsolutePath());
                                    builder.setContentText(target.getName());
                                    if(extension.equalsIgnoreCase("url"))
                                    {
                                        try
                                        {

                                            FileInputStream fis = new FileInputStream(target);
                                            // The buffer is sized from the file length and filled
                                            // by one read call.
                                            byte[] data=new byte[(int) target.length()];
                                            fis.read(data);
                                            fis.close();
                                            String url=new String(data,"UTF-8");
                                            // Text before the first "http" is dropped, so a line
                                            // like "URL=" followed by an address keeps only the
                                            // address part.
                                            int index=url.indexOf("http");
                                            if(index!=-1)
                                            {
                                                url=url.substring(index);
                                                Uri webUri=Uri.parse(url);
                                                String scheme=webUri.getScheme();
                                                // Only http and https count as web links; any other
                                                // scheme falls through to opening the file itself.
                                                if("http".equalsIgnoreCase(scheme)||"https".equalsIgnoreCase(scheme))
                                                {
                                                    Log.e("URL: ",url);
                                                    open=new Intent(Intent.ACTION_VIEW,webUri);
                                                    // Started from the service, so it needs NEW_TASK.
                                                    open.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

                                                    // Auto-opening applies only to received transfers
                                                    // (type 1) and only when the setting is on; it
                                                    // defaults to false.
                                                    if(transfer.type==1)
                                                    {
                                                        if(preferences.getBoolean(networkService.getString(R.string.setting_autoopen_weburl),false))
                                                            networkService.startActivity(open);
                                                    }
                                                    // Set even when not auto-opened, so tapping the
                                                    // notification still opens the web address.
                                                    isWeb=true;
                                                }
                                            }


                                        }
                                        catch (FileNotFoundException e)
                                        {

                                        } catch (UnsupportedEncodingException e) {
                                            e.printStackTrace();
                                        } catch (IOException e) {
                                            e.printStackTrace();
                                        }
                                    }

                                    // Reached for non-url files and for url files without an http
                                    // or https link.
                                    if(!isWeb)
                                    {
                                        MimeTypeMap mime = MimeTypeMap.getSingleton();
                                        // Null for an unknown extension; the intent then carries
                                        // no type and auto-opening is skipped.
                                        String type = mime.getMimeTypeFromExtension(extension);


                                        // The file goes out as a content URI under the package
                                        // name plus ".fileprovider"; the read grant lets the
                                        // receiving app open it.
                                        Uri shareUri = FileProvider.getUriForFile(networkService, networkService.getBaseContext().getPackageName() + ".fileprovider", target);

                                        open.setDataAndType(shareUri, type);
                                        open.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                                        open.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);


                                        if(transfer.type==1 && type!=null)
                                        {



                                            boolean openImage=preferences.getBoolean(networkService.getString(R.string.setting_autoopen_images),false);
                                            // The image prefix and the document types do not
                                            // overlap, so at most one of these two startActivity
                                            // calls runs.
                                            if(openImage&&type.startsWith("image"))
                                                networkService.startActivity(open);
                                            boolean openDocuments=preferences.getBoolean(networkService.getString(R.string.setting_autoopen_documents),false);
                                            if(openDocuments&&(type.startsWith("application/msword")||type.startsWith("text")||type.startsWith("application/pdf")))
                                                networkService.startActivity(open);


                                        }
                                    }
                                }

                            }
                            catch (Exception e)
                            {
                                e.printStackTrace();
                                System.out.println("ERRORE CREAZIONE INTENT");
                            }

                            if(open!=null) builder.setContentIntent(PendingIntent.getActivity(networkService, 0, open,
                                    0));
                            // Ends the loop; the notify below still runs once, so the final text
                            // and intent are posted.
                            count=1;
                            builder.setProgress(0, 0, false);
                        }
                        else count=1;
                    }
                    NotificationManager notificationManager =
                            (NotificationManager)  networkService.getSystemService(Context.NOTIFICATION_SERVICE);
                    notificationManager.notify(notificationId, builder.build());


                    try
                    {
                        // Sets the refresh rate; an interrupt only cuts the wait short.
                        Thread.sleep(1000);
                    }
                    catch (InterruptedException e)
                    {

                    }
                }

            }
        },"Refresh Transfer").start();
    }



    /**
     * Each call gets its own thread, so deliveries from separate calls can arrive out of order; a
     * status 3 update may reach observers before the status 2 update.
     */
    private void notifyObservers(final TransferInfo info,final int status)
    {
        new Thread(new Runnable() {
            @Override
            public void run() {
                for(TransferObserver obs:observers)
                    obs.onTransferUpdated(info,status);
            }
        }).start();
    }

    /**
     * Matches by packet identity, not equals, so only the exact object given to beforeRead or
     * beforeWrite is found.
     */
    public synchronized TransferInfo findTransfer(FilesPacket packet)
    {
        for(TransferInfo info:transfers)
        {
            if(info.remote==packet)return info;
        }
        return null;
    }
    /**
     * Returns a new list, so the caller can walk it while other threads change the active list.
     */
    public synchronized ArrayList<TransferInfo> getTransfersByConnection(Connection connection)
    {
        ArrayList<TransferInfo> mTransfers=new ArrayList<>();
        for(TransferInfo info:transfers)
        {
            if(info.connection==connection) mTransfers.add(info);
        }
        return mTransfers;
    }
    public void start()
    {

        active=false;
        // Connection state events, and through them packet listeners, start only after this call.
        clientRegistry.addListener(this);
    }
    @Override
    public void onClientStateChanged(DeviceInfo info, Connection connection, int state)
    {

        // Listeners are added again on every state 1 event for a connection, scoped to the
        // FilesPacket id only.
        if(state==1)
        {
            ArrayList<Integer> filesPack=new ArrayList<>();
            filesPack.add((int) PacketRegistry.idOf(FilesPacket.class));
            System.out.println("Client change in trasnfert manager: "+connection);
            PacketManager manager=connection.getManager();
            manager.addReadListener(this,filesPack);
            manager.addWriteListener(this,filesPack);

        }
        else
        {
            // Transfers marked 4 stay in the active list; their notification threads see status 4
            // and end.
            for(TransferInfo trans:getTransfersByConnection(connection))
            {
                trans.status =4;
                notifyObservers(trans, trans.status);
            }
        }


    }

    @Override
    public void onTransferUpdated(TransferInfo trans, int status) {



    }

    @Override
    public void beforeRead(PacketManager manager, Packet packet) {

        if(packet instanceof FilesPacket)
        {
            DeviceInfo info=clientRegistry.findClientByConnection(manager.connection);
            // The transfer is registered before its notification thread starts, so findTransfer
            // can already find it once the packet is done.
            TransferInfo transfer=new TransferInfo(1,info,manager.connection);
            transfer.remote=(FilesPacket) packet;
            transfer.status= 2;
            transfer.startedAt=new Date();
            synchronized (this) { transfers.add(transfer); }
            System.out.println("Metto transfer");
            notifyObservers(transfer,transfer.status);
            showNotification(transfer);

        }

    }
    public void addObserver(TransferObserver observer)
    {
        observers.addIfAbsent(observer);
    }

    public void stop()
    {
        active=true;
        if(clientRegistry !=null) clientRegistry.removeListener(this);
    }
    @Override
    public void afterRead(PacketManager manager, Packet packet) {

        if(packet instanceof FilesPacket)
        {
            FilesPacket filesPacket=(FilesPacket)packet;
            if(filesPacket.state== FilesPacket.STATE_DONE)
            {


                // Both locked lookups and the removal use this object's lock, but the
                // completed-list add below does not.
                TransferInfo transfer=findTransfer(filesPacket);
                if(transfer!=null)
                {
                    transfer.status= 3;
                    transfer.bytesDone=transfer.remote.totalSize;
                    transfer.filePath=FileUtils.getSelectedPath(filesPacket);
                    synchronized (this) { transfers.remove(transfer); }
                    System.out.println("Tolgo transfer");
                    completedTransfers.add(transfer);
                    notifyObservers(transfer,transfer.status);
                    try
                    {
                        // A SQLException is only printed; the transfer stays in the completed list
                        // without a database row.
                        database.insertTransfer(transfer);
                    }
                    catch (SQLException e)
                    {
                        e.printStackTrace();
                    }

                }
                else
                {
                    // transfer not registered yet: look it up again, for a second at most
                    for(int tries=0; tries<20 && findTransfer(filesPacket)==null; tries++)
                    try {
                        Thread.sleep(50);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                    // If registration lands after 120 ms, the loop sleeps three times (150 ms) and
                    // the recursive call then takes the found branch.
                    if(findTransfer(filesPacket)!=null) afterRead(manager,packet);
                }
            }
        }

    }

    @Override
    public void beforeWrite(PacketManager manager, Packet packet) {

        if(packet instanceof FilesPacket)
        {

            DeviceInfo info=clientRegistry.findClientByConnection(manager.connection);
            // Unlike beforeRead, the notification thread starts before the transfer joins the
            // active list.
            TransferInfo transfer=new TransferInfo(2,info,manager.connection);
            transfer.remote=(FilesPacket) packet;
            transfer.status= 2;
            transfer.startedAt=new Date();


            showNotification(transfer);
            synchronized (this) { transfers.add(transfer); }
            notifyObservers(transfer,transfer.status);
        }
    }

    /**
     * Same completion steps as afterRead, applied to sent packets, with the same one-second lookup
     * retry.
     */
    @Override
    public void afterWrite(PacketManager manager,Packet packet) {

        if(packet instanceof FilesPacket)
        {
            FilesPacket filesPacket=(FilesPacket)packet;
            if(filesPacket.state== FilesPacket.STATE_DONE)
            {
                TransferInfo transfer=findTransfer(filesPacket);
                if(transfer!=null)
                {
                    transfer.status= 3;
                    transfer.bytesDone=transfer.remote.totalSize;
                    transfer.filePath=FileUtils.getSelectedPath(filesPacket);
                    synchronized (this) { transfers.remove(transfer); }
                    completedTransfers.add(transfer);
                    notifyObservers(transfer,transfer.status);
                    try
                    {
                        database.insertTransfer(transfer);
                    }
                    catch (SQLException e)
                    {
                        e.printStackTrace();
                    }

                }
                else
                {
                    // transfer not registered yet: look it up again, for a second at most
                    for(int tries=0; tries<20 && findTransfer(filesPacket)==null; tries++)
                    try {
                        Thread.sleep(50);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                    if(findTransfer(filesPacket)!=null) afterWrite(manager,packet);
                }
            }
        }
    }
}
