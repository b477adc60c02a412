/*
 * Lays out, scrolls and paints a list of ItemView entries under an optional header, with a scroll
 * bar on the right. In vertical mode items are stacked full width; in horizontal mode they flow
 * left to right and wrap into rows. Item positions live in itemXs and itemYs, kept index for index
 * with items, and scrollOffset counts the content pixels scrolled above the view. Navigation steps
 * the selection one item at a time and scrolls until the selected item is fully visible, using
 * binary searches over item tops to find the visible range.
 */
package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

import multime.MultiME;

public final class ListBox
{
	private static int padding = 2;
	private int scrollOffset = 0;
	private int selectedIndex = 0;
	private int contentHeight = 0;
	private int rowHeight = 0;
	private Vector items = null;
	private Vector itemXs = null;
	private Vector itemYs = null;
	/**
	 * Maps each item's key to its index. A repeated key overwrites the entry, so selectByKey finds
	 * the later item.
	 */
	private KeyIndex itemIndex = null;
	private int left;
	private int top;
	private int width;
	private int height;
	private int mode;
	private ItemView header;
	private int headerX = 2;
	private int headerY = 2;
	private int headerWidth;
	private int headerHeight;
	private int listX = 2;
	private int listY;
	private int listWidth;
	private int listHeight;
	private int scrollBarX;
	private int scrollBarY;
	private int scrollBarWidth = 7;
	private int scrollBarHeight;
	private int thumbHeight = 0;
	/**
	 * Added to the DataTable colour indexes 218, 222, 234 and 242, so one value switches the
	 * colours of every list.
	 */
	public static int colorOffset = 0;
	private boolean selectable;
	private boolean scrollable;
	public static final int MODE_VERTICAL = 0;
	public static final int MODE_HORIZONTAL = 1;

	static {
		MultiME.classLoaded("i");
	}

	private ListBox(int mode, int width, int height) {
		items = new Vector(4);
		itemXs = new Vector(4);
		itemYs = new Vector(4);
		itemIndex = new KeyIndex();
		this.mode = mode;
		this.width = width;
		this.height = height;
		layout(width, height);
	}

	public ListBox(int mode, int width, int height, boolean selectable) {
		this(mode, width, height);
		this.selectable = selectable;
	}

	public final void setPosition(int x, int y) {
		left = x;
		top = y;
	}

	public final String getSelectedText() {
		if (selectable && items.size() > 0) {
			return getItem(selectedIndex).key;
		}
		return null;
	}

	public final int getSelectedExtra() {
		if (selectable && items.size() > 0) {
			return getItem(selectedIndex).value;
		}
		return MainScreen.WRITE;
	}

	/**
	 * An unknown key leaves the selection as it is. A known key is reached step by step through
	 * selectIndex, so scrolling follows.
	 */
	public final void selectByKey(String key) {
		if (selectable && key != null) {
			Integer index = (Integer) itemIndex.get(key);
			if (index != null) {
				selectIndex(index.intValue());
				return;
			}
		}
	}

	public final void handleClick(int x, int y) {
		int relX = x - left;
		int relY = y - top;
		// Click coordinates are made relative to the box. A click in the list area selects only in
		// a selectable list. Outside it, the scroll bar takes the click only when the list is
		// scrollable, and a header click opens the navigator's selected contact.
		if (relX >= listX && relX < listX + listWidth && relY >= listY && relY < listY + listHeight) {
			if (selectable) {
				selectAt(relX, relY);
				return;
			}
		} else {
			if (relX >= scrollBarX && relX < scrollBarX + scrollBarWidth && relY >= scrollBarY && relY < scrollBarY + scrollBarHeight && scrollable) {
				dragScrollBar(relY);
				return;
			}
			if (relX >= headerX && relX < headerX + headerWidth && relY >= headerY && relY < headerY + headerHeight) {
				openSelected();
			}
		}
	}

	public final void setHeader(ItemView view) {
		// Layout is rerun because the header height decides where the list and scroll bar start.
		header = view.copy();
		layout(width, height);
	}

