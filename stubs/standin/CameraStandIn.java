// Stand-in for the Wi-Fi dash camera (a device these machines lack): a plain HTTP server on a loopback address that
// serves the camera API as the app's code reads it (CameraXMLParser, CameraRequestHelper, CameraSettingsFragment,
// WifiAPController) from a folder of video files, and that announces itself to the app's discovery listener
// (CameraSearcherRunnable, TCP 5000 on 127.0.0.1) the way a camera answers the app's announce. No multicast.
package standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.io.StringWriter;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.URI;
import java.net.URISyntaxException;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

public class CameraStandIn
{
	/** Where the app's discovery listener (CameraSearcherRunnable) waits for a camera's reply. */
	public static final String DISCOVERY_HOST = "127.0.0.1";
	public static final int DISCOVERY_PORT = 5000;
	public static final long ANNOUNCE_MS = 2000;
	/** The settings pages the app asks for as /cgi-bin/api/settings/<page>. */
	public static final String[] PAGES = { "camera", "system", "alert", "cloud", "ldws" };

	private static final String API = "/cgi-bin/api/";
	private static final String FILES = "/videos/";
	private static final String XML_HEAD = "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\r\n";

	private final File videoFolder;
	private final String folderName;
	private final String model;
	private final String address;
	private final int port;
	private final String serial;
	private final Map<String, Document> settings = new HashMap<String, Document>();
	/** When 0 or more, a video transfer stops after this many bytes and the connection drops (Wi-Fi lost mid-transfer). */
	public volatile long cutVideosAfter = -1;
	private volatile boolean recording = true;
	private volatile boolean running;
	private HttpServer server;
	private ExecutorService pool;
	private Thread announcer;

	public CameraStandIn(File videoFolder, String model, String address)
	{
		this(videoFolder, model, address, 80);
	}

	public CameraStandIn(File videoFolder, String model, String address, int port)
	{
		this.videoFolder = videoFolder.getAbsoluteFile().toPath().normalize().toFile();
		this.folderName = this.videoFolder.getName();
		this.model = model;
		this.address = address;
		this.port = port;
		this.serial = "SI" + address.replaceAll("[^0-9]", "");
	}

	/**
	 * Loads the settings pages (camera.xml, system.xml, alert.xml, cloud.xml, ldws.xml) from the folder named by the
	 * system property standin.settings, by default stubs/standin/settings under the working directory, then serves
	 * HTTP and starts announcing.
	 */
	public synchronized void start() throws IOException
	{
		File settingsDir = new File(System.getProperty("standin.settings", "stubs/standin/settings"));
		for (String page : PAGES)
		{
			try
			{
				settings.put(page, DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(new File(settingsDir, page + ".xml")));
			}
			catch (Exception e)
			{
				throw new IOException("cannot read settings page " + page + " from " + settingsDir, e);
			}
		}
		server = HttpServer.create(new InetSocketAddress(address, port), 0);
		pool = Executors.newCachedThreadPool();
		server.setExecutor(pool);
		server.createContext("/", ex ->
		{
			try
			{
				serve(ex);
			}
			finally
			{
				ex.close();
			}
		});
		server.start();
		running = true;
		announcer = new Thread(this::announce, "camera-standin-announce");
		announcer.setDaemon(true);
		announcer.start();
	}

	public synchronized void stop()
	{
		running = false;
		if (announcer != null)
			announcer.interrupt();
		if (server != null)
			server.stop(0);
		if (pool != null)
			pool.shutdownNow();
		server = null;
		pool = null;
		announcer = null;
	}

	/** Current value of the first item with this name on a settings page, or null. */
	public synchronized String getSetting(String page, String name)
	{
		Document doc = settings.get(page);
		if (doc == null)
			return null;
		NodeList found = doc.getElementsByTagName(name);
		return found.getLength() == 0 ? null : found.item(0).getTextContent();
	}

	/** The camera's side of discovery: "<address>,<model>,<serial>,<firmware>", then close, every ANNOUNCE_MS. */
	private void announce()
	{
		String host = port == 80 ? address : address + ":" + port;
		while (running)
		{
			try (Socket s = new Socket())
			{
				s.connect(new InetSocketAddress(DISCOVERY_HOST, DISCOVERY_PORT), 1000);
				s.getOutputStream().write((host + "," + model + "," + serial + "," + firmware()).getBytes("US-ASCII"));
			}
			catch (IOException e)
			{
				// the app is not listening (yet): try again on the next round
			}
			try
			{
				Thread.sleep(ANNOUNCE_MS);
			}
			catch (InterruptedException e)
			{
				return;
			}
		}
	}

