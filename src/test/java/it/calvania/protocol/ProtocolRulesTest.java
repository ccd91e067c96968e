/*
 * Runs the LAN protocol rules in plain JUnit. Channel negotiation is tested with two
 * ConnectionManagers linked over a loopback socket. Where received files may land is tested by
 * writing FilesPacket to byte streams and reading it back. PacketRegistry ids are tested last. The
 * registry is filled once before all tests, and each manager made by link is recorded in made, so
 * the @After step stops it even when an assertion fails midway.
 */
package it.calvania.protocol;

import static org.junit.Assert.*;

import it.calvania.account.Account;
import it.calvania.net.socket.Protocol;
import it.calvania.net.socket.RequesterManager;
import it.calvania.protocol.packet.ClosePacket;
import it.calvania.protocol.packet.EmptyPacket;
import it.calvania.protocol.packet.FileListPacket;
import it.calvania.protocol.packet.FilesPacket;
import it.calvania.protocol.packet.HeartbeatPacket;
import it.calvania.protocol.packet.PacketRegistry;
import it.calvania.protocol.packet.PingPacket;
import it.calvania.protocol.packet.StringListPacket;
import it.calvania.protocol.packet.StringPacket;
import it.calvania.protocol.packet.TextPacket;
import it.calvania.protocol2.Connection;
import it.calvania.protocol2.PacketManager;
import it.calvania.protocol2.ReadListener;
import it.calvania.protocol2.WriteListener;
import it.calvania.stubs.DeviceStandIn;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.concurrent.FutureTask;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.BeforeClass;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/** The rules the LAN jobs rest on: channel negotiation, where received files may go, the packet registry. */
public class ProtocolRulesTest
{
    /**
     * Every manager started by link; stopAll stops each one after the test.
     */
    final ArrayList<ConnectionManager> made = new ArrayList<ConnectionManager>();
    /**
     * A folder made fresh for each test and deleted after it; it holds the data and sent folders.
     */
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    @BeforeClass
    public static void register()
    {
        // Packet ids are static, so they are registered once before any packet is written, read or
        // looked up.
        PacketRegistry.registerAll();
    }

    @After
    public void stopAll()
    {
        for (ConnectionManager manager : made)
            manager.stop();
    }

    static Account account(boolean premium, boolean openToLan, String password)
    {
        Account account = new Account(new DeviceStandIn.Memory());
        account.premium = premium;
        // The open-to-LAN flag is kept in the free field.
        account.free = openToLan;
        account.password = password;
        return account;
    }

    /** Connects a (accepting) and b over loopback; returns both managers after both ends have finished. */
    ConnectionManager[] link(Account a, Account b, int expected) throws Exception
    {
        ConnectionManager[] ends = new ConnectionManager[2];
        Account[] accounts = {a, b};
        for (int i = 0; i < 2; i++) {
            // Each end gets its own account, device and memory store, and is started before any
            // socket exists.
            ends[i] = new ConnectionManager(DeviceInfo.MODE_SEND_RECEIVE, accounts[i], new DeviceStandIn("end" + i, new File(".")), new DeviceStandIn.Memory());
            ends[i].start();
            made.add(ends[i]);
        }
        try (ServerSocket server = new ServerSocket(0)) {
            // The accept and a's connect run in a FutureTask on another thread, so both ends can
            // connect at the same time while b dials in on this thread.
            FutureTask<Integer> accepted = new FutureTask<Integer>(() -> ends[0].connect(server.accept(), DeviceInfo.ROLE_PEER, null));
            new Thread(accepted).start();
            int connected = ends[1].connect(new Socket("127.0.0.1", server.getLocalPort()), DeviceInfo.ROLE_CLIENT, null);
            // Waits up to 20 seconds for the accepting end, so a stuck handshake fails the test
            // instead of hanging it.
            int result = accepted.get(20, TimeUnit.SECONDS);
            // expected is -1 when the link must be refused (both ends return a negative result), 0
            // for a plain channel and 1 for an encrypted one; on success both return 0, and each
            // end's only client records whether its channel is encrypted.
            if (expected < 0) {
                assertTrue(result < 0 && connected < 0);
            } else {
                assertEquals(Arrays.asList(0, 0), Arrays.asList(result, connected));
                assertEquals(expected == 1, ends[0].getClients().get(0).encrypted);
                assertEquals(expected == 1, ends[1].getClients().get(0).encrypted);
            }
        }
        return ends;
    }