	public final void addItem(ItemView item, boolean decorate) {
		int y;
		itemIndex.put(item.key, new Integer(items.size()));
		if (mode == MODE_VERTICAL) {
			item.setWidth(listWidth);
			items.addElement(item);
			itemXs.addElement(new Integer(0));
			itemYs.addElement(new Integer(contentHeight));
			contentHeight += item.getHeight();
		} else {
			int x = 0;
			y = 0;
			int lastIndex = items.size() - 1;
			if (items.size() > 0) {
				x = getItemX(lastIndex) + getItem(lastIndex).getWidth();
				y = getItemY(lastIndex);
			}
			// Start a new row when the item does not fit after the previous one
			if (x > 0 && x + item.getWidth() > listWidth) {
				x = 0;
				y += rowHeight;
				rowHeight = 0;
			}
			if (item.getWidth() > listWidth) {
				item.setWidth(listWidth);
			}
			items.addElement(item);
			itemXs.addElement(new Integer(x));
			itemYs.addElement(new Integer(y));
			if (rowHeight < item.getHeight()) {
				rowHeight = item.getHeight();
			}
			contentHeight = y + rowHeight;
		}
		updateThumb();
		if (decorate) {
			item.setColor(DataTable.getInt(222 + colorOffset));
			item.highlightColor = DataTable.getInt(234 + colorOffset);
		}
	}

	public final void paint(Graphics graphics) {
		// A vertical list placed right of x 2 shrinks to its content once more than 5 pixels are
		// left empty. With a header 0 high and content 50 high, height becomes 54 and layout runs
		// again.
		if (this.left > 2 && this.listHeight - this.contentHeight > 5 && this.mode == MODE_VERTICAL) {
			this.height = this.headerHeight + this.contentHeight + 4;
			layout(this.width, this.height);
		}
		if (this.header != null) {
			PartImageCache.getInstance().drawPanelFrame(graphics, this.left, this.top, this.headerWidth, this.headerHeight, this.width, this.listHeight + 4, DataTable.getInt(218 + colorOffset), DataTable.getInt(222 + colorOffset));
		} else {
			PartImageCache.getInstance().drawOutline(graphics, this.left, this.top, this.width, this.listHeight + 4, DataTable.getInt(218 + colorOffset), DataTable.getInt(222 + colorOffset));
		}
		paintHeader(graphics);

		paintItems(graphics);
		paintScrollBar(graphics);
	}

	public final void selectFirst() {
		if (this.selectable) {
			while (this.selectedIndex > 0) {
				selectPrevious();
			}
		} else {
			this.scrollOffset = 0;
		}
	}

	public final void selectLast() {
		if (this.selectable) {
			while (this.selectedIndex < this.items.size() - 1) {
				selectNext();
			}
		} else {
			// Without selection, content that fits is shown from the top. A last item shorter than
			// the view is aligned to the view's bottom, and a taller one is shown from its own
			// top.
			if (this.contentHeight < this.listHeight) {
				this.scrollOffset = 0;
				return;
			}
			int lastHeight = ((ItemView) this.items.lastElement()).getHeight();
			if (lastHeight < this.listHeight) {
				this.scrollOffset = this.contentHeight - this.listHeight;
				return;
			}
			this.scrollOffset = ((Integer) this.itemYs.lastElement()).intValue();
		}
	}

