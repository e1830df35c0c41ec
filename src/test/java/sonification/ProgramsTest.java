/*
 * Starts the program's main classes as child JVMs in a working folder holding config.dat,
 * access.log and error.log, then checks their merged output. The checks cover which clips started
 * (told apart by frame count), the printed active-user counts, the sample rates set and the
 * program's own messages. command builds each process and output reads its lines until it ends. A
 * callback passed to output can append to error.log while the program runs, and clip, hit, write
 * and append build the expected lines and the inputs.
 */
package sonification;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.Consumer;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/** Runs both programs as their own processes, as the README's commands do; the sound card stand-in
 * on the test classpath prints what a listener would hear. */
public class ProgramsTest {

	/**
	 * File.toURI ends a directory's URI with a slash only when the directory exists, and the
	 * config lines below append file names straight onto it.
	 */
	private static final String SOUNDS = new File("sample/sounds").toURI().toString();
	/**
	 * Each time this line reaches error.log, an error directive plays error.wav, heard as a
	 * 4000-frame clip.
	 */
	private static final String ERROR_LINE = "[Sat Dec 12 10:00:00 2026] [error] [client 10.0.0.9] File does not exist: /var/www/x\n";

	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	@Test(timeout = 60000)
	public void monitorPlaysEachDirectiveOfTheSample() throws Exception {
		List<String> lines = output(command(new File("sample"), "sonification.testParser").start(), line -> {});

		// Each sample sound has its own length, so the frame count of a started clip tells which
		// directive played.
		for (int frames : new int[] { 800, 1600, 2400, 3200, 4000, 4800 }) {	// the sound of each directive
			assertTrue("sound of " + frames + " frames", lines.contains(clip(frames)));
		}
		List<String> users = new ArrayList<>();
		for (String line : lines) {
			if (line.startsWith("Active users: ")) {
				users.add(line.substring(14));
			}
		}
		assertEquals("[1, 2, 2, 2, 3, 4, 4]", users.toString());
		for (String rate : new String[] { "4000.0", "6000.0", "8000.0", "12000.0" }) {
			assertTrue("active users at " + rate, lines.contains("[sound card stand-in] sample rate set to " + rate + " Hz"));
		}
		assertTrue(lines.contains("Reached the end of the file"));
		assertFalse(String.join("\n", lines), String.join("\n", lines).contains("Fatal error"));
	}

	@Test(timeout = 60000)
	public void wrongConfigLineExits() throws Exception {
		// The sound URL is missing, so the program must reject the line before it opens any log.
		write("config.dat", "pageview index.html\n");
		List<String> lines = output(command(folder.getRoot(), "sonification.testParser").start(), line -> {});
		assertTrue(lines.contains("The format of the configuration file is wrong"));
		assertFalse(lines.contains("Using access log file: access.log"));
	}

	@Test(timeout = 60000)
	public void funnelWindowRunsFromTheFirstHit() throws Exception {
		write("config.dat", "pageview a.html " + SOUNDS + "pageview.wav\nfunnel 2 a.html b.html c.html " + SOUNDS + "funnel.wav\n");
		write("error.log", ERROR_LINE);
		// too slow from a at 0 s, then the whole funnel within a second from 5 s
		write("access.log", hit(0, "a.html") + hit(3, "b.html") + hit(4, "c.html") + hit(5, "a.html") + hit(6, "b.html") + hit(6, "c.html"));
		List<String> heard = new ArrayList<>();
		for (String line : output(command(folder.getRoot(), "sonification.testParser").start(), line -> {})) {
			if (line.startsWith("[sound card stand-in]")) {
				heard.add(line);
			}
		}
		// The two a.html hits give two 800-frame page-view clips, and only the run from 5 s
		// completes the funnel, giving one 4800-frame clip.
		assertEquals(Arrays.asList(clip(800), clip(800), clip(4800)), heard);
	}

	@Test(timeout = 60000)
	public void errorLogIsWatchedAfterTheReplay() throws Exception {
		write("config.dat", "error " + SOUNDS + "error.wav\n");
		write("error.log", ERROR_LINE);
		write("access.log", hit(0, "a.html") + hit(1, "a.html") + hit(2, "a.html") + hit(3, "a.html") + hit(4, "a.html"));
		AtomicInteger errors = new AtomicInteger();
		// The first error clip comes from the replayed line; appending one more line then must
		// give a second clip, which shows error.log is still read after the replay. The counter
		// appends only once.
		List<String> lines = output(command(folder.getRoot(), "sonification.testParser").start(), line -> {
			if (line.equals(clip(4000)) && errors.incrementAndGet() == 1) {
				append("error.log", ERROR_LINE);
			}
		});
		assertEquals(2, count(lines, clip(4000)));
		assertFalse(String.join("\n", lines).contains("Fatal error"));
	}