    @Test
    public void channelNegotiationFollowsTheTable() throws Exception
    {
        Account closed = account(true, false, "net-secret");
        Account open = account(true, true, "net-secret");
        Account plain = account(false, true, "");
        // two premium devices closed to LAN talk encrypted with the network password; the text gets across
        ConnectionManager[] ends = link(closed, account(true, false, "net-secret"), 1);
        LinkedBlockingQueue<String> got = new LinkedBlockingQueue<String>();
        // The receiver listens only for the TextPacket id, so other packets on the link are not
        // queued.
        ends[1].getClients().get(0).getConnection().getManager().addReadListener(new ReadListener() {
            public void beforeRead(PacketManager manager, it.calvania.protocol.packet.Packet packet) { }
            public void afterRead(PacketManager manager, it.calvania.protocol.packet.Packet packet) { got.offer(((TextPacket) packet).text); }
        }, new ArrayList<Integer>(Arrays.asList((int) PacketRegistry.idOf(TextPacket.class))));
        // the sender's write listener hears of the text, the second of its two packet types
        LinkedBlockingQueue<String> written = new LinkedBlockingQueue<String>();
        ends[0].getClients().get(0).getConnection().getManager().addWriteListener(new WriteListener() {
            public void beforeWrite(PacketManager manager, it.calvania.protocol.packet.Packet packet) { }
            public void afterWrite(PacketManager manager, it.calvania.protocol.packet.Packet packet) { written.offer(((TextPacket) packet).text); }
        }, new ArrayList<Integer>(Arrays.asList((int) PacketRegistry.idOf(StringPacket.class), (int) PacketRegistry.idOf(TextPacket.class))));
        ends[0].getClients().get(0).getConnection().getManager().send(new TextPacket("over the cipher"));
        // The 10-second poll gives null if the text never arrives, which fails the equality.
        assertEquals("over the cipher", got.poll(10, TimeUnit.SECONDS));
        assertEquals("over the cipher", written.poll(10, TimeUnit.SECONDS));

        link(closed, account(true, false, "other"), -1);   // another network password
        link(closed, plain, -1);                           // closed premium refuses a non-premium device
        link(plain, closed, -1);
        link(open, closed, 1);                             // open premium meets closed premium: encrypted
        link(open, account(true, true, "x"), 0);           // everything else is plain
        link(open, plain, 0);
        link(plain, account(false, true, ""), 0);
    }

    /** Sends one file entry (folder, name, body) under root, as another device could. */
    static FilesPacket receive(String root, String folder, String name) throws Exception
    {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        out.writeInt(1);
        Protocol.writeString(out, root);
        FileEntry entry = new FileEntry();
        entry.path = folder;
        entry.name = name;
        // The size must match the two body bytes written after the entry.
        entry.size = 2;
        Protocol.writeFileEntry(out, entry);
        out.write("hi".getBytes());
        out.writeByte(5);
        FilesPacket packet = new FilesPacket();
        packet.readFrom(new DataInputStream(new ByteArrayInputStream(bytes.toByteArray())));
        return packet;
    }

