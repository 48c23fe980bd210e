/*
 * Keeps a sliding window of a long list's items in a ListView and loads more items before or after
 * that window on a background thread as the user scrolls near either edge. onScroll starts a
 * LoadMoreThread, which hands a Callback to Events.onLoadMore; the results are posted back to the
 * list's UI thread, spliced into data, trimmed to localDataSize, and firstItemIndex and
 * nextItemIndex are moved to match before the scroll position is restored. Only one load runs at a
 * time: lmt is non-null while one is pending, and work given to postOnIdle waits in a queue until
 * it is cleared. The window's indices and scroll offset can be captured as a State and saved to or
 * read from JSON.
 */
package ru.renvito.help.tools;

import android.content.Context;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.Adapter;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

/**
 * T must provide getId and copyFrom, which updateItem and appendToEnd use to match and merge
 * items; as the scroll listener, this class starts the loads itself.
 */
public class EndlessBidirectionalController<T extends EndlessBidirectionalController.EBCItem> implements AbsListView.OnScrollListener {

	ListView lv;
	/**
	 * The pending load; while non-null, no other load starts and postOnIdle work stays queued. It
	 * is cleared only inside the posted onLoadFinished work.
	 */
	EndlessBidirectionalController<T>.LoadMoreThread lmt = null;

	private boolean _finished = false;

	/**
	 * The loaded window and the adapter's backing list; data.get(0) is the item at absolute
	 * position firstItemIndex.
	 */
	private ArrayList<T> data = new ArrayList<>();

	/**
	 * Runnables waiting for the current load to end; the same instance is queued at most once.
	 */
	private ArrayList<Runnable> posOnIdleRunners = new ArrayList<>();

	private int firstItemIndex = 0;
	/**
	 * Absolute position just past the last loaded item; the load paths keep nextItemIndex -
	 * firstItemIndex equal to data.size().
	 */
	private int nextItemIndex = 0;
	private int allItemsCount;
	private int newFirstVisible;
	private int newY;
	/**
	 * Absolute position to scroll to once it is loaded, or -1 when there is none.
	 */
	private int __initialPos;
	private int newVisibleItemCount = 0;

	public static interface Events {
		/**
		 * start and numItems are absolute positions; lmt is cleared only when the given callback's
		 * onLoadFinished runs, so until then no further load can begin.
		 */
		public void onLoadMore(Callback callback, int start, int numItems);
		public View onGetView(Adapter adapter, int position, View convertView, ViewGroup parent);
		public void onUpdateView(Object item, View view);
		public int getItemViewType(int position);
		public int getViewTypeCount();
	}

	public static interface Callback<T> {
		public void onLoadFinished(ArrayList<T> newData);
	}

	private class LoadMoreThread extends Thread implements Callback<T> {
		AbsListView view;
		int first;
		int count;
		boolean before;

		public LoadMoreThread(AbsListView view, int first, int count, boolean before) {
			this.view = view;
			this.first = first;
			this.count = count;
			this.before = before;
		}

		@Override public void run() {
			try {
				events.onLoadMore(this, this.first, this.count);
			} catch (Exception ex) {}
		}

		/**
		 * May be called from any thread; all list and index changes happen in the runnable posted
		 * to the view's UI thread.
		 */
		@Override public void onLoadFinished(final ArrayList<T> newData) {
			if (_finished)
				return;
			view.post(new Runnable() {
				@Override public void run() {
					vLoadingTop.setVisibility(View.GONE);
					vLoadingBottom.setVisibility(View.GONE);

					// The first visible row and its pixel offset are read before the data changes,
					// so the same rows can be put back on screen afterwards.
					__newFirstVisible = lv.getFirstVisiblePosition();
					View vc = lv.getChildAt(0);
					newY = (vc == null) ? 0 : vc.getTop();
					if (before) {
						// Example: 50 items held, 30 prepended, localDataSize 60: 80 items, the
						// last 20 are dropped, nextItemIndex falls by 20, firstItemIndex by 30,
						// and the visible row index rises by 30.
						data.addAll(0, newData);
						while (data.size() > localDataSize) {
							data.remove(data.size() - 1);
							nextItemIndex--;
						}
						__newFirstVisible += newData.size();
						firstItemIndex -= newData.size();
					} else {
						// Example: 50 items held, 30 appended, localDataSize 60: 20 are dropped
						// from the front, firstItemIndex rises by 20 and the visible row index
						// falls by 20.
						data.addAll(newData);
						nextItemIndex += newData.size();
						int toAdd = 0;
						while (data.size() > localDataSize) {
							data.remove(0);
							toAdd++;
							firstItemIndex++;
						}
						__newFirstVisible -= toAdd;
					}
					adapter.notifyDataSetChanged();
					// lmt is still set here, so the restore is only queued; postOnIdleRun then
					// posts it together with any other waiting work.
					postOnIdle(rSetSelectionFromTop);
					postOnIdleRun();
					lmt = null;
				}
			});
		}
	}
	/**
	 * Row index worked out in onLoadFinished for rSetSelectionFromTop, kept apart from
	 * newFirstVisible, which onScroll overwrites.
	 */
	int __newFirstVisible = 0;
	/**
	 * A single shared instance, so postOnIdle's contains check never queues it twice.
	 */
	Runnable rSetSelectionFromTop = new Runnable() {
		@Override
		public void run() {
			lv.setSelectionFromTop(__newFirstVisible, newY);
		}
	};

