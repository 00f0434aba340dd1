// Loopback stand-in for the purchase library's servers, for emulator runs and tests (not shipped).
// Run from the project root: java stubs/StubServer.java PORT   (0 = any free port)
// Point the emulator JVM at it: -Dhttp.proxyHost=127.0.0.1 -Dhttp.proxyPort=PORT
// Requests arrive as proxy requests (absolute URIs) and are dispatched by host:
//   validation.example  licence check: always refuses (200, body "no")
//   update.example      content update: the newer content file stubs/priterio-info-update.dat
//   smscheck.example    SMS check: echoes the check entries it received in the request headers
//   billing.example     HTTP billing: accepted but unpaid (200, body "unpaid"); unlocks nothing
// Anything else: 404. Each request is logged to stdout after the first line "listening PORT".

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

public class StubServer {

    public static void main(String[] args) throws Exception {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 0;
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/", StubServer::handle);
        server.start();
        System.out.println("listening " + server.getAddress().getPort());
        System.out.flush();
    }

    static void handle(HttpExchange ex) {
        try {
            String host = ex.getRequestURI().getHost();
            if (host == null)
                host = String.valueOf(ex.getRequestHeaders().getFirst("Host")).replaceFirst(":.*", "");
            InputStream in = ex.getRequestBody();
            String body = new String(in.readAllBytes(), StandardCharsets.ISO_8859_1);
            System.out.println(ex.getRequestMethod() + " " + ex.getRequestURI() + (body.isEmpty() ? "" : " body=" + body));
            System.out.flush();
            if (host.equals("validation.example")) {
                reply(ex, 200, "no".getBytes(StandardCharsets.US_ASCII));
            } else if (host.equals("update.example")) {
                File f = new File("stubs/priterio-info-update.dat");
                if (!f.exists())
                    f = new File("priterio-info-update.dat");
                reply(ex, 200, Files.readAllBytes(f.toPath()));
            } else if (host.equals("smscheck.example")) {
                StringBuilder sb = new StringBuilder("received countrycount:");
                String count = ex.getRequestHeaders().getFirst("countrycount");
                sb.append(count);
                int n = count == null ? 0 : Integer.parseInt(count.trim());
                for (int i = 1; i <= n; i++)
                    sb.append('\n').append("check").append(i).append(' ').append(ex.getRequestHeaders().getFirst("check" + i));
                reply(ex, 200, sb.toString().getBytes(StandardCharsets.US_ASCII));
            } else if (host.equals("billing.example")) {
                reply(ex, 200, "unpaid".getBytes(StandardCharsets.US_ASCII));
            } else {
                reply(ex, 404, "unknown host".getBytes(StandardCharsets.US_ASCII));
            }
        } catch (Exception e) {
            e.printStackTrace();
            ex.close();
        }
    }

    // Always with Content-Length (the SMS check reads the body only when it is known).
    static void reply(HttpExchange ex, int code, byte[] data) throws Exception {
        ex.sendResponseHeaders(code, data.length);
        OutputStream out = ex.getResponseBody();
        out.write(data);
        out.close();
    }
}