	/**
	 * Page up. Without selection, vertical mode scrolls one view height up, stopping at 0. With
	 * selection it jumps to the first fully visible item.
	 */
	public final void selectPrevious() {
		if (this.items.size() == 0) {
			return;
		}
		if (this.mode == MODE_VERTICAL) {
			if (!this.selectable) {
				this.scrollOffset -= this.listHeight;
				if (this.scrollOffset < 0) {
					this.scrollOffset = 0;
				}
				return;
			}
			int startIndex = findPageStartIndex();
			// Already on the first fully visible item: step up until the last visible item reaches
			// the one that was first visible, about one page. Stepping stops with item 0 selected
			// once that item fits fully.
			if (startIndex >= this.selectedIndex) {
				int firstVisible = getFirstVisibleIndex();
				while (firstVisible < getLastVisibleIndex()) {
					moveUp(true);
					if (isItemFullyVisible(0)) {
						this.selectedIndex = 0;
						break;
					}
				}
				return;
			}
			selectIndex(startIndex);
		} else {
			// Horizontal mode moves to the previous item, scrolling up to its row if needed; on
			// item 0 it wraps to the last item.
			if (this.selectedIndex > 0) {
				int y = getItemY(this.selectedIndex - 1);
				if (y < this.scrollOffset) {
					this.scrollOffset = y;
				}
				--this.selectedIndex;
				return;
			}
			int size = this.items.size();
			while (this.selectedIndex < size - 1) {
				moveDown(true);
			}
		}
	}

	/**
	 * Page down, the mirror of selectPrevious. Without selection the offset grows by one view
	 * height and is capped at contentHeight - listHeight, which is negative when the content fits,
	 * hence the reset to 0.
	 */
	public final void selectNext() {
		if (this.items.size() == 0) {
			return;
		}

		if (this.mode == MODE_VERTICAL) {
			int pageEnd = findPageEndIndex();
			if (!this.selectable) {
				this.scrollOffset += this.listHeight;
				this.scrollOffset = Math.min(this.contentHeight - this.listHeight, this.scrollOffset);
				if (this.contentHeight < this.listHeight) {
					this.scrollOffset = 0;
				}
				return;
			}
			// Already on the last fully visible item: step down about one page, selecting the last
			// item once it fits fully.
			if (this.selectedIndex >= findPageEndIndex()) {
				int lastVisible = getLastVisibleIndex();
				while (getFirstVisibleIndex() < lastVisible) {
					moveDown(true);
					if (isItemFullyVisible(this.items.size() - 1)) {
						this.selectedIndex = this.items.size() - 1;
						break;
					}
				}
				return;
			}
			selectIndex(pageEnd);
		} else {
			int size = this.items.size();
			if (this.selectedIndex < size - 1) {
				int firstVisible = getFirstVisibleIndex();
				++this.selectedIndex;
				// Items in one row share a top, so scrolling to successive item tops moves the
				// view row by row until the new selection fits.
				while (!isItemFullyVisible(this.selectedIndex)) {
					++firstVisible;
					this.scrollOffset = getItemY(firstVisible);
				}
				return;
			}
			while (this.selectedIndex != 0) {
				moveUp(true);
			}
		}
	}

	/**
	 * With wrap false, moving up from item 0 in vertical mode jumps to the last item. Internal
	 * callers pass true, so stepping stops at item 0. Horizontal mode ignores wrap.
	 */
	public final void moveUp(boolean wrap) {

		if (this.items.size() == 0) {
			return;
		}

		if (this.selectable) {
			if (this.mode != MODE_VERTICAL) {
				if (this.selectedIndex > 0) {
					// Pick the nearest earlier item lying on another row
					long bestDist = 268435456l;
					int bestIndex = -1;
					int curX = getItemX(this.selectedIndex);
					int curY = getItemY(this.selectedIndex);
					for (int index = this.selectedIndex - 1; index >= 0; --index) {
						int otherX = getItemX(index);
						int otherY = getItemY(index);
						if (otherY != curY) {
							long dist = (curX - otherX) * (curX - otherX) + (curY - otherY) * (curY - otherY);
							if (dist < bestDist) {
								bestIndex = index;
								bestDist = dist;
							}
						}
					}
					if (bestIndex == -1) {
						if (this.selectedIndex > 0) {
							bestIndex = this.selectedIndex - 1;
						} else {
							bestIndex = 0;
						}
					}
					while (this.selectedIndex > bestIndex) {
						selectPrevious();
					}
					return;
				}
				int lastIndex = this.items.size() - 1;
				while (this.selectedIndex < lastIndex) {
					selectPrevious();
				}
				return;
			}
			if (this.selectedIndex > 0) {
				--this.selectedIndex;
				while (!isItemFullyVisible(this.selectedIndex)) {
					scrollUp();
				}
			} else if (!wrap) {
				selectLast();
				return;
			}
		} else {
			scrollUp();
		}
	}