	private String firmware()
	{
		String fw = getSetting("system", "Firmware_Version");
		return fw == null ? "" : fw.trim();
	}

	private void serve(HttpExchange ex) throws IOException
	{
		// the app builds paths like /cgi-bin//api/settings/camera; the query (TZ, utc, locale) is not used
		String path = ex.getRequestURI().getPath().replaceAll("/+", "/");
		String method = ex.getRequestMethod();
		String api = path.startsWith(API) ? path.substring(API.length()) : null;
		if (path.startsWith(FILES))
		{
			serveVideo(ex, findFile(path));
		}
		else if (api == null)
		{
			send(ex, 404, "text/plain", "Not found");
		}
		else if (api.equals("status"))
		{
			send(ex, 200, "text/xml", statusXml());
		}
		else if (api.equals("video/names"))
		{
			StringBuilder x = new StringBuilder(XML_HEAD).append("<Videos>\r\n");
			for (File f : listVideos())
				x.append("<Video>").append(esc(nameOf(f))).append("</Video>\r\n");
			send(ex, 200, "text/xml", x.append("</Videos>\r\n").toString());
		}
		else if (api.startsWith("video/details/"))
		{
			File f = findVideo(api.substring("video/details/".length()));
			if (f == null)
				send(ex, 404, "text/plain", "No such video");
			else
				send(ex, 200, "text/xml", detailsXml(f));
		}
		else if (api.startsWith("video/thumbnail/"))
		{
			File jpeg = thumbnailOf(findVideo(api.substring("video/thumbnail/".length())));
			if (jpeg == null)
				send(ex, 404, "text/plain", "No thumbnail");
			else
				send(ex, 200, "image/jpeg", Files.readAllBytes(jpeg.toPath()));
		}
		else if (api.startsWith("video/delete/") && method.equals("DELETE"))
		{
			File f = findVideo(api.substring("video/delete/".length()));
			File jpeg = thumbnailOf(f);
			if (f == null || !f.delete())
			{
				send(ex, 404, "text/plain", "No such video");
				return;
			}
			if (jpeg != null)
				jpeg.delete();
			send(ex, 200, "text/plain", "Deleted");
		}
		else if (api.equals("remote/record") || api.equals("remote/stop"))
		{
			recording = api.equals("remote/record");
			send(ex, 200, "text/plain", recording ? "Recording is enabled" : "Recording is disabled");
		}
		else if (api.startsWith("settings/") && settings.containsKey(api.substring("settings/".length())))
		{
			String page = api.substring("settings/".length());
			if (method.equals("POST"))
			{
				int code = applySettings(page, readBody(ex));
				send(ex, code, "text/plain", code == 200 ? "OK" : "Rejected");
			}
			else
			{
				send(ex, 200, "text/xml", pageXml(page));
			}
		}
		else
		{
			send(ex, 404, "text/plain", "Not found");
		}
	}

	private String statusXml()
	{
		// sizes in kB (1024 bytes); the app casts them to int, so they stay below 2^31. No GPS, battery or
		// temperature sensor here, so those elements are left out (the parser treats them as optional).
		long capacity = Math.min(videoFolder.getTotalSpace() / 1024, Integer.MAX_VALUE);
		long free = Math.min(videoFolder.getUsableSpace() / 1024, capacity);
		StringBuilder x = new StringBuilder(XML_HEAD).append("<CameraStatus>\r\n");
		x.append("<sd_card capacity=\"").append(capacity).append("\">").append(free).append("</sd_card>\r\n");
		x.append("<info firmware_version=\"").append(esc(firmware())).append("\" model=\"").append(esc(model)).append("\"></info>\r\n");
		x.append("<calibrated>").append(calibrated() ? "yes" : "no").append("</calibrated>\r\n");
		x.append("<recording>").append(recording ? 1 : 0).append("</recording>\r\n");
		return x.append("</CameraStatus>\r\n").toString();
	}

	/** Lane departure warning counts as calibrated once every region item on the ldws page holds a value. */
	private synchronized boolean calibrated()
	{
		NodeList items = settings.get("ldws").getElementsByTagName("*");
		boolean any = false;
		for (int i = 0; i < items.getLength(); i++)
		{
			Element e = (Element) items.item(i);
			if (e.getAttribute("type").startsWith("roi_"))
			{
				if (e.getTextContent().trim().isEmpty())
					return false;
				any = true;
			}
		}
		return any;
	}

