/*
 * One row of an OPDS list dialog: title, summary, an optional cover URL (key), the row icon, the
 * action run on a tap, and an optional second action shown as an icon button (order is its icon,
 * path its description, onLongSelect the action; null hides the button).
 */
package app.reader;

public final class MenuEntry {
	public final String title, summary, key;
	public final int iconRes;
	public final Runnable onSelect;
	public final int order;
	public final String path;
	public final Runnable onLongSelect;

	public MenuEntry(String title, String summary, String key, int iconRes, Runnable onSelect, int order, String path,
			Runnable onLongSelect) {
		this.title = title; this.summary = summary; this.key = key;
		this.iconRes = iconRes;
		this.onSelect = onSelect;
		this.order = order;
		this.path = path;
		this.onLongSelect = onLongSelect;
	}
}
