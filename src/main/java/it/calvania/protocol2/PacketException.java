/*
 * Error carrying a numeric code and a message; the static fields name the codes used by the
 * reader, writer and manager.
 */
package it.calvania.protocol2;

public class PacketException extends Exception 
{
	public static int 	alreadyStartedCode  	= 101;
	public static int 	connectionErrorCode		= 122;
	public static int 	genericErrorCode 		= 1232;
	public static int 	abortCode				= 666;
	public static int 	alreadyStoppedCode  	= -101;
	
	int 				code;
	String				message;
	
	/**
	 * The message is kept in its own field for getMessage; the superclass is not given it.
	 */
	public PacketException(int code, String message)
	{
		this.code 		= code;
		this.message 	= message;
	}
	
	@Override
	public String getMessage() { return message; }
}
