/**
 * Archive kind, written lowercase in UPATH lines such as patch => dep.zip.
 */
public enum UpdateType {
	FULL, PATCH
}
