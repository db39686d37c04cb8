/*
 * Runs the launcher end to end through main() against an HTTP server on the loopback address. One
 * context answers the parameters request, another serves archives and a third stalls, to trip a
 * short read timeout. The static fields sParams and sGzip let each test shape the server's
 * answers, and REQUESTS records what the server received; setUp resets all three before each test.
 * Standard output is captured for each launch and checked for the FRM messages and for the lines
 * TestApplet prints in its lifecycle methods.
 */
package oracle.forms.saa;

import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import java.applet.Applet;
import java.awt.Frame;
import java.awt.event.WindowEvent;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.PrintStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.ZoneOffset;
import java.time.ZonedDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.jar.JarOutputStream;
import java.util.zip.GZIPOutputStream;
import java.util.zip.ZipEntry;
import javax.tools.ToolProvider;

import oracle.forms.engine.Version;
import org.junit.After;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * Starts the launcher as a user does, through main(), against a loopback server that sends
 * the applet's parameters and an archive holding TestApplet (src/test/applet).
 */
@SuppressWarnings("removal")
public class FormsStandAloneAppTest {
  private static final String PARAMS = "# parameters of the tests\nCODE=TestApplet\nCODEBASE=/forms/java\n"
      + "ARCHIVE=applet.jar\nWIDTH=300\nHEIGHT=200\ngreeting=hello\n";
  private static final String QUERY = "standaloneapp=true&standaloneappver=" + Version.getString();
  /**
   * Sent as Last-Modified for every archive; it is one hour old, so a freshly written cache file
   * is newer than it.
   */
  private static final ZonedDateTime MODIFIED = ZonedDateTime.now(ZoneOffset.UTC).minusHours(1);
  /**
   * Synchronized because the server's handler threads append while the test thread counts.
   */
  private static final List<String> REQUESTS = Collections.synchronizedList(new ArrayList<>());
  private static final PrintStream STDOUT = System.out;
  private static byte[] sJar;
  private static String sTarget;
  /**
   * Volatile because it is written on the test thread and read on the server's threads.
   */
  private static volatile String sParams;
  private static volatile boolean sGzip;

  @ClassRule
  public static TemporaryFolder sClasses = new TemporaryFolder();
  @Rule
  public TemporaryFolder mTmp = new TemporaryFolder();
  private final ByteArrayOutputStream mOut = new ByteArrayOutputStream();

  @BeforeClass
  public static void startServer() throws Exception {
    Path classes = sClasses.getRoot().toPath();
    // Compiles TestApplet into a folder that is not on the class path, so the applet can only be
    // loaded from the archive the server sends.
    ToolProvider.getSystemJavaCompiler().run(null, null, null, "-d", classes.toString(), "src/test/applet/TestApplet.java");
    ByteArrayOutputStream jar = new ByteArrayOutputStream();
    try (JarOutputStream jos = new JarOutputStream(jar)) {
      jos.putNextEntry(new ZipEntry("TestApplet.class"));
      jos.write(Files.readAllBytes(classes.resolve("TestApplet.class")));
    }
    sJar = jar.toByteArray();
    // Port 0 lets the system pick a free port; sTarget is built from the bound address once the
    // server has started.
    HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
    server.createContext("/forms/frmservlet", ex -> {
      REQUESTS.add(ex.getRequestMethod() + " " + ex.getRequestURI());
      byte[] body = sParams.getBytes(UTF_8);
      if (sGzip) {
        ByteArrayOutputStream gz = new ByteArrayOutputStream();
        try (GZIPOutputStream gzos = new GZIPOutputStream(gz)) {
          gzos.write(body);
        }
        body = gz.toByteArray();
        ex.getResponseHeaders().set("Content-Encoding", "gzip");
      }
      ex.getResponseHeaders().set("Content-Type", "text/plain; charset=UTF-8");
      send(ex, body);
    });
    server.createContext("/forms/java/", ex -> {
      REQUESTS.add(ex.getRequestMethod() + " " + ex.getRequestURI());
      // The name missing.jar is answered with a 404 and no body; every other name gets the same
      // archive bytes.
      if (ex.getRequestURI().getPath().endsWith("/missing.jar")) {
        ex.sendResponseHeaders(404, -1);
      } else {
        ex.getResponseHeaders().set("Last-Modified", DateTimeFormatter.RFC_1123_DATE_TIME.format(MODIFIED));
        send(ex, sJar);
      }
      ex.close();
    });
    // Sleeps 1000 ms before answering, well past the 200 ms timeout that one test passes with -t.
    server.createContext("/slow", ex -> {
      try {
        Thread.sleep(1000);
      } catch (InterruptedException e) {
        Thread.currentThread().interrupt();
      }
      ex.sendResponseHeaders(404, -1);
      ex.close();
    });
    server.start();
    sTarget = "http://" + server.getAddress().getHostString() + ":" + server.getAddress().getPort();
  }

