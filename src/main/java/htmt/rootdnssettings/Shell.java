/*
 * Runs one command through a shell program started as a child process: the command and an exit
 * line go to its stdin, its stdout is read into lines, and its stderr goes to this process's own.
 * SH and SU choose sh or su, and SU.available runs id as su and reports root when the first line
 * holds uid=0.
 */
package htmt.rootdnssettings;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

public class Shell {

	// the command's output lines, or null when the shell could not run it
	static List<String> run(String shell, String command) {
		try {
			Process process = new ProcessBuilder(shell)
					.redirectError(ProcessBuilder.Redirect.INHERIT).start();
			OutputStream stdin = process.getOutputStream();
			// The trailing exit makes the shell's status the command's own, so a failing command
			// gives null at the return.
			stdin.write((command + "\nexit\n").getBytes(StandardCharsets.UTF_8));
			stdin.close();
			List<String> lines = new ArrayList<String>();
			BufferedReader stdout = new BufferedReader(new InputStreamReader(
					process.getInputStream(), StandardCharsets.UTF_8));
			for (String line; (line = stdout.readLine()) != null;)
				lines.add(line);
			return process.waitFor() == 0 ? lines : null;
		} catch (IOException | InterruptedException e) {
			return null;
		}
	}

	public static class SH {
		public static List<String> run(String command) {
			return Shell.run("sh", command);
		}
	}

	public static class SU {
		public static List<String> run(String command) {
			return Shell.run("su", command);
		}

		public static boolean available() {
			List<String> id = run("id");
			return id != null && !id.isEmpty() && id.get(0).contains("uid=0");
		}
	}
}
