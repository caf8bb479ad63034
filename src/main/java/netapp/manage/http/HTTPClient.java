/*
 * Opens one plain or SSL socket to a host and port in the constructor, then sends HTTP requests
 * over it, reading one response per doRequest. For SSL, makeSSLFactory builds a socket factory
 * from an AuthInfo: key managers come from the client key store, and trust managers come from
 * either CustomX509TrustManager or a set whose checks never throw. The factory for connections
 * without CBA or verification is built once and shared through a static field guarded by lock.
 * After connecting, the constructor narrows the enabled protocols and cipher suites. Callers keep
 * instances for reuse, check isCompatible, isTimedOut and getUseCount, and call close when done.
 */
package netapp.manage.http;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.BindException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.net.UnknownHostException;
import java.nio.channels.IllegalBlockingModeException;
import java.security.GeneralSecurityException;
import java.security.InvalidAlgorithmParameterException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.security.cert.CertPath;
import java.security.cert.CertPathValidator;
import java.security.cert.CertPathValidatorException;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.cert.PKIXParameters;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;
import java.util.StringTokenizer;

import javax.net.SocketFactory;
import javax.net.ssl.KeyManager;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;

import netapp.manage.ExtendedLoggerManager;
import netapp.manage.NaCertificateException;

import sun.security.util.HostnameChecker;

public class HTTPClient {

    /**
     * Idle limit in milliseconds (30 000) applied by isTimedOut.
     */
    private static final long TIMEOUT = 30 * 1000;

    /**
     * Serializes makeSSLFactory so that only one thread at a time builds and stores the shared
     * defaultSSLFactory.
     */
    private static Object lock = new Object();

    private static SocketFactory plainFactory = SocketFactory.getDefault();

    private SocketFactory   sslFactory;

    /**
     * Shared by every instance whose AuthInfo is null or has neither CBA nor server certificate
     * verification on; built the first time it is needed.
     */
    private static SocketFactory  defaultSSLFactory = null;
    /**
     * useTLS keeps TLS protocols enabled and useSSL keeps SSLv3. Both take effect only in the
     * constructor, so enableTLS and disableTLS later change only what isCompatible compares.
     */
    private boolean useTLS = false;
    private boolean useSSL = false;

    public static int snoop = 0;

    private boolean _ssl;
    private InetAddress _host;
    private int _port;
    private Socket _sock;
    private OutputStream _out;
    private InputStream _in;
    /**
     * _useCount counts answered requests, and _lastTimeUsed is when the socket was opened or last
     * answered; both feed the caller's reuse decisions.
     */
    private int _useCount;
    private long _lastTimeUsed;

    /**
     * Connect and read timeout in milliseconds; zero or less connects without a timeout and sets
     * no read timeout.
     */
    private int _timeOut;

    private AuthInfo _authInfo;

	/**
	 * Returns the cached default factory when no custom context is needed; otherwise it creates a
	 * fresh SSLContext on each call. Key managers are supplied only when CBA is on and a key store
	 * file is set; without them, no client certificate is offered.
	 */
	private static SocketFactory makeSSLFactory(AuthInfo authInfo) throws GeneralSecurityException, IOException {

		KeyManager []km = null;
		SSLContext ctx;
		X509TrustManager []tm = null;
		SSLSocketFactory sslFactory = null;
		boolean defaultContext = true;

		ExtendedLoggerManager.logMessage("debug","HTTPClient makeSSLFactory called", CustomX509TrustManager.class.getName());
		try {
            if( (authInfo != null) &&
                ( authInfo.isCBAEnabled() || authInfo.isServerCertVerificationEnabled() ) ) {
                defaultContext = false;
            }
			// Custom contexts are never cached, because they depend on the particular AuthInfo's
			// files and host.
			if( defaultContext && defaultSSLFactory != null ) return defaultSSLFactory;
            if (authInfo != null && authInfo.isCBAEnabled()) {
                if( authInfo.getKeyStoreFile() != null) {
                   km = getKeyManagers(authInfo);
                }
            }

            if( authInfo != null && authInfo.isServerCertVerificationEnabled() ) {
                tm = getTrustManagers(authInfo);
            } else {
                tm = getDefaultTrustManagers();
            }
			// The protocol name only selects the context; the protocols actually enabled are
			// narrowed per socket in the constructor.
			ctx = SSLContext.getInstance("SSL");
			ctx.init(km, tm, new SecureRandom());
			sslFactory = ctx.getSocketFactory();
			if(defaultContext)  defaultSSLFactory = sslFactory;
		} catch( GeneralSecurityException ge) {
			throw ge;
		} catch (IOException ie) {
			throw ie;
		}
		return sslFactory;
    }

