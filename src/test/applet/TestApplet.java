// Applet of the launcher's tests, kept off their class path: they build it into the archive that their server sends.
import java.applet.Applet;

@SuppressWarnings("removal")
public class TestApplet extends Applet {
  @Override
  public void init() {
    System.out.println("init " + getParameter("greeting") + " " + getDocumentBase() + " " + getCodeBase());
  }

  @Override
  public void start() {
    System.out.println("start");
  }

  @Override
  public void stop() {
    System.out.println("stop");
  }

  @Override
  public void destroy() {
    System.out.println("destroy");
  }
}