    @Test
    public void receivedFilesStayInsideTheDataDirectory() throws Exception
    {
        File data = tmp.newFolder("data");
        File sent = tmp.newFolder("sent");
        new File(sent, "sub").mkdir();
        Files.write(new File(sent, "sub/a.txt").toPath(), "a".getBytes());
        Files.write(new File(sent, "sub/su").toPath(), "u".getBytes());   // a name that is also the start of its folder's
        // This static directory is shared by every packet. {DEFAULT} at the start of a root is
        // replaced by it, so {DEFAULT}in lands in data/in.
        Protocol.dataDirectory = data.getPath() + File.separator;

        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        // Writes the sent/sub folder as a packet and reads it back, which saves the folder with
        // both files under data/in/sub.
        new FilesPacket("{DEFAULT}in", new ArrayList<File>(Arrays.asList(new File(sent, "sub")))).writeTo(new DataOutputStream(bytes));
        FilesPacket packet = new FilesPacket();
        packet.readFrom(new DataInputStream(new ByteArrayInputStream(bytes.toByteArray())));
        assertEquals(FilesPacket.STATE_DONE, packet.state);
        assertEquals("a", new String(Files.readAllBytes(new File(data, "in/sub/a.txt").toPath())));
        assertEquals("u", new String(Files.readAllBytes(new File(data, "in/sub/su").toPath())));

        // A sibling named data-out, whose path starts with data's path.
        File outside = new File(data.getParentFile(), data.getName() + "-out");
        // Four escapes are each refused: an absolute root outside data, a folder climbing out with
        // .., a name climbing out with .., and a root data2 that has data's path as a prefix.
        assertEquals(FilesPacket.STATE_ERROR, receive(outside.getPath(), "/", "x.txt").state);
        assertEquals(FilesPacket.STATE_ERROR, receive("{DEFAULT}", "/../" + outside.getName() + "/", "y.txt").state);
        assertEquals(FilesPacket.STATE_ERROR, receive("{DEFAULT}in", "/", "../../" + outside.getName()).state);
        assertEquals(FilesPacket.STATE_ERROR, receive(data.getPath() + "2", "/", "z.txt").state);
        // Nothing exists outside data, so each refusal came before any file was made.
        assertFalse(outside.exists());
        assertFalse(new File(data.getPath() + "2").exists());
        // A plain name in a subfolder of {DEFAULT}in is still accepted after the refusals.
        assertEquals(FilesPacket.STATE_DONE, receive("{DEFAULT}in", "/sub/", "b.txt").state);
    }

    @Test
    public void connectionAndDiscoveryStartAgainCleanly() throws Exception
    {
        // a connection whose socket is already closed cannot start, and is not left marked running
        Socket closed = new Socket();
        // The socket is closed without ever connecting, so start has no open socket to work with.
        closed.close();
        Connection connection = new Connection(closed);
        connection.start();
        assertFalse(connection.isRunning());

        // discovery can be stopped and started again, as the service does
        ConnectionManager manager = new ConnectionManager(DeviceInfo.MODE_SEND_RECEIVE, account(false, true, ""), new DeviceStandIn("end", new File(".")), new DeviceStandIn.Memory());
        // Discovery is built on a manager that was never started; each start and stop pair must
        // leave it ready for the next.
        RequesterManager discovery = new RequesterManager(manager);
        discovery.start();
        discovery.stop();
        discovery.start();
        discovery.stop();
    }

    @Test
    public void registryGivesEachPacketItsOwnId() throws Exception
    {
        HashSet<Short> ids = new HashSet<Short>();
        // Each listed packet class gets a distinct id that maps back to the same class.
        for (Class<?> type : new Class<?>[]{HeartbeatPacket.class, EmptyPacket.class, TextPacket.class, StringPacket.class,
                FileListPacket.class, StringListPacket.class, FilesPacket.class, PingPacket.class, ClosePacket.class}) {
            short id = PacketRegistry.idOf(type);
            assertTrue(ids.add(id));
            assertEquals(type, PacketRegistry.classForId(id));
        }
        assertEquals(253, PacketRegistry.idOf(HeartbeatPacket.class));   // PacketReader and PacketWriter skip logging 253
        // An id that no class holds gives null rather than throwing.
        assertNull(PacketRegistry.classForId((short) 99));
    }
}
