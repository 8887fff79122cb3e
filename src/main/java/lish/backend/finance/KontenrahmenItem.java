package lish.backend.finance;

/**
 * One CSV row of the chart of accounts, every column kept as text.
 */
public class KontenrahmenItem {
	public String number;
	public String name;
	public String type;
	public String active;
}
