/*
 * Declares one method for supplying a directory as a File.
 */
package storage;

import java.io.File;

public interface DirectoryProvider {
    File getDirectory();
}
