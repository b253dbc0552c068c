/*
 * Stand-in for ksoap2's SoapSerializationEnvelope (ksoap2 is not served by Maven Central): only
 * the members the app calls, written for this project. It writes the request as SOAP 1.1 XML and
 * reads the reply's Body into bodyIn.
 */
package org.ksoap2.serialization;

import android.util.Xml;

import org.ksoap2.SoapEnvelope;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlSerializer;

import java.io.IOException;
import java.io.InputStream;
import java.io.StringWriter;

public class SoapSerializationEnvelope extends SoapEnvelope {

	/** .NET services want the properties in the method's namespace. */
	public boolean dotNet;

	public SoapSerializationEnvelope(int version) {
		super(version);
	}

	public void setOutputSoapObject(SoapObject request) {
		bodyOut = request;
	}

	/** The first property of the reply, or null when it has none. */
	public Object getResponse() {
		SoapObject reply = (SoapObject) bodyIn;
		return reply == null || reply.getPropertyCount() == 0 ? null : reply.getProperty(0);
	}

	/** The request as a SOAP 1.1 document. */
	public String write() throws IOException {
		SoapObject request = (SoapObject) bodyOut;
		String ns = request.getNamespace();
		StringWriter out = new StringWriter();
		XmlSerializer s = Xml.newSerializer();
		s.setOutput(out);
		s.startDocument("utf-8", null);
		s.setPrefix("v", ENV);
		s.startTag(ENV, "Envelope");
		s.startTag(ENV, "Body");
		s.setPrefix(dotNet ? "" : "n0", ns);
		s.startTag(ns, request.getName());
		for (int i = 0; i < request.getPropertyCount(); i++) {
			s.startTag(dotNet ? ns : "", request.getPropertyName(i));
			s.text(String.valueOf(request.getProperty(i)));
			s.endTag(dotNet ? ns : "", request.getPropertyName(i));
		}
		s.endTag(ns, request.getName());
		s.endTag(ENV, "Body");
		s.endTag(ENV, "Envelope");
		s.endDocument();
		return out.toString();
	}

	/** Reads the element in the reply's Body into bodyIn; a Fault is thrown. */
	public void parse(InputStream in) throws IOException, XmlPullParserException {
		XmlPullParser p = Xml.newPullParser();
		p.setFeature(XmlPullParser.FEATURE_PROCESS_NAMESPACES, true);
		p.setInput(in, null);
		while (p.next() != XmlPullParser.START_TAG || !"Body".equals(p.getName())) {
		}
		p.nextTag();
		SoapObject reply = new SoapObject(p.getNamespace(), p.getName());
		Object value = read(p);
		// A fault is thrown here, so call throws it; ksoap2 instead keeps it as a SoapFault in
		// bodyIn and getResponse throws it.
		if ("Fault".equals(reply.getName())) {
			throw new IOException("SOAP fault: " + value);
		}
		bodyIn = value instanceof SoapObject ? value : reply;
	}

	/** An element with child elements becomes a SoapObject; one without, its text. */
	private static Object read(XmlPullParser p) throws IOException, XmlPullParserException {
		SoapObject object = new SoapObject(p.getNamespace(), p.getName());
		StringBuilder text = new StringBuilder();
		for (int event = p.next(); event != XmlPullParser.END_TAG; event = p.next()) {
			if (event == XmlPullParser.START_TAG) {
				String name = p.getName();
				object.addProperty(name, read(p));
			} else if (event == XmlPullParser.TEXT) {
				text.append(p.getText());
			}
		}
		return object.getPropertyCount() > 0 ? object : text.toString();
	}
}
