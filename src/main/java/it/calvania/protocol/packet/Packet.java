/*
 * Base of every message: each subclass's writeTo and readFrom must produce and consume exactly the
 * same bytes.
 */
package it.calvania.protocol.packet;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

public abstract class Packet {

	public abstract void writeTo(DataOutputStream s) throws IOException;
	public abstract void readFrom(DataInputStream s) throws IOException;
}
