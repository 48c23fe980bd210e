/*
 * Shows a paged list of wall posts for the owner id held in resources, fetched through the VK API
 * into alniData by an EndlessBidirectionalController. A first request for one post only learns the
 * total count, which goes to ebc.init. The controller then calls onLoadMore with an offset and a
 * count, and vkrlWallGet turns the returned items into NewsItem objects and completes that load
 * through the saved callback. While the tab is visible, rUpdateList re-reads the total every
 * P.NEWS_REFRESH_LIST_INTERVAL and reinitialises the list when the total has changed.
 */
package ru.renvito.help;

import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Adapter;
import android.widget.AdapterView;
import android.widget.ListView;

import com.google.android.gms.analytics.HitBuilders;
import com.vk.sdk.api.VKApi;
import com.vk.sdk.api.VKApiConst;
import com.vk.sdk.api.VKParameters;
import com.vk.sdk.api.VKRequest;
import com.vk.sdk.api.VKResponse;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

import ru.renvito.help.tools.EndlessBidirectionalController;
import ru.renvito.help.tools.NewsItem;
import ru.renvito.help.tools.NewsItemViewHolder;

public class FragmentNews extends Fragment
{
	ActivityMain main;
	public ListView lv;
	/**
	 * Backing list handed to the controller, which fills it as pages load.
	 */
	ArrayList<NewsItem> alniData = new ArrayList<>();
	/**
	 * Set in setUserVisibleHint and cleared in onDestroyView; it gates the refresh loop.
	 */
	boolean isVisible = false;
	EndlessBidirectionalController<NewsItem> ebc;
	/**
	 * Image size indexes from NewsItem.getImageNumByWidth, for the screen width and for the
	 * preview icon; both are passed to NewsItem.fromJSON.
	 */
	int scrWnum;
	int previewWnum;
	/**
	 * Only the latest load's callback and offset are kept, so vkrlWallGet completes whichever load
	 * asked last.
	 */
	EndlessBidirectionalController.Callback lastLoadFinished;

	@Nullable
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		main = (ActivityMain)getActivity();
		DisplayMetrics dm = new DisplayMetrics();
		getActivity().getWindowManager().getDefaultDisplay().getMetrics(dm);
		scrWnum = NewsItem.getImageNumByWidth(dm.widthPixels);
		previewWnum = NewsItem.getImageNumByWidth(getResources().getDimensionPixelSize(R.dimen.news_item_preview_icon_wh));
		View v = inflater.inflate(R.layout.fragment_news, null, false);

		lv = (ListView) v.findViewById(R.id.lvNews);
		lv.setEmptyView(v.findViewById(R.id.tvNewsEmpty));
		lv.setOnItemClickListener(oiclNews);

		ebc = new EndlessBidirectionalController<NewsItem>(getActivity(), lv,
				v.findViewById(R.id.pbLoadingTop),
				v.findViewById(R.id.pbLoadingBottom),
				ebce, 50, 100, alniData);

