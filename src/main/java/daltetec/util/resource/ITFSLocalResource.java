package daltetec.util.resource;

import java.io.File;

/**
 * Files of the local page image store, whose root the program sets at start.
 */
public class ITFSLocalResource {

	private static volatile File rootDir;

	public static void setRootDir(File dir) {
		rootDir = dir;
	}
}