  private static void send(HttpExchange ex, byte[] body) throws IOException {
    // A HEAD answer carries only the headers, so Content-Length is set by hand and -1 tells
    // HttpServer to send no body.
    if (ex.getRequestMethod().equals("HEAD")) {
      ex.getResponseHeaders().set("Content-Length", String.valueOf(body.length));
      ex.sendResponseHeaders(200, -1);
    } else {
      ex.sendResponseHeaders(200, body.length);
      ex.getResponseBody().write(body);
    }
    ex.close();
  }

  @Before
  public void setUp() throws IOException {
    // Both properties point into a fresh folder for each test, so archives cached by one test
    // never reach the next.
    System.setProperty("user.home", mTmp.getRoot().getPath());
    System.setProperty("java.io.tmpdir", mTmp.newFolder("shared").getPath());
    sParams = PARAMS;
    sGzip = false;
    REQUESTS.clear();
    System.setOut(new PrintStream(mOut, true, UTF_8));
  }

  @After
  public void closeWindows() {
    System.setOut(STDOUT);
    // Dispatching WINDOW_CLOSING runs the applet's listener, so a window left open by a test is
    // stopped, destroyed and disposed.
    for (Frame frame : Frame.getFrames()) {
      if (frame.isShowing()) {
        frame.dispatchEvent(new WindowEvent(frame, WindowEvent.WINDOW_CLOSING));
      }
    }
  }

  private String launch(String... args) throws Exception {
    ClassLoader context = Thread.currentThread().getContextClassLoader();
    mOut.reset();
    FormsStandAloneApp.main(args);
    // The launch leaves its own loader, holding the archives, as the context loader; restoring the
    // previous one keeps later launches from inheriting it.
    Thread.currentThread().setContextClassLoader(context);
    return mOut.toString(UTF_8);
  }

  private String launch() throws Exception {
    return launch("-url", sTarget + "/forms/frmservlet");
  }

  private File cachedArchive() {
    return new File(mTmp.getRoot(), "frmsal/" + sTarget.split("[/:]")[3] + "/" + Version.getString() + "/applet.jar");
  }

  private long count(String request) {
    return REQUESTS.stream().filter(request::equals).count();
  }

  private static void assertUsage(String out) {
    assertTrue(out, out.contains("Version " + Version.getString()) && out.contains("java -jar frmsal.jar -url"));
  }

  @Test
  public void commandLineGivesUsageOrSetsTimeout() throws Exception {
    assertUsage(launch(new String[0]));
    String out = launch("-t", "soon", "-url", sTarget + "/forms/frmservlet");
    // The word soon is not a number, so the launch goes on with the default timeout and still
    // reaches the applet's init.
    assertTrue(out, out.contains("FRM-92494: The timeout is not a number; 60000 ms is kept."));
    assertTrue(out, out.contains("init hello"));
    out = launch("-t", "200", "-url", sTarget + "/slow");
    assertTrue(out, out.contains("Read timed out") && out.contains("FRM-92490"));
  }

  @Test
  public void badCommandLinesGiveUsage() throws Exception {
    // Neither a bare -url nor an ftp URL reaches the archive step; both end with the usage text.
    for (String[] args : new String[][] {{"-url"}, {"-url", "ftp://host/params"}}) {
      String out = launch(args);
      assertUsage(out);
      assertFalse(out, out.contains("Archives"));
    }
  }

  @Test
  public void parametersAreReadFromTheServerUrl() throws Exception {
    String out = launch("-url", sTarget + "/forms/frmservlet?config=test");
    assertEquals("GET /forms/frmservlet?config=test&" + QUERY, REQUESTS.get(0));
    assertTrue(out, out.contains("init hello " + sTarget + "/forms/frmservlet?config=test&" + QUERY + " "));
  }

