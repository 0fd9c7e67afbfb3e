/**
 * Target platforms; the tests choose one with os=linux on the command line.
 */
public enum OperatingSystem {
	WINDOWS, LINUX, MAC
}
