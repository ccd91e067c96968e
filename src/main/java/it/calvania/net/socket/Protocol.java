/*
 * Holds the static settings shared by the networking code, such as ports, timing intervals, the
 * local data folder and account endpoints, plus the helpers that define the binary wire format. A
 * file entry is written by writeFileEntry and read by readFileEntry as path, name, directory flag,
 * size, readable flag and writable flag, so both must keep that exact order. Strings go through
 * writeUTF and readUTF, and further helpers give human-readable sizes and SHA-256 hex digests.
 */
package it.calvania.net.socket;

import it.calvania.protocol.FileEntry;
import it.calvania.protocol.Pair;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.security.MessageDigest;
import java.text.DecimalFormat;

public class Protocol {
	
	public static int protocolVersion = 1;
	public static long broadcastInterval = 3000L;
	public static long pollInterval = 300L;
	public static String appFolder = System.getProperty("user.home") + File.separator + "ExampleApp" + File.separator;
	// where received files go; {DEFAULT} in a sent root path stands for it
	public static String dataDirectory = appFolder;
	// heartbeat interval: under the 8000 ms read timeout that ConnectionManager.connect sets
	public static long timeoutMillis = 3000L;
	public static int discoveryPort = 22234;
	public static int serverPort = 34235;
	public static String loginSidUrl = "https://www.exampleapp.example/app/loginsid.php";
	public static String loginUrl = "https://www.exampleapp.example/app/login.php";
	public static String registerUrl = "https://www.exampleapp.example/app/register.php";
	public static String changePasswordUrl = "https://www.exampleapp.example/app/changepassword.php";
	public static String networkPasswordChangeUrl = "https://www.exampleapp.example/app/networkpasswordchange.php";
	public static String deleteAccountUrl = "https://www.exampleapp.example/app/deleteaccount.php";
	public static String updateAccountUrl = "https://www.exampleapp.example/app/fullnetwork/updateaccount.php";
	
	public static Pair formatSize(long bytes) {
		int index = 0;
		final DecimalFormat df = new DecimalFormat("#.##");
		final String measures[] = { "B", "KB", "MB", "GB", "TB" };
		
		double size = bytes;

		// Strictly greater than 1024, so exactly 1024 bytes stays '1024' B while 1536 gives '1.5'
		// KB; TB is the cap, so larger values just grow the TB figure, and '#.##' keeps at most
		// two decimals.
		while (size > 1024 && index < measures.length - 1) {
			size /= 1024;
			index++;
			
		}
		
		return new Pair(df.format(size), measures[index]);
	}
	

	public static FileEntry readFileEntry(DataInputStream d) throws IOException {
		FileEntry fe = new FileEntry();
		fe.path = Protocol.readString(d);
		fe.name = Protocol.readString(d);

		
		// Only the byte 1 counts as true for each flag; any other value reads as false.
		byte buff = d.readByte();
		if (buff == 1) {
			fe.directory = true;
		} else {
			fe.directory = false;
		}
		// Directories arrive with the -1 that writeFileEntry sends, stored unchanged.
		fe.size = d.readLong();
		buff = d.readByte();
		if (buff == 1) {
			fe.readable = true;
		} else {
			fe.readable = false;
		}
		buff = d.readByte();
		if (buff == 1) {
			fe.writable = true;
		} else {
			fe.writable = false;
		}
		
		return fe;
	}
	
	public static String sha256Hex(String text){
		String passwordHash = "";
		try {
			MessageDigest md = MessageDigest.getInstance("SHA-256");
			byte[] digest = md.digest(text.getBytes("UTF-8"));
			StringBuffer hexString = new StringBuffer();

			for (int i = 0; i < digest.length; i++) {
				// Masking with 0xff avoids sign extension and single-digit values get a leading
				// zero, so byte 0x0A becomes '0a' and the 32-byte digest always yields 64 hex
				// characters.
				String hex = Integer.toHexString(0xff & digest[i]);
				if (hex.length() == 1)
					hexString.append('0');
				hexString.append(hex);
			}
			passwordHash = hexString.toString();
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
		return passwordHash;
	}
	
	public static void writeFileEntry(DataOutputStream d, FileEntry fe)
			throws IOException {
		
		Protocol.writeString(d, fe.path);
		Protocol.writeString(d, fe.name);

		if (fe.directory) {
			d.writeByte(1);
		} else {
			d.writeByte(0);
		}

		// directories carry no size
		if (!fe.directory) {
			d.writeLong(fe.size);
		} else {
			d.writeLong(-1);
		}
		
		if (fe.readable) {
			d.writeByte(1);
		} else {
			d.writeByte(0);
		}

		if (fe.writable) {
			d.writeByte(1);
		} else {
			d.writeByte(0);
		}

	}

	public static void writeString(DataOutputStream d, String s)
			throws IOException {

		// writeUTF prefixes a two-byte length, so a string whose modified UTF-8 form exceeds 65535
		// bytes throws UTFDataFormatException.
		d.writeUTF(s);
	}

	public static String readString(DataInputStream in) throws IOException {
		return in.readUTF();

	}
}