    /**
     * Used when server certificate verification is off; its check methods never throw, so any
     * server chain passes.
     */
    private static X509TrustManager []getDefaultTrustManagers() {
			ExtendedLoggerManager.logMessage("debug","HTTPClient getDefaultTrustManagers function called", CustomX509TrustManager.class.getName());		
		return new X509TrustManager[] {
			new X509TrustManager() {
				public void checkClientTrusted(X509Certificate[] cert, String authType) throws CertificateException{ }

				public void checkServerTrusted(X509Certificate[] cert, String authType) throws CertificateException{	}

				public X509Certificate[] getAcceptedIssuers() {	return  new X509Certificate[0]; }
			}
		};
    }

    private static X509TrustManager[] getTrustManagers(AuthInfo authInfo) throws GeneralSecurityException, IOException {
        X509TrustManager[] tm;

        tm = new X509TrustManager[] {
            new CustomX509TrustManager(authInfo)
        };

		ExtendedLoggerManager.logMessage("debug","HTTPClient getTrustManagers function called", CustomX509TrustManager.class.getName());
        return tm;
    }

    /**
     * Loads the key store named in authInfo using its store password, then unlocks keys with
     * getKeyPasswd, which falls back to the store password. A missing file surfaces as
     * FileNotFoundException from the stream constructor.
     */
    private static KeyManager[] getKeyManagers(AuthInfo authInfo) throws GeneralSecurityException, IOException {
        KeyManagerFactory kmf;
        KeyStore ks;
        KeyManager []km = null;
        FileInputStream fstream = null;

		ExtendedLoggerManager.logMessage("debug","HTTPClient getKeyManagers function called", CustomX509TrustManager.class.getName());
        try {
            kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
            fstream = new FileInputStream(authInfo.getKeyStoreFile());
            ks = KeyStore.getInstance(authInfo.getKeyStoreType());
            ks.load(fstream, (authInfo.getKeyStorePasswd() == null)?null:authInfo.getKeyStorePasswd().toCharArray() );
            // The stream is closed here and again in finally; closing a FileInputStream twice has
            // no further effect.
            fstream.close();
            kmf.init(ks,(authInfo.getKeyPasswd() == null)?null:authInfo.getKeyPasswd().toCharArray());
            km = kmf.getKeyManagers();
        }catch (IOException ie) {
		   throw ie;
        } catch( GeneralSecurityException ge ) {
		   	throw ge;
        } finally {
            if(fstream != null) {
                fstream.close();
            }
        }
        return km;
    }

    /**************************** Real HTTPClient constructors ****************************/

    public HTTPClient(boolean ssl, String host, int port)
	throws IOException, UnknownHostException {

	this(ssl, host, port, false);
    }

    public HTTPClient(boolean ssl, String host, int port, boolean bind)
	throws IOException, UnknownHostException {

	// Resolves the name now, so an unknown host fails with UnknownHostException before any socket
	// exists; defaults are no timeout, no AuthInfo and TLS on.
	this(ssl, InetAddress.getByName(host), port, bind, 0, null, true);
    }

    public HTTPClient(boolean ssl, InetAddress host, int port)
	throws IOException {

	this(ssl, host, port, false, 0, null, true);
    }

    public HTTPClient(boolean ssl, InetAddress host, int port, boolean bind)
	throws IOException {

	this(ssl, host, port, bind, 0, null, true);
    }

    public HTTPClient(boolean ssl, InetAddress host, int port, boolean bind, int timeOut)
	throws IOException, SocketTimeoutException,
               IllegalArgumentException, IllegalBlockingModeException {

	this(ssl, host, port, bind, timeOut, null, true);
    }

