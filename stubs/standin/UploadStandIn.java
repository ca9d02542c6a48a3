// Stand-in for the two video upload services the share code posts to (servers these machines can't reach): YouTube's
// GData v2 upload on uploads.gdata.youtube.com (POST /feeds/api/users/default/uploads, multipart/related: the Atom
// entry, then the video; SocialNetworkHelper) and Facebook's Graph video upload on graph-video.facebook.com (POST
// /me/videos, multipart/form-data: access_token, title, description, filename, then the file; FacebookUploadTask).
// HTTPS on 443 with the key in standin.p12; the JVM's hosts file points the two names at the two addresses. Each
// complete upload's bytes and title are kept, and the answer carries an id made from them.
package standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsParameters;
import com.sun.net.httpserver.HttpsServer;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLParameters;
import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.NodeList;

public class UploadStandIn
{
	public static final String YOUTUBE_ADDRESS = "127.0.0.3";
	public static final String FACEBOOK_ADDRESS = "127.0.0.4";
	public static final int PORT = 443;
	private static final String YOUTUBE_UPLOADS = "/feeds/api/users/default/uploads";
	private static final String MEDIA_NS = "http://search.yahoo.com/mrss/";
	private static final String GDATA_ERRORS = "<?xml version='1.0' encoding='UTF-8'?><errors xmlns='http://schemas.google.com/g/2005'>";

	/** One complete upload as the service took it. */
	public static class Upload
	{
		public final String service;
		public final String id;
		public final String title;
		public final byte[] bytes;

		Upload(String service, String id, String title, byte[] bytes)
		{
			this.service = service;
			this.id = id;
			this.title = title;
			this.bytes = bytes;
		}
	}

	private final List<Upload> uploads = new ArrayList<Upload>();
	private final Set<String> refused = new HashSet<String>();
	private volatile CountDownLatch held;
	private HttpsServer youtube;
	private HttpsServer facebook;
	private ExecutorService pool;

	/** Serves both hosts with the stand-ins' key (BackendStandIn.sslContext). */
	public synchronized void start() throws IOException
	{
		SSLContext ssl = BackendStandIn.sslContext();
		pool = Executors.newCachedThreadPool();
		youtube = HttpsServer.create(new InetSocketAddress(YOUTUBE_ADDRESS, PORT), 0);
		facebook = HttpsServer.create(new InetSocketAddress(FACEBOOK_ADDRESS, PORT), 0);
		for (HttpsServer server : new HttpsServer[] { youtube, facebook })
		{
			final boolean isYoutube = server == youtube;
			server.setHttpsConfigurator(new HttpsConfigurator(ssl)
			{
				@Override
				public void configure(HttpsParameters params)
				{
					// the services answer ALPN with http/1.1, as the phone's HTTP stack asks for it
					SSLParameters p = getSSLContext().getDefaultSSLParameters();
					p.setApplicationProtocols(new String[] { "http/1.1" });
					params.setSSLParameters(p);
				}
			});
			server.setExecutor(pool);
			server.createContext("/", ex ->
			{
				try
				{
					if (isYoutube)
						serveYoutube(ex);
					else
						serveFacebook(ex);
				}
				finally
				{
					ex.close();
				}
			});
			server.start();
		}
	}

	public synchronized void stop()
	{
		release();
		for (HttpsServer server : new HttpsServer[] { youtube, facebook })
			if (server != null)
				server.stop(0);
		if (pool != null)
			pool.shutdownNow();
		youtube = facebook = null;
		pool = null;
	}

	/** The uploads taken so far, oldest first. */
	public synchronized List<Upload> uploads()
	{
		return new ArrayList<Upload>(uploads);
	}

	/** Uploads signed with this token (Google OAuth token or Facebook access token) are refused as forbidden. */
	public synchronized void refuse(String token)
	{
		refused.add(token);
	}

	/** A slow network: requests from now on are not read past their headers until release(). */
	public void hold()
	{
		held = new CountDownLatch(1);
	}

	public void release()
	{
		CountDownLatch latch = held;
		held = null;
		if (latch != null)
			latch.countDown();
	}

