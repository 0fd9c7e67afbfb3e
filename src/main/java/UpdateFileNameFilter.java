/*
 * Accepts any name ending in .zip regardless of case, so FULL.ZIP matches; the folder argument
 * plays no part.
 */
import java.io.File;
import java.io.FilenameFilter;

/**
 * 
 * Findet die heruntergeladenen Updatedateien (*.zip) im Update Ordner
 * 
 */
public class UpdateFileNameFilter implements FilenameFilter {
	public boolean accept(File dir, String name) {
		return name.toLowerCase().endsWith(".zip");
	}
}
