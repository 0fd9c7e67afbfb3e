/**
 * Selects a LogWindow row; each ordinal indexes one label and bar pair.
 */
public enum ProgressTarget {
	GESAMT, ITEM
}
