/**
 * Message languages; StartIT passes lang=de_DE to get German output.
 */
public enum Language {
	de_DE, en_US
}
