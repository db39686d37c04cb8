package oracle.forms.saa;

import java.applet.AppletContext;
import java.applet.AppletStub;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.TreeMap;

/**
 * Hands the applet the parameters read from the server, its document base and its code base.
 */
@SuppressWarnings("removal")
public class FormsAppletStub implements AppletStub {
  private static final String JAVA_CODEBASE = "CODEBASE";
  private static final String DOCBASE = "DOCUMENTBASE";

  private final String mTarget; //ex: 'http://myhost.example:8000'
  private final TreeMap<String, String> mAppletParams;

  public FormsAppletStub(String pTarget, TreeMap<String, String> pAppletParams) {
    mTarget = pTarget;
    mAppletParams = pAppletParams;
  }

  @Override
  public boolean isActive() {
    return true; //the applet runs as long as the launcher does
  }

  @Override
  public URL getDocumentBase() {
    return toURL(mTarget + mAppletParams.get(DOCBASE));
  }

  @Override
  public URL getCodeBase() {
    String codeBase = mAppletParams.get(JAVA_CODEBASE);
    String sfx = codeBase.endsWith("/") ? "" : "/";
    return toURL(mTarget + codeBase + sfx);
  }

  @Override
  public String getParameter(String pName) {
    return mAppletParams.get(pName);
  }

  @Override
  public AppletContext getAppletContext() {
    return null; //no browser holds the applet
  }

  @Override
  public void appletResize(int pWidth, int pHeight) {
    //the applet's window is sized once, from the parameters WIDTH and HEIGHT
  }

  private URL toURL(String pURL) {
    try {
      return new URL(pURL);
    } catch (MalformedURLException mue) {
      System.out.println(mue.getMessage());
      return null;
    }
  }
}
