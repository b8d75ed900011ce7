/*
 * Builds TLS sockets for commons-httpclient whose server check accepts a single certificate signed
 * by its own key and within its validity dates, and passes every other chain to the JDK's default
 * trust manager. getFactory builds the SSL socket factory on first use, and all four createSocket
 * overloads reuse it. Client checks and accepted issuers go straight to the default manager.
 */
package com.torvoria.client.comm;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.security.KeyStore;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;

import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;

import org.apache.commons.httpclient.params.HttpConnectionParams;
import org.apache.commons.httpclient.protocol.SecureProtocolSocketFactory;

/**
 * Fabrica de sockets SSL para os servidores de desenvolvimento e homologacao, que usam
 * certificado auto-assinado: aceita o certificado auto-assinado e, para os demais, segue a
 * validacao padrao do JDK.
 */
public class SelfSignedSSLProtocolSocketFactory implements SecureProtocolSocketFactory {

	private SSLSocketFactory factory = null;

	private SSLSocketFactory getFactory() throws IOException {
		if (factory == null) {
			try {
				TrustManagerFactory tmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
				// A null KeyStore loads the JDK's default trusted certificates, so padrao applies
				// the platform's usual validation.
				tmf.init((KeyStore) null);
				final X509TrustManager padrao = (X509TrustManager) tmf.getTrustManagers()[0];
				X509TrustManager selfSigned = new X509TrustManager() {
					public void checkClientTrusted(X509Certificate[] chain, String authType) throws CertificateException {
						padrao.checkClientTrusted(chain, authType);
					}

					public void checkServerTrusted(X509Certificate[] chain, String authType) throws CertificateException {
						// Only a one-certificate chain is tried as self-signed; a null or longer
						// chain goes straight to the default check.
						if (chain != null && chain.length == 1) {
							try {
								// auto-assinado: assinado pela propria chave e dentro da validade
								chain[0].verify(chain[0].getPublicKey());
								// Either call throws on failure, and the catch falls through to
								// padrao, so a self-signed certificate that fails here is judged
								// by the default rules.
								chain[0].checkValidity();
								return;
							} catch (Exception e) {
								// segue a validacao padrao
							}
						}
						padrao.checkServerTrusted(chain, authType);
					}

					public X509Certificate[] getAcceptedIssuers() {
						return padrao.getAcceptedIssuers();
					}
				};
				SSLContext context = SSLContext.getInstance("TLS");
				context.init(null, new TrustManager[] { selfSigned }, null);
				factory = context.getSocketFactory();
			} catch (Exception e) {
				// Any setup failure is wrapped as IOException; factory stays null, so the next
				// call tries to build it again.
				throw new IOException(e);
			}
		}
		return factory;
	}

	public Socket createSocket(String host, int port, InetAddress localAddress, int localPort) throws IOException {
		return getFactory().createSocket(host, port, localAddress, localPort);
	}

	public Socket createSocket(String host, int port, InetAddress localAddress, int localPort, HttpConnectionParams params) throws IOException {
		// A null params or a timeout of 0 takes the plain path; otherwise an unconnected socket is
		// bound, then connected with that many milliseconds as the limit.
		int timeout = (params == null) ? 0 : params.getConnectionTimeout();
		if (timeout == 0)
			return createSocket(host, port, localAddress, localPort);
		Socket socket = getFactory().createSocket();
		socket.bind(new InetSocketAddress(localAddress, localPort));
		socket.connect(new InetSocketAddress(host, port), timeout);
		return socket;
	}

	public Socket createSocket(String host, int port) throws IOException {
		return getFactory().createSocket(host, port);
	}

	public Socket createSocket(Socket socket, String host, int port, boolean autoClose) throws IOException {
		return getFactory().createSocket(socket, host, port, autoClose);
	}
}
