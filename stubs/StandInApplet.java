// Stand-in for the applet that a real server sends in its archive: it shows in its window, and
// prints on standard output, its document base, its code base and the parameters it reads.
import java.applet.Applet;
import java.awt.GridLayout;
import java.awt.Label;

@SuppressWarnings("removal")
public class StandInApplet extends Applet {
  private static final String[] PARAMS = {"message", "color", "standaloneapp"};

  @Override
  public void init() {
    setLayout(new GridLayout(0, 1));
    show("document base = " + getDocumentBase());
    show("code base = " + getCodeBase());
    for (String name : PARAMS) {
      show(name + " = " + getParameter(name));
    }
  }

  private void show(String line) {
    System.out.println(line);
    add(new Label(line));
  }
}