	private String detailsXml(File f) throws IOException
	{
		long ms = durationMs(f);
		String url;
		try
		{
			url = new URI("http", null, address, port == 80 ? -1 : port, FILES + folderName + "/" + f.getName(), null, null).toASCIIString();
		}
		catch (URISyntaxException e)
		{
			throw new IOException(e);
		}
		StringBuilder x = new StringBuilder(XML_HEAD).append("<VideoDetails>\r\n");
		x.append("<file_name>").append(esc(folderName + "/" + f.getName())).append("</file_name>\r\n");
		x.append("<file_url>").append(esc(url)).append("</file_url>\r\n");
		x.append("<file_time>").append(f.lastModified() / 1000).append("</file_time>\r\n");
		x.append("<file_size>").append(f.length()).append("</file_size>\r\n");
		x.append("<duration>").append(ms < 0 ? "" : String.valueOf(ms)).append("</duration>\r\n");
		x.append("<emergency>").append(nameOf(f).contains("EMG") ? 1 : 0).append("</emergency>\r\n");
		return x.append("</VideoDetails>\r\n").toString();
	}

	/** Duration in ms from the MP4's moov/mvhd box (version 0 or 1), or -1 when the file has none. */
	static long durationMs(File f)
	{
		try (RandomAccessFile in = new RandomAccessFile(f, "r"))
		{
			long[] moov = findBox(in, 0, in.length(), "moov");
			long[] mvhd = moov == null ? null : findBox(in, moov[0], moov[1], "mvhd");
			if (mvhd == null)
				return -1;
			in.seek(mvhd[0]);
			int version = in.readUnsignedByte();
			in.skipBytes(3 + (version == 1 ? 16 : 8)); // flags, creation and modification times
			long timescale = in.readInt() & 0xffffffffL;
			long duration = version == 1 ? in.readLong() : in.readInt() & 0xffffffffL;
			return timescale == 0 ? -1 : duration * 1000 / timescale;
		}
		catch (IOException e)
		{
			return -1;
		}
	}

	/** Finds a box of this type among the sibling boxes in [from, to); returns its payload's start and end. */
	private static long[] findBox(RandomAccessFile in, long from, long to, String type) throws IOException
	{
		long pos = from;
		byte[] name = new byte[4];
		while (pos + 8 <= to)
		{
			in.seek(pos);
			long size = in.readInt() & 0xffffffffL;
			in.readFully(name);
			int header = 8;
			if (size == 1)
			{
				size = in.readLong();
				header = 16;
			}
			else if (size == 0)
			{
				size = to - pos; // box runs to the end of its parent
			}
			if (size < header)
				return null;
			if (new String(name, "ISO-8859-1").equals(type))
				return new long[] { pos + header, Math.min(pos + size, to) };
			pos += size;
		}
		return null;
	}

	private List<File> listVideos()
	{
		File[] files = videoFolder.listFiles();
		List<File> videos = new ArrayList<File>();
		if (files == null)
			return videos;
		Arrays.sort(files);
		for (File f : files)
		{
			if (f.isFile() && f.getName().toLowerCase().endsWith(".mp4"))
				videos.add(f);
		}
		return videos;
	}

	/** The app's video name: "<folder>/<file name without .mp4>" (it saves it as <name>-<epoch>.mp4). */
	private String nameOf(File video)
	{
		return folderName + "/" + baseName(video);
	}

	private static String baseName(File f)
	{
		String n = f.getName();
		int dot = n.lastIndexOf('.');
		return dot < 0 ? n : n.substring(0, dot);
	}

	private File findVideo(String name)
	{
		for (File f : listVideos())
		{
			if (nameOf(f).equals(name))
				return f;
		}
		return null;
	}

	private File findFile(String path)
	{
		for (File f : listVideos())
		{
			if ((FILES + folderName + "/" + f.getName()).equals(path))
				return f;
		}
		return null;
	}

	/** A JPEG beside the video with the same base name. */
	private File thumbnailOf(File video)
	{
		File[] files = video == null ? null : videoFolder.listFiles();
		if (files == null)
			return null;
		for (File f : files)
		{
			String n = f.getName().toLowerCase();
			if (f.isFile() && baseName(f).equals(baseName(video)) && (n.endsWith(".jpg") || n.endsWith(".jpeg")))
				return f;
		}
		return null;
	}

