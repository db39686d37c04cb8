package oracle.forms.registry;

import java.text.MessageFormat;
import java.util.Locale;
import java.util.ResourceBundle;

/**
 * Gives the messages of a bundle, with their {n} arguments filled in.
 */
public class MessageGenerator {
  private final ResourceBundle mBundle;
  private final Locale mLocale;

  public MessageGenerator(String pBundleName, Locale pLocale) {
    mBundle = ResourceBundle.getBundle(pBundleName, pLocale);
    mLocale = pLocale;
  }

  /**
   * @return the message's text
   */
  public String getText(String pKey) {
    return getText(pKey, new Object[0]);
  }

  public String getText(String pKey, Object[] pArgs) {
    return new MessageFormat(mBundle.getString(pKey), mLocale).format(pArgs);
  }

  /**
   * @return the message's text led by its code (ex: 'FRM-92490: ...')
   */
  public String getMessage(String pKey) {
    return getMessage(pKey, new Object[0]);
  }

  public String getMessage(String pKey, Object[] pArgs) {
    return pKey + ": " + getText(pKey, pArgs);
  }
}