	EBCAdapter adapter;
	private Context ctx;
	private Events events;
	private int rangeSize;
	private int localDataSize;

	public static abstract class EBCItem {
		public abstract long getId();
		public abstract void copyFrom(Object o);
	}

	View vLoadingTop = null;
	View vLoadingBottom = null;

	/**
	 * rangeSize is the largest number of items one load asks for, localDataSize the largest window
	 * kept; ndata becomes the adapter's backing list itself.
	 */
	public EndlessBidirectionalController(Context ctx, ListView lv, View loadingTopView, View loadingBottomView, Events events, int rangeSize, int localDataSize, ArrayList<T> ndata) {
		this.ctx = ctx;
		this.events = events;
		this.rangeSize = rangeSize;
		this.localDataSize = localDataSize;

		data = ndata != null ? ndata : new ArrayList<T>();

		adapter = new EBCAdapter(ctx, data);

		setListView(lv, loadingTopView, loadingBottomView);
	}

	/**
	 * Unhooks the previous list before attaching; an exception while hiding the loading views,
	 * such as from a null view, is ignored.
	 */
	public void setListView(ListView lv, View loadingTopView, View loadingBottomView) {
		if (this.lv != null) {
			this.lv.setOnScrollListener(null);
			this.lv.setAdapter(null);
		}

		this.lv = lv;

		lv.setOnScrollListener(this);

		try {
			vLoadingTop = loadingTopView;
			vLoadingBottom = loadingBottomView;
			vLoadingTop.setVisibility(View.GONE);
			vLoadingBottom.setVisibility(View.GONE);
		} catch (Exception ex) {}

		lv.setAdapter(adapter);
	}

	public ArrayList<T> getData() {
		return data;
	}

	public int getAllItemsCount() {
		return allItemsCount;
	}

	public int getNewVisibleItemCount() {
		return newVisibleItemCount;
	}

	/**
	 * Deferred while a load is pending. An initial position outside 0 to _allItemsCount - 1 starts
	 * at 0 with no jump target.
	 */
	public void init(final int _allItemsCount, final int _initialPos) {
		postOnIdle(new Runnable() {
			@Override public void run() {
				data.clear();

				allItemsCount = _allItemsCount;
				newFirstVisible = 0;
				newY = 0;
				if ((_initialPos <= -1) || (_initialPos >= _allItemsCount)) {
					firstItemIndex = 0;
					nextItemIndex = 0;
					__initialPos = -1;
				} else {
					firstItemIndex = _initialPos;
					nextItemIndex = _initialPos;
					__initialPos = _initialPos;
				}
				if (lmt == null) {
					// The first load fetches at most rangeSize of the items from the start position
					// on; for example 100 items with rangeSize 30 from position 90 gives 10.
					int count = (allItemsCount - nextItemIndex > rangeSize) ? rangeSize : allItemsCount - nextItemIndex;
					if (count > 0) {
						vLoadingBottom.setVisibility(View.VISIBLE);
						lmt = new LoadMoreThread(lv, nextItemIndex, count, false);
						lmt.start();
					}
				}
				adapter.notifyDataSetChanged();
			}
		});
	}

	/**
	 * Only refreshes the adapter, posted to the UI thread; exceptions are ignored.
	 */
	public void update() {
		lv.post(new Runnable() {
			@Override public void run() {
				try {
					adapter.notifyDataSetChanged();
				} catch (Exception ex) {}
			}
		});
	}

