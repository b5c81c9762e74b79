// Stand-in for the phone's traffic counter: the bytes this machine has received, from /proc/net/dev.
package htmt.rootdnssettings;

import android.net.TrafficStats;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.List;

@Implements(TrafficStats.class)
public class ShadowTrafficStats {

	@Implementation
	protected static long getTotalRxBytes() {
		try {
			List<String> lines = Files.readAllLines(Paths.get("/proc/net/dev"));
			long total = 0;
			// Skips the two header lines of /proc/net/dev, then sums each interface's first field
			// after the colon, its received bytes.
			for (String line : lines.subList(2, lines.size()))
				total += Long.parseLong(line.split(":")[1].trim().split("\\s+")[0]);
			return total;
		} catch (IOException e) {
			return TrafficStats.UNSUPPORTED;
		}
	}
}