	/** The file bytes, or the single range asked for ("bytes=a-", "bytes=a-b" or "bytes=-n") as 206. */
	private void serveVideo(HttpExchange ex, File f) throws IOException
	{
		if (f == null)
		{
			send(ex, 404, "text/plain", "Not found");
			return;
		}
		long length = f.length();
		long start = 0;
		long end = length - 1;
		int code = 200;
		String range = ex.getRequestHeaders().getFirst("Range");
		if (range != null && range.startsWith("bytes="))
		{
			String[] r = range.substring(6).split(",")[0].split("-", 2);
			try
			{
				if (r[0].trim().isEmpty())
				{
					start = Math.max(0, length - Long.parseLong(r[1].trim()));
				}
				else
				{
					start = Long.parseLong(r[0].trim());
					if (r.length > 1 && !r[1].trim().isEmpty())
						end = Math.min(end, Long.parseLong(r[1].trim()));
				}
			}
			catch (NumberFormatException e)
			{
				start = length; // unreadable range: answered as unsatisfiable
			}
			if (start >= length || start > end)
			{
				ex.getResponseHeaders().set("Content-Range", "bytes */" + length);
				ex.sendResponseHeaders(416, -1);
				return;
			}
			code = 206;
			ex.getResponseHeaders().set("Content-Range", "bytes " + start + "-" + end + "/" + length);
		}
		ex.getResponseHeaders().set("Content-Type", "video/mp4");
		ex.getResponseHeaders().set("Accept-Ranges", "bytes");
		long count = end - start + 1;
		ex.sendResponseHeaders(code, count > 0 ? count : -1);
		long cut = cutVideosAfter;
		if (cut >= 0)
			count = Math.min(count, cut); // the exchange closes short of its length: the server drops the connection
		try (RandomAccessFile in = new RandomAccessFile(f, "r"))
		{
			in.seek(start);
			OutputStream out = ex.getResponseBody();
			byte[] buf = new byte[64 * 1024];
			while (count > 0)
			{
				int n = in.read(buf, 0, (int) Math.min(buf.length, count));
				if (n < 0)
					break;
				out.write(buf, 0, n);
				count -= n;
			}
		}
	}

	private synchronized String pageXml(String page) throws IOException
	{
		try
		{
			Document doc = settings.get(page);
			doc.setXmlStandalone(true);
			StringWriter w = new StringWriter();
			Transformer t = TransformerFactory.newInstance().newTransformer();
			t.setOutputProperty(OutputKeys.ENCODING, "UTF-8");
			t.transform(new DOMSource(doc), new StreamResult(w));
			return w.toString();
		}
		catch (Exception e)
		{
			throw new IOException(e);
		}
	}

	/**
	 * A POST carries CameraSettings with the changed items inside their Sections (CameraSettingsAdapter.buildXMLForItem,
	 * WifiAPController). Each editable item of this page with the same name takes the posted value. 200 when at least
	 * one item changed, 400 for an unreadable body or one that names no editable item here.
	 */
	private synchronized int applySettings(String page, byte[] body)
	{
		Document posted;
		try
		{
			posted = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(new ByteArrayInputStream(body));
		}
		catch (Exception e)
		{
			return 400;
		}
		Document doc = settings.get(page);
		NodeList items = posted.getElementsByTagName("*");
		int changed = 0;
		for (int i = 0; i < items.getLength(); i++)
		{
			Element item = (Element) items.item(i);
			String name = item.getTagName();
			if (name.equals("CameraSettings") || name.equals("Section") || item.getElementsByTagName("*").getLength() > 0)
				continue;
			NodeList mine = doc.getElementsByTagName(name);
			if (mine.getLength() > 0 && "YES".equals(((Element) mine.item(0)).getAttribute("editable")))
			{
				mine.item(0).setTextContent(item.getTextContent());
				changed++;
			}
		}
		return changed > 0 ? 200 : 400;
	}

	private static byte[] readBody(HttpExchange ex) throws IOException
	{
		InputStream in = ex.getRequestBody();
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		byte[] buf = new byte[4096];
		int n;
		while ((n = in.read(buf)) > 0)
			out.write(buf, 0, n);
		return out.toByteArray();
	}

	private static void send(HttpExchange ex, int code, String type, String body) throws IOException
	{
		send(ex, code, type + "; charset=UTF-8", body.getBytes("UTF-8"));
	}

	private static void send(HttpExchange ex, int code, String type, byte[] body) throws IOException
	{
		ex.getResponseHeaders().set("Content-Type", type);
		ex.sendResponseHeaders(code, body.length > 0 ? body.length : -1);
		ex.getResponseBody().write(body);
	}

	private static String esc(String s)
	{
		return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
	}

	/** Runs the stand-in until the process ends: CameraStandIn <video folder> <model> <address> [port]. */
	public static void main(String[] args) throws IOException
	{
		if (args.length < 3)
		{
			System.err.println("usage: CameraStandIn <video folder> <model> <address> [port]");
			System.exit(2);
		}
		int port = args.length > 3 ? Integer.parseInt(args[3]) : 80;
		CameraStandIn camera = new CameraStandIn(new File(args[0]), args[1], args[2], port);
		camera.start();
		System.out.println("Camera stand-in " + args[1] + " at http://" + args[2] + ":" + port + "/cgi-bin/ serving " + camera.videoFolder);
	}
}