	/**
	 * Mirror of moveUp. With wrap false, vertical mode jumps from the last item to the first.
	 * Horizontal mode wraps from the last item to the first and otherwise picks the nearest later
	 * item on another row.
	 */
	public final void moveDown(boolean wrap) {
		if (this.items.size() == 0) {
			return;
		}

		if (this.selectable) {
			if (this.mode == MODE_VERTICAL) {
				if (this.selectedIndex < this.items.size() - 1) {
					++this.selectedIndex;
					while (!isItemFullyVisible(this.selectedIndex)) {
						scrollDown();
					}
				} else if (!wrap) {
					selectFirst();
					return;
				}
			} else {
				int lastIndex = this.items.size() - 1;
				if (this.selectedIndex >= lastIndex) {
					while (this.selectedIndex > 0) {
						selectPrevious();
					}
					return;
				}
				// Pick the nearest later item lying on another row
				int bestDistSq = 1603272704;
				int bestIndex = -1;
				int curX = getItemX(this.selectedIndex);
				int curY = getItemY(this.selectedIndex);
				for (int i = this.selectedIndex + 1; i <= lastIndex; ++i) {
					int otherX = getItemX(i);
					int otherY = getItemY(i);
					if (otherY != curY) {
						int dist = (curX - otherX) * (curX - otherX) + (curY - otherY) * (curY - otherY);
						if (dist < bestDistSq) {
							bestIndex = i;
							bestDistSq = dist;
						}
					}
				}
				if (bestIndex == -1) {
					if (this.selectedIndex < lastIndex) {
						bestIndex = this.selectedIndex + 1;
					} else {
						bestIndex = lastIndex;
					}
				}
				while (this.selectedIndex < bestIndex) {
					selectNext();
				}
			}
		} else {
			scrollDown();
		}
	}

	public final void setMaxHeight(int maxHeight) {
		if (this.top + this.height > maxHeight) {
			this.height = maxHeight - this.top;
		}
		layout(this.width, this.height);
	}

	/**
	 * A 2-pixel border on each side takes 4 pixels. Example: width 100 gives an inner width of 96.
	 * A 50-wide header leaves more than 10 pixels spare (50 + 14 < 96), so the header area shrinks
	 * to 54; otherwise the header is stretched to 96.
	 */
	private void layout(int newWidth, int newHeight) {
		int innerWidth = newWidth - 4;
		int innerHeight = newHeight - 4;
		this.headerWidth = innerWidth;
		if (this.header != null) {
			if (this.header.getWidth() + 4 + 10 < this.headerWidth) {
				this.headerWidth = this.header.getWidth() + 4;
			} else {
				this.header.setWidth(this.headerWidth);
			}
			this.headerHeight = this.header.getHeight() + 2;
		} else {
			this.headerHeight = 0;
		}
		this.scrollBarWidth = 7;
		if (newWidth > 200) {
			this.scrollBarWidth = 10;
		}
		this.scrollBarX = this.headerX + innerWidth - this.scrollBarWidth + 1;
		// scrollBarY works out to headerHeight, so the list starts right under the header.
		// Example: height 100 with no header gives a track and list 96 high, starting at 0.
		this.scrollBarY = this.headerY + this.headerHeight - 2;
		this.scrollBarHeight = innerHeight - this.scrollBarY;
		this.listY = this.scrollBarY;
		this.listWidth = innerWidth - this.scrollBarWidth;
		this.listHeight = this.scrollBarHeight;
		relayoutItems();
		updateThumb();
	}