	@Test(timeout = 60000)
	public void logsStartingWithoutAnEntryAreReplayedAndWatched() throws Exception {
		write("config.dat", "pageview a.html " + SOUNDS + "pageview.wav\nerror " + SOUNDS + "error.wav\n");
		write("error.log", "");
		// Neither log begins with an entry: error.log is empty and access.log opens with a comment
		// line.
		write("access.log", "# access log\n" + hit(1, "a.html") + hit(4, "a.html") + hit(7, "a.html"));
		AtomicInteger views = new AtomicInteger();
		List<String> lines = output(command(folder.getRoot(), "sonification.testParser").start(), line -> {
			// After the second page view, one error line is appended, so exactly one error clip
			// must follow, alongside three page views in all.
			if (line.equals(clip(800)) && views.incrementAndGet() == 2) {
				append("error.log", ERROR_LINE);
			}
		});
		assertEquals(3, count(lines, clip(800)));
		assertEquals(1, count(lines, clip(4000)));
		assertTrue(lines.contains("Reached the end of the file"));
	}

	@Test(timeout = 60000)
	public void audioControlPlaysRemixOverAndOverAt50000Hz() throws Exception {
		File output = folder.newFile();
		// Output goes to a file rather than being read until the end, since this program keeps
		// looping and never ends by itself.
		Process process = command(new File("sample"), "sonification.TestAudioControl").redirectOutput(output).start();
		Thread.sleep(3000);	// remix.wav lasts 0.16 s at 50000 Hz
		assertTrue(process.isAlive());
		process.destroy();
		process.waitFor();
		List<String> lines = Files.readAllLines(output.toPath());
		// A single opening shows the sound is opened once and then repeated, at its own 8000 Hz,
		// with the rate then raised to 50000.
		assertEquals(1, count(lines, "[sound card stand-in] line opened at 8000.0 Hz"));
		assertTrue(lines.contains("[sound card stand-in] sample rate set to 50000.0 Hz"));
	}

	/** Starts mainClass in dir with the test classpath, both standard outputs in one. */
	private static ProcessBuilder command(File dir, String mainClass) {
		// The child runs on this JVM's java and this test classpath, so it finds the program and
		// the sound card of the test classpath.
		String java = System.getProperty("java.home") + "/bin/java";
		// The program prints to standard output while the sound card prints to standard error;
		// merging them lets one reader see both in a single list.
		return new ProcessBuilder(java, "-cp", System.getProperty("java.class.path"), mainClass)
				.directory(dir).redirectErrorStream(true);
	}

	/** The lines that the process prints until it ends, each handed to onLine as it comes. */
	private static List<String> output(Process process, Consumer<String> onLine) throws IOException {
		List<String> lines = new ArrayList<>();
		BufferedReader reader = new BufferedReader(new InputStreamReader(process.getInputStream()));
		String line;
		// readLine gives null only once the process closes its output, so a process that never
		// ends holds the test until its timeout.
		while ((line = reader.readLine()) != null) {
			lines.add(line);
			onLine.accept(line);
		}
		return lines;
	}

	private static String clip(int frames) {
		return "[sound card stand-in] clip started: " + frames + " frames at 8000.0 Hz";
	}

	private static int count(List<String> lines, String line) {
		int count = 0;
		for (String each : lines) {
			if (each.equals(line)) {
				count++;
			}
		}
		return count;
	}

	private static String hit(int second, String page) {
		// The second goes in as one digit after a literal 0, so only 0 to 9 form a valid time; for
		// example, hit(5, "a.html") gives 10:00:05 and GET /a.html.
		return "10.0.0.1 - - [12/Dec/2026:10:00:0" + second + " +0000] \"GET /" + page + " HTTP/1.1\" 200 100 \"-\" \"Mozilla/5.0\"\n";
	}

	private void write(String name, String text) throws IOException {
		try (FileWriter writer = new FileWriter(new File(folder.getRoot(), name))) {
			writer.write(text);
		}
	}

	private void append(String name, String text) {
		// Opens in append mode; the IOException is wrapped because this runs inside a Consumer,
		// which cannot throw checked exceptions.
		try (FileWriter writer = new FileWriter(new File(folder.getRoot(), name), true)) {
			writer.write(text);
		} catch (IOException e) {
			throw new UncheckedIOException(e);
		}
	}
}
