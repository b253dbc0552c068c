/*
 * Stand-in for ksoap2's SoapEnvelope (ksoap2 is not served by Maven Central): only the members the
 * app calls, written for this project.
 */
package org.ksoap2;

/** A SOAP envelope: the body sent out and the body that came back. */
public class SoapEnvelope {

	/** SOAP 1.1. */
	public static final int VER11 = 110;

	public static final String ENV = "http://schemas.xmlsoap.org/soap/envelope/";

	public final int version;
	public Object bodyOut;
	public Object bodyIn;

	public SoapEnvelope(int version) {
		this.version = version;
	}
}