    public HTTPClient(boolean ssl, InetAddress host, int port, boolean bind, int timeOut, AuthInfo authInfo)
	throws IOException, SocketTimeoutException,
               IllegalArgumentException, IllegalBlockingModeException {

	this(ssl, host, port, bind, timeOut, authInfo, true);
    }

    public HTTPClient(boolean ssl, InetAddress host, int port, boolean bind, int timeOut, AuthInfo authInfo, boolean tlsEnabled)
	throws IOException, SocketTimeoutException,
               IllegalArgumentException, IllegalBlockingModeException {
		this(ssl, host, port, bind, timeOut, authInfo, tlsEnabled, false);
	}	   
    /**
     * ssl chooses the secure factory. bind asks for a local port below 1024 and is honoured only
     * for plain sockets. A timeOut above zero is used both for connecting and as the socket read
     * timeout.
     */
    public HTTPClient(boolean ssl, InetAddress host, int port, boolean bind, int timeOut, AuthInfo authInfo, boolean tlsEnabled, boolean sslEnabled) 
        throws IOException, SocketTimeoutException,
               IllegalArgumentException, IllegalBlockingModeException {

		ExtendedLoggerManager.logMessage("debug","HTTPClient initialized with Host: "+host, HTTPClient.class.getName());	
		useTLS = tlsEnabled;
		useSSL = sslEnabled;
		_ssl  = ssl;
		_host = host;
		_port = port;
		_timeOut = timeOut;
		_authInfo = authInfo;

		if (_ssl) {
			// Held while building the factory, because makeSSLFactory reads and writes the static
			// default factory.
			synchronized(lock) {
				try {
					ExtendedLoggerManager.logMessage("debug","HTTPClient make ssl factory", HTTPClient.class.getName());
					sslFactory = makeSSLFactory(authInfo);		
				} catch( GeneralSecurityException ge) {
					ExtendedLoggerManager.logMessage("error","GeneralSecurityException occured as "+ge.getMessage(), HTTPClient.class.getName());			
					// Security failures are rethrown as IOException with the original as cause, so
					// callers see only the declared exception types.
					throw (IOException) new IOException(ge.toString()).initCause(ge);
				} catch( IOException ie ) {
					ExtendedLoggerManager.logMessage("error","IOException occured as "+ie.getMessage(), HTTPClient.class.getName());				
					throw ie;
				}
			}
			if(_timeOut > 0) {
				_sock = sslFactory.createSocket();
				InetSocketAddress sockaddr = new InetSocketAddress(_host, _port);
				_sock.connect(sockaddr, _timeOut);
				_sock.setSoTimeout(_timeOut);
			}
			else {
				_sock = sslFactory.createSocket(_host, _port);
			}
		} else {
			if (bind) {
				// Tries local ports from 1023 downward. A BindException moves to the next port,
				// while any other IOException ends the constructor at once. Example: if 1023 and
				// 1022 are taken, the socket binds at 1021; reaching 0 means ports 1023 down to 1
				// all failed.
				int p = 1023;

				while (null == _sock) {
					if (0 == p) throw new IOException("Failed to bind to a reserved port");

					try {
						if (_timeOut > 0) {
							_sock = plainFactory.createSocket();
							InetSocketAddress sockaddr = new InetSocketAddress(_host, _port);
							InetSocketAddress bindaddr = new InetSocketAddress((InetAddress) null, p);
							_sock.bind(bindaddr);
							_sock.connect(sockaddr, _timeOut);
							_sock.setSoTimeout(_timeOut);
						}
						else {
							_sock = plainFactory.createSocket(_host, _port, null, p);
						}
					} catch (BindException e) {
						// Leaving _sock null keeps the loop going on the next lower port.
						_sock = null;
					}
					p--;
				}
			} else {
				if(_timeOut > 0) {
					_sock = plainFactory.createSocket();
					InetSocketAddress sockaddr = new InetSocketAddress(_host, _port);
					_sock.connect(sockaddr, _timeOut);
					_sock.setSoTimeout(_timeOut);
				}
				else {
					_sock = plainFactory.createSocket(_host, _port);
				}
			}
		}
		// Only SSL sockets get here; the lists are narrowed before the handshake, which starts on
		// the first read or write.
		if ( _sock instanceof SSLSocket ) {
			SSLSocket sslSocket = (SSLSocket) _sock;
			String []enabledProtocols = sslSocket.getEnabledProtocols();
			List<String> listProtocols = new ArrayList<String>(Arrays.asList(enabledProtocols));
            // SSLv3 is removed unless explicitly enabled.
            if( !useSSL ) {
            	listProtocols.remove("SSLv3");
            }
            // With TLS off, every protocol whose name contains TLS (TLSv1, TLSv1.2 and so on) is
            // dropped, leaving SSLv3 only if useSSL kept it.
            if(!useTLS) {
                /* Remove all TLS from protocol list */
            	Iterator<String> iter = listProtocols.iterator();
                while(iter.hasNext()) {
                    String protocol = iter.next();
					if(protocol.indexOf("TLS") != -1) {
						iter.remove();
		            }
                }
            } 
            // SSLv2Hello is always dropped, so the first handshake message is never sent in the
            // SSLv2-compatible format.
            listProtocols.remove("SSLv2Hello");
			sslSocket.setEnabledProtocols(listProtocols.toArray(new String[0]));
			List<String> ciphersuites = new ArrayList <String>();
			// Remove MD5 cipher suites.
			String []suites = sslSocket.getEnabledCipherSuites();
			// Keeps every suite whose name lacks MD5, in its original order.
			for(int i=0; i < suites.length; i++) {
				if(suites[i].indexOf("MD5") ==  -1) {
				   ciphersuites.add(suites[i]);
				}
			}

			sslSocket.setEnabledCipherSuites(ciphersuites.toArray(new String[0]));
		}

		// The streams are taken once here and reused by every doRequest until close.
		_out = _sock.getOutputStream();
		_in = _sock.getInputStream();
		_useCount = 0;
		_lastTimeUsed = System.currentTimeMillis();
    }

