/*
 * Runs UCPManifestReader in a separate JVM with only target/ucp.jar on the class path and checks
 * that it exits with 0 after printing one line of title, version 1.0 and a UTC build timestamp.
 */
package oracle.repackaged.ucp.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.charset.StandardCharsets;

import org.junit.Test;

/** Job 18: the version command prints the title, version and build from target/ucp.jar's manifest. */
public class UCPManifestReaderIT {

  @Test
  public void printsTheJarsVersion() throws Exception {
    String java = System.getProperty("java.home") + File.separator + "bin" + File.separator + "java";
    Process p = new ProcessBuilder(java, "-cp", "target/ucp.jar", "oracle.repackaged.ucp.util.UCPManifestReader")
        .redirectErrorStream(true).start();
    // All output is read before waitFor, so a full pipe cannot stall the child; stderr is merged
    // in and shows in the assertion message.
    String out = new String(p.getInputStream().readAllBytes(), StandardCharsets.UTF_8).trim();
    assertEquals(0, p.waitFor());
    assertTrue(out, out.matches("Back end connection pool  \\(Version : 1\\.0\\)  \\(Build : \\d{4}-\\d\\d-\\d\\dT[\\d:]+Z\\)"));
  }
}
