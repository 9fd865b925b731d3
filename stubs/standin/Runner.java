package standin;

import com.inubit.ibis.configuration.module.wizard.ModulePropertyHandler;

import de.solnotor.inubit.plugins.m365.Microsoft365Connector;
import de.solnotor.inubit.plugins.m365.Microsoft365Exception;

import java.io.InputStream;
import java.io.Reader;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Properties;

import org.dom4j.io.OutputFormat;
import org.dom4j.io.XMLWriter;

/**
 * Plays the integration server: loads a module's .properties file, opens the further arguments as
 * the input streams, runs the plug-in's start and prints the returned document as XML.
 */
public final class Runner {

    public static void main(String[] aArgs) throws Exception {
        Properties properties = new Properties();
        try (Reader reader = Files.newBufferedReader(Path.of(aArgs[0]))) {
            properties.load(reader);
        }
        InputStream[] inputStreams = new InputStream[aArgs.length - 1];
        for (int i = 1; i < aArgs.length; i++) {
            inputStreams[i - 1] = Files.newInputStream(Path.of(aArgs[i]));
        }
        try {
            XMLWriter writer = new XMLWriter(System.out, new OutputFormat("  ", true));
            writer.write(new Microsoft365Connector().execute(new ModulePropertyHandler(properties), inputStreams));
            writer.flush();
        } catch (Microsoft365Exception e) {
            System.err.println("Failed: " + e.getMessage() + (e.getCause() == null ? "" : " (" + e.getCause() + ")"));
            System.exit(1);
        }
    }
}
