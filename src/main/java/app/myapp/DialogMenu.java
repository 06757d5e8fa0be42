/*
 * Implements android.view.Menu on top of an AlertDialog list, so an activity can fill a menu
 * through the Callback and show it as a dialog. show() asks the callback to rebuild the item list
 * when needsRebuild is set. It copies the visible items into an ArrayAdapter and attaches click,
 * dismiss and key listeners to a newly created dialog, which later show() calls reuse until
 * something invalidates it. Clicks toggle checkable items and hand them to onItemSelected, and a
 * dismissal reports to onMenuClosed and may post a delayed show() to reopen the menu. Shortcuts,
 * intents, groups, action views and sub menus are accepted and ignored or answered with null.
 */
package app.myapp;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.PaintDrawable;
import android.os.Handler;
import android.view.ActionProvider;
import android.view.ContextMenu;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.SubMenu;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.CheckedTextView;
import android.widget.ListAdapter;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import lb.myapp.lbochs.R;

/*
 * Implements a dialog based menu system
 */
@SuppressLint("InflateParams")
public class DialogMenu implements Menu {

	// callback interface to be provided by the activity
	public interface Callback {

		/**
		 * Read once by the DialogMenu constructor; the returned activity is used for resources,
		 * inflation and the dialog, so it must be non-null when the menu is created.
		 */
		public Activity getActivity();

		// called when the menu is closed
		public void onMenuClosed(DialogMenu dialogMenu, boolean reopenPending);

		// called when menu is about to be opened
		// to populate items
		public boolean onMenuOpening(DialogMenu dialogMenu);

		// triggered when a menu selection performed
		public boolean onItemSelected(DialogMenu dialogMenu, Item item);
	}

	// a simple implementation of a menu item
	public class Item implements MenuItem {

		/**
		 * The activity is only used to resolve resource ids in setIcon(int) and setTitle(int).
		 */
		private Activity activity;
		private int itemId;
		private boolean enabled = true;
		private boolean checked = false;
		private boolean checkable = false;
		private boolean visible = true;
		private String title;
		private Drawable icon;

		/**
		 * Takes the next id from the shared static counter, so auto-numbered items get 1, 2, 3 and
		 * so on across all DialogMenu instances; an explicit id given to the other constructor can
		 * equal one of these.
		 */
		public Item(Activity activity) {
			this(activity, nextItemId());
		}

		public Item(Activity activity, int itemId) {
			super();
			this.activity = activity;
			this.itemId = itemId;
		}

		/**
		 * textStyle is a Typeface style bitmask and textColor a color int; zero in either means
		 * the row keeps the layout default, so a color value of 0 cannot be applied.
		 */
		private int textStyle;
		private int textColor;
		/**
		 * Only changes the check-mark drawable of the list row; no SubMenu is attached, as
		 * getSubMenu returns null.
		 */
		private boolean submenu;

		public void markAsSubmenu() {

			submenu = true;
		}

		public void setTextColor(int color) {
			textColor = color;
		}

		public boolean isSubmenu() {
			return submenu;
		}

		/**
		 * OR-ing the flags lets bold and italic combine: Typeface.BOLD (1) and then ITALIC (2)
		 * give 3, which is BOLD_ITALIC.
		 */
		public void setBold() {
			textStyle |= Typeface.BOLD;
		}

		public void setItalic() {
			textStyle |= Typeface.ITALIC;
		}

		@Override
		public boolean collapseActionView() {
			return false;
		}

		/**
		 * Equality depends only on itemId, so two items with the same id are equal whatever their
		 * titles.
		 */
		@Override
		public boolean equals(Object o) {
			return o instanceof Item && ((Item) o).itemId == itemId;
		}

		@Override
		public boolean expandActionView() {
			return false;
		}

		@Override
		public ActionProvider getActionProvider() {
			return null;
		}

		@Override
		public View getActionView() {
			return null;
		}

		@Override
		public char getAlphabeticShortcut() {
			return 0;
		}

