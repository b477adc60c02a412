package unnamed;

/**
 * One saved message as HistoryStore reads it back: type, sender, text, formatted date, the text cut
 * for the list, and whether the text holds links.
 */
public final class HistoryRecord {
	public byte type;
	public String from;
	public String text;
	public String date;
	public String shortText;
	public boolean hasLinks;
}
