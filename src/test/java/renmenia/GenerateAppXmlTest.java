/*
 * Runs the descriptor generator end to end with temporary jars and parameter files, then checks
 * the generated XML and the copies found under the stub server directory named by STUB_SERVER_DIR.
 * Helpers write test files and build the expected lib entry.
 */
package renmenia;

import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.Assert.*;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.UUID;
import java.util.zip.Adler32;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class GenerateAppXmlTest {

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	@Test
	public void generatesDescriptorAndUploadsJarsAndXml() throws Exception {
		// The random suffix makes the contents differ on every run, so a copy left on the stub
		// server by an earlier run cannot match.
		Path alpha = write(new File(tmp.newFolder("lib"), "alpha.jar"), "alpha " + UUID.randomUUID());
		Path beta = write(tmp.newFile("beta.jar"), "beta");
		// The CRLF-separated lines are expected joined by single spaces after the play URL.
		Path appParams = write(tmp.newFile("appParams.txt"), "-a 1\r\n-b 2");
		// The trailing newline shows up as a trailing space in jvmParameters.
		Path jvmParams = write(tmp.newFile("jvmParams.txt"), "-Xmx64m\n");
		Path out = tmp.getRoot().toPath().resolve("out.xml");

		GenerateAppXml.main(new String[] { alpha.toString(), beta.toString(), appParams.toString(),
				jvmParams.toString(), "deploytest", "com.example.Main", out.toString() });

		String xml = new String(Files.readAllBytes(out), UTF_8);
		assertTrue(xml, xml.startsWith("<Application  uri=\"http://download.example/fxl/deploytest/\""
				+ " launch=\"com.example.Main\">\n" + lib(alpha) + lib(beta) + "<updateText>"));
		assertTrue(xml, xml.contains("<parameters>https://server.example/play/deploytest/ -a 1 -b 2</parameters>\n"));
		assertTrue(xml, xml.contains("<jvmParameters>-Xmx64m </jvmParameters>\n"));
		// Uploaded files must appear under this path with their original file names.
		Path server = Paths.get(System.getenv("STUB_SERVER_DIR"), "var/www/download/fxl/deploytest");
		for (Path p : new Path[] { alpha, beta, out })
			assertArrayEquals(p.toString(), Files.readAllBytes(p), Files.readAllBytes(server.resolve(p.getFileName())));
	}

	@Test
	public void refusesPlayUrlWithoutTrailingSlash() {
		Path out = tmp.getRoot().toPath().resolve("out.xml");
		try {
			GenerateAppXml.main(new String[] { out.toString(), "http://play.example/app" });
			fail("a play URL without a trailing slash was taken");
		} catch (RuntimeException e) {
			assertEquals("play url must end with a /", e.getMessage());
		}
		// The rejection must happen before any output file is written.
		assertFalse(Files.exists(out));
	}

	@Test
	public void reportsFailedUpload() throws Exception {
		// The folder name contains a space.
		Path jar = write(new File(tmp.newFolder("my lib"), "gamma.jar"), "gamma");
		try {
			GenerateAppXml.main(new String[] { jar.toString(), "failtest", tmp.getRoot().toPath().resolve("out.xml").toString() });
			fail("a failed upload was shown as success");
		} catch (RuntimeException e) {
			assertEquals("scp failed", e.getMessage());
		}
	}

	private static Path write(File file, String content) throws Exception {
		return Files.write(file.toPath(), content.getBytes(UTF_8));
	}

	/**
	 * Builds the expected lib element: an Adler32 checksum over the whole file, printed as an
	 * unsigned decimal, plus the byte count.
	 */
	private static String lib(Path jar) throws Exception {
		byte[] bytes = Files.readAllBytes(jar);
		Adler32 adler = new Adler32();
		adler.update(bytes);
		return String.format("<lib file=\"%s\" checksum=\"%d\" size=\"%d\"/>\n", jar.getFileName(), adler.getValue(), bytes.length);
	}
}
