package oracle.forms.engine;

/**
 * The launcher's version: shown in its usage, sent to the server with the
 * parameters' request and naming the folder where the archives are kept.
 */
public class Version {
  private static final String VERSION = "1.0.0";

  public static String getString() {
    return VERSION;
  }
}
