/*
 * Stand-in for the purchase-verification server: HTTPS on loopback with a self-signed certificate
 * made at start. It reads what the app's VerificationStreamWriter sent (device id, item type,
 * purchase JSON, signature) and answers the order id with "ok" only when the signature is the
 * store stand-in's own, i.e. the store really issued that order; otherwise "fail".
 * VerificationRequest connects to the port after the configured one, so url() names the port
 * before the one listened on.
 */
package com.beldetix.hero.host;

import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import org.bouncycastle.asn1.ASN1EncodableVector;
import org.bouncycastle.asn1.ASN1Integer;
import org.bouncycastle.asn1.DERBitString;
import org.bouncycastle.asn1.DERSequence;
import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.asn1.x509.AlgorithmIdentifier;
import org.bouncycastle.asn1.x509.SubjectPublicKeyInfo;
import org.bouncycastle.asn1.x509.TBSCertificate;
import org.bouncycastle.asn1.x509.Time;
import org.bouncycastle.asn1.x509.V3TBSCertificateGenerator;
import org.bouncycastle.asn1.x9.X9ObjectIdentifiers;
import org.json.JSONObject;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.KeyStore;
import java.security.Signature;
import java.security.cert.Certificate;
import java.security.cert.CertificateFactory;
import java.util.Base64;
import java.util.Date;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public final class VerificationServer {
	private final PlayStore store;
	private final HttpsServer server;

	public VerificationServer(PlayStore store) throws Exception {
		this.store = store;
		KeyPair keys = KeyPairGenerator.getInstance("EC").generateKeyPair();
		KeyStore keyStore = KeyStore.getInstance("PKCS12");
		keyStore.load(null, null);
		char[] password = "verification".toCharArray();
		keyStore.setKeyEntry("server", keys.getPrivate(), password, new Certificate[] {selfSigned(keys)});
		KeyManagerFactory keyManagers = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
		keyManagers.init(keyStore, password);
		SSLContext tls = SSLContext.getInstance("TLS");
		tls.init(keyManagers.getKeyManagers(), null, null);
		server = HttpsServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
		server.setHttpsConfigurator(new HttpsConfigurator(tls));
		server.createContext("/", exchange -> {
			byte[] answer = answer(new DataInputStream(exchange.getRequestBody()));
			exchange.sendResponseHeaders(200, answer.length);
			try (OutputStream out = exchange.getResponseBody()) {
				out.write(answer);
			}
		});
		server.start();
	}

	/** The URL to give the app: the port before the one listened on. */
	public String url() {
		return "https://" + InetAddress.getLoopbackAddress().getHostName() + ":" + (server.getAddress().getPort() - 1) + "/verify";
	}

	public void stop() {
		server.stop(0);
	}

	private byte[] answer(DataInputStream in) throws java.io.IOException {
		String orderId = "", verdict = "fail";
		try {
			in.readUTF(); // device id
			in.readUTF(); // item type
			String json = in.readUTF();
			String signature = in.readUTF();
			orderId = new JSONObject(json).optString("orderId");
			Signature check = Signature.getInstance("SHA256withECDSA");
			check.initVerify(store.publicKey);
			check.update(json.getBytes("UTF-8"));
			if (check.verify(Base64.getDecoder().decode(signature))) {
				verdict = "ok";
			}
		} catch (Exception e) {
			// unreadable request or signature: refused
		}
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		DataOutputStream out = new DataOutputStream(bytes);
		out.writeUTF(orderId);
		out.writeUTF(verdict);
		return bytes.toByteArray();
	}

	private static Certificate selfSigned(KeyPair keys) throws Exception {
		X500Name name = new X500Name("CN=localhost");
		AlgorithmIdentifier algorithm = new AlgorithmIdentifier(X9ObjectIdentifiers.ecdsa_with_SHA256);
		V3TBSCertificateGenerator tbs = new V3TBSCertificateGenerator();
		tbs.setSerialNumber(new ASN1Integer(System.currentTimeMillis()));
		tbs.setIssuer(name);
		tbs.setSubject(name);
		tbs.setStartDate(new Time(new Date(System.currentTimeMillis() - 86400000L)));
		tbs.setEndDate(new Time(new Date(System.currentTimeMillis() + 86400000L)));
		tbs.setSubjectPublicKeyInfo(SubjectPublicKeyInfo.getInstance(keys.getPublic().getEncoded()));
		tbs.setSignature(algorithm);
		TBSCertificate body = tbs.generateTBSCertificate();
		Signature signer = Signature.getInstance("SHA256withECDSA");
		signer.initSign(keys.getPrivate());
		signer.update(body.getEncoded());
		ASN1EncodableVector cert = new ASN1EncodableVector();
		cert.add(body);
		cert.add(algorithm);
		cert.add(new DERBitString(signer.sign()));
		return CertificateFactory.getInstance("X.509").generateCertificate(new ByteArrayInputStream(new DERSequence(cert).getEncoded()));
	}
}