	private void relayoutItems() {
		int y = 0;
		// Only vertical mode restacks items here; flowed items keep the positions, and the list its
		// content height, that they were given when added.
		if (this.mode == MODE_VERTICAL) {
			int size = this.items.size();
			for (int index = 0; index < size; ++index) {
				getItem(index).setWidth(this.listWidth);
				this.itemXs.setElementAt(new Integer(0), index);
				this.itemYs.setElementAt(new Integer(y), index);
				y += getItem(index).getHeight();
			}
			this.contentHeight = y;
		}
	}

	private void selectIndex(int index) {
		if (!this.selectable) {
			return;
		}
		while (this.selectedIndex < index) {
			moveDown(true);
		}
		while (this.selectedIndex > index) {
			moveUp(true);
		}
	}

	private void paintHeader(Graphics graphics) {
		if (this.header != null) {
			int x = this.left + this.headerX;
			int y = this.top + this.headerY;
			graphics.setClip(x, y, this.headerWidth, this.headerHeight);
			this.header.paint(graphics, x, y, false, true);
		}
	}

	private void paintItems(Graphics graphics) {
		int size = this.items.size();
		int x = this.left + this.listX;
		int y = this.top + this.listY;
		graphics.setClip(x, y, this.listWidth, this.listHeight);
		if (this.items.size() > 0) {
			// Only items between the first and last visible index are drawn, shifted up by
			// scrollOffset and clipped to the list area. In horizontal mode, row neighbours in
			// that range may lie outside the view, so each is checked first.
			int firstIndex = getFirstVisibleIndex();
			int lastIndex = getLastVisibleIndex();
			for (int index = firstIndex; index <= lastIndex; ++index) {
				ItemView item = getItem(index);
				int itemX = getItemX(index);
				int itemY = getItemY(index);
				boolean selected = false;
				if (this.selectable && index == this.selectedIndex) {
					selected = true;
				}
				if (this.mode != MODE_HORIZONTAL || isItemPartlyVisible(index)) {
					item.paint(graphics, x + itemX, y + itemY - this.scrollOffset, selected, selected);
				}
			}
		}
	}

	/**
	 * Moves one item at a time toward the click until the thumb's middle passes it or the first or
	 * last item is fully shown.
	 */
	private void dragScrollBar(int y) {
		int thumbMid = getThumbMid();
		int diff;
		if ((diff = y - this.scrollBarY) < thumbMid) {
			while (diff < this.getThumbMid() && !this.isItemFullyVisible(0)) {
				this.moveUp(true);
			}
			return;
		}
		while (diff > this.getThumbMid() && !this.isItemFullyVisible(this.items.size() - 1)) {
			this.moveDown(true);
		}
	}

	private void paintScrollBar(Graphics graphics) {
		if (this.scrollBarWidth > 0) {
			int x = this.left + this.scrollBarX;
			int y = this.top + this.scrollBarY + 2;
			graphics.setClip(x, y, this.scrollBarWidth, this.scrollBarHeight);
			if (this.scrollable) {
				graphics.setColor(DataTable.getInt(242 + colorOffset));
				graphics.fillRect(x + 2, y + padding + getThumbOffset(), this.scrollBarWidth - 5, this.thumbHeight - 1);
			}
			PartImageCache.drawCornerBorder(graphics, x, y, this.scrollBarWidth - 1, this.scrollBarHeight - 1, DataTable.getInt(242 + colorOffset));
		}
	}

	/**
	 * Without selection the view moves 20 pixels, stopping at 0. With selection it moves up to
	 * earlier item tops until the item that ended the page is no longer fully visible, or item 0
	 * is reached.
	 */
	private void scrollUp() {
		if (!this.selectable) {
			this.scrollOffset -= 20;
			if (this.scrollOffset < 0) {
				this.scrollOffset = 0;
				return;
			}
		} else {
			if (!this.isItemFullyVisible(0)) {
				int pageEnd = this.findPageEndIndex();
				int pageStart = this.findPageStartIndex();
				while (pageStart > 0) {
					if (!this.isItemFullyVisible(pageEnd)) {
						break;
					}
					this.scrollOffset = this.getItemY(--pageStart);
				}
			}
		}
	}

