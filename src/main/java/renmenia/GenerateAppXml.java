/*
 * Builds a launcher descriptor XML from command-line arguments, then copies it with the listed
 * jars to a remote web directory. main sorts each argument by its form and collects lib entries
 * (using checksum for each jar's Adler-32 value), parameter text, the deploy name and the launch
 * class. It then fills the template and writes the file. Finally it runs ssh twice to create the
 * remote directories and scp to upload the jars and XML, waiting for each process before starting
 * the next.
 */
package renmenia;

import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.zip.Adler32;

public class GenerateAppXml {

	/**
	 * The five %s slots are filled in order with the deploy name in the uri, the launch class, the
	 * lib lines, the play URL followed by the parameters, and the JVM parameters.
	 */
	static String appXmlTemplate = "<Application  uri=\"http://download.example/fxl/%s/\" launch=\"%s\">\n"
			+ "%s"
			+ "<updateText>Updating...</updateText>\n"
			+ "<updateLabelStyle>-fx-font-weight: bold;</updateLabelStyle>\n"
			+ "<progressBarStyle>-fx-pref-width: 200;</progressBarStyle>\n"
			+ "<wrapperStyle>-fx-spacing: 10; -fx-padding: 25;</wrapperStyle>\n"
			+ "<parameters>%s</parameters>\n"
			+ "<jvmParameters>%s</jvmParameters>\n"
			+ "<cacheDir>USERLIB/appcache</cacheDir>\n"
			+ "<acceptDowngrade>false</acceptDowngrade>\n"
			+ "<lingeringUpdateScreen>false</lingeringUpdateScreen>\n"
			+ "</Application>\n";

	public static void main(String[] args) {
		String libXml = "";
		String parameters = "";
		String jvmParameters = "";
		String launch = "";
		// Holds space-separated jar paths, as given, that are spliced into the scp command line,
		// which exec splits on whitespace.
		String libs = " ";
		String deployName = "testing";
		String playUrl="";
		String outputFileName = "app.xml";
		try {
			// Each argument is classified by its form: jar, play url, parameter file, output xml, deploy name or launch class
			for (String arg : args) {
				if (arg.endsWith(".jar")) {
					Path f = Paths.get(arg);
					long theChecksum = checksum(f);
					long theSize = Files.size(f);
					String fileName = f.getFileName().toString();
					libXml += String.format("<lib file=\"%s\" checksum=\"%d\" size=\"%d\"/>\n", fileName, theChecksum, theSize);
					libs += arg + " ";
				}
				else if(arg.startsWith("http")){
					playUrl=arg;
					if(!playUrl.endsWith("/"))throw new RuntimeException("play url must end with a /");
				}
				else if (arg.endsWith("rgs.txt") || arg.endsWith("arams.txt") || arg.endsWith("arameters.txt")) {
					String incomingArgs = new String(Files.readAllBytes(Paths.get(arg)), StandardCharsets.UTF_8);
					if (arg.contains("jvm") || arg.contains("Jvm")) {
						jvmParameters += incomingArgs.replace("\r", "").replace("\n", " ");
					} else {
						parameters += incomingArgs.replace("\r", "").replace("\n", " ");
					}
				} else if (arg.endsWith(".xml")) {
					outputFileName = arg;
				} else if (arg.split("[./: ]").length==1) {
					// a plain word without separators is the deploy name
					deployName = arg;
				} else if (arg.split("[/: ]").length==1 && arg.split("[.]").length>1) {
					// a dotted name is the launch class
					launch = arg;
				} 
			}
			// Without an http argument, the play URL is built from the deploy name, so deploy name
			// myapp ends the URL in /play/myapp/.
			if(playUrl=="")playUrl="https://server.example/play/"+deployName+"/";
			FileWriter fw = new FileWriter(outputFileName, StandardCharsets.UTF_8);
			fw.write(String.format(appXmlTemplate, deployName, launch, libXml, escapeXml(playUrl+" "+parameters), escapeXml(jvmParameters)));
			fw.close();
			Runtime.getRuntime().exec("ssh deployuser@download.example mkdir /var/www/download/fxl").waitFor();
			Runtime.getRuntime().exec("ssh deployuser@download.example mkdir /var/www/download/fxl/" + deployName).waitFor();
			System.err.println("scp " + libs + " " + outputFileName + " deployuser@download.example:/var/www/download/fxl/" + deployName + "/");
			if (Runtime.getRuntime().exec("scp " + libs + " " + outputFileName + " deployuser@download.example:/var/www/download/fxl/" + deployName + "/")
					.waitFor() != 0) throw new RuntimeException("scp failed");
		} catch (IOException e) {
			throw new RuntimeException(e);
		} catch (InterruptedException e) {
			throw new RuntimeException(e);
		}
	}

	/** Escapes the characters that would break the XML text they are placed in. */
	private static String escapeXml(String text) {
		return text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
	}

	/**
	 * Reads the file in 16 KB chunks until read returns -1, feeding only the bytes actually read
	 * into Adler-32.
	 */
	private static long checksum(Path file) throws IOException {
		try (InputStream in = Files.newInputStream(file)) {
			Adler32 checksum = new Adler32();
			byte buf[] = new byte[16384];
			int read;
			while ((read = in.read(buf)) > -1) {
				checksum.update(buf, 0, read);
			}
			return checksum.getValue();
		}
	}
}
