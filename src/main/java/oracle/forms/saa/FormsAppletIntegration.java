/*
 * Loads the class named by the parameter CODE through the thread's context class loader, hands it
 * the stub, sizes it from WIDTH and HEIGHT and shows it in a Frame titled with the class name. The
 * applet's lifecycle runs init, then pack and show, then start. Closing the window runs stop and
 * destroy and disposes the frame. Any failure along the way, such as an unknown class or a WIDTH
 * that is not a number, only prints its message.
 */
package oracle.forms.saa;

import java.applet.Applet;
import java.awt.Dimension;
import java.awt.Frame;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;

/**
 * Runs the applet named by the parameter CODE in a window of its own.
 */
@SuppressWarnings("removal")
public class FormsAppletIntegration {
  private static final String JAVA_CODE = "CODE";
  private static final String WIDTH = "WIDTH";
  private static final String HEIGHT = "HEIGHT";

  private final FormsAppletStub mStub;

  public FormsAppletIntegration(FormsAppletStub pStub) {
    mStub = pStub;
  }

  public void startApplet() {
    try {
      //the context class loader holds the archives downloaded from the server
      ClassLoader cl = Thread.currentThread().getContextClassLoader();
      Class<?> appletClass = Class.forName(mStub.getParameter(JAVA_CODE), true, cl);
      final Applet applet = (Applet) appletClass.getDeclaredConstructor().newInstance();
      // The stub must be set before init, so that getParameter and both bases already answer
      // during init.
      applet.setStub(mStub);
      int width = Integer.parseInt(mStub.getParameter(WIDTH));
      int height = Integer.parseInt(mStub.getParameter(HEIGHT));
      // pack later sizes the frame from this preferred size, so a 300 by 200 applet keeps exactly
      // that size.
      applet.setPreferredSize(new Dimension(width, height));
      final Frame frame = new Frame(appletClass.getName());
      frame.add(applet);
      frame.addWindowListener(new WindowAdapter() {
        @Override
        public void windowClosing(WindowEvent e) {
          applet.stop();
          applet.destroy();
          frame.dispose();
        }
      });
      applet.init();
      frame.pack();
      frame.setVisible(true);
      applet.start();
    } catch (Exception e) {
      System.out.println(e.getMessage());
    }
  }
}