  @Test
  public void gzipAnswerIsUnpackedInTheServersCharset() throws Exception {
    sGzip = true;
    // The umlauts are sent as gzipped UTF-8, so they only read back right if the body is unzipped
    // and then decoded in the charset from Content-Type.
    sParams = PARAMS.replace("hello", "gr\u00fc\u00dfe");
    String out = launch();
    assertTrue(out, out.contains("init gr\u00fc\u00dfe "));
  }

  @Test
  public void noParametersOrHttpErrorEndsTheLaunch() throws Exception {
    sParams = "# no=parameters\n";
    String out = launch();
    // With no name=value line, the answer is echoed after FRM-92492 and the launch stops before
    // any archive.
    assertTrue(out, out.contains("FRM-92492") && out.contains("# no=parameters") && out.contains("FRM-92490"));
    assertFalse(out, out.contains("Archives"));
    out = launch("-url", sTarget + "/forms/none");
    assertTrue(out, out.contains(sTarget + "/forms/none?" + QUERY) && out.contains("FRM-92490"));
  }

  @Test
  public void archivesAreCachedAndAddedToTheLoader() throws Exception {
    // Covers the three forms of an ARCHIVE entry: a name relative to CODEBASE, a path from the
    // server's root and a full URL.
    sParams = PARAMS.replace("applet.jar", "applet.jar, /forms/java/root.jar, " + sTarget + "/forms/java/full.jar");
    String out = launch();
    assertTrue(out, out.contains("Archives are kept in " + cachedArchive().getParent()));
    assertTrue(cachedArchive().isFile());
    // Archives are kept under user.home, never under the temporary folder.
    assertFalse(new File(System.getProperty("java.io.tmpdir"), "frmsal").exists());
    for (String name : new String[] {"applet", "root", "full"}) {
      assertEquals(name, 1, count("GET /forms/java/" + name + ".jar"));
    }
    assertTrue(out, out.contains("init hello"));
  }

  @Test
  public void archiveIsFetchedAgainOnlyWhenChanged() throws Exception {
    launch();
    launch();
    // The second launch only asks HEAD and finds its cached copy still current.
    assertEquals(2, count("HEAD /forms/java/applet.jar"));
    assertEquals(1, count("GET /forms/java/applet.jar"));
    // The one-byte file is newer than MODIFIED but its size differs from Content-Length, and a new
    // GET is expected.
    Files.write(cachedArchive().toPath(), new byte[1]);
    launch();
    assertEquals(2, count("GET /forms/java/applet.jar"));
    // A cache file that is older than Last-Modified must also be fetched again.
    cachedArchive().setLastModified(MODIFIED.minusHours(1).toInstant().toEpochMilli());
    String out = launch();
    assertEquals(3, count("GET /forms/java/applet.jar"));
    assertTrue(out, out.contains("init hello"));
  }

  @Test
  public void missingArchiveEndsTheLaunch() throws Exception {
    sParams = PARAMS.replace("applet.jar", "applet.jar,missing.jar");
    String out = launch();
    assertTrue(out, out.contains("FRM-92491"));
    // A 404 on any archive ends the launch before the applet is loaded.
    assertFalse(out, out.contains("init"));
  }

  @Test
  public void appletRunsInItsWindowUntilClosed() throws Exception {
    String out = launch();
    // The document base is the target plus DOCUMENTBASE, and the code base is the target plus
    // CODEBASE with a slash added.
    assertTrue(out, out.contains("init hello " + sTarget + "/forms/frmservlet?" + QUERY + " " + sTarget + "/forms/java/\nstart"));
    Frame window = null;
    for (Frame frame : Frame.getFrames()) {
      if (frame.isShowing()) {
        window = frame;
      }
    }
    // The applet is the frame's only component, and pack has given it its preferred size from
    // WIDTH and HEIGHT.
    Applet applet = (Applet) window.getComponent(0);
    assertEquals(300, applet.getWidth());
    assertEquals(200, applet.getHeight());
    mOut.reset();
    window.dispatchEvent(new WindowEvent(window, WindowEvent.WINDOW_CLOSING));
    // The listener runs on this thread during dispatchEvent, so stop and destroy are already
    // printed, in that order, when it returns.
    assertEquals("stop\ndestroy\n", mOut.toString(UTF_8));
    assertFalse(window.isDisplayable());
  }
}