		@Override
		public int getGroupId() {
			return 0;
		}

		@Override
		public Drawable getIcon() {
			return icon;
		}

		@Override
		public Intent getIntent() {
			return null;
		}

		@Override
		public int getItemId() {
			return itemId;
		}

		@Override
		public ContextMenu.ContextMenuInfo getMenuInfo() {
			return null;
		}

		@Override
		public char getNumericShortcut() {
			return 0;
		}

		@Override
		public int getOrder() {
			return 0;
		}

		@SuppressLint("NewApi")
		@Override
		public SubMenu getSubMenu() {
			return null;
		}

		@Override
		public CharSequence getTitle() {
			return title;
		}

		@Override
		public CharSequence getTitleCondensed() {
			return "";
		}

		@Override
		public boolean hasSubMenu() {
			return false;
		}

		@Override
		public boolean isActionViewExpanded() {
			return false;
		}

		@Override
		public boolean isCheckable() {
			return checkable;
		}

		@Override
		public boolean isChecked() {

			return checked;
		}

		@Override
		public boolean isEnabled() {

			return enabled;
		}

		@Override
		public boolean isVisible() {

			return visible;
		}

		@Override
		public MenuItem setActionProvider(ActionProvider actionProvider) {
			return this;
		}

		@Override
		public MenuItem setActionView(int resId) {
			return this;
		}

		@Override
		public MenuItem setActionView(View view) {
			return this;
		}

		@Override
		public MenuItem setAlphabeticShortcut(char alphaChar) {
			return this;
		}

		@Override
		public MenuItem setCheckable(boolean checkable) {
			this.checkable = checkable;
			return this;
		}

		@Override
		public MenuItem setChecked(boolean checked) {
			this.checked = checked;
			return this;
		}

		@Override
		public MenuItem setEnabled(boolean enabled) {
			this.enabled = enabled;
			return this;
		}

		@Override
		public MenuItem setIcon(int iconRes) {
			// Resolved immediately through the activity's resources, not when the row is drawn.
			this.icon = activity.getResources().getDrawable(iconRes);
			return this;
		}

		@Override
		public MenuItem setIcon(Drawable icon) {
			this.icon = icon;
			return this;
		}

		@Override
		public MenuItem setIntent(Intent intent) {
			return this;
		}

		@Override
		public MenuItem setNumericShortcut(char numericChar) {
			return this;
		}

		@Override
		public MenuItem setOnActionExpandListener(OnActionExpandListener listener) {
			return this;
		}

		@Override
		public MenuItem setOnMenuItemClickListener(OnMenuItemClickListener menuItemClickListener) {
			return this;
		}

		@Override
		public MenuItem setShortcut(char numericChar, char alphaChar) {
			return this;
		}

		@Override
		public void setShowAsAction(int actionEnum) {
		}

		@Override
		public MenuItem setShowAsActionFlags(int actionEnum) {

			return this;
		}

		@Override
		public MenuItem setTitle(int titleRes) {
			this.title = activity.getResources().getString(titleRes);
			return this;
		}

		@Override
		public MenuItem setTitle(CharSequence title) {
			// Stores a String via toString, so a null title throws here.
			this.title = title.toString();
			return this;
		}

		@Override
		public MenuItem setTitleCondensed(CharSequence title) {

			return this;
		}

		@Override
		public MenuItem setVisible(boolean val) {
			this.visible = val;
			return this;
		}

		@Override
		public String toString() {
			return title;
		}
	}

	/**
	 * Shared by every DialogMenu and incremented before use, so the first generated id is 1.
	 */
	private static int nextId = 0;

	static int nextItemId() {

		return ++nextId;
	}

