// Stand-in for the account web server (the Protocol.*Url pages that Account calls): HTTPS on
// 127.0.0.1:443 with the JDK's HttpsServer, users kept in memory. Each reply is one status byte,
// then either the data Account splits on ';' or, after '*', the error "x:CODE:text".
package it.calvania.stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import it.calvania.net.socket.Protocol;

import java.io.FileInputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URI;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.security.SecureRandom;
import java.util.HashMap;
import java.util.Map;
import java.util.function.Function;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public class AccountServer
{
    static class User
    {
        String password; // sha256 hex, as Account sends it
        String networkPassword = newSecret();
        boolean premium;
    }

    private static HttpsServer server;
    private static final Map<String, User> users = new HashMap<String, User>();
    private static final Map<String, String> sessions = new HashMap<String, String>(); // sid -> username
    private static final SecureRandom random = new SecureRandom();

    /**
     * Listens on 127.0.0.1:443 with the key store named by -Daccount.server.keystore (PKCS12,
     * password -Daccount.server.storepass), which the build makes. Starts with no users.
     */
    public static synchronized void start() throws Exception
    {
        if(server != null)
            return;
        char[] pass = System.getProperty("account.server.storepass", "calvania").toCharArray();
        KeyStore keys = KeyStore.getInstance("PKCS12");
        try(FileInputStream in = new FileInputStream(System.getProperty("account.server.keystore", "target/account-server.p12"))) {
            keys.load(in, pass);
        }
        KeyManagerFactory kmf = KeyManagerFactory.getInstance("SunX509");
        kmf.init(keys, pass);
        // The first provider's TLS: under Robolectric that is Conscrypt, since the JDK's own TLS
        // engine then fails to start (its EC setup lands in Conscrypt).
        SSLContext tls = SSLContext.getInstance("TLS");
        tls.init(kmf.getKeyManagers(), null, null);
        synchronized(users) {
            users.clear();
            sessions.clear();
        }
        server = HttpsServer.create(new InetSocketAddress("127.0.0.1", 443), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(tls));
        handle(Protocol.registerUrl, f -> {
            String name = f.get("username");
            if(users.containsKey(name)) return "*x:-1:Username already used";
            int bytes = name.getBytes(StandardCharsets.UTF_8).length; // counted in bytes, as a PHP server does
            if(bytes < 4 || bytes > 30) return "*x:-22:Username length";
            if(!name.matches("[A-Za-z0-9_.]+")) return "*x:0:Username characters";
            User u = new User();
            u.password = f.get("password");
            users.put(name, u);
            return "+";
        });
        handle(Protocol.loginUrl, f -> {
            User u = users.get(f.get("username"));
            if(u == null || !u.password.equals(f.get("password"))) return "*x:-1:Wrong username or password";
            String sid = newSecret();
            sessions.put(sid, f.get("username"));
            return "+" + sid + ";" + (u.premium ? 1 : 0) + ";" + u.networkPassword;
        });
        handle(Protocol.loginSidUrl, f -> {
            User u = user(f);
            return u == null ? "*x:3:Session expired" : "+" + (u.premium ? 1 : 0) + ";" + u.networkPassword;
        });
        handle(Protocol.changePasswordUrl, f -> {
            User u = user(f);
            if(u == null) return "*x:3:Session expired";
            if(!u.password.equals(f.get("oldpassword"))) return "*x:-1:Wrong password";
            u.password = f.get("newpassword");
            endSessions(u);
            return "+";
        });
        handle(Protocol.networkPasswordChangeUrl, f -> {
            User u = user(f);
            if(u == null) return "*x:3:Session expired";
            u.networkPassword = newSecret();
            endSessions(u);
            return "+" + u.networkPassword;
        });
        handle(Protocol.deleteAccountUrl, f -> {
            User u = user(f);
            if(u == null) return "*x:3:Session expired";
            if(!u.password.equals(f.get("password"))) return "*x:-1:Wrong password";
            endSessions(u);
            users.values().remove(u);
            return "+";
        });
        // The purchase-token check: no token is ever accepted here.
        handle(Protocol.updateAccountUrl, f -> "*x:-1:Purchase token not valid");
        server.start();
    }

    public static synchronized void stop()
    {
        if(server != null)
            server.stop(0);
        server = null;
    }

    /**
     * TEST ONLY: marks the user premium, as an accepted purchase would.
     */
    public static void testSetPremium(String username)
    {
        synchronized(users) {
            users.get(username).premium = true;
        }
    }

    public static void main(String[] args) throws Exception
    {
        start();
        System.out.println("Account server on https://127.0.0.1:443");
    }

    private static void handle(String url, Function<Map<String, String>, String> page)
    {
        server.createContext(URI.create(url).getPath(), new HttpHandler()
        {
            @Override
            public void handle(HttpExchange exchange) throws java.io.IOException
            {
                Map<String, String> form = new HashMap<String, String>();
                for(String pair : new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8).split("&")) {
                    String[] kv = pair.split("=", 2);
                    if(kv.length == 2)
                        form.put(URLDecoder.decode(kv[0], "UTF-8"), URLDecoder.decode(kv[1], "UTF-8"));
                }
                byte[] reply;
                synchronized(users) {
                    reply = page.apply(form).getBytes(StandardCharsets.UTF_8);
                }
                exchange.sendResponseHeaders(200, reply.length);
                try(OutputStream out = exchange.getResponseBody()) {
                    out.write(reply);
                }
            }
        });
    }

    private static User user(Map<String, String> form)
    {
        return users.get(sessions.get(form.get("sid")));
    }

    private static void endSessions(User u)
    {
        sessions.values().removeIf(name -> users.get(name) == u);
    }

    private static String newSecret()
    {
        return Long.toHexString(random.nextLong() & Long.MAX_VALUE);
    }
}