	/**
	 * Does nothing when the count is unchanged. Example: window 20 to 80, count drops to 70, so
	 * nextItemIndex becomes 70 and data is cut to 50 items.
	 */
	public void update(final int _allItemsCount) {
		if (_allItemsCount != this.allItemsCount) {
			lv.post(new Runnable() {
				@Override public void run() {
					allItemsCount = _allItemsCount;
					// The window and its rows are clamped to a list that got shorter, and the visible
					// row is pulled back so the rows on screen do not run past nextItemIndex.
					if (nextItemIndex > allItemsCount) nextItemIndex = allItemsCount;
					if (firstItemIndex > nextItemIndex) firstItemIndex = nextItemIndex;
					while (data.size() > nextItemIndex - firstItemIndex) data.remove(data.size() - 1);
					if (firstItemIndex + newFirstVisible + newVisibleItemCount > nextItemIndex) {
						newFirstVisible = nextItemIndex - newVisibleItemCount - firstItemIndex;
						newY = 0;
					}
					adapter.notifyDataSetChanged();
					lv.setSelectionFromTop(newFirstVisible, newY);
				}
			});
		}
	}

	/**
	 * The target is clamped to 0 to allItemsCount - 1, and to 0 when the list is empty. Inside the
	 * window it just scrolls there; otherwise the window is emptied and reloaded from the target.
	 */
	public void pointTo(int _newPos) {
		int newPos = _newPos;
		if (newPos >= allItemsCount) newPos = allItemsCount - 1;
		if (newPos < 0) newPos = 0;
		newY = 0;
		final int nfv;
		if ((newPos < firstItemIndex) || (newPos >= nextItemIndex)) {
			// target is outside the loaded window: reload starting from it
			final int newpos2 = newPos;
			postOnIdle(new Runnable() {
				@Override public void run() {
					firstItemIndex = newpos2;
					nextItemIndex = newpos2;
					if (lmt == null) {
						int newCount = allItemsCount - newpos2;
						if (newCount > rangeSize) newCount = rangeSize;
						if (newCount > 0) {
							vLoadingBottom.setVisibility(View.VISIBLE);
							lmt = new LoadMoreThread(lv, nextItemIndex, newCount, false);
							lmt.start();
						}
					}
					data.clear();
					adapter.notifyDataSetChanged();
				}
			});
		} else {
			nfv = newPos - firstItemIndex;
			postOnIdle(new Runnable() {
				@Override public void run() {
					adapter.notifyDataSetChanged();
					lv.setSelectionFromTop(nfv, newY);
				}
			});
		}
	}

	/**
	 * Restores the indices and scroll position from a saved State on the UI thread; the items in
	 * data are left as they are.
	 */
	public void init(final State state) {
		lv.post(new Runnable() {
			@Override public void run() {
				allItemsCount = state.allItemsCount;
				firstItemIndex = state.firstItemIndex;
				nextItemIndex = state.nextItemIndex;
				newFirstVisible = state.newFirstVisible;
				newY = state.newY;
				adapter.notifyDataSetChanged();
				lv.setSelectionFromTop(newFirstVisible, newY);
			}
		});
	}

	private boolean startOfList = false;
	private boolean endOfList = false;

	/**
	 * Both flags are recomputed only by onScroll, and only while no load is pending.
	 */
	public boolean isStartOfList() { return startOfList; }
	public boolean isEndOfList() { return endOfList; }

	public static class State {
		int allItemsCount;
		int firstItemIndex;
		int nextItemIndex;
		int newFirstVisible;
		int newY;

		/**
		 * Returns null if any key is missing or not an int.
		 */
		public static final State fromJSON(JSONObject json) {
			State ret = null;
			try {
				ret = new State();
				ret.allItemsCount = json.getInt("allItemsCount");
				ret.firstItemIndex = json.getInt("firstItemIndex");
				ret.nextItemIndex = json.getInt("nextItemIndex");
				ret.newFirstVisible = json.getInt("newFirstVisible");
				ret.newY = json.getInt("newY");
			} catch (Exception ex) {
				ret = null;
			}
			return ret;
		}

		/**
		 * Returns null if building the object throws.
		 */
		public JSONObject toJSON() {
			JSONObject ret = null;
			try {
				ret = new JSONObject()
						.put("allItemsCount", allItemsCount)
						.put("firstItemIndex", firstItemIndex)
						.put("nextItemIndex", nextItemIndex)
						.put("newFirstVisible", newFirstVisible)
						.put("newY", newY);
			} catch (Exception ex) {}
			return ret;
		}
	}

	public State getState() {
		State ret = new State();
		ret.allItemsCount = allItemsCount;
		ret.firstItemIndex = firstItemIndex;
		ret.nextItemIndex = nextItemIndex;
		ret.newFirstVisible = newFirstVisible;
		ret.newY = newY;
		return ret;
	}