	/**
	 * Without selection the view moves 20 pixels while content remains below. With selection it
	 * moves to following item tops until the item that started the page no longer fits fully.
	 */
	private void scrollDown() {
		if (!this.selectable) {
			if (this.scrollOffset + this.listHeight < this.contentHeight) {
				this.scrollOffset += 20;
				return;
			}
		} else {
			if (!this.isItemFullyVisible(this.items.size() - 1)) {
				int pageStart;
				int index = pageStart = this.findPageStartIndex();
				while (true) {
					if (!this.isItemFullyVisible(pageStart)) {
						break;
					}
					this.scrollOffset = this.getItemY(++index);
				}
			}
		}
	}

	private void updateThumb() {
		// Example: a track of 96 - 4 = 92, listHeight 96 and contentHeight 192 give a thumb 92 *
		// 96 / 192 = 46 high. Content exactly as high as the list still counts as scrollable.
		if (this.contentHeight > 0 && this.contentHeight >= this.listHeight) {
			this.thumbHeight = (this.scrollBarHeight - padding * 2) * this.listHeight / this.contentHeight;
			this.scrollable = true;
		} else {
			this.scrollable = false;
		}
	}

	private int getThumbMid() {
		return this.getThumbOffset() + (this.thumbHeight >> 1);
	}

	private int getThumbOffset() {
		int offset;
		// Scales scrollOffset to the track and pins the thumb to the track's end. In the example
		// above, scrollOffset 96 gives 46, and 46 + 46 reaches 92, so 46 is kept. Callers run only
		// when the list is scrollable, where contentHeight is positive.
		if ((offset = (this.scrollBarHeight - padding * 2) * this.scrollOffset / this.contentHeight) + this.thumbHeight >= this.scrollBarHeight - padding * 2) {
			offset = this.scrollBarHeight - padding * 2 - this.thumbHeight;
		}
		return offset;
	}

	private int findPageStartIndex() {
		int index = this.getFirstVisibleIndex();
		if (!this.isItemFullyVisible(index)) {
			++index;
		}
		return index;
	}

	private int findPageEndIndex() {
		int index = this.getLastVisibleIndex();
		if (!this.isItemFullyVisible(index)) {
			--index;
		}
		return index;
	}

	/**
	 * With selection, the search is bounded by selectedIndex, so the result is never past the
	 * selected item; getLastVisibleIndex likewise never returns one before it.
	 */
	private int getFirstVisibleIndex() {
		if (!this.selectable) {
			return this.findFirstVisibleIndex(0, this.items.size() - 1);
		}
		return this.findFirstVisibleIndex(0, this.selectedIndex);
	}

	private int getLastVisibleIndex() {
		if (!this.selectable) {
			return this.findLastVisibleIndex(0, this.items.size() - 1);
		}
		return this.findLastVisibleIndex(this.selectedIndex, this.items.size() - 1);
	}

	private ItemView getItem(int index) {
		return (ItemView) this.items.elementAt(index);
	}

	private int getItemX(int index) {
		return ((Integer) this.itemXs.elementAt(index)).intValue();
	}

	private int getItemY(int index) {
		return ((Integer) this.itemYs.elementAt(index)).intValue();
	}

	private boolean isItemPartlyVisible(int index) {
		ItemView item = getItem(index);
		int y;
		int bottom = (y = getItemY(index)) + item.getHeight();
		return (bottom > this.scrollOffset && y < this.scrollOffset + this.listHeight);
	}

	private boolean isItemFullyVisible(int index) {
		int bottom;
		int y = getItemY(index);
		int itemHeight = getItem(index).getHeight();
		// Fully visible means the top is not above the view and the last pixel row lies above
		// scrollOffset + listHeight, the first row below the view.
		return y >= this.scrollOffset && (bottom = y + itemHeight - 1) < this.scrollOffset + this.listHeight;
	}

