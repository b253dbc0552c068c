/*
 * Stand-in for ksoap2's AndroidHttpTransport (ksoap2 is not served by Maven Central): only the
 * members the app calls, written for this project. It POSTs the envelope over HTTP(S).
 */
package org.ksoap2.transport;

import org.ksoap2.SoapEnvelope;
import org.ksoap2.serialization.SoapSerializationEnvelope;
import org.xmlpull.v1.XmlPullParserException;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

public class AndroidHttpTransport {

	private final String url;
	/**
	 * Never read here; in ksoap2, setting debug keeps requestDump and responseDump of each call.
	 */
	public boolean debug;

	public AndroidHttpTransport(String url) {
		this.url = url;
	}

	/** A SOAP 1.1 call: the envelope's request goes out, the reply's Body comes back in bodyIn. */
	public void call(String soapAction, SoapEnvelope envelope) throws IOException, XmlPullParserException {
		SoapSerializationEnvelope soap = (SoapSerializationEnvelope) envelope;
		byte[] request = soap.write().getBytes("UTF-8");
		HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
		connection.setConnectTimeout(20000);
		connection.setReadTimeout(20000);
		connection.setDoOutput(true);
		connection.setRequestMethod("POST");
		connection.setRequestProperty("Content-Type", "text/xml;charset=utf-8");
		connection.setRequestProperty("SOAPAction", "\"" + soapAction + "\"");
		connection.setFixedLengthStreamingMode(request.length);
		OutputStream out = connection.getOutputStream();
		out.write(request);
		out.close();
		int code = connection.getResponseCode();
		InputStream in = code >= 400 ? connection.getErrorStream() : connection.getInputStream();
		if (in == null) {
			throw new IOException("HTTP " + code + " from " + url);
		}
		try {
			soap.parse(in);
		} finally {
			in.close();
			connection.disconnect();
		}
	}
}
