/**
 * 
 * Informationen eines Updates (aus dem Update Stream bzw. der lokalen update.ini)
 * 
 */
public class UpdateInfo extends UpdateItem {
	private String software;
	private Maturity maturity;
	private String notes;
	
	/**
	 * Version, type, checksum, url and file name go to UpdateItem; only software, maturity and
	 * notes are kept here, all stored without checks.
	 */
	public UpdateInfo(String software, UpdateType type, int[] version, String sha1, String url, String fileName, Maturity maturity, String notes) {
		super(version, type, sha1, url, fileName);
		this.software = software;
		this.maturity = maturity;
		this.notes = notes;
	}
	
	public String getSoftware() {
		return this.software;
	}
	
	public Maturity getMaturity() {
		return this.maturity;
	}
	
	public String getNotes() {
		return this.notes;
	}
}