	/**
	 * Binary search for the first item whose bottom reaches scrollOffset, ending when mid stops
	 * changing and then corrected by one. Example: tops 0, 20 and 40, each 20 high, offset 25:
	 * mids 1, 0, 1 settle on 1, which is partly visible while item 0 is not.
	 */
	private int findFirstVisibleIndex(int start, int end) {
		int mid = 0;
		int last = -1;
		while ((mid = (start + end) / 2) != last) {
			last = mid;
			if (this.getItemY(mid) + this.getItem(mid).getHeight() < this.scrollOffset) {
				start = mid + 1;
			} else {
				end = mid;
			}
		}
		if (!this.isItemPartlyVisible(mid)) {
			++mid;
		} else {
			if (mid > 0 && this.isItemPartlyVisible(mid - 1)) {
				--mid;
			}
		}
		return mid;
	}

	/**
	 * Binary search for the last item whose top is not below scrollOffset + listHeight, then moved
	 * on by one if the next item is still partly visible.
	 */
	private int findLastVisibleIndex(int start, int end) {
		int mid = 0;
		int last = -1;
		while ((mid = (start + end) / 2) != last) {
			last = mid;
			if (this.getItemY(mid) > this.scrollOffset + this.listHeight) {
				end = mid - 1;
			} else {
				start = mid;
			}
		}
		if (mid < this.items.size() - 1 && this.isItemPartlyVisible(mid + 1)) {
			++mid;
		}
		return mid;
	}

	private void selectAt(int x, int y) {
		int relX = x - this.listX;
		int relY = y + this.scrollOffset - this.listY;
		int firstIndex = getFirstVisibleIndex();
		int lastIndex = this.items.size();
		int bestIndex = firstIndex;
		// Picks, from the first visible item on, the item whose top-left corner lies nearest above
		// and left of the click, within 640 pixels (409600 is 640 squared). If no item qualifies,
		// the first visible item is kept.
		long bestDist = 409600l;
		for (int index = firstIndex; index < lastIndex; ++index) {
			ItemView item = getItem(index);
			int itemX = getItemX(index);
			int itemY = getItemY(index);
			if (relX > itemX && relY > itemY) {
				long dist = (relX - itemX) * (relX - itemX) + (relY - itemY) * (relY - itemY);
				if (dist < bestDist) {
					bestIndex = index;
					bestDist = dist;
				}
			}
		}
		if (bestIndex == lastIndex) {
			bestIndex = 0;
		}
		// The selection is walked to the target step by step so scrolling follows. A FIRE key
		// event is then sent to MainScreen as if the item had been activated.
		if (bestIndex < this.selectedIndex) {
			while (bestIndex < this.selectedIndex) {
				if (this.mode == MODE_VERTICAL) {
					moveUp(true);
				} else {
					selectPrevious();
				}
			}
		} else {
			if (bestIndex > this.selectedIndex) {
				while (bestIndex > this.selectedIndex) {
					if (this.mode == MODE_VERTICAL) {
						moveDown(true);
					} else {
						selectNext();
					}
				}
			}
		}
		MainScreen.getInstance().handleEvent(Canvas.FIRE, false);
	}

	/**
	 * Does nothing while the navigator is inactive. Otherwise it opens a chat with the selected
	 * contact, or the contacts screen when none is selected.
	 */
	private static void openSelected() {
		Navigator navigator;
		if ((navigator = MainScreen.navigator).isActive()) {
			RosterContact contact;
			if ((contact = navigator.getSelectedContact()) == null) {
				MainScreen.getInstance().showScreen(MainScreen.CONTACTS);
				return;
			}
			MainScreen.selectedContact = contact;
			MainScreen.getInstance().showScreen(MainScreen.CHAT);
		}
	}

	public static void staticClinitSuperClone() {
		MultiME.classLoaded("i");
		padding = 2;
		colorOffset = 0;
	}

	public static void staticSuperCleaningRoutine() {
		padding = 0;
		colorOffset = 0;
	}
}