	private ListAdapter adapter;
	/**
	 * Reset to true on every show(); when still true at dismissal, the next show() rebuilds the
	 * items through the callback.
	 */
	private boolean invalidateOnDismiss = true;
	/**
	 * Created on the first rebuild and reused by later show() calls until a rebuild replaces it;
	 * close() and dismissAndReopen() need it to exist.
	 */
	private AlertDialog dialog;
	/**
	 * Set when onItemSelected accepts a click or the back key is pressed; it decides the flag
	 * passed to onMenuClosed and whether a pending reopen runs.
	 */
	private boolean itemSelected;
	/**
	 * Stops show() from displaying an already open menu again; cleared in the dismiss listener.
	 */
	private boolean showing = false;
	private Activity activity;

	private Callback callback;
	private boolean singleChoice = false;

	public DialogMenu(Callback callback) {
		this(callback, false);
	}

	/**
	 * The real activity is fetched from the callback.
	 */
	public DialogMenu(Callback callback, boolean singleChoice) {
		this.callback = callback;
		this.activity = callback.getActivity();
		this.singleChoice = singleChoice;
	}

	/**
	 * Created with the looper of the constructing thread, where the delayed reopen runs, so the
	 * menu must be constructed on a thread that has a looper.
	 */
	protected Handler handler = new Handler();

	/**
	 * Resolves the string resource at once and gives the item a generated id.
	 */
	public Item addItem(int titleRes) {
		Item item = new Item(activity);
		item.setTitle(activity.getResources().getString(titleRes));
		items.add(item);
		return item;
	}

	/**
	 * Group and order arguments are ignored; items go to the end of the list in call order.
	 */
	public Item addItem(int group, int itemId, int order, int titleRes) {
		Item item = new Item(activity, itemId);
		item.setTitle(titleRes);
		items.add(item);
		return item;
	}

	public Item addItem(int group, int itemId, int order, CharSequence title) {
		Item item = new Item(activity, itemId);
		item.setTitle(title);
		items.add(item);
		return item;
	}

	public Item addItem(CharSequence title) {
		Item item = new Item(activity);
		item.setTitle(title);
		items.add(item);
		return item;
	}

	/**
	 * getView reads this flag each time a row is drawn, so it picks between the single and multi
	 * choice row layouts even for a dialog already built.
	 */
	public void setSingleChoice(boolean singleChoice) {
		this.singleChoice = singleChoice;
	}

	@Override
	public MenuItem add(int resId) {
		return addItem(resId);
	}

	@Override
	public MenuItem add(int group, int itemId, int order, int titleRes) {
		return addItem(group, itemId, order, titleRes);
	}

	@Override
	public MenuItem add(int group, int itemId, int order, CharSequence title) {
		return addItem(group, itemId, order, title);
	}

	@Override
	public MenuItem add(CharSequence title) {
		return addItem(title);
	}

	@Override
	public int addIntentOptions(int arg0, int arg1, int arg2, ComponentName arg3, Intent[] arg4, Intent arg5, int arg6,
			MenuItem[] arg7) {

		return 0;
	}

	@Override
	public SubMenu addSubMenu(int arg0) {

		return null;
	}

	@Override
	public SubMenu addSubMenu(int arg0, int arg1, int arg2, int arg3) {

		return null;
	}

	@Override
	public SubMenu addSubMenu(int arg0, int arg1, int arg2, CharSequence arg3) {

		return null;
	}

	@Override
	public SubMenu addSubMenu(CharSequence arg0) {

		return null;
	}

	@Override
	public void clear() {
		// Only empties the item list; a dialog already built keeps its own list of visible items
		// until the next rebuild.
		items.clear();
	}

	public void close() {

		dismissAndReopen(false);
	}

	/**
	 * The dismiss listener reads reopenOnDismiss: true reopens the menu after a short delay, false
	 * just closes it. dialog is only set by show(), so a show() must come first.
	 */
	public void dismissAndReopen(boolean reopen) {
		this.reopenOnDismiss = reopen;
		dialog.dismiss();
	}

	/**
	 * The 50 ms delay lets the dismissal finish and clear showing before show() runs again; show()
	 * returns early while showing is true.
	 */
	private void scheduleReopen() {
		handler.postDelayed(new Runnable() {

			@Override
			public void run() {
				show();
			}

		}, 50);
	}

