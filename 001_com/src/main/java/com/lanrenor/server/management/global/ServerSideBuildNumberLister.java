package com.lanrenor.server.management.global;

import com.lanrenor.server.controller.Controller;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.Vector;
import java.util.jar.Attributes;
import java.util.jar.JarFile;
import java.util.jar.Manifest;

/**
 * This class will acquire the current implementation version from a given 
 * list of archive files
 *
 */
public final class ServerSideBuildNumberLister {
  
  /**
   * Default constructor
   */
  private ServerSideBuildNumberLister(){}
  
  /**
   * Prints the lines of {@link #listBuildNumbers(String, String)}.
   * @param args - the current directory (default ".") and the folder of the web applications.
   */
  public static void main(String[] args){
    Vector lines = listBuildNumbers(args.length > 0 ? args[0] : ".", args.length > 1 ? args[1] : null);
    for (Object line : lines){
      System.out.println(line);
    }
  }
  
  /** 
   * Determine the version to be displayed for various elements.
   * @param currentDir - Current directory.
   * @param webAppsDir - Path of the folder containing CVP.war.
   * @return the lines describing the installed versions.
   */
  public static Vector listBuildNumbers(
        String currentDir, String webAppsDir){
    Vector results = new Vector(16);
    
    // A null webAppsDir is passed through unchanged so that showLanrenorWarVersion can report the
    // missing argument instead of building a path.
    if ( webAppsDir != null ){
      // A separator is appended only when one is missing, so "/opt/tomcat" and "/opt/tomcat/" both
      // become "/opt/tomcat/".
      StringBuffer bf = new StringBuffer(webAppsDir);
      if ( !webAppsDir.endsWith(File.separator) ){
        bf.append(File.separator);
      }
      webAppsDir = bf.toString();
    }
    
    // Display the version of CVP
    results.add("Cisco Unified CVP VXML Server v12.5(1) Files");
    results.add("--------------------------------------------------");
    
    // Version of the VXML server
    results.addAll(showLanrenorWarVersion(webAppsDir));
    // The remaining lookups take currentDir, so they resolve against the working directory and not
    // webAppsDir.
    results.addAll(showFrameworkJarVersion(currentDir));
    
    results.addAll(showAdminVersion(currentDir));
    results.addAll(showManagementVersion(currentDir));
    
    results.add(" ");
    results.add("Unified CVP Elements / Say It Smart Plugins / Loggers");
    results.add("----------------------------------------------------------------------");
    
    // Now output the versions of the elements, SIS plugins, loggers
    results.addAll(showCoreElementVersions(currentDir));
    results.addAll(showSayItSmartVersions(currentDir));
    results.addAll(showLoggerVersions(currentDir));
    // This adds a Character, not a String, because the Vector is untyped; it prints as a single
    // blank like the " " line above.
    results.add(' ');
    
    // now output the gateway version(s)
    results.add(System.getProperty("line.separator") + 
        "Installed Gateway Adapters");
    results.add(System.getProperty("line.separator") + 
        "------------------------------------------");
    results.addAll(showGatewayAdapterVersions(currentDir));
    
    return results;
  }
  /**
   * Show Lanrenor version.
   * @param currentDir - Current Directory.
   * @return result vector object.
   */
  private static Vector showLanrenorWarVersion(String currentDir){
    
    Vector results = new Vector(4);
    
    // Handle null currentDir
    if ( currentDir == null ){
      String osName = System.getProperty("os.name");
      String scriptExample;
      if ( osName != null && osName.toLowerCase().indexOf(
          "windows") != -1 ){
        scriptExample = 
          "getVersions.bat \"C:\\Cisco\\CVP\\VXMLServer\\Tomcat\"";
      } else {
        scriptExample = 
          "getVersions.sh /usr/local/apache-tomcat-5.5.23";
      }
      
      results.add("Cisco Unified CVP VXML Server: " +
          "Unable to obtain version because " +
          "the location of CVP.war was not passed as an argument to " +
          "the script (for example: " + scriptExample + ")." + 
          System.getProperty("line.separator"));
      
      return results;
    }
    
    String jarFilePath;

    // currentDir is webAppsDir with a trailing separator, so this produces a doubled separator
    // such as "/opt/tomcat//CVP.war", which File normalises.
    jarFilePath = currentDir + File.separator + "CVP" + ".war";
    
    File jarFile = new File(jarFilePath);
    
    String temp = "Cisco Unified CVP VXML Server: ";
    try {
      String build = extractJarFileBuild(jarFile, "Unified CVP Web Application");
      results.add(temp + build);
    } catch (Exception e) {
    	// When CVP.war cannot be read, the manifest is searched for under the controller root
    	// path, and the first matching .MF file found there wins.
    	String rootPath = Controller.getRootPath();
    	try{
    	 results.add(temp + getImplementationVersion(new File(rootPath), "Unified CVP Web Application"));
    	}catch(Exception io){  
          // When both lookups fail, only the label is shown, with no reason given.
          results.add(temp); 
    	}
    }
    
    return results;
  }
  