	/**
	 * Row views, view types and type counts all come from events. getView returns null when
	 * onGetView throws and logs only the first such exception, after which _debug is false.
	 */
	private class EBCAdapter extends ArrayAdapter<T> {
        public EBCAdapter(Context context, List<T> objects) {
            super(context, 0, objects);
        }
        @Override
		public View getView(int position, View convertView, ViewGroup parent) {
           View vg = null;
			try {
				vg = events.onGetView(this, position, convertView, parent);
			} catch (Exception ex) {
				if (_debug)
					Log.d("app",  Log.getStackTraceString(ex));
				_debug = false;
			}
			return vg;
        }
		@Override
		public int getItemViewType(int position) { try { return events.getItemViewType(position); } catch (Exception ex) { return 0; }}
		@Override
		public int getViewTypeCount() { try { return events.getViewTypeCount(); } catch (Exception ex) { return 1; }}
    }

	private boolean _debug = true;

	@Override
	public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
		newVisibleItemCount = visibleItemCount;
		newFirstVisible = firstVisibleItem;
		View vc = lv.getChildAt(0);
		newY = (vc == null) ? 0 : vc.getTop();
		if (lmt == null) {
			// Both flags start true only when every item fits on screen; the branches below can
			// set one of them.
			startOfList = allItemsCount <= visibleItemCount;
			endOfList = allItemsCount <= visibleItemCount;
			if (firstVisibleItem < 1) {
				// Top load example: firstItemIndex 20, rangeSize 30 gives newFirst 0 and 20 items;
				// at firstItemIndex 0 nothing is loaded and the list is at its start.
				int newFirst = firstItemIndex - rangeSize;
				if (newFirst < 0)
					newFirst = 0;
				int newCount = firstItemIndex - newFirst;
				if (newCount > 0) {
					vLoadingTop.setVisibility(View.VISIBLE);
					lmt = new LoadMoreThread(lv, newFirst, newCount, true);
					lmt.start();
				} else {
					startOfList = true;
				}
			} else if (firstVisibleItem + visibleItemCount >= totalItemCount) {
				// Bottom load example: nextItemIndex 90, 100 items, rangeSize 30 gives 10 items;
				// zero items means the end is reached.
				int newFirst = nextItemIndex;
				int newCount = allItemsCount - newFirst;
				if (newCount > rangeSize) newCount = rangeSize;
				if (newCount > 0) {
					vLoadingBottom.setVisibility(View.VISIBLE);
					lmt = new LoadMoreThread(lv, newFirst, newCount, false);
					lmt.start();
				} else {
					endOfList = true;
				}
			} else if (__initialPos > -1) {
				// The pending initial position is applied on a scroll with no edge load and is
				// cleared either way, even when it is outside the window.
				if ((__initialPos < nextItemIndex) && (__initialPos >= firstItemIndex)) {
					lv.setSelectionFromTop(__initialPos - firstItemIndex, 0);
				}
				__initialPos = -1;
			}
		}
	}
	@Override public void onScrollStateChanged(AbsListView view, int scrollState) {}

	// queues the runnable and posts the queue right away unless a load is in progress
	public void postOnIdle(Runnable r) {
		if (!posOnIdleRunners.contains(r))
			posOnIdleRunners.add(r);
		if (lmt == null)
			postOnIdleRun();
	}

	/**
	 * Drains the queue from its end, so the most recently queued runnable is posted first.
	 */
	private void postOnIdleRun() {
		while ((posOnIdleRunners.size() > 0) && (!_finished))
			lv.post(posOnIdleRunners.remove(posOnIdleRunners.size() - 1));
	}

	/**
	 * Every item with a matching id is merged in, and its row is redrawn when on screen, mapping
	 * data index i to child i - newFirstVisible. Returns whether any matched.
	 */
	public boolean updateItem(T newItem) {
		boolean ret = false;
		if (newItem != null) {
			for (int i = 0; i < data.size(); i++) {
				T item = data.get(i);
				if (item.getId() == newItem.getId()) {
					ret = true;
					item.copyFrom(newItem);
					if ((i >= newFirstVisible) && (i < (newFirstVisible + newVisibleItemCount))) {
						try {
							events.onUpdateView(item, lv.getChildAt(i - newFirstVisible));
						} catch (Exception ex) {}
					}
				}
			}
		}
		return ret;
	}

	/**
	 * Returns the first item with the id, or null.
	 */
	public T getItemById(long itemId) {
		T ret = null;
		for (T item : data)
			if (item.getId() == itemId) {
				ret = item;
				break;
			}
		return ret;
	}

	/**
	 * Deferred while a load is pending and skipped if the id is already loaded; it adds one to the
	 * window but leaves allItemsCount unchanged.
	 */
	public void appendToEnd(final T newItem) {
		postOnIdle(new Runnable() {
			@Override public void run() {
				for (int i = 0; i < data.size(); i++) {
					T item = data.get(i);
					if (item.getId() == newItem.getId())
						return;
				}
				data.add(newItem);
				nextItemIndex++;
				adapter.notifyDataSetChanged();
			}
		});
	}
}
