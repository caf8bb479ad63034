/*
 * Holds the settings an SSL connection is built from: a client key store used when
 * certificate-based authentication (CBA) is on, an optional trust store, the target host, and
 * flags for checking the server certificate and host name. HTTPClient reads these values when it
 * builds its socket factory, and calls compare to decide whether an open connection can be reused.
 * The flags are linked. Enabling server certificate verification also enables host name
 * verification. Disabling either that or CBA clears both verification flags, so the order of
 * setter calls matters.
 */
package netapp.manage.http;

import java.util.Objects;

import netapp.manage.ExtendedLoggerManager;

public class AuthInfo {

	private String keyStoreFile =  null;
	private String keyStorePasswd = null;
	private String keyPasswd = null;
	/**
	 * Format passed to KeyStore.getInstance when the client key store is loaded; it can be changed
	 * through setKeyStoreType.
	 */
	private String keyStoreType = "JKS";

	private String trustStoreFile =  null;
	/**
	 * No setter in this class changes this field, so the trust store is always read as JKS.
	 */
	private String trustStoreType = "JKS";

	private boolean isCBAEnabled = false;
	private String hostName;
	private boolean isServerCertVerificationEnabled;
	private boolean isHostnameVerificationEnabled;

	/**
	 * Starts with no key or trust store and every flag off; only the host comes from the caller.
	 */
	public AuthInfo(String host) {
		keyStoreFile =  null;
		keyStorePasswd = null;
		keyPasswd = null;
		keyStoreType = "JKS";

		trustStoreFile =  null;
		trustStoreType = "JKS";
		isCBAEnabled = false;
		this.hostName = host;
		isServerCertVerificationEnabled=false;
		isHostnameVerificationEnabled = false;
	}

	/**
	 * keyPasswd may be null, in which case getKeyPasswd falls back to keyStorePasswd when the keys
	 * are unlocked.
	 */
	public void setKeyStore(String keyStoreFile, String keyStorePasswd, String keyPasswd) {
		ExtendedLoggerManager.logMessage("debug","AuthInfo setKeystore called with Keystore file"+keyStoreFile, AuthInfo.class.getName());
		this.keyStoreFile =  keyStoreFile;
		this.keyStorePasswd = keyStorePasswd;
		this.keyPasswd = keyPasswd;
	}

	public void setKeyStoreType(String keyStoreType) {
		this.keyStoreType = keyStoreType;
	}

	public void setTrustStore(String trustStoreFile) {
		this.trustStoreFile = trustStoreFile;
	}

	public String getKeyStoreFile() {
		return keyStoreFile;
	}

	public String getKeyStorePasswd() {
		return keyStorePasswd;
	}

	public String getKeyPasswd() {
		return (keyPasswd == null)?keyStorePasswd:keyPasswd;
	}

	public String getKeyStoreType() {
		return keyStoreType;
	}

	public String getTrustStoreFile() {
		return trustStoreFile;
	}

	public String getTrustStoreType() {
		return trustStoreType;
	}

	public void setHost(String hostName) {
		this.hostName = hostName;
	}

	public String getHost() {
		return hostName;
	}

	public void enableCBA() {
		isCBAEnabled = true;
	}

	/**
	 * Also clears both verification flags, so a later enableCBA leaves them off until
	 * enableServerCertVerification is called again.
	 */
	public void disableCBA() {
		ExtendedLoggerManager.logMessage("debug","AuthInfo disableCBA function called ", AuthInfo.class.getName());
		isCBAEnabled = false;
		isServerCertVerificationEnabled=false;
		isHostnameVerificationEnabled=false;
	}

	public boolean isCBAEnabled() {
		return isCBAEnabled;
	}

	/**
	 * Host name checking is switched on together with certificate checking; call
	 * disableHostnameVerification afterwards to check only the certificate chain.
	 */
	public void enableServerCertVerification() {
		ExtendedLoggerManager.logMessage("debug","AuthInfo enableServerCertVerification function called ", AuthInfo.class.getName());
		isServerCertVerificationEnabled = true;
		isHostnameVerificationEnabled = true;
	}

	public void disableServerCertVerification() {
		ExtendedLoggerManager.logMessage("debug","AuthInfo disableServerCertVerification function called ", AuthInfo.class.getName());
		isServerCertVerificationEnabled = false;
		isHostnameVerificationEnabled = false;
	}

	public boolean isServerCertVerificationEnabled()
	{
		return isServerCertVerificationEnabled;
	}

	public void enableHostnameVerification() {
		isHostnameVerificationEnabled = true;
	}

	public void disableHostnameVerification() {
		isHostnameVerificationEnabled = false;
	}
	
	public boolean isHostnameVerificationEnabled()
	{
		return isHostnameVerificationEnabled;
	}

	/**
	 * Null-safe match used for connection reuse: two nulls match and one null does not. Otherwise
	 * the CBA and certificate verification flags and all key and trust store settings must agree.
	 * The host and the host name verification flag are not compared.
	 */
	public static boolean compare(AuthInfo a1, AuthInfo a2 ) {
		ExtendedLoggerManager.logMessage("debug","AuthInfo compare function called ", AuthInfo.class.getName());
		if( a1 == null && a2 == null ) return true;

		if( a1 == null && a2 != null ) return false;

		if( a1 != null && a2 == null ) return false;

		// Uses getKeyPasswd rather than the raw field, so a null key password matches one
		// explicitly set equal to the key store password.
		if( a1.isServerCertVerificationEnabled() != a2.isServerCertVerificationEnabled()
				|| a1.isCBAEnabled() != a2.isCBAEnabled()
				|| !Objects.equals(a1.getKeyStoreFile(), a2.getKeyStoreFile())
				|| !Objects.equals(a1.getKeyStorePasswd(), a2.getKeyStorePasswd())
				|| !Objects.equals(a1.getKeyPasswd(), a2.getKeyPasswd())
				|| !Objects.equals(a1.getKeyStoreType(), a2.getKeyStoreType())
				|| !Objects.equals(a1.getTrustStoreFile(), a2.getTrustStoreFile())
				|| !Objects.equals(a1.getTrustStoreType(), a2.getTrustStoreType())) {

			return false;
		}

		return true;
	}

}