  /**
   * Show framework jar version
   * @param currentDir - Current directory.
   * @return result vector value.
   */
  private static Vector showFrameworkJarVersion(String currentDir){
    
    Vector results = new Vector(2);
    
    String jarFilePath;

    // Paths that step up with ".." assume that currentDir is one level below the VXML server
    // folder that holds lib, common, management and gateways.
    jarFilePath = currentDir + File.separator + ".." + File.separator +
    "lib" + File.separator + "framework.jar";
    File jarFile = new File(jarFilePath);
    String temp = "Unified CVP API: ";
    try {
      String build = extractJarFileBuild(jarFile, "Framework Jar");
      results.add(temp + build);
    } catch (Exception e) {
      // The message of the caught exception is appended as the reason, so an exception with no
      // message shows "because null".
      results.add(temp + "Unable to obtain version because " + e.getMessage());
    }
    return results;
  }
  
  /**
   * Show admin version.
   * @param currentDir - Current directory.
   * @return result vector object.
   */
  private static Vector showAdminVersion(String currentDir){
    
    Vector results = new Vector(2);
   
    String jarFilePath;

    jarFilePath = currentDir + File.separator + "admin.jar";
    File jarFile = new File(jarFilePath);
    String temp = "Unified CVP Administration: ";
    try {
      String build = extractJarFileBuild(jarFile, "Admin");
      results.add(temp + build);
    } catch (Exception e) {
      results.add(temp + "Unable to obtain version because " + e.getMessage());
    }
    return results;
  }

  /**
   * Show management version.
   * @param currentDir - Current directory.
   * @return result vector object.
   */
  private static Vector showManagementVersion(String currentDir){
    
    Vector results = new Vector(2);
    
    String jarFilePath;

    jarFilePath = currentDir + File.separator + ".." + File.separator +
    "management" + File.separator + "lib" + File.separator + "audiummanagementbeans.jar";
    File jarFile = new File(jarFilePath);
    String temp = "Unified CVP Management: ";
    try {
      String build = extractJarFileBuild(jarFile, "Management");
      results.add(temp + build);
    } catch (Exception e) {
      results.add(temp + "Unable to obtain version because " + e.getMessage());
    }
    
    return results;
  }

  /**
   * Show core element versions.
   * @param currentDir - Current Directory.
   * @return result vector object.
   */
  private static Vector showCoreElementVersions(String currentDir){
    
    Vector results = new Vector(2);
    
    // First the core elements jar
    String jarFilePath;

    jarFilePath = currentDir + File.separator + ".." + 
      File.separator + "common" + File.separator + 
      "lib" + File.separator + "elements.jar";
    File jarFile = new File(jarFilePath);
    String temp = "Core Unified CVP Elements: ";
    try {
      String build = extractJarFileBuild(jarFile, "Core Elements");
      results.add(temp + build);
    } catch (Exception e) {
      results.add(temp + "Unable to obtain version because " + e.getMessage());
    }
    
    return results;
  }
  
  
  /**
   * Show Say it Smart version.
   * @param currentDir - Current Directory.
   * @return result vector object.
   */
  private static Vector showSayItSmartVersions(String currentDir){
    
    Vector results = new Vector(2);
    
    String jarFilePath;

    jarFilePath = currentDir + File.separator + ".." + 
      File.separator + "common" + File.separator + 
      "lib" + File.separator + "SayItSmart.jar";
    File jarFile = new File(jarFilePath);
    String temp = "Unified CVP Say It Smart Plugins: ";
    try {
      String build = extractJarFileBuild(jarFile, "Say It Smart");
      results.add(temp + build);
    } catch (Exception e) {
      results.add(temp + "Unable to obtain version because " + e.getMessage());
    }
    
    return results;
  }
  
