package oracle.forms.saa;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.net.URLClassLoader;
import java.net.URLConnection;
import java.nio.charset.MalformedInputException;
import java.util.Locale;
import java.util.TreeMap;
import java.util.zip.GZIPInputStream;

import oracle.forms.engine.Version;
import oracle.forms.registry.MessageGenerator;

public class FormsStandAloneApp implements Runnable {
  private static final String STANDALONEAPP =  "standaloneapp";
  private static final String SERVER_URL = "-url";  
  private static final String TIMEOUT = "-t";
  private static final String JAVA_CODEBASE =  "CODEBASE";
  private static final String JAVA_ARCHIVE = "ARCHIVE";
  private static final String FORMSSAL = "frmsal";
  private static final String DOCBASE = "DOCUMENTBASE";
  private static final String STANDALONEAPPVER = "standaloneappver";
  
  private URL mServerURL = null;
  private String mTarget = ""; //ex: 'http://myhost.example:8000'
  private int mTimeout = 60000;
  
  private TreeMap<String, String> mAppletParams = null;
  private String [] mArgs;

  protected final MessageGenerator mEMG = new MessageGenerator("oracle.forms.engine.ErrorMessageBundle", Locale.getDefault());  

  
public static class FormsURLClassLoader extends URLClassLoader {
  /**
   * Construct a new instance with an empty search list
   */
  public FormsURLClassLoader() {
    super(new URL[0]);
  }
  /**
   * Construct a new instance with the given URLs to search
   * @param pURLs The URLs to search
   */
  public FormsURLClassLoader(URL[] pURLs) {
    super(pURLs);
  }
  /**
   * Construct a new instance with the given URLs to search and parent classloader
   * @param pURLs The URLs to search
   * @param pParent The parent classloader
   */
  public  FormsURLClassLoader(URL[] pURLs, ClassLoader pParent) {
    super(pURLs, pParent);
  }

  /**
   * Add an URL to the search path
   * @param url The URL to add to the search path
   */
  public void appendClassPath(URL url) {
    addURL(url);    
  }
    
}
  
public FormsStandAloneApp() {   
}