	@Override
	public MenuItem findItem(int id) {

		return findItemById(id);
	}

	public Item findItemById(int id) {

		// Returns the first item with the id; removeItem instead removes every item with it.
		for (Item item : items)
			if (item.itemId == id)
				return item;
		return null;
	}

	@Override
	public MenuItem getItem(int index) {

		return getItemAt(index);
	}

	public Item getItemAt(int index) {
		// Indexes all items, hidden ones included, unlike the dialog rows, which count only
		// visible items.
		return items.get(index);
	}

	@Override
	public boolean hasVisibleItems() {

		for (Item item : items)
			if (item.isVisible())
				return true;
		return false;
	}

	/**
	 * Only marks the list for rebuild; an open dialog stays as it is until the next show().
	 */
	public void invalidate() {

		needsRebuild = true;
	}

	@Override
	public boolean isShortcutKey(int arg0, KeyEvent arg1) {

		return false;
	}

	private List<Item> items = new ArrayList<Item>();
	/**
	 * Starts true so the first show() always asks the callback to fill the menu.
	 */
	private boolean needsRebuild = true;
	/**
	 * Set by dismissAndReopen and cleared on each show(); forces a reopen when the dialog is
	 * dismissed.
	 */
	private boolean reopenOnDismiss;
	/**
	 * Set from outside; at dismissal it is cleared, and the menu reopens only if an item was
	 * selected or back was pressed.
	 */
	private boolean reopenPending;

	@Override
	public boolean performIdentifierAction(int arg0, int arg1) {

		return false;
	}

	@Override
	public boolean performShortcut(int arg0, KeyEvent arg1, int arg2) {

		return false;
	}

	@Override
	public void removeGroup(int arg0) {

	}

	@Override
	public void removeItem(int id) {

		// Iterator.remove lets every item with the id be removed during the walk without a
		// ConcurrentModificationException.
		for (Iterator<Item> it = items.iterator(); it.hasNext();)
			if (it.next().itemId == id)
				it.remove();
	}

	@Override
	public void setGroupCheckable(int arg0, boolean arg1, boolean arg2) {

	}

	@Override
	public void setGroupEnabled(int arg0, boolean arg1) {

	}

	@Override
	public void setGroupVisible(int arg0, boolean arg1) {

	}

	public void setInvalidateOnDismiss(boolean invalidateOnDismiss) {
		this.invalidateOnDismiss = invalidateOnDismiss;
	}

	@Override
	public void setQwertyMode(boolean arg0) {

	}

	@Override
	public int size() {

		return items.size();
	}

	public void setReopenPending(boolean reopenPending) {
		this.reopenPending = reopenPending;

	}