  /**
   * Show all the logger versions.
   * @param currentDir - Current Directory.
   * @return result vector value.
   */
  private static Vector showLoggerVersions(String currentDir){
    
    Vector results = new Vector(2);
    
    String temp;
    String jarFilePath;
    String[] allLoggers = {"GlobalAdminLogger.jar", 
        "GlobalCallLogger.jar",
        "GlobalErrorLogger.jar", "ActivityLogger.jar", 
        "ApplicationAdminLogger.jar", "ApplicationErrorLogger.jar",
        "ApplicationDebugLogger.jar"};
    String[] allLoggerNames = {"Global Administration Logger",
        "Global Call Logger", "Global Error Logger", "Activity Logger",
        "Application Administration Logger", "Application Error Logger",
        "Application Debugging Logger"};
    
    // Loggers
    File jarFile = null;
    for (int i = 0; i < allLoggers.length; i++){
      jarFilePath = currentDir + File.separator + ".." + 
        File.separator + "common" + File.separator + 
        "lib" + File.separator + allLoggers[i];
      jarFile = new File(jarFilePath);
      temp = "Unified CVP " + allLoggerNames[i] + ": ";
      try {
        // Every logger jar is read with the same "Default Loggers" manifest section; only the file
        // and the display label change in each pass.
        String build = extractJarFileBuild(jarFile, "Default Loggers");
        results.add(temp + build);
      } catch (Exception e) {
        results.add(temp + "Unable to obtain version because " + 
            e.getMessage());
      }      
    }
    
    return results;
  }
  
  /**
   * Show all gateway adapter versions.
   * @param currentDir - Current Directory.
   * @return results vector object.
   */
  private static Vector showGatewayAdapterVersions(String currentDir){
    
    Vector results = new Vector(2);
    
    // Calculate the gateways folder
    String gatewaysPath = currentDir + File.separator + ".." + 
        File.separator + "gateways";
    File gateways = new File(gatewaysPath);
    // These three checks only add messages and do not return, so a missing folder yields several
    // lines; listFiles then returns null and the loop is skipped.
    if (!gateways.exists()) {
      results.add("Cannot display because the " + 
      		"CVP_HOME\\VXMLServer/gateways folder cannot be found.");
    }
    if (!gateways.canRead()) {
      results.add("Cannot display because the " + 
          "CVP_HOME\\VXMLServer/gateways folder cannot be read.");
    }
    if (!gateways.isDirectory()) {
      results.add("Cannot display because " + 
          "CVP_HOME\\VXMLServer/gateways is not a folder.");
    }
    
    
    // Inspect each adapter folder
    File[] gatewayList = gateways.listFiles();
    File gatewayLibDir;
    File[] gatewayLibFiles;
    
    if (gatewayList != null ){
      StringBuffer bf = null;
      for (int i = 0; i < gatewayList.length; i++){
        if (gatewayList[i].exists() && gatewayList[i].canRead() &&
            gatewayList[i].isDirectory()){
          // Determine whether or not this tgw has multiple versions.
          // A one dot version number is ideal, but many gateways have 
          // a two dot version number. In this case, we need to drill 
          // down into the folder to find the right lib.
          gatewayLibDir = determineCorrectVersionFolderLib( gatewayList[i] );
          if ( gatewayLibDir != null ){
            String gatewayName = gatewayList[i].getName();
            String temp = gatewayName + ": "; 
            gatewayLibFiles = gatewayLibDir.listFiles();
            // An unreadable lib folder, or one that was not found, gives null here, and the
            // adapter is skipped without a message.
            if (gatewayLibFiles == null){
              continue;
            }
            for (int j = 0; j < gatewayLibFiles.length; j++){
              // only care about files to end with .jar
              if (gatewayLibFiles[j].getName().endsWith(".jar")){
                bf = new StringBuffer(temp);
                try {
                  String build = extractJarFileBuild( 
                      gatewayLibFiles[j], gatewayName);
                  bf.append(build);
                } catch (Exception e) {
                  bf.append("Unable to obtain version because " + 
                      e.getMessage());
                }
                // One line is added for each jar, so an adapter with no jars produces no output at
                // all.
                results.add(bf.toString());
              }
            }
          }
        }
      }
    }
    
    return results;
  }
  
