/*
 * Checks Gravatar's hash and URL building offline, then its profile lookups against a local HTTP
 * process reached through the JVM's proxy properties.
 */
package org.norlenix.core.util;

import static org.junit.Assert.*;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.net.ServerSocket;

import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.norlenix.core.model.Status;

public class GravatarTest
{
    @ClassRule
    public static TemporaryFolder folder = new TemporaryFolder();

    @Test
    public void hashAndUrls()
    {
        String hash = Gravatar.Hash("Alice@Example.com");
        // The hash is pinned, and the avatar URL carries the identicon default and the requested
        // size.
        assertEquals("c160f8cc69a4f0bf2b0362752353d060", hash);
        assertEquals("http://www.gravatar.com/avatar/" + hash + "?d=identicon&s=80", Gravatar.URLFromHash(hash, 80));
        assertTrue(Gravatar.Image("Alice@Example.com", 80).contains("src=\"" + Gravatar.URLFromHash(hash, 80) + "\""));
        assertTrue(Gravatar.ImageFromHash(hash, 40).contains("src=\"" + Gravatar.URLFromHash(hash, 40) + "\""));
    }

    /** fetched from the stand-in in stubs/gravatar through the JVM's proxy settings */
    @Test
    public void profileFromTheStandIn() throws Exception
    {
        Status.getInstance().home = folder.getRoot().getPath() + File.separator;
        Log.setupLogger("gravatar.log");
        int port;
        // Binding port 0 and then closing the socket yields a port that is most likely still free
        // for the child process.
        try (ServerSocket free = new ServerSocket(0))
        {
            port = free.getLocalPort();
        }
        String java = System.getProperty("java.home") + File.separator + "bin" + File.separator + "java";
        // The java launcher runs the single source file directly with the port as its argument.
        // Error output is merged in, so one reader sees all of the output.
        Process stub = new ProcessBuilder(java, "stubs/gravatar/GravatarStub.java", Integer.toString(port))
                .redirectErrorStream(true).start();
        try
        {
            // The first output line signals that the process is ready; null would mean it exited
            // before printing anything.
            assertNotNull(new BufferedReader(new InputStreamReader(stub.getInputStream())).readLine());
            System.setProperty("http.proxyHost", "127.0.0.1");
            System.setProperty("http.proxyPort", Integer.toString(port));

            String hash = Gravatar.Hash("alice@example.com");
            assertTrue(Gravatar.ProfileFromHash(hash).contains("\"preferredUsername\":\"alice\""));
            assertEquals("http://gravatar.com/alice", Gravatar.ProfileURLFromHash(hash));
            // An address with no profile gives an empty profile URL.
            assertEquals("", Gravatar.ProfileURLFromHash(Gravatar.Hash("nobody@example.com")));
        }
        finally
        {
            // Clearing the proxy properties stops later tests in the same JVM from being routed to
            // a port that no longer answers.
            System.clearProperty("http.proxyHost");
            System.clearProperty("http.proxyPort");
            stub.destroy();
        }
    }
}
