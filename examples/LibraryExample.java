import com.obvetec.VersaLogger;
import com.obvetec.components.Manager;
import com.obvetec.components.StatisticsManager;
import com.obvetec.util.VersaSettings;

/**
 * Example for the shared library's callers: counts one request through Manager, reads the tally
 * from StatisticsManager, reads a setting from vsecid.conf and logs a line through VersaLogger.
 * Run from the repository root: java $EXPORTS -cp "$CP" examples/LibraryExample.java
 */
public class LibraryExample {

	public static void main(String[] args) throws Exception {
		Manager.reqEnter();
		System.out.println("Requests open: " + Manager.reqs());
		Manager.reqExit(true);
		System.out.println("Requests open: " + Manager.reqs());
		System.out.println("Calls ok/bad this hour: " + StatisticsManager.getSummary(true) + "/" + StatisticsManager.getSummary(false));
		System.out.println("log_file_property: " + VersaSettings.getString("log_file_property"));
		VersaLogger.writeInfo("Library example counted one request.");
		System.out.println("Logged with prefix " + VersaLogger.getLogSessionID());
		// StatisticsManager's cleaner thread keeps the JVM alive.
		System.exit(0);
	}
}