    /**
     * Closes the output stream, input stream and socket in turn; each failure is printed and
     * swallowed so that the later closes still run.
     */
    public void close() {
		ExtendedLoggerManager.logMessage("debug","HTTPCLient close function called", HTTPClient.class.getName());
		try {
			_out.close();
		} catch( IOException ie) {
			ie.printStackTrace();
		}
		try {
			_in.close();
		} catch( IOException ie) {
			ie.printStackTrace();
		}
		try {
			_sock.close();
		} catch( IOException ie) {
			ie.printStackTrace();
		}
    }

    /**
     * Matches against _host.getHostName(), which may do a reverse lookup when the client was built
     * from an address. The TLS setting is not compared here.
     */
    public boolean isCompatible(boolean ssl, String host, int port, AuthInfo authInfo) {
		ExtendedLoggerManager.logMessage("debug","HTTPCLient isCompatible function called with host"+host, HTTPClient.class.getName());	
		if (ssl != _ssl || !host.equals(_host.getHostName()) || port != _port
			|| !AuthInfo.compare(_authInfo, authInfo)) return false;
		return true;
    }

    /**
     * Address-based match that also requires the same TLS setting; useSSL is not part of the
     * match.
     */
    public boolean isCompatible(boolean ssl, InetAddress host, int port, AuthInfo authInfo, boolean tlsEnabled) {

		if (ssl != _ssl || !host.equals(_host) || port != _port
			|| !AuthInfo.compare(_authInfo, authInfo)) return false;

		if(useTLS != tlsEnabled) return false;

		return true;
    }

    public boolean isTimedOut() {
		// Example: a last use at 1000 ms counts as timed out once the clock passes 31000 ms.
		if (System.currentTimeMillis() > _lastTimeUsed+TIMEOUT) return true;
		return false;
    }

    public int getUseCount() {
		return _useCount;
    }

    public void enableTLS() {
		useTLS = true;
    }

    public void disableTLS() {
		useTLS = false;
    }

	public boolean isTLSEnabled() {
		return useTLS;
	}

