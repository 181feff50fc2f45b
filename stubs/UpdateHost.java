/*
 * Stand-in for the update host voiceroom.updates.example, which can't be had here: serves the
 * files of one folder (version.json, the APK) over HTTPS on 127.0.0.1 port 443, with the
 * self-signed certificate for that name that the build makes in target/updatehost.p12.
 * Run: java stubs/UpdateHost.java FOLDER
 */
package stubs;

import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.FileInputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyStore;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public final class UpdateHost {
    public static HttpsServer start(Path dir) throws Exception {
        char[] pass = "changeit".toCharArray();
        KeyStore ks = KeyStore.getInstance("PKCS12");
        try (FileInputStream in = new FileInputStream("target/updatehost.p12")) { ks.load(in, pass); }
        KeyManagerFactory kmf = KeyManagerFactory.getInstance("SunX509");
        kmf.init(ks, pass);
        SSLContext ssl = SSLContext.getInstance("TLS");
        ssl.init(kmf.getKeyManagers(), null, null);
        HttpsServer server = HttpsServer.create(new InetSocketAddress("127.0.0.1", 443), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(ssl));
        server.createContext("/", ex -> {
            Path f = dir.resolve(ex.getRequestURI().getPath().substring(1)).normalize();
            boolean found = f.startsWith(dir) && Files.isRegularFile(f);
            System.out.println("update host: " + ex.getRequestURI() + (found ? " 200" : " 404"));
            if (!found) {
                ex.sendResponseHeaders(404, -1);
            } else {
                ex.sendResponseHeaders(200, Files.size(f));
                try (OutputStream out = ex.getResponseBody()) { Files.copy(f, out); }
            }
            ex.close();
        });
        server.start();
        return server;
    }

    public static void main(String[] args) throws Exception {
        start(Path.of(args[0]).toAbsolutePath().normalize());
        System.out.println("Serving " + args[0] + " at https://voiceroom.updates.example/");
    }
}