  public FormsStandAloneApp(String [] pArgs) { 
    mArgs = pArgs;   
  }
  
private void printUsage(){
  System.out.println(mEMG.getText("FRM-92893"));
  System.out.println(mEMG.getText("FRM-92892", new Object[] {Version.getString()}));
  System.out.println(mEMG.getText("FRM-92890",new Object[] {FORMSSAL}));
}

private void setBaseTarget() {
  if (mServerURL != null){
    int port = mServerURL.getPort();
    if (port == -1)
      port = mServerURL.getDefaultPort();
    mTarget = mServerURL.getProtocol() +"://" + mServerURL.getHost();
    if (port != -1)
      mTarget = mTarget + ":" + port;
  }
}

private String getArchiveURL(String pDocBase, String pArchive){
  String archiveURL = null;
  if (!pArchive.startsWith("http:") && !pArchive.startsWith("https:")){ // archive name does not include domain name, so we need to add it
    if (pArchive.startsWith("/")) { //archive name includes path starting from root (ex: /forms/java/MyArchive.jar)  
      archiveURL = mTarget + pArchive;
    }else{ //just the name or the path/name, relative to doc base (ex: MyArchive.jar, or MyJars/MyArchive.jar)
      archiveURL = mTarget + pDocBase + "/" + pArchive;
    }
  } else
    archiveURL = pArchive;  
  return archiveURL;  
}

private String createSubDir(String pBase){
  String dir = pBase;
  String sfx = (dir.endsWith(File.separator)) ? "" : File.separator;
  dir = dir.concat(sfx+FORMSSAL+File.separator+mServerURL.getHost()+File.separator+Version.getString()); //sub-folder for our archives
  File jarDir = new File(dir);
  if (!jarDir.exists()){
    if (!jarDir.mkdirs()){ //can't create the directory and save files, go back on prev folder
      dir = pBase;
    }    
  }
  return dir;
}

private String getArchiveDirLocation(){
  String dir = System.getProperty("user.home");
  if (dir == null || dir.isEmpty()){
    dir = System.getProperty("java.io.tmpdir");
    if (dir == null || dir.isEmpty()){
      dir = ".";
    }else{
      dir = createSubDir(dir);
    }
  }else{
    dir = createSubDir(dir);
  }
  return dir;
}

private boolean processCmdLineParameters(){
  String option;
  String value;
  boolean ret = false;
  
  int l = mArgs.length; 
  int i = 0;  
  while (i < l ) {
    option = mArgs[i++].trim();
    if (i >= l)
      return false;
    value = mArgs[i++].trim();  
    if (option.equalsIgnoreCase(SERVER_URL)){ //server url
      if (!value.startsWith("http")) //invalid value for server url parameter
        return false;
      try{
        mServerURL = new URL(value);
        String query = mServerURL.getQuery();     
        String trailingQuery = (query == null || query.isEmpty())?"?":"&";          
        String pair = STANDALONEAPP+"=true";
        pair += "&"+STANDALONEAPPVER+"="+Version.getString();
        trailingQuery = trailingQuery.concat(pair);
        mServerURL = new URL(value+trailingQuery);        
        setBaseTarget();
        ret = true;
      }catch (MalformedURLException mue){
        System.out.println(mue.getMessage());
        return false;
      }
    } else if (option.equalsIgnoreCase(TIMEOUT)){    //connection/read timeout
      try{
        mTimeout = Integer.parseInt(value);        
      }catch (NumberFormatException nfe){        
       System.out.println(mEMG.getMessage("FRM-92494", new Object[]{Integer.valueOf(mTimeout) }));    
      }      
    }
  }
  return ret;
}

private boolean getAppletParamsFromServer(){
  StringBuilder readParams = new StringBuilder(); //logging variable
  BufferedReader reader = null;
  try {
    URLConnection con = mServerURL.openConnection(); 
    con.setRequestProperty("Accept", "text/*");
    con.setRequestProperty("Accept-Encoding", "gzip");
    con.setConnectTimeout(mTimeout); 
    con.setReadTimeout(mTimeout);
    con.connect();
    InputStream response = con.getInputStream();
    String s = con.getContentEncoding();
    if ("gzip".equalsIgnoreCase(s))
      response = new GZIPInputStream(response,4096); //use buffer size = 4096 bytes
    String enc = "ISO-8859-1";
    s = con.getContentType();
    if (s!=null){
      String[] parts = s.split(";"); //first part-> text/plain, second part-> charset=ISO-8859-1
      if (parts.length == 2){
        s = parts[1];
        parts = s.split("=");
        if (parts.length == 2){
          s = parts[0].trim();
          if (s.equalsIgnoreCase("charset"))
            enc = parts[1].trim();
        }        
      }
    }    
    InputStreamReader streamReader = new InputStreamReader(response,enc);
    reader = new BufferedReader(streamReader, 8192);  //use buffer size = 8192 bytes
    // Use only one map for Applet Params
    mAppletParams = new TreeMap<>(String.CASE_INSENSITIVE_ORDER);
    String newLine = System.getProperty("line.separator");
    for (String s1 = reader.readLine(); s1 != null; s1 = reader.readLine()) {
      String tmp = s1.trim();
      if (!tmp.startsWith("#")){  //read all params except those starting with #, which represent comments in the config file
        String[] pair = tmp.split("=",2);
        if (pair.length == 2)
          mAppletParams.put(pair[0].trim(), pair[1].trim());        
      }
      readParams.append(tmp);
      readParams.append(newLine); 
    }
  } catch (SocketTimeoutException ste) {
    System.out.println(ste.getMessage());
    return false;
  } catch (MalformedURLException e) {
    System.out.println(e.getMessage());
    return false;
  } catch (UnsupportedEncodingException e) {
    System.out.println(e.getMessage());
    return false;
  } catch (IOException e) {
    System.out.println(e.getMessage());
    return false;
  } finally {
    try {
      if (reader != null)
        reader.close();
    } catch (IOException e) {
      System.out.println(e.getMessage());
    }
  }
  boolean ret = false;
  if (mAppletParams.size() != 0){   
    ret = true;  
    //add DOCUMENTBASE if not present
    String s = mAppletParams.get(DOCBASE); 
    if (s == null || s.equals("")){
      mAppletParams.put(DOCBASE, mServerURL.getFile()); //we need to add this parameter from the request
    }
    //for jfe side to work we have to add this parameter
    mAppletParams.put(STANDALONEAPP, "true");
  }else{
    System.out.println(mEMG.getMessage("FRM-92492")); //failed getting params from server
    System.out.println(readParams.toString());
  }
  return ret;
}

private boolean getArchivesFromServer(){
  boolean ret = false;
  String codeBase = mAppletParams.get(JAVA_CODEBASE);
  String archiveNames = mAppletParams.get(JAVA_ARCHIVE);
  String fileLocationDir = getArchiveDirLocation();
  System.out.println(mEMG.getText("FRM-92891", new Object[] {fileLocationDir}));
  if (codeBase == null || codeBase.isEmpty() || archiveNames == null || archiveNames.isEmpty()){ 
    return ret;// missing params for JAR files
  }
  codeBase = codeBase.trim();
  String[] archives = archiveNames.split(",");
  int len = archives.length;
  if (len == 0) {
    return ret;
  }
  //Use Reflection for accessing the appendClassPath(URL) method in FormsURLClassLoader
  Method method; //appendClassPath(URL)
  try {
    method = getClass().getClassLoader().getClass().getDeclaredMethod("appendClassPath",new Class<?>[]{URL.class});    
  } catch (NoSuchMethodException e1) {
    System.out.println(e1.getMessage());
    return ret; //go away
  }
  for (int i=0; i < len; i++){
    String name = archives[i].trim();
    URL url = null;
    try{      
      String fname = name.substring(name.lastIndexOf("/") + 1); //w/o path
      File lf = new File(fileLocationDir+File.separator+fname);
      long localLength = lf.length();
      long localModified = lf.lastModified();
      //make connection to server and read archive
      String surl = getArchiveURL(codeBase,name);
      url = new URL(surl); 
      URLConnection urlc = url.openConnection();
      HttpURLConnection conn = (HttpURLConnection)urlc;
      conn.setConnectTimeout(mTimeout);
      conn.setReadTimeout(mTimeout);
      conn.setRequestMethod("HEAD");
      long serverLength = conn.getContentLength();
      long serverModified = conn.getLastModified();
      conn.disconnect();
      if (serverModified > localModified || serverLength != localLength){ //server file is newer or of another size, download it
        urlc = url.openConnection();
        urlc.setConnectTimeout(mTimeout);
        urlc.setReadTimeout(mTimeout);
        try (InputStream is = urlc.getInputStream();
             BufferedInputStream bis = new BufferedInputStream(is);
             FileOutputStream fos = new FileOutputStream(lf);
             BufferedOutputStream bos = new BufferedOutputStream(fos)) {
          int c;
          byte[] buf = new byte[1024];
          while ((c = bis.read(buf,0,buf.length))!=-1){
            bos.write(buf,0,c);
          }
          bos.flush();
        }
      }
      url = lf.toURI().toURL();
      method.invoke(getClass().getClassLoader(),new Object[]{url});      
      ret = true;
    }catch (MalformedInputException mie){
      System.out.println(mie.getMessage());
      ret = false;
    } catch (IOException e) {
      System.out.println(e.getMessage());
      ret = false;
    } catch (SecurityException e) {
      System.out.println(e.getMessage());
      ret = false;
    } catch (IllegalAccessException e) {
      System.out.println(e.getMessage());
      ret = false;
    } catch (InvocationTargetException e) {
      System.out.println(e.getMessage());
      ret = false;
    }
    if  (!ret) //something went wrong with this one
      break;
  }//for
  if (ret) {
      //make the loader holding the downloaded archives the context class loader
      Thread.currentThread().setContextClassLoader(getClass().getClassLoader());
  }           
  return ret;
}
  
public static void main(String[] args) throws Exception {
  ClassLoader systemClassLoader  = ClassLoader.getSystemClassLoader();
  String classPath =System.getProperty("java.class.path");
  String[] classPathArray = classPath.split(File.pathSeparator);
  URL[] classPathURLs = new URL[classPathArray.length];
  for(int i=0;i<classPathArray.length;i++){
    classPathURLs[i] = new File(classPathArray[i]).toURI().toURL();
  }
  ClassLoader thisCl = new FormsURLClassLoader(classPathURLs,systemClassLoader.getParent());
  //FormsStandAloneApp is loaded and run only through thisCl
  Class<?> fsaa = Class.forName("oracle.forms.saa.FormsStandAloneApp", true, thisCl);
  fsaa.getDeclaredMethod("run", new Class[] {args.getClass()}).invoke(fsaa.newInstance(), new Object[] {args});
}
  
public void run(String[] args){
  mArgs = args;
  run();
}

@Override
public void run() {
  //parse command line and setup mServerURL, return if not proper values
  if (!processCmdLineParameters()){
     printUsage();
     return;
  }
  //read resource from mServerURL and get parameters  
  if (!getAppletParamsFromServer()){
     System.out.println(mEMG.getMessage("FRM-92490"));
     return;
  }
  //load archives specified in the params  
  if (!getArchivesFromServer()){
    System.out.println(mEMG.getMessage("FRM-92491"));
    return;
  }
  //We have now the parameters and all the jar files downloaded.
  //Start the applet:
  FormsAppletStub as = new FormsAppletStub(mTarget,mAppletParams);
  FormsAppletIntegration ai = new FormsAppletIntegration(as);
  ai.startApplet();    
}

}
