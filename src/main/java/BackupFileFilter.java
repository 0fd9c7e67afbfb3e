/*
 * Rejects a file only when its absolute path equals an excludeList entry, ignoring case; a file
 * inside an excluded folder still passes here.
 */
import java.io.File;
import java.io.FileFilter;
import java.util.Iterator;

/**
 * 
 * Filtert die Dateien der Ausschlussliste (BSCUpdater.excludeList) aus Backup und Löschvorgang
 * 
 */
public class BackupFileFilter implements FileFilter {
	public boolean accept(File file) {
		String path = file.getAbsolutePath();
		Iterator iter = BSCUpdater.excludeList.iterator();
		while(iter.hasNext()) {
			if(path.equalsIgnoreCase((String) iter.next())) {
				return false;
			}
		}
		return true;
	}
}
