// Stand-in for the other device on the LAN: the desktop program of the drawer's "PC version", which the app finds,
// browses, downloads from, sends to and sends clipboard text to. Built on this project's own protocol classes
// (ConnectionManager, ServerManager, RequesterManager, Connection, packets), with its own session and an in-memory
// Authenticator; it serves one folder and receives into it (Protocol.dataDirectory), and prints one line per thing
// it did. A ClosePacket makes the protocol's reader drop the connection, so that shows as "closed".
// Start (in namespace calv-dev, see README):
//   java -cp target/classes it.calvania.stubs.DeviceStandIn NAME FOLDER [premium] [lan] [once] [password=P] [pace=MS]
// premium: a premium account (then not open to LAN unless "lan"); password: the network password; once: it leaves
// discovery after its first connection, so a closed connection stays closed;
// pace: milliseconds to wait before each chunk of file bytes it sends. A line "pace=MS" or "password=P" on stdin
// changes them while it runs. Runs until stdin closes or it is killed.
package it.calvania.stubs;

import it.calvania.account.Account;
import it.calvania.net.socket.Protocol;
import it.calvania.net.socket.RequesterManager;
import it.calvania.net.socket.ServerManager;
import it.calvania.protocol.Authenticator;
import it.calvania.protocol.ConnectionManager;
import it.calvania.protocol.DeviceInfo;
import it.calvania.protocol.FileEntry;
import it.calvania.protocol.ProtocolSession;
import it.calvania.protocol.StateListener;
import it.calvania.protocol.packet.EmptyPacket;
import it.calvania.protocol.packet.FileListPacket;
import it.calvania.protocol.packet.FilesPacket;
import it.calvania.protocol.packet.Packet;
import it.calvania.protocol.packet.PacketRegistry;
import it.calvania.protocol.packet.StringListPacket;
import it.calvania.protocol.packet.StringPacket;
import it.calvania.protocol.packet.TextPacket;
import it.calvania.protocol2.Connection;
import it.calvania.protocol2.PacketManager;
import it.calvania.protocol2.ReadListener;

import java.io.BufferedReader;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FilterOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.Collections;
import java.util.HashMap;
import java.util.UUID;

public class DeviceStandIn extends ProtocolSession implements StateListener, ReadListener
{
    final String id = UUID.randomUUID().toString();
    final String name;
    final File folder;
    static volatile long pace;
    RequesterManager discovery;
    boolean once;

    public DeviceStandIn(String name, File folder)
    {
        this.name = name;
        this.folder = folder;
    }

    /** The in-memory settings store the protocol reads and writes through. */
    public static class Memory extends Authenticator
    {
        HashMap<String, String> values = new HashMap<String, String>();

        public String get(String key, String defaultValue)
        {
            return values.containsKey(key) ? values.get(key) : defaultValue;
        }

        public void store(String key, String value)
        {
            values.put(key, value);
        }
    }

    /** A FilesPacket that waits pace ms before each chunk it writes, so a transfer can be watched while it runs. */
    public static class PacedFiles extends FilesPacket
    {
        public PacedFiles()
        {
        }

        public PacedFiles(String rootPath, ArrayList<File> files)
        {
            super(rootPath, files);
        }

        @Override
        public void writeTo(DataOutputStream s) throws IOException
        {
            super.writeTo(new DataOutputStream(new FilterOutputStream(s)
            {
                @Override
                public void write(byte[] b, int off, int len) throws IOException
                {
                    try { Thread.sleep(pace); } catch (InterruptedException e) { throw new IOException(e); }
                    out.write(b, off, len);
                }
            }));
        }
    }

    public static void main(String[] args) throws Exception
    {
        PacketRegistry.registerAll();
        PacketRegistry.register(PacedFiles.class, PacketRegistry.idOf(FilesPacket.class));
        ArrayList<String> flags = new ArrayList<String>(Arrays.asList(args));
        DeviceStandIn device = new DeviceStandIn(args[0], new File(args[1]).getCanonicalFile());
        device.folder.mkdirs();
        Protocol.dataDirectory = device.folder.getPath() + File.separator;
        Memory memory = new Memory();
        Account account = new Account(memory);
        account.premium = flags.contains("premium");
        account.free = !account.premium || flags.contains("lan");
        account.password = "";
        for (String flag : flags)
            set(flag, account);
        ConnectionManager manager = new ConnectionManager(DeviceInfo.MODE_SEND_RECEIVE, account, device, memory);
        manager.addListener(device);
        manager.start();
        new ServerManager(manager).start();
        device.once = flags.contains("once");
        device.discovery = new RequesterManager(manager);
        device.discovery.start();
        device.say("ready " + device.folder);
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in));
        for (String line; (line = in.readLine()) != null; )
            set(line, account);
        System.exit(0);
    }

    /** A flag from the command line or a line typed on stdin: password=P or pace=MS. */
    static void set(String flag, Account account)
    {
        if (flag.startsWith("password=")) account.password = flag.substring(9);
        if (flag.startsWith("pace=")) pace = Long.parseLong(flag.substring(5));
    }

    void say(String line)
    {
        System.out.println("[" + name + "] " + line);
    }

    @Override
    public void onClientStateChanged(DeviceInfo client, Connection connection, int event)
    {
        if (event == 1) {
            ArrayList<Integer> ids = new ArrayList<Integer>();
            for (Class c : new Class[]{StringPacket.class, StringListPacket.class, FilesPacket.class, TextPacket.class, EmptyPacket.class})
                ids.add((int) PacketRegistry.idOf(c));
            connection.getManager().addReadListener(this, ids);
            if (once) discovery.stop();
        }
        say((event == 1 ? "connected " : "closed ") + client.getName());
    }

    @Override
    public void beforeRead(PacketManager manager, Packet packet)
    {
    }

    @Override
    public void afterRead(PacketManager manager, Packet packet)
    {
        try {
            if (packet instanceof StringPacket) {
                String path = ((StringPacket) packet).value;
                File dir = path.equals("roots") ? folder : new File(path);
                FileListPacket list = new FileListPacket();
                list.name = path;
                File[] files = dir.getCanonicalPath().startsWith(folder.getPath()) ? dir.listFiles() : null;
                for (File f : files == null ? new File[0] : files)
                    list.files.add(new FileEntry(f));
                manager.send(list);
                say("listed " + path + ": " + list.files.size() + " entries");
            } else if (packet instanceof StringListPacket) {
                StringListPacket wanted = (StringListPacket) packet;
                ArrayList<File> files = new ArrayList<File>();
                for (String path : wanted.values)
                    files.add(new File(path));
                manager.send(new PacedFiles(wanted.header, files));
                say("sending " + wanted.values + " to " + wanted.header);
            } else if (packet instanceof FilesPacket) {
                FilesPacket received = (FilesPacket) packet;
                say(received.state == FilesPacket.STATE_DONE ? "received " + received.files : "receive failed");
            } else if (packet instanceof TextPacket) {
                say("text: " + ((TextPacket) packet).text);
            } else if (packet instanceof EmptyPacket) {
                say("copy request");
            }
        } catch (IOException e) {
            say("error " + e);
        }
    }

    @Override
    public String getDeviceId()
    {
        return id;
    }

    @Override
    public String getDisplayName(Authenticator settings)
    {
        return name;
    }

    @Override
    public String encodeKey(byte[] keyEncoded)
    {
        return Base64.getEncoder().encodeToString(keyEncoded);
    }

    @Override
    public ArrayList<String> getSharedPaths()
    {
        return new ArrayList<String>(Collections.singletonList(folder.getPath()));
    }
}