    /* Sends the request on this connection and reads the response.
	 */
    public HTTPResponse doRequest(HTTPRequest req)
	throws IOException, HTTPException {

		ExtendedLoggerManager.logMessage("debug","HTTPClient doRequest function called", HTTPClient.class.getName());	
		// The port is omitted only for 80; for example, port 443 gives "name:443".
		req.setHeader("Host", _host.getHostName()+(80 == _port ? "" : ":"+_port));

		req.write(_out);

		// Reads exactly one response from the shared stream, so calls on one instance must not
		// overlap.
		HTTPResponse resp = HTTPResponse.read(_in);
		_useCount++;
		_lastTimeUsed = System.currentTimeMillis();
		return resp;
    }


	/**
	 * Wraps the platform X509 trust manager, built from the AuthInfo trust store or from the
	 * default store when none is set. checkServerTrusted adds date checks, a PKIX path check for
	 * chains whose first certificate is not self-issued, and an optional host name match.
	 */
	static class CustomX509TrustManager implements X509TrustManager {
		private X509TrustManager tm = null;
		private String hostNameOrIP;
		private boolean isHostnameVerificationEnabled;
		/**
		 * Trust anchors for the PKIX check: set from the configured trust store, or loaded on
		 * first use in checkServerTrusted and kept.
		 */
		private KeyStore truststore = null;

		public CustomX509TrustManager( AuthInfo  authInfo) throws GeneralSecurityException, IOException {
			TrustManagerFactory tmf;
			KeyStore ts;
			FileInputStream fstream =null;
			ExtendedLoggerManager.logMessage("debug","CustomX509TrustManager initialized", CustomX509TrustManager.class.getName());
			hostNameOrIP=authInfo.getHost();
			isHostnameVerificationEnabled = authInfo.isHostnameVerificationEnabled();
			try {
				tmf = TrustManagerFactory.getInstance(
						TrustManagerFactory.getDefaultAlgorithm());
				if( authInfo.getTrustStoreFile() != null) {
					fstream =new FileInputStream(authInfo.getTrustStoreFile());
					ts = KeyStore.getInstance(authInfo.getTrustStoreType());
					// Loaded without a password, so the store's integrity check is skipped while
					// its certificates are still read.
					ts.load(fstream, null);
					fstream.close();
					tmf.init(ts);
					truststore = ts;
				} else {
					tmf.init((KeyStore) null);
				}
				// The first X509TrustManager returned by the factory becomes the delegate for all
				// three interface methods.
				TrustManager tms [] = tmf.getTrustManagers();
				for (int i = 0; i < tms.length; i++) {
					if (tms[i] instanceof X509TrustManager) {
						tm = (X509TrustManager) tms[i];
						break;
					}
				}
			} catch( GeneralSecurityException ge ) {
				throw ge;
			} catch (IOException ie) {
				throw ie;
			} finally {
				if (fstream != null) fstream.close();
			}
		}

		public void checkClientTrusted(X509Certificate[]chain, String authType) throws CertificateException {
            tm.checkClientTrusted(chain, authType);
		}