		// COUNT 1 keeps the request small; only the total count in the response is used.
		VKApi.wall().get(VKParameters.from("owner_id", getString(R.string.news_owner_id),
				VKApiConst.OFFSET, 0, VKApiConst.COUNT, 1)).executeWithListener(vkrlWallGetCount);
		return v;
	}

	AdapterView.OnItemClickListener oiclNews = new AdapterView.OnItemClickListener()
	{
		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position, long id)
		{
			// The extras carry the post text and image URL to ActivityNewsPage.
			NewsItem ni = (NewsItem) parent.getAdapter().getItem(position);
			Intent intent = new Intent(getActivity(), ActivityNewsPage.class);
			intent.putExtra("text", ni.text);
			intent.putExtra("image_url", ni.imageUrl);
			startActivity(intent);
		}
	};

	@Override
	public void setUserVisibleHint(boolean isVisibleToUser)
	{
		super.setUserVisibleHint(isVisibleToUser);
		Log.d("app", "setUserVisibleHint(" + isVisibleToUser + ")");
		isVisible = isVisibleToUser;
		if (isVisibleToUser) {
			// Starts the refresh loop after one interval; vkrlWallGetCount2 keeps it going.
			App.inst().uiHandler().postDelayed(rUpdateList, P.NEWS_REFRESH_LIST_INTERVAL);
			App.inst().getDefaultTracker().send(new HitBuilders.EventBuilder()
					.setCategory("категория")
					.setAction("Открытие вкладки")
					.setLabel("Новости")
					.build());
		}
	}

	@Override
	public void onDestroyView()
	{
		super.onDestroyView();
		// The refresh runs on the app's handler, so it ends with the view it fills.
		isVisible = false;
		App.inst().uiHandler().removeCallbacks(rUpdateList);
	}

	int lastOffset = 0;

	EndlessBidirectionalController.Events ebce = new EndlessBidirectionalController.Events()
	{

		@Override
		public int getViewTypeCount()
		{
			// There is one row layout, so every position reports view type 0.
			return 1;
		}

		@Override
		public int getItemViewType(int position)
		{
			return 0;
		}

		@Override
		public void onLoadMore(EndlessBidirectionalController.Callback loadFinished, int first, int count)
		{
			lastLoadFinished = loadFinished;
			lastOffset = first;
			VKApi.wall().get(VKParameters.from("owner_id", getString(R.string.news_owner_id),
					VKApiConst.OFFSET, first, VKApiConst.COUNT, count)).executeWithListener(vkrlWallGet);
		}

		@Override
		public View onGetView(Adapter adapter, int position, View convertView,
												 ViewGroup parent)
		{
			View v = convertView;
			if (v == null) {
				v = LayoutInflater.from(getActivity()).inflate(R.layout.news_item_layout, null);
			}
			onUpdateView(adapter.getItem(position), v);
			return v;
		}

		@Override
		public void onUpdateView(Object _item, View view)
		{
			NewsItem item = (NewsItem)_item;
			NewsItemViewHolder nivh = (NewsItemViewHolder)view.getTag();
			// The holder is stored in the view's tag on first use, so recycled views reuse it.
			if (nivh == null) {
				nivh = new NewsItemViewHolder(view);
				view.setTag(nivh);
			}
			nivh.update(item);
		}
	};

	VKRequest.VKRequestListener vkrlWallGetCount = new VKRequest.VKRequestListener() {
		@Override
		public void onComplete(final VKResponse response) {
			// ebc.init is handed to ebc.postOnIdle instead of running directly in the callback.
			ebc.postOnIdle(new Runnable() {
				@Override
				public void run() {
					try {
						JSONObject jo = response.json;
						jo = jo.getJSONObject("response");
						long count = jo.getLong("count");
						ebc.init((int)count, 0);
					} catch (Exception exx) {
						Log.d("app", Log.getStackTraceString(exx));
					}
				}
			});
		}
	};

	VKRequest.VKRequestListener vkrlWallGet = new VKRequest.VKRequestListener() {
		@Override
		public void onComplete(final VKResponse response) {
			main.runOnUiThread(new Runnable() {
				@Override
				public void run() {
					ArrayList<NewsItem> alni = new ArrayList<>();
					int count = 0;
					try {
						JSONObject jo = response.json;
						JSONObject joResp = jo.getJSONObject("response");
						JSONArray ja = joResp.getJSONArray("items");
						for (int i = 0; i < ja.length(); ++i) {
							// Items are numbered from the load offset: with lastOffset 50, the
							// third item gets 52. fromJSON may return null, and those items are
							// skipped.
							NewsItem ni = NewsItem.fromJSON(ja.getJSONObject(i), lastOffset + i, previewWnum, scrWnum);
							if (ni != null)
								alni.add(ni);
						}
						count = joResp.getInt("count");
					} catch (Exception exx) {
						Log.d("app", Log.getStackTraceString(exx));
					}
					// Whatever was parsed, possibly nothing, still completes the load; if parsing
					// failed, count stays 0 and ebc.update receives 0.
					try {
						lastLoadFinished.onLoadFinished(alni);
					} catch (Exception ex) {
						;
					}
					ebc.update(count);
				}
			});
		}
	};

	Runnable rUpdateList = new Runnable()
	{
		@Override
		public void run()
		{
			// Removes any other queued copy, so at most one refresh is pending.
			App.inst().uiHandler().removeCallbacks(rUpdateList);
			if (isVisible)
			{
				try {
					VKApi.wall().get(VKParameters.from("owner_id", getString(R.string.news_owner_id),
							VKApiConst.OFFSET, 0, VKApiConst.COUNT, 1)).executeWithListener(vkrlWallGetCount2);
				} catch(Exception ex) {
					;
				}
			}
		}
	};

	VKRequest.VKRequestListener vkrlWallGetCount2 = new VKRequest.VKRequestListener() {
		@Override
		public void onComplete(final VKResponse response) {
			ebc.postOnIdle(new Runnable() {
				@Override
				public void run() {
					try {
						JSONObject jo = response.json;
						jo = jo.getJSONObject("response");
						long count = jo.getLong("count");
						// Reinitialises only when the total has changed, so an unchanged feed is
						// left as loaded.
						if (count != ebc.getAllItemsCount())
							ebc.init((int)count, 0);
					} catch (Exception exx) {
						Log.d("app", Log.getStackTraceString(exx));
					}
					// Reschedules itself only while visible; once the tab is hidden, the loop
					// stops after this run.
					if (isVisible)
						App.inst().uiHandler().postDelayed(rUpdateList, P.NEWS_REFRESH_LIST_INTERVAL);
				}
			});
		}
	};
}
