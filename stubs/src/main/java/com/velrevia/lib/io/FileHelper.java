// Stand-in for the maker's I/O library.
package com.velrevia.lib.io;

import java.io.File;
import java.io.IOException;

public class FileHelper {
	public static boolean isDirectoryWritableAndNotVirtual(File dir) {
		try {
			File.createTempFile("write", ".test", dir).delete(); //$NON-NLS-1$ //$NON-NLS-2$
		} catch (IOException e) {
			return false;
		}
		return !isDirectoryInWindowsVistaOr7VirtualStore(dir);
	}

	/** Windows Vista/7 redirect writes into a protected folder to %LOCALAPPDATA%\VirtualStore. */
	public static boolean isDirectoryInWindowsVistaOr7VirtualStore(File dir) {
		String localAppData = System.getenv("LOCALAPPDATA"); //$NON-NLS-1$
		String path = dir.getAbsolutePath();
		return System.getProperty("os.name").startsWith("Windows") && localAppData != null && path.length() > 2 //$NON-NLS-1$ //$NON-NLS-2$
				&& new File(localAppData, "VirtualStore" + path.substring(2)).isDirectory(); //$NON-NLS-1$
	}
}