		public void checkServerTrusted(X509Certificate[]chain, String authType) throws CertificateException {

	    		// chain[0] is the server's own certificate; its dates and names are what the
	    		// checks below examine.
	    		X509Certificate cert = chain[0];
	    		FileInputStream in = null;
				ExtendedLoggerManager.logMessage("debug","CustomX509TrustManager checkServerTrusted called", CustomX509TrustManager.class.getName());
		    	try {
		    		try {

			        	tm.checkServerTrusted(chain, authType);
			        	cert.checkValidity();

					// A chain whose first certificate has equal subject and issuer skips the extra
					// PKIX validation and relies on tm alone.
					if (!cert.getSubjectDN().equals(cert.getIssuerDN())) {
						/* This is not self cert, so need to be checked for validity*/
					    	KeyStore ks = truststore;
			        	if (ks == null) {
							// Anchors come from javax.net.ssl.trustStore if it is set, otherwise
							// from jssecacerts under java.home, falling back to cacerts when that
							// file is absent. A missing file ends as NaCertificateException.
							String filename = System.getProperty("javax.net.ssl.trustStore");
							if (filename != null) {
				            	in = new FileInputStream(filename);
	                		} else {
								filename = System.getProperty("java.home") + "/lib/security/jssecacerts".replace('/', File.separatorChar);
								File f = new File(filename);
								if (!f.exists()) {
									filename = System.getProperty("java.home") + "/lib/security/cacerts".replace('/', File.separatorChar);
									f = new File(filename);
								}
								in = new FileInputStream(f);
							}
							// Read with the platform default key store type and no password.
							ks = KeyStore.getInstance(KeyStore.getDefaultType());
							try {
								ks.load(in, null);
							} finally {
								in.close();
							}
							truststore = ks;
						}
						PKIXParameters params = new PKIXParameters(ks);
			        	// Revocation is not checked, so validation makes no CRL or OCSP lookups.
			        	params.setRevocationEnabled(false);
			        	CertPath cp = CertificateFactory.getInstance("X.509").generateCertPath(Arrays.asList(chain));
			        	CertPathValidator.getInstance(CertPathValidator.getDefaultType()).validate(cp, params);
				}
					// Uses TLS host name rules against the host stored in AuthInfo; a mismatch
					// throws CertificateException, which is handled below.
					if(isHostnameVerificationEnabled)
					{
						HostnameChecker.getInstance(HostnameChecker.TYPE_TLS)
						.match(hostNameOrIP, cert);
					}
            	}  catch( FileNotFoundException fe) {
		        	// Every lookup or validation failure is reported as NaCertificateException
		        	// carrying the whole chain.
		        	throw new NaCertificateException(chain, fe.getMessage());
		        } catch( KeyStoreException kse) {
		        	throw new NaCertificateException(chain, kse.getMessage());
           		} catch( NoSuchAlgorithmException nse) {
					throw new NaCertificateException(chain, nse.getMessage());
		        } catch( IOException ie) {
				throw new NaCertificateException(chain, ie.getMessage());
		        } catch( InvalidAlgorithmParameterException iae) {
			       	throw new NaCertificateException(chain, iae.getMessage());
		        } catch( CertPathValidatorException cpve) {
				throw new NaCertificateException(chain, cpve.getMessage());
				}  catch( CertificateException ce) {
					String msg = ce.getMessage();
					// With no subject alternative names, the host is compared, ignoring case, with
					// the CN taken from the subject DN. Example: the subject "CN=filer1,O=x"
					// yields the name filer1, which matches the host FILER1.
					if (msg != null && msg.equals("No subject alternative names present")) {
						String subjectName = (cert.getSubjectX500Principal()).getName();
						String name = "";
						StringTokenizer st = new StringTokenizer(subjectName);
							while (st.hasMoreTokens()) {
								String token = st.nextToken();
								int index = token.indexOf("CN=");
								if(index >= 0) {
									int end = token.indexOf(',', index+3);
									if( end == -1) end = token.length();
									name = token.substring(index+3, end);
								break;
								}
							}
							if(hostNameOrIP.equalsIgnoreCase(name))
							{
								ExtendedLoggerManager.logMessage("info","CustomX509TrustManager checkServerTrusted Hostname matched with Server Certificate Name", CustomX509TrustManager.class.getName());
								// A matching CN accepts the chain; every earlier check has already
								// passed, because the host name check runs last.
								return;
							}
							String s="Server certificate name (CN="+name+"), hostname ("+hostNameOrIP+") mismatch.";
			               	throw new NaCertificateException(chain,s);
					}
					// Any other certificate failure, such as expired dates or a mismatched
					// alternative name, is rethrown with its message.
					throw new NaCertificateException(chain, msg);
				}
	    		} finally {
		    		try {
					if(in != null) in.close();
	    		} catch(IOException ie) {
					throw new NaCertificateException(chain, ie.getMessage());
	    		}
		}
	}

		/**
		 * Delegates to the wrapped manager, so the accepted issuers are those of the configured or
		 * default trust store.
		 */
		public X509Certificate[] getAcceptedIssuers() {
		return tm.getAcceptedIssuers();
		}
	}
}
