/*
 * junrar's Archive under the name the folded junrar pieces of this package use: current is the
 * header the iterator last fetched, nextHeader reads the next one, and systemProperty reads a
 * system property through a parser, falling back when it is unset, empty or does not parse.
 */
package extractor;

import com.github.junrar.Archive;
import com.github.junrar.exception.RarException;
import com.github.junrar.rarfile.FileHeader;

import java.io.File;
import java.io.IOException;
import java.util.function.Function;

public class RarArchive extends Archive {
    public FileHeader current;

    public RarArchive(File file) throws RarException, IOException {
        super(file);
    }

    public FileHeader nextHeader() {
        return nextFileHeader();
    }

    public static Object systemProperty(String name, Function parser, Object fallback) {
        String value = System.getProperty(name);
        try {
            return value == null || value.isEmpty() ? fallback : parser.apply(value);
        } catch (RuntimeException e) {
            return fallback;
        }
    }
}
