/*
 * Sends form parameters as a URL-encoded POST body over HTTPS and hands back the response stream.
 * executeWithStatus can first consume a single status byte from the reply, which isError compares
 * with '*'; in that case parseResponse reads the rest as colon-separated text and extracts a
 * numeric code and a message.
 */
package it.calvania.net.socket;

import java.io.BufferedReader;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.URL;
import java.net.URLEncoder;
import java.security.KeyManagementException;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.util.ArrayList;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;

public class HttpRequest {
	
	String url = "";
	ArrayList<RequestParam> params = new ArrayList<RequestParam>();
	char statusCode = 0;
	
	public HttpRequest(String url) {
		
		this.url = url;
		
	}
	
	public HttpRequest(String url, ArrayList<RequestParam> params) {
		this(url);
		this.params = params;
	}
	
	public InputStream execute() throws IOException, KeyManagementException, NoSuchAlgorithmException {
		return executeWithStatus(true);
	}
	
	public InputStream executeWithStatus(boolean readStatus) throws IOException, KeyManagementException, NoSuchAlgorithmException {
		
		URL url = new URL(this.url);
		
		HttpsURLConnection con = (HttpsURLConnection) url.openConnection();
		
		SSLContext ctx = SSLContext.getInstance("TLS");

		// Null key and trust managers make the context fall back to the JVM defaults, so server
		// certificates are checked against the default trust store.
		ctx.init(null, null, new SecureRandom());
		
		con.setSSLSocketFactory(ctx.getSocketFactory());
		
		StringBuilder postData = new StringBuilder();
		
		for (RequestParam param : this.params) {
			// An ampersand goes only between pairs; name 'a b' with value 'x&y' encodes as
			// a+b=x%26y, and an empty list sends a zero-length body.
			if (postData.length() != 0) {
				postData.append('&');
			}
			postData.append(URLEncoder.encode(param.name, "UTF-8"));
			postData.append('=');
			postData.append(URLEncoder.encode(param.value, "UTF-8"));
		}
		
		byte[] postDataBytes = postData.toString().getBytes("UTF-8");
		
		con.setReadTimeout(7000);
		con.setConnectTimeout(7000);
		con.setRequestMethod("POST");
		con.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
		con.setRequestProperty("Content-Length", String.valueOf(postDataBytes.length));
		con.setDoOutput(true);
		con.getOutputStream().write(postDataBytes);

		con.connect();
		
		// the first byte of the response is the status
		DataInputStream d = new DataInputStream(con.getInputStream());
		if(readStatus) {
			
			// readByte is signed, so a byte above 0x7F sign-extends in the char cast; for example
			// 0xFF becomes char 65535.
			statusCode = (char) d.readByte();
		}
		
		return con.getInputStream();
	}
	
	public String readAll(InputStream is) throws IOException {
		
		String r="";
		
		BufferedReader in = new BufferedReader(
		        new InputStreamReader(is));
		String inputLine;

		while ((inputLine = in.readLine()) != null) {
			// Line terminators are dropped, so a body of 'a', newline, 'b' yields 'ab'; bytes are
			// decoded with the platform default charset.
			r += inputLine;
		}
		
		return r;
	}
	
	public Response parseResponse(InputStream is) throws IOException {
		Response r = new Response();
		String raw = readAll(is);
		
		String[] fields = raw.split(":");
		
		// For 'x:404:Not found' this gives code 404 and message 'Not found'; a colon inside the
		// message cuts it short, fewer than three fields throw ArrayIndexOutOfBoundsException and
		// a non-numeric code throws NumberFormatException.
		r.setCode(Integer.parseInt(fields[1]));
		r.setMessage(fields[2]);
		return r;
		
	}
	
	public boolean isError() {
		// '*' marks the server's error reply (x:CODE:text, read with parseResponse)
		return statusCode == '*';
	}

}