	private void serveYoutube(HttpExchange ex) throws IOException
	{
		// the whole request is read before any answer, as the client sends all of it before reading one
		byte[] body = readBody(ex);
		if (body == null)
			return;
		Map<String, String> headers = headers(ex);
		String auth = headers.getOrDefault("authorization", "");
		String token = auth.startsWith("Bearer ") ? auth.substring(7) : null;
		if (!ex.getRequestMethod().equals("POST") || !ex.getRequestURI().getPath().equals(YOUTUBE_UPLOADS))
		{
			gdataError(ex, 404, "GData", "ResourceNotFoundException", "Not Found");
			return;
		}
		if (token == null)
		{
			gdataError(ex, 401, "GData", "AuthenticationException", "User authentication required.");
			return;
		}
		if (!"2".equals(headers.get("gdata-version")) || !headers.getOrDefault("x-gdata-key", "").startsWith("key="))
		{
			gdataError(ex, 400, "yt:service", "InvalidRequestUriException", "Developer key and GData-Version 2 required");
			return;
		}
		// Any bearer token passes unless it was added through refuse(); the real upload service
		// instead rejects tokens that it did not issue or that have expired.
		if (isRefused(token))
		{
			gdataError(ex, 403, "GData", "ServiceForbiddenException", "Forbidden");
			return;
		}
		List<Part> parts = multipart(headers.get("content-type"), "multipart/related", body);
		Part entry = parts == null ? null : find(parts, "content-type", "application/atom+xml");
		Part video = parts == null ? null : find(parts, "content-type", "video/");
		String title = entry == null ? null : atomTitle(entry.content);
		if (title == null || video == null)
		{
			gdataError(ex, 400, "GData", "InvalidEntryException", "Bad upload request: an Atom entry with a media:title and a video part are needed");
			return;
		}
		// The id is the first 11 characters of the unpadded URL-safe Base64 of SHA-1 over the
		// video bytes and then the title (20 digest bytes give 27 characters, and 11 are kept).
		// Uploading the same file with the same title twice therefore gives the same id, whereas
		// YouTube gives each upload a new video id.
		String id = Base64.getUrlEncoder().withoutPadding().encodeToString(digest(video.content, title)).substring(0, 11);
		keep(new Upload("youtube", id, title, video.content));
		ex.getResponseHeaders().set("Location", "https://gdata.youtube.com" + YOUTUBE_UPLOADS + "/" + id);
		if ("json".equals(query(ex).get("alt")))
		{
			send(ex, 201, "application/json", "{\"version\":\"1.0\",\"encoding\":\"UTF-8\",\"entry\":{"
					+ "\"id\":{\"$t\":\"tag:youtube.com,2008:video:" + id + "\"},"
					+ "\"title\":{\"$t\":\"" + jsonEsc(title) + "\"},"
					+ "\"media$group\":{\"yt$videoid\":{\"$t\":\"" + id + "\"}}}}");
		}
		else
		{
			send(ex, 201, "application/atom+xml", "<?xml version='1.0' encoding='UTF-8'?>"
					+ "<entry xmlns='http://www.w3.org/2005/Atom' xmlns:media='" + MEDIA_NS + "' xmlns:yt='http://gdata.youtube.com/schemas/2007'>"
					+ "<id>tag:youtube.com,2008:video:" + id + "</id><title>" + xmlEsc(title) + "</title>"
					+ "<media:group><yt:videoid>" + id + "</yt:videoid></media:group></entry>");
		}
	}

	private void serveFacebook(HttpExchange ex) throws IOException
	{
		byte[] body = readBody(ex);
		if (body == null)
			return;
		Map<String, String> headers = headers(ex);
		if (!ex.getRequestMethod().equals("POST") || !ex.getRequestURI().getPath().equals("/me/videos"))
		{
			graphError(ex, 404, 803, "Unknown path components: " + ex.getRequestURI().getPath());
			return;
		}
		List<Part> parts = multipart(headers.get("content-type"), "multipart/form-data", body);
		Map<String, String> fields = new HashMap<String, String>();
		Part file = null;
		for (Part p : parts == null ? new ArrayList<Part>() : parts)
		{
			String disposition = p.headers.getOrDefault("content-disposition", "");
			if (disposition.contains("filename="))
				file = p;
			else if (param(disposition, "name") != null)
				fields.put(param(disposition, "name"), new String(p.content, StandardCharsets.UTF_8));
		}
		String auth = headers.getOrDefault("authorization", "");
		// The token comes from the access_token form field, or otherwise from an "OAuth "
		// Authorization header. Any non-empty value other than "null" that was not passed to
		// refuse() is accepted, whereas the Graph API rejects access tokens it cannot validate.
		String token = fields.containsKey("access_token") ? fields.get("access_token") : auth.startsWith("OAuth ") ? auth.substring(6) : null;
		if (token == null || token.isEmpty() || token.equals("null"))
		{
			graphError(ex, 400, 2500, "An active access token must be used to query information about the current user.");
			return;
		}
		if (isRefused(token))
		{
			graphError(ex, 403, 200, "(#200) The user hasn't authorized the application to perform this action");
			return;
		}
		if (file == null || file.content.length == 0)
		{
			graphError(ex, 400, 352, "(#352) Sorry, the video file you selected is in a format that we don't support.");
			return;
		}
		String title = fields.get("title");
		byte[] d = digest(file.content, title == null ? "" : title);
		// The id is the first 7 digest bytes read big-endian, so it stays below 2^56 and is never
		// negative. The same file and title always give the same id, whereas Facebook gives each
		// new video its own id.
		long id = 0;
		for (int i = 0; i < 7; i++)
			id = (id << 8) | (d[i] & 0xff);
		keep(new Upload("facebook", Long.toString(id), title, file.content));
		send(ex, 200, "application/json", "{\"id\":\"" + id + "\"}");
	}