  /**
   * Determines whether or not the specified folder has multiple "versions"
   * and returns the correct "lib" folder.
   * 
   * A Gateway folder CAN be named as follows:<br>
   * <br>
   * GatewayName<br>
   * <br>
   * and contain the following "versions":<br>
   * <br>
   * 6.0<br>
   * 6.0.1<br>
   * 6.1<br>
   * 6.2<br>
   * ...<br>
   * 7.0<br>
   * 7.1<br>
   * 7.1.1<br>
   * 7.1.2<br>
   * 7.1.3<br>
   * ...<br>
   * 8.0<br>
   * ...<br>
   * <br>
   * Check whether or not we have a one dot version number
   * "X.Y" then return this version.<br>
   * Otherwise, we have a two dot version number
   * "X.Y.Z" and we need to choose the correct folder.<br>
   * In this case, it's easiest just to keep decrementing Z 
   * and find the most recent version.<br>
   * 
   * @param adapterFolder - folder of the gateway adapter to check out 
   * @return - the "lib" folder of the matching version, or null if none.
   */
  private static File determineCorrectVersionFolderLib(File adapterFolder){
    
    File toReturn = null;
    // The version is fixed here, so the "X.Y" branch below is never taken and the search always
    // starts at "6.0.1".
    String currentVersion = "6.0.1";
    // the app version should be of the form "X.Y.Z" or "X.Y"
    int periodCount = 0;
    int len = currentVersion.length();
    for (int i = 0; i < len; i++){
      if (currentVersion.charAt(i) == '.'){
        periodCount++;
      }
    }
    if (periodCount == 1){
      // The gateway's version is "X.Y"
      toReturn = new File(adapterFolder, currentVersion);
      if (toReturn.exists()){
        // return the ".../X.Y/lib" 
        return new File( toReturn, "lib");
      }
      return null;
    }
    // Otherwise, determine the folder
    String mainVersion = currentVersion.substring(0, 
        currentVersion.lastIndexOf('.'));
    // For "6.0.1", mainVersion is "6.0" and this is "1", so the loop probes "6.0.1" and then
    // "6.0.0" before falling back to "6.0".
    String dotDotVersion = currentVersion.substring( 
        (currentVersion.lastIndexOf('.') + 1), currentVersion.length());
    int dotDotVersionInt = Integer.parseInt(dotDotVersion);
    // Counting down picks the highest existing patch folder that is not above the current version.
    for (int i = dotDotVersionInt; i >= 0; i--){
      toReturn = 
        new File(adapterFolder, mainVersion + '.' + Integer.toString(i));
      if (toReturn.exists()){
        // Only the version folder is checked for existence; the returned lib folder may still be
        // missing.
        return new File(toReturn, "lib");
      }
    }
    // otherwise, just select the folder named "X.Y"
    toReturn = 
      new File(adapterFolder, mainVersion);
    if (toReturn.exists()){
      return new File(toReturn, "lib");
    }
    
    return null;
  }
  
  
  /**
   * Given the jar file, this method determines the build.
   * 
   * @param jarFile - the jar file
   * @param attributeName - name of the attribute to extract from jar.
   * @return String with the jar file build. null otherwise.
   * @throws IOException if something goes wrong.
   */
  private static String extractJarFileBuild(File jarFile, String attributeName) 
  throws IOException {
    // The JarFile is never closed here, so the file handle stays open until the object is
    // collected.
    JarFile jar = new JarFile(jarFile);
    Manifest manifest = jar.getManifest();
    // A jar with no manifest, or a manifest without this named section, causes a
    // NullPointerException here; every caller catches Exception and reports it.
    Attributes attributes = manifest.getAttributes(attributeName);

    // The result may be null when the section exists but has no Implementation-Version; callers
    // then print "null".
    String build = attributes.getValue(Attributes.Name.IMPLEMENTATION_VERSION);
    return build;
  }

  /**
   * Searches the given file or folder tree for a manifest file carrying
   * an implementation version in the named section.
   * @param parent - file or folder to search.
   * @param attributeName - name of the manifest section.
   * @return the implementation version, or null if none was found.
   * @throws IOException if a manifest cannot be read.
   */
  public static String getImplementationVersion(File parent, String attributeName) throws IOException{
	  
	  // The search is depth-first in listFiles order, which the platform does not define, so the
	  // first hit found wins when several manifests match.
	  if(parent.isDirectory()){
		  // listFiles returns null for an unreadable directory, and the loop below then throws a
		  // NullPointerException.
		  File[] files = parent.listFiles();
		  for(int i=0;i<files.length;++i){
			  String build = getImplementationVersion(files[i], attributeName);
			  if(build != null){
				  return build;
			  }
		  }		  
	  }else if(parent.isFile()){
		  String name = parent.getName();
		  if(name.endsWith(".MF") || name.endsWith(".mf")){
			  // The stream is left open after the manifest is parsed.
			  Manifest manifest = new Manifest(new FileInputStream(parent));
			  Attributes attributes = manifest.getAttributes(attributeName);
			  if(attributes != null){
				  String build = attributes.getValue(Attributes.Name.IMPLEMENTATION_VERSION);
				  if(build != null){
					  return build;
				  }			  
			  } 
		  }
	  }
	  
	  return null;	  
  } 
  
  /**
   * These names duplicate the literals used in the path building above, so changing one without
   * the other makes them disagree.
   */
  static final String CORE_ELEMENTS       = "elements.jar"; 
  static final String SAYITSMART_PLUGINS  = "SayItSmart.jar";  

}
