/**
 * 
 * Eine zu installierende Updatedatei (Abhängigkeit bzw. Zeile der Übersicht)
 * 
 */
public class UpdateItem {
	/**
	 * Kept and returned by reference, not copied, so a caller changing the array changes this
	 * item.
	 */
	private int[] version;
	private UpdateType type;
	private String sha1;
	private String url;
	private String fileName;
	
	/**
	 * Stores every argument as given; nulls are accepted and handed back later by the getters.
	 */
	public UpdateItem(int[] version, UpdateType type, String sha1, String url, String fileName) {
		this.version = version;
		this.type = type;
		this.sha1 = sha1;
		this.url = url;
		this.fileName = fileName;
	}
	
	public int[] getVersion() {
		return this.version;
	}
	
	public UpdateType getType() {
		return this.type;
	}
	
	public String getSha1() {
		return this.sha1;
	}
	
	public String getUrl() {
		return this.url;
	}
	
	public String getFileName() {
		return this.fileName;
	}
}
