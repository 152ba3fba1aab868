/*
 * Prints one line with the title, version and build of ucp.jar, read from its main manifest. main
 * takes the class path entries, picks the jar among them, opens it and hands its main attributes
 * to the formatter; any exception prints just its message.
 */
package oracle.repackaged.ucp.util;

import java.io.File;
import java.security.AccessController;
import java.security.PrivilegedAction;
import java.util.ArrayList;
import java.util.List;
import java.util.jar.Attributes;
import java.util.jar.JarFile;
import java.util.jar.Manifest;

public class UCPManifestReader {
  public static void main(String[] args) {
    try {
      List<String> cp = readClassPath();
      File ucpF = findUcpPath(cp);

      // The jar is closed on every path. Any failure here, including a jar without a manifest,
      // ends in the catch below, which prints only the exception message.
      try (JarFile jarF = new JarFile(ucpF)) {
        Manifest mf = jarF.getManifest();
        Attributes attrs = mf.getMainAttributes();

        System.out.println(formatUCPVersionDetails(attrs));
      }
    } catch (Exception ioe) {
      System.out.println(ioe.getMessage());
    }
  }

  static List<String> readClassPath() {
	final List<String> classPath = new ArrayList<String>();
    AccessController.doPrivileged(
    		new PrivilegedAction() {
    			public Object run() {    				
    				// Splits the class path on the platform separator, so each jar or directory
    				// entry becomes one list element.
    				String[] cp = System.getProperty("java.class.path").split(System.getProperty("path.separator"));
    				for (String s : cp) {
    					classPath.add(s);
    				}
    				return null;
    			}
    		});
    return classPath;
  }

  /**
   * Returns the first entry whose file name is ucp.jar in any letter case, e.g. /lib/UCP.JAR; with
   * no match it falls back to a relative ucp.jar in the working directory.
   */
  static File findUcpPath(List<String> classPath) {
    String ucpName = "ucp.jar";
    File jarF = new File(ucpName);
    for (String s : classPath) {
      File f = new File(s);
      if (f.getName().equalsIgnoreCase(ucpName)) {
        jarF = f;
        break;
      }
    }
    return jarF;
  }

  static String formatUCPVersionDetails(Attributes attrs) {
    String implementationTitle = attrs.getValue("Implementation-Title");
    String implementationVersion = attrs.getValue("Implementation-Version");
    String buildInfo = attrs.getValue("Build-Info");

    // A missing Build-Info prints N/A, e.g. "UCP  (Version : 1.0)  (Build : N/A)", while a missing
    // title or version is appended as the text null.
    return new StringBuffer().append(implementationTitle).append("  (Version : ").append(implementationVersion)
                  .append(")  (Build : ").append(buildInfo == null ? "N/A" : buildInfo).append(')').toString();
  }
}