	private synchronized boolean isRefused(String token)
	{
		return refused.contains(token);
	}

	private synchronized void keep(Upload upload)
	{
		uploads.add(upload);
	}

	/** The whole request body, or null when the client stopped before Content-Length (a cancelled upload). */
	private byte[] readBody(HttpExchange ex) throws IOException
	{
		CountDownLatch latch = held;
		if (latch != null)
		{
			try
			{
				latch.await();
			}
			catch (InterruptedException e)
			{
				return null;
			}
		}
		long expected = Long.parseLong(ex.getRequestHeaders().getFirst("Content-Length") == null ? "-1" : ex.getRequestHeaders().getFirst("Content-Length"));
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		try
		{
			InputStream in = ex.getRequestBody();
			byte[] buf = new byte[65536];
			int n;
			while ((n = in.read(buf)) > 0)
				out.write(buf, 0, n);
		}
		catch (IOException e)
		{
			return null;
		}
		return expected >= 0 && out.size() != expected ? null : out.toByteArray();
	}

	private static class Part
	{
		final Map<String, String> headers = new HashMap<String, String>();
		byte[] content;
	}

	/** Splits a multipart body on its boundary; a last delimiter without the closing "--" also ends it. */
	private static List<Part> multipart(String contentType, String expectedType, byte[] body)
	{
		if (contentType == null || !contentType.toLowerCase().startsWith(expectedType))
			return null;
		String boundary = param(contentType, "boundary");
		if (boundary == null)
			return null;
		byte[] first = ("--" + boundary).getBytes(StandardCharsets.ISO_8859_1);
		byte[] delimiter = ("\r\n--" + boundary).getBytes(StandardCharsets.ISO_8859_1);
		int pos = indexOf(body, first, 0);
		if (pos < 0)
			return null;
		pos += first.length;
		List<Part> parts = new ArrayList<Part>();
		while (!startsWith(body, pos, "--") && pos + 2 < body.length)
		{
			if (!startsWith(body, pos, "\r\n"))
				return null;
			int headersEnd = indexOf(body, "\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1), pos);
			int next = indexOf(body, delimiter, pos);
			if (headersEnd < 0 || next < 0 || headersEnd > next)
				return null;
			Part part = new Part();
			for (String line : new String(body, pos + 2, headersEnd - pos - 2, StandardCharsets.ISO_8859_1).split("\r\n"))
			{
				int colon = line.indexOf(':');
				if (colon > 0)
					part.headers.put(line.substring(0, colon).trim().toLowerCase(), line.substring(colon + 1).trim());
			}
			part.content = java.util.Arrays.copyOfRange(body, headersEnd + 4, next);
			parts.add(part);
			pos = next + delimiter.length;
		}
		return parts;
	}

	private static Part find(List<Part> parts, String header, String prefix)
	{
		for (Part p : parts)
			if (p.headers.getOrDefault(header, "").toLowerCase().startsWith(prefix))
				return p;
		return null;
	}

	/** A header parameter such as boundary="x" or name=x. */
	private static String param(String header, String name)
	{
		for (String piece : header.split(";"))
		{
			String p = piece.trim();
			if (p.toLowerCase().startsWith(name + "="))
			{
				String v = p.substring(name.length() + 1).trim();
				return v.length() >= 2 && v.startsWith("\"") && v.endsWith("\"") ? v.substring(1, v.length() - 1) : v;
			}
		}
		return null;
	}

	private static String atomTitle(byte[] xml)
	{
		try
		{
			DocumentBuilderFactory f = DocumentBuilderFactory.newInstance();
			f.setNamespaceAware(true);
			Document doc = f.newDocumentBuilder().parse(new ByteArrayInputStream(xml));
			if (!"entry".equals(doc.getDocumentElement().getLocalName()))
				return null;
			NodeList titles = doc.getElementsByTagNameNS(MEDIA_NS, "title");
			return titles.getLength() == 0 ? null : titles.item(0).getTextContent();
		}
		catch (Exception e)
		{
			return null;
		}
	}

	private static byte[] digest(byte[] bytes, String title)
	{
		try
		{
			MessageDigest sha = MessageDigest.getInstance("SHA-1");
			sha.update(bytes);
			return sha.digest(title.getBytes(StandardCharsets.UTF_8));
		}
		catch (Exception e)
		{
			throw new IllegalStateException(e);
		}
	}

	private static Map<String, String> headers(HttpExchange ex)
	{
		Map<String, String> h = new HashMap<String, String>();
		for (Map.Entry<String, List<String>> e : ex.getRequestHeaders().entrySet())
			h.put(e.getKey().toLowerCase(), e.getValue().get(0));
		return h;
	}

	private static Map<String, String> query(HttpExchange ex)
	{
		Map<String, String> q = new HashMap<String, String>();
		String raw = ex.getRequestURI().getRawQuery();
		if (raw != null)
			for (String pair : raw.split("&"))
			{
				int eq = pair.indexOf('=');
				q.put(eq < 0 ? pair : pair.substring(0, eq), eq < 0 ? "" : pair.substring(eq + 1));
			}
		return q;
	}

	private static void gdataError(HttpExchange ex, int code, String domain, String errorCode, String reason) throws IOException
	{
		send(ex, code, "application/vnd.google.gdata.error+xml", GDATA_ERRORS + "<error><domain>" + domain + "</domain><code>" + errorCode
				+ "</code><internalReason>" + xmlEsc(reason) + "</internalReason></error></errors>");
	}

	private static void graphError(HttpExchange ex, int code, int graphCode, String message) throws IOException
	{
		send(ex, code, "application/json", "{\"error\":{\"message\":\"" + jsonEsc(message) + "\",\"type\":\"OAuthException\",\"code\":" + graphCode + "}}");
	}

	private static void send(HttpExchange ex, int code, String type, String body) throws IOException
	{
		byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
		ex.getResponseHeaders().set("Content-Type", type + "; charset=UTF-8");
		ex.sendResponseHeaders(code, bytes.length);
		ex.getResponseBody().write(bytes);
	}

	private static int indexOf(byte[] data, byte[] pattern, int from)
	{
		outer:
		for (int i = Math.max(from, 0); i <= data.length - pattern.length; i++)
		{
			for (int j = 0; j < pattern.length; j++)
				if (data[i + j] != pattern[j])
					continue outer;
			return i;
		}
		return -1;
	}

	private static boolean startsWith(byte[] data, int pos, String s)
	{
		byte[] p = s.getBytes(StandardCharsets.ISO_8859_1);
		for (int i = 0; i < p.length; i++)
			if (pos + i >= data.length || data[pos + i] != p[i])
				return false;
		return true;
	}

	private static String xmlEsc(String s)
	{
		return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("'", "&apos;").replace("\"", "&quot;");
	}

	private static String jsonEsc(String s)
	{
		StringBuilder b = new StringBuilder();
		for (char c : s.toCharArray())
		{
			if (c == '"' || c == '\\')
				b.append('\\').append(c);
			else if (c < 0x20)
				b.append(String.format("\\u%04x", (int) c));
			else
				b.append(c);
		}
		return b.toString();
	}

	/** Runs the stand-in until the process ends (needs the hosts file and the trust store on the app's side). */
	public static void main(String[] args) throws IOException
	{
		new UploadStandIn().start();
		System.out.println("Upload stand-in: https://uploads.gdata.youtube.com at " + YOUTUBE_ADDRESS + ":" + PORT
				+ ", https://graph-video.facebook.com at " + FACEBOOK_ADDRESS + ":" + PORT);
	}
}
