// Stand-in for the app maker's backend token endpoint and the internet check (neither is reachable here): an HTTPS
// server on chat-server.example:5281 that answers GET /oauth_google_token?access_token=... with the XMPP account
// {"user": ..., "token": ...} made from the Google access token (XMPPGoogleAuthActivity.GetCydeniaUserInfo), and an
// HTTP server on www.google.com:80 that answers the app's connectivity probe (WifiController.CheckInternetConnection).
// The names reach loopback addresses through the JVM hosts file; the HTTPS key is stubs/standin/standin.p12.
package standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.security.MessageDigest;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public class BackendStandIn
{
	public static final String TOKEN_HOST = "chat-server.example";
	public static final int TOKEN_PORT = 5281;
	public static final String CHECK_HOST = "www.google.com";
	public static final int CHECK_PORT = 80;

	/** When set, the token endpoint answers 200 with a JSON object that holds neither "user" nor "token". */
	public volatile boolean withoutCredentials;

	private HttpsServer tokenServer;
	private HttpServer checkServer;
	private ExecutorService pool;

	public synchronized void start() throws IOException
	{
		pool = Executors.newCachedThreadPool();
		tokenServer = HttpsServer.create(new InetSocketAddress(TOKEN_HOST, TOKEN_PORT), 0);
		tokenServer.setHttpsConfigurator(new HttpsConfigurator(sslContext()));
		tokenServer.setExecutor(pool);
		tokenServer.createContext("/oauth_google_token", ex ->
		{
			try
			{
				serveToken(ex);
			}
			finally
			{
				ex.close();
			}
		});
		checkServer = HttpServer.create(new InetSocketAddress(CHECK_HOST, CHECK_PORT), 0);
		checkServer.setExecutor(pool);
		checkServer.createContext("/", ex ->
		{
			try
			{
				if ("/".equals(ex.getRequestURI().getPath()))
					send(ex, 200, "text/html", "<html><body>online</body></html>");
				else
					send(ex, 404, "text/plain", "not found");
			}
			finally
			{
				ex.close();
			}
		});
		tokenServer.start();
		checkServer.start();
	}

	public synchronized void stop()
	{
		if (tokenServer != null)
			tokenServer.stop(0);
		if (checkServer != null)
			checkServer.stop(0);
		if (pool != null)
			pool.shutdownNow();
		tokenServer = null;
		checkServer = null;
		pool = null;
	}

	/** The key named by the system property standin.key, by default stubs/standin/standin.p12 (password "standin"). */
	static SSLContext sslContext() throws IOException
	{
		char[] pass = "standin".toCharArray();
		try (InputStream in = new FileInputStream(System.getProperty("standin.key", "stubs/standin/standin.p12")))
		{
			KeyStore store = KeyStore.getInstance("PKCS12");
			store.load(in, pass);
			KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
			kmf.init(store, pass);
			SSLContext ctx = SSLContext.getInstance("TLS");
			ctx.init(kmf.getKeyManagers(), null, null);
			return ctx;
		}
		catch (GeneralSecurityException e)
		{
			throw new IOException("cannot load the stand-in key", e);
		}
	}

	/** GET only; the XMPP account is a digest of the access token, so the same token always gives the same account. */
	private void serveToken(HttpExchange ex) throws IOException
	{
		if (!"GET".equals(ex.getRequestMethod()))
		{
			send(ex, 405, "application/json", "{\"error\":\"method not allowed\"}");
			return;
		}
		String accessToken = null;
		String query = ex.getRequestURI().getRawQuery();
		if (query != null)
		{
			for (String pair : query.split("&"))
			{
				int eq = pair.indexOf('=');
				if (eq > 0 && "access_token".equals(pair.substring(0, eq)))
					accessToken = URLDecoder.decode(pair.substring(eq + 1), "UTF-8");
			}
		}
		if (accessToken == null || accessToken.length() == 0)
		{
			send(ex, 400, "application/json", "{\"error\":\"access_token missing\"}");
			return;
		}
		if (withoutCredentials)
		{
			send(ex, 200, "application/json", "{\"error\":\"no account for this access token\"}");
			return;
		}
		String user = "g" + digest("user", accessToken).substring(0, 16);
		String token = digest("token", accessToken).substring(0, 32);
		send(ex, 200, "application/json", "{\"user\":\"" + user + "\",\"token\":\"" + token + "\"}");
	}

	private static String digest(String purpose, String accessToken)
	{
		try
		{
			byte[] hash = MessageDigest.getInstance("SHA-256").digest((purpose + "\n" + accessToken).getBytes(StandardCharsets.UTF_8));
			StringBuilder hex = new StringBuilder();
			for (byte b : hash)
				hex.append(String.format("%02x", b & 0xff));
			return hex.toString();
		}
		catch (GeneralSecurityException e)
		{
			throw new IllegalStateException(e);
		}
	}

	private static void send(HttpExchange ex, int status, String type, String body) throws IOException
	{
		byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
		ex.getResponseHeaders().set("Content-Type", type + "; charset=utf-8");
		ex.sendResponseHeaders(status, bytes.length);
		OutputStream out = ex.getResponseBody();
		out.write(bytes);
		out.close();
	}
}