	public void show() {
		if (showing)
			return;
		
		itemSelected = false; // set true if actually an item was clicked
		reopenOnDismiss = false;
		// Each display starts with invalidation on, so a caller must call
		// setInvalidateOnDismiss(false) while the menu is open to keep the built dialog for the
		// next show().
		setInvalidateOnDismiss(true);
		if (needsRebuild) {
			needsRebuild = false;
			// Cleared before onMenuOpening so the callback fills the menu from scratch on each
			// rebuild.
			items.clear();
			// When the callback returns false, show() stops here and the next show() asks it again.
			if (!callback.onMenuOpening(this)) {
				needsRebuild = true;
				return;
			}
			// The adapter lists the items that are visible once the callback has built them.
			final List<Item> shown = new ArrayList<Item>();
			for (Item item : items)
				if (item.isVisible())
					shown.add(item);
			// The adapter, getView and the click listener all index the shown list, so positions
			// count visible items only: items A, hidden B and C give row 0 = A and row 1 = C.
			adapter = new ArrayAdapter<Item>(activity, singleChoice ? android.R.layout.select_dialog_singlechoice
					: android.R.layout.select_dialog_multichoice, android.R.id.text1, shown) {

				@Override
				public View getView(int position, View convertView, ViewGroup parent) {
					// A new row is inflated on every call and convertView is not reused, so each
					// row reflects the item's current fields.
					View v = LayoutInflater.from(activity).inflate(
							singleChoice ? android.R.layout.select_dialog_singlechoice : android.R.layout.select_dialog_multichoice, parent,
							false);
					CheckedTextView t = (CheckedTextView) v.findViewById(android.R.id.text1);
					Item item = shown.get(position);
					t.setText(item.getTitle());
					t.setCompoundDrawablesWithIntrinsicBounds(item.icon, null, null, null);
					t.setEnabled(item.enabled);
					if (item.textStyle != 0)
						t.setTypeface(null, item.textStyle);
					if (item.textColor != 0)
						t.setTextColor(item.textColor);
					boolean check = false;
					// check is forced to true for these rows; only checkable rows show the item's
					// own checked state.
					if (!item.checkable) {
						// display sub for cascading menu otherwise hide check
						// mark
						if (item.isSubmenu())
							t.setCheckMarkDrawable(R.drawable.sdl_popup_submenu);
						else
							t.setCheckMarkDrawable(new PaintDrawable());
						check = true;
					} else
						check = item.checked;
					t.setChecked(check);
					// Converts 10 dp to pixels with rounding: density 1.5 gives 15.5, cut to 15
					// px, and density 2.0 gives 20 px.
					t.setCompoundDrawablePadding((int) (activity.getResources().getDisplayMetrics().density * 10.0f + .5f));
					return v;
				}
			};
			AlertDialog.Builder b = new AlertDialog.Builder(activity);
			// The listener set on the list view below takes over clicks, so the dialog is
			// dismissed only when the callback returns true.
			b.setAdapter(adapter, null);
			dialog = b.create();
			dialog.getListView().setOnItemClickListener(new AdapterView.OnItemClickListener() {
				public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

					Item item = shown.get(position);
					// Clicks on disabled items do nothing: no toggle and no callback.
					if (!item.enabled)
						return;
					// The toggle happens before the callback, so onItemSelected sees the new
					// state; an unchecked item arrives checked.
					if (item.checkable)
						item.checked = !item.checked;
					if (callback.onItemSelected(DialogMenu.this, item)) {
						itemSelected = true;
						dialog.dismiss();
					} else {
						CheckedTextView t = (CheckedTextView) view;
						if (item.checkable)
							t.setChecked(item.checked);
					}
				}
			});
			// Touching outside dismisses without a selection, so itemSelected stays false.
			dialog.setCanceledOnTouchOutside(true);
			dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {

				@Override
				public void onDismiss(DialogInterface arg0) {
					if (invalidateOnDismiss)
						invalidate();
					showing = false;
					// A chosen item, a back press or dismissAndReopen(true) makes this flag true;
					// a touch outside or close() makes it false.
					callback.onMenuClosed(DialogMenu.this, itemSelected || reopenOnDismiss);
					// Trace: with reopenPending set, a touch outside leaves itemSelected and
					// reopenOnDismiss false, so the pending flag is dropped without reopening;
					// dismissAndReopen(true) reopens regardless of selection.
					if (reopenPending || reopenOnDismiss) {
						reopenPending = false;
						if (itemSelected || reopenOnDismiss)
							scheduleReopen();
					}
				}

			});
			dialog.setOnKeyListener(new DialogInterface.OnKeyListener() {

				@Override
				public boolean onKey(DialogInterface dialogInterface, int keyCode, KeyEvent keyEvent) {
					// Returning false leaves the key to the dialog, which still closes; the flag
					// only makes this close count as a selection for onMenuClosed and a pending
					// reopen.
					if (keyCode == KeyEvent.KEYCODE_BACK) // back key is treated
															// like a selection
						itemSelected = true;
					return false;
				}
			});
		}
		// Reached both after a rebuild and with the dialog kept from an earlier show().
		dialog.show();
		showing = true;
	}

}
