/*
 * Runs the engines and a raw Port over TLS, using a self-signed EC key that keytool creates in a
 * temporary PKCS12 store before any test. The store is used for both keys and trust, so each side
 * accepts the other's certificate. The factory is registered under "tls", and the same per-address
 * SSL map is given to a as host settings and to b as gateway settings. The first test reuses Echo
 * and the reverse stream. The second connects a Communicator to a JSSE server socket and checks
 * bytes in both directions.
 */
package appnet.hstp;

import appnet.communicator.Communicator;
import appnet.port.Port;
import appnet.port.PortHandler;
import appnet.port.PortHandlerFactory;

import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.ByteBuffer;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.util.Map;
import java.util.Random;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLEngine;
import javax.net.ssl.TrustManagerFactory;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;

class TlsTest {

    static ServiceEngine a;
    static ServiceEngine b;
    static Path keystore;

    /**
     * Key and trust from the one PKCS12 store that the SSL config names.
     */
    static class KeyStoreContextFactory implements SSLContextFactory {
        @Override
        public SSLContext createSSLContext(Map<String, String> config, boolean isClient) throws IOException {
            // The config must hold "password" and "keystore". If either key is missing, a
            // NullPointerException is thrown here or on the next line.
            char[] password = config.get("password").toCharArray();
            try (InputStream in = new FileInputStream(config.get("keystore"))) {
                KeyStore store = KeyStore.getInstance("PKCS12");
                store.load(in, password);
                KeyManagerFactory keys = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
                keys.init(store, password);
                TrustManagerFactory trust = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
                // Trust is built from the same store as the keys, so the one self-signed
                // certificate is both presented and accepted.
                trust.init(store);
                SSLContext context = SSLContext.getInstance("TLS");
                // A null random source lets the context use its default.
                context.init(keys.getKeyManagers(), trust.getTrustManagers(), null);
                return context;
            } catch (GeneralSecurityException e) {
                // Security failures are wrapped, because the interface declares only IOException.
                throw new IOException(e);
            }
        }

        @Override
        public SSLEngine createSSLEngine(SSLContext context, boolean isClient) {
            // No peer host or port is given. The engine's role comes only from isClient.
            SSLEngine engine = context.createSSLEngine();
            engine.setUseClientMode(isClient);
            return engine;
        }
    }

    @BeforeAll
    static void start() throws Exception {
        // The keystore goes into a new temporary directory, so runs do not share files.
        keystore = Files.createTempDirectory("hstp-tls").resolve("engine.p12");
        // The keytool used is the one from the running JDK. It makes an EC key on secp256r1 for
        // CN=localhost, valid for 2 days.
        Process keytool = new ProcessBuilder(Paths.get(System.getProperty("java.home"), "bin", "keytool").toString(),
                "-genkeypair", "-alias", "engine", "-keyalg", "EC", "-groupname", "secp256r1", "-dname", "CN=localhost",
                "-validity", "2", "-storetype", "PKCS12", "-keystore", keystore.toString(), "-storepass", "secret")
                .inheritIO().start();
        // The store must exist before any engine loads it, so a non-zero exit stops the setup.
        assertEquals(0, keytool.waitFor());
        // Registered before the engines are created, because their SSL settings refer to it by the
        // name "tls".
        ServiceEngineFactory.registerSSLContextFactory("tls", new KeyStoreContextFactory());
        String address = "127.0.0.1:" + RemoteServiceTest.freePort();
        // The map is keyed by the address, with the factory name, the store path and its password
        // as the value.
        String ssl = "{\"" + address + "\": {\"name\": \"tls\", \"keystore\": \"" + keystore + "\", \"password\": \"secret\"}}";
        a = ServiceEngineFactory.createServiceEngine(RemoteServiceTest.config("{\"hosts\": [\"" + address + "\"], \"hostSSLConfigs\": " + ssl + "}"), null, "tls-a");
        a.registerService("echo", null, RemoteServiceTest.Echo.class);
        a.registerService("stream", null, LocalStreamTest.Reverse.class);
        b = ServiceEngineFactory.createServiceEngine(RemoteServiceTest.config("{\"gateways\": [\"" + address + "\"], \"gatewaySSLConfigs\": " + ssl + "}"), null, "tls-b");
        // Waits for the last service registered on a, which implies the TLS link is up.
        RemoteServiceTest.await(() -> b.getRemoteServiceMap().toString().contains("stream@" + a.getEngineId()));
    }

    @AfterAll
    static void stop() {
        b.stop();
        a.stop();
    }

    @Test
    void callsAndStreamsOverTls() throws Exception {
        String body = "x".repeat(5000);
        Service service = b.request(USL.create("hstp://echo@" + a.getEngineId() + "/hi?name=ann"),
                new ServiceHeaders().addHeader("h", "v"), body.getBytes(), null, null);
        assertEquals("ann:v:5000", new String(service.getResponseMessage()));

        // 300000 seeded bytes test the stream over TLS.
        byte[] data = new byte[300_000];
        new Random(3).nextBytes(data);
        assertArrayEquals(RemoteStreamTest.reversed(data), RemoteStreamTest.reverse(b, a.getEngineId(), data));
    }

    @Test
    void aPortReadsRecordsLargerThanItsBufferAndSendsBuffersOverTls() throws Exception {
        KeyStoreContextFactory factory = new KeyStoreContextFactory();
        SSLContext context = factory.createSSLContext(Map.of("keystore", keystore.toString(), "password", "secret"), false);
        ByteArrayOutputStream received = new ByteArrayOutputStream();
        Communicator communicator = new Communicator();
        communicator.start();
        // A TLS server socket from the same context, bound to loopback on a system-chosen port
        // with a backlog of 1.
        try (ServerSocket server = context.getServerSocketFactory().createServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
            Port port = communicator.connect("127.0.0.1", server.getLocalPort(), new PortHandlerFactory() {
                @Override
                public SSLEngine createSSLEngine(boolean isClient) {
                    // Returns an engine from the shared context in whatever mode the communicator
                    // asks for.
                    return factory.createSSLEngine(context, isClient);
                }

                @Override
                public PortHandler createLTXPortHandler(Port port) {
                    return new PortHandler() {
                        @Override
                        public void onData(ByteBuffer buffer, int length) {
                            // Copies exactly length bytes from the buffer's current position into
                            // received.
                            byte[] bytes = new byte[length];
                            buffer.get(bytes);
                            received.write(bytes, 0, length);
                        }

                        @Override
                        public void onEvent(int code, String message) {
                        }
                    };
                }
            });
            // Accepting here completes the connection that connect started.
            Socket peer = server.accept();
            byte[] record = new byte[10_000];
            new Random(4).nextBytes(record);
            // 10000 bytes sent in one write, as the test name says.
            peer.getOutputStream().write(record);
            // The data may arrive in several onData calls, so the test waits until the total
            // matches.
            RemoteServiceTest.await(() -> received.size() == record.length);
            assertArrayEquals(record, received.toByteArray());

            // send must report all 5 bytes as taken.
            assertEquals(5, port.send(ByteBuffer.wrap("hello".getBytes())));
            // The timeout makes readNBytes fail after 10 s instead of blocking forever.
            peer.setSoTimeout(10_000);
            assertArrayEquals("hello".getBytes(), peer.getInputStream().readNBytes(5));
        } finally {
            // The server socket closes through try-with-resources, and the communicator is stopped
            // here.
            communicator.stop();
        }
    }
}
