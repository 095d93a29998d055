/*
 * Accepts directory entries whose whole name matches FileNameUtil.FILE_NAME_PATTERN; the directory
 * argument is ignored.
 */
package app.reader;

import java.io.File;
import java.io.FilenameFilter;

public final class NameMatchFilter implements FilenameFilter {

	@Override
	public final boolean accept(File d, String n) {
		return n.matches(FileNameUtil.FILE_NAME_PATTERN);
	}
}
