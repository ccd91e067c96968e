/*
 * One form field name and value that HttpRequest URL-encodes into its POST body.
 */
package it.calvania.net.socket;

public class RequestParam {
	
	public String name;
	public String value;
	
	public RequestParam(String name, String value) {
		this.name = name;
		this.value = value;
	}

}
