/**
 * Release maturity, as in update.ini lines such as maturity="beta".
 */
public enum Maturity {
	ALPHA, BETA, RC, STABLE
}
