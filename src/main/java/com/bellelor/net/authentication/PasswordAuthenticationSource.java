package com.bellelor.net.authentication;

import java.net.PasswordAuthentication;
import java.net.URL;

/**
 * This interface is used to acquire username and password credentials for Authorisation or proxy servers.
 * The pre-defined methods are: getPasswordAuthentication getProtocolProxyAuthentication
 *
 */
public interface PasswordAuthenticationSource {

	/**
	 * Get the authentication realm
	 * @param host Hosts URL
	 */
	public String getRealm(URL host);

	/**
	 * Get a PasswordAuthentication to the given host
	 * @param host Hosts URL
	 */
	public PasswordAuthentication getPasswordAuthentication(URL host);

	/**
	 * Get a proxy authentication PasswordAuthentication for the given protocol
	 * @param protocol Protocol
	 */
	public PasswordAuthentication getProtocolProxyAuthentication(String protocol);
	
}
// PasswordAuthenticationSource
