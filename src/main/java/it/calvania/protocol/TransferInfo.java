/*
 * Mutable record of one file transfer: device and Connection used, numeric type, id and status,
 * current file path, bytes done, remote FilesPacket and start time.
 */
package it.calvania.protocol;

import it.calvania.protocol2.Connection;
import it.calvania.protocol.packet.FilesPacket;

import java.util.Date;

public class TransferInfo {
	public DeviceInfo device;
	public Connection connection;
	public int type;
	public int id;
	public int status=1;
	public String filePath="";
	public long bytesDone=0;
	public FilesPacket remote;
	public Date startedAt;
	public TransferInfo(){}
	public TransferInfo(int type, DeviceInfo device, Connection connection) {
		this.type=type;
		this.device=device;
		this.connection=connection;
	}
	
}
