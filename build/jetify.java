// Build step, run with `java -cp <jetifier jars> jetify.java IN.aar OUT.aar`: turns an androidx AAR
// back into a support-library one (jetifier's reversed mode).
import com.android.tools.build.jetifier.core.config.ConfigParser;
import com.android.tools.build.jetifier.processor.FileMapping;
import com.android.tools.build.jetifier.processor.Processor;
import com.android.tools.build.jetifier.processor.TimestampsPolicy;
import java.io.File;
import java.util.Collections;

/**
 * Runs only as a single-file source launch: args[0] is the input archive and args[1] the output,
 * and no arguments are checked.
 */
public class jetify {
    public static void main(String[] args) {
        // The processor uses the default mapping config, and the previous-timestamps policy keeps
        // entry times as they were; the unnamed booleans are positional, so their order must match
        // createProcessor4's parameters.
        Processor processor = Processor.Companion.createProcessor4(ConfigParser.INSTANCE.loadDefaultConfig(),
                true, false, true, false, false, null, TimestampsPolicy.Companion.getKEEP_PREVIOUS());
        // A missing argument throws ArrayIndexOutOfBoundsException here, after the config has
        // loaded and before any file is read.
        processor.transform2(Collections.singleton(new FileMapping(new File(args[0]), new File(args[1]))), true, false);
    }
}
