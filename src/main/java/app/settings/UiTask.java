/*
 * Carries one of many small follow-up actions and runs the one chosen by kind, usually after some
 * background step has produced a result to show or act on. The target holds the object that asked
 * for the work, such as a panel, activity or another task, and the payload holds the result, such
 * as a bitmap, URL, program list or error string. Many branches first compare a generation or
 * request id, check the current channel, or check that the activity or panel is still live, and
 * drop results that arrived too late. A few branches do blocking or heavy work themselves and then
 * post a further task to the UI thread, and one shuts the whole process down.
 */
package app.settings;

import android.app.Activity;
import android.app.Dialog;
import android.graphics.Bitmap;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import com.galnotor.live.App;
import com.galnotor.live.UiSettings;
import com.galnotor.live.pcdn.Pcdn;
import com.galnotor.live.player.MsPlayer;
import com.galnotor.live.player.PcdnSession;
import com.galnotor.live.player.PlayerTrack;
import com.galnotor.live.player.TvbSession;
import com.galnotor.live.plugin.PluginHost;
import com.galnotor.live.ui.AboutActivity;
import com.galnotor.live.ui.PlayerActivity;
import com.tencent.wemeet.tv.R;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.TimeUnit;

import org.json.JSONObject;

import app.core.ConditionalRunnable;
import app.core.Activation;
import app.epg.EpgCache;
import app.epg.EpgManager;
import app.epg.EpgResult;
import app.epg.LabelEntry;
import app.epg.Program;
import app.plugin.DimenUtil;
import app.plugin.ToastUtil;
import app.tasks.CategoryRules;
import app.tasks.ChannelSync;
import app.tasks.DeferredTask;
import app.tasks.PlaylistLoader;
import app.tasks.RequestDispatcher;
import locale.Localizer;
import model.Channel;
import app.util.AppHelper;
import app.util.ChannelInfo;

/**
 * run() switches on kind. The casts inside each branch fix which classes target and payload must
 * be for that kind, so a wrong pairing fails with a ClassCastException when the task runs.
 */
public final class UiTask implements Runnable {
	/**
	 * The three fields are final and set only by the constructors, so a task's meaning is fixed
	 * when it is posted.
	 */
	public final int kind;
	public final Object target;
	public final Object payload;

	/**
	 * kind picks the branch in run(), and it decides how target and payload are cast there.
	 */
	public UiTask(Object target, Object payload, int kind) {
		this.kind = kind;
		this.target = target;
		this.payload = payload;
	}

	// Same as above with the two objects swapped; the last argument only selects this overload.
	public UiTask(Object payload, Object target, int kind, int dummy) {
		this.kind = kind;
		this.payload = payload;
		this.target = target;
	}

	/**
	 * Fills the catch-up panel with the first page of guide entries. It sets the title and then
	 * builds one row per program, keeping panel.programs and panel.programCards in the same order
	 * as the views added.
	 */
	private void showGuide() {
		FetchRunnable task = (FetchRunnable) this.target;
		// A newer guide request has changed panel.loadSeq, so this stale result is dropped.
		if (task.generation == task.panel.loadSeq) {
			CatchupPanel panel = ((FetchRunnable) this.target).panel;
			EpgResult result = (EpgResult) this.payload;
			// endReached is set when either the EPG result or the plugin host reports catch-up for
			// this channel. It chooses the title text and marks which ended programs get
			// replayable rows.
			panel.endReached = result.catchupSupported || PluginHost.hasCatchup(panel.channelKey);
			TextView titleView = panel.titleView;
			StringBuilder builder = new StringBuilder().append(panel.title).append(" \u00b7 ");
			String english;
			String chinese;
			String key;
			if (panel.endReached) {
				english = "7-day catch-up";
				chinese = "\u4e00\u5468\u56de\u770b";
				key = "catchup.title";
			} else {
				english = "Program guide";
				chinese = "\u8282\u76ee\u5355";
				key = "catchup.guide";
			}
			titleView.setText(builder.append(Localizer.getString(key, english, chinese)).toString());
			List programs = result.programs;
			// An empty list shows only the status text, adds no rows and moves no focus.
			if (programs.isEmpty()) {
				panel.setStatus(Localizer.getString("catchup.empty", "No programs", "\u6682\u65e0\u8282\u76ee\u4fe1\u606f"));
			} else {
				panel.setStatus(null);
				long nowSec = Pcdn.nowSec();
				SimpleDateFormat format = new SimpleDateFormat("HH:mm", Locale.getDefault());
				int focusIndex = 0;
				for (int i = 0; i < programs.size(); i++) {
					Program program = (Program) programs.get(i);
					long start = program.start;
					long end = program.end;
					boolean playing;
					if (start <= nowSec && end > nowSec) {
						playing = true;
					} else {
						playing = false;
					}
					// focusIndex ends on the last program that has started, whether it is playing
					// or over. For 10:00–11:00, 11:00–12:00 and 12:00–13:00 at 11:30, indices 0
					// and 1 qualify, so focus goes to 1. If every program is in the future, focus
					// stays at 0.
					if (playing || end <= nowSec) {
						focusIndex = i;
					}
					// The third argument is true only for programs that have ended while catch-up
					// is available.
					LinearLayout row = panel.buildProgramRow(program, playing, panel.endReached && end <= nowSec, format);
					LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
					if (panel.drawerStyle) {
						params.topMargin = DimenUtil.dpToPx(panel.activity, 6);
					}
					panel.programList.addView(row, params);
					panel.programs.add(program);
					panel.programCards.add(row);
				}
				panel.moveFocus(focusIndex);
			}
		}
	}

	/**
	 * Replaces the DVB scan results stored under one fixed category and then moves the scan panel
	 * to its final step.
	 */
	private void addScannedDvbChannels() {
		List channelList = (List) this.payload;
		int scannedCount;
		long categoryId;
		// If the list is null or empty, or the category lookup returns 0, nothing is stored and
		// the count stays 0. The panel still moves to the final step and shows that count.
		if (channelList != null && !channelList.isEmpty() && (categoryId = CategoryRules.findCategoryId("\u672c\u673a\u63a5\u6536\u5361")) != 0L) {
			if (CategoryRules.containsCategory(categoryId)) {
				// Old channels in the category are removed from the end backwards under
				// CategoryRules.lock, so removing an entry never shifts entries that are still to
				// be checked. The list is saved before the new channels are added.
				synchronized (CategoryRules.lock) {
					for (int i = CategoryRules.tvChannels.size() - 1; i >= 0; i--) {
						ArrayList channels = CategoryRules.tvChannels;
						Channel channel = (Channel) channels.get(i);
						if (channel != null && channel.categoryBits == categoryId) {
							channels.remove(i);
						}
					}
					CategoryRules.saveChannels();
				}
			}
			scannedCount = 0;
			for (int i = 0; i < channelList.size(); i++) {
				ChannelInfo info = (ChannelInfo) channelList.get(i);
				// Entries without a URL are skipped. An entry without a name is labelled from its
				// id, so channelId 5 becomes "DVB 5". Only adds that return a non-zero value are
				// counted.
				if (info != null && !TextUtils.isEmpty(info.url) && CategoryRules.addChannel(categoryId,
						TextUtils.isEmpty(info.name) ? String.format(Locale.US, "DVB %d", Integer.valueOf(info.channelId)) : info.name,
						info.url, "", "", "") != 0L) {
					scannedCount++;
				}
			}
			// The work stamp is cleared and the channel list rebuilt and reloaded only when at
			// least one channel was added.
			if (scannedCount > 0) {
				App app = App.instance;
				if (app != null) {
					UiSettings.saveTvWorkStamp(app, "");
					ChannelSync.rebuildFromCache(app);
				}
				PlaylistLoader.postReloadChannels();
			}
		} else {
			scannedCount = 0;
		}
		DvbScanPanel panel = (DvbScanPanel) ((ActionCallback) this.target).owner;
		// The UI part runs only while the panel is still at step 3, so a panel the user has left
		// is not moved.
		if (panel.step != 3) {
			return;
		}
		AppHelper.dvbScanCancelled = true;
		panel.showStep(4);
		if (panel.doneCount != null) {
			panel.doneCount.setText(Localizer.getString("dvb.added", "Added to local card \u00b7 ",
					"\u5df2\u52a0\u5165\u672c\u673a\u63a5\u6536\u5361 \u00b7 ") + scannedCount
					+ Localizer.getString("dvb.chUnit", "", "\u53f0"));
		}
		if (panel.btnOpenList != null) {
			panel.btnOpenList.requestFocus();
		}
		ToastUtil.show(panel.activity,
				Localizer.getString("dvb.stubNote", "Stub scan (msdvb play TBD)",
				"\u6f14\u793a\u641c\u53f0\uff1b\u64ad\u653e\u5f85\u5bf9\u63a5 msdvb"), Toast.LENGTH_SHORT);
	}

	@Override
	public final void run() {
		switch (this.kind) {
			case 0:
				addScannedDvbChannels();
				return;
			case 1: {
				// Sets the image on the about screen unless its activity is finishing. A null
				// bitmap clears the view and collapses it.
				BitmapLoaderTask task = (BitmapLoaderTask) this.target;
				if (!((AboutActivity) task.target).isFinishing()) {
					Bitmap bitmap = (Bitmap) this.payload;
					ImageView image = (ImageView) task.anchor;
					if (bitmap == null) {
						image.setImageBitmap(null);
						image.setVisibility(View.GONE);
					} else {
						image.setImageBitmap(bitmap);
						image.setVisibility(View.VISIBLE);
						image.setOnClickListener(new ActionClickListener(this, 1));
					}
				}
				return;
			}
			case 2:
				showGuide();
				return;
			case 3: {
				// Prepends the guide of an earlier day. It runs only if the panel's loadSeq still
				// matches the generation this fetch was started with.
				PastDayFetch task = (PastDayFetch) this.target;
				if (task.generation == task.owner.loadSeq) {
					CatchupPanel panel = task.owner;
					int dayOffset = task.pastDayCount;
					long dayStart = task.dayStart;
					EpgResult result = (EpgResult) this.payload;
					panel.loading = false;
					// loading is cleared and the count of past days loaded is recorded before the
					// list is checked, so an empty day still counts as loaded.
					panel.pastDaysLoaded = dayOffset;
					if (result.catchupSupported || PluginHost.hasCatchup(panel.channelKey)) {
						panel.endReached = true;
					}
					TextView titleView = panel.titleView;
					StringBuilder builder = new StringBuilder().append(panel.title).append(" \u00b7 ");
					String key;
					String english;
					String chinese;
					if (panel.endReached) {
						key = "catchup.title";
						english = "7-day catch-up";
						chinese = "\u4e00\u5468\u56de\u770b";
					} else {
						key = "catchup.guide";
						english = "Program guide";
						chinese = "\u8282\u76ee\u5355";
					}
					titleView.setText(builder.append(Localizer.getString(key, english, chinese)).toString());
					List programs = result.programs;
					int size = programs.size();
					ViewGroup container = panel.programList;
					if (size == 0) {
						// An empty result for the first page shows a status text, and the text
						// mentions the previous day only when catch-up is available. An empty
						// earlier day inserts just its date header at index 1.
						if (dayOffset == 0) {
							String emptyKey;
							String emptyEnglish;
							String emptyChinese;
							if (panel.endReached) {
								emptyKey = "catchup.emptyHint";
								emptyEnglish = "No programs \u00b7 UP previous day";
								emptyChinese = "\u6682\u65e0\u8282\u76ee \u00b7 \u4e0a\u952e\u770b\u524d\u4e00\u5929";
							} else {
								emptyKey = "catchup.empty";
								emptyEnglish = "No programs";
								emptyChinese = "\u6682\u65e0\u8282\u76ee\u4fe1\u606f";
							}
							panel.setStatus(Localizer.getString(emptyKey, emptyEnglish, emptyChinese));
						} else {
							panel.setStatus(null);
							container.addView(panel.makeDayLabel(dayStart, dayOffset), 1, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
						}
						panel.updateLoadingHint();
					} else {
						panel.setStatus(null);
						long nowSec = Pcdn.nowSec();
						SimpleDateFormat format = new SimpleDateFormat("HH:mm", Locale.getDefault());
						ArrayList rows = new ArrayList<>(size);
						container.addView(panel.makeDayLabel(dayStart, dayOffset), 1, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
						// rows go after the list header and the day header just added
						int insertAt = 2;
						int focusIndex = 0;
						for (int i = 0; i < size; i++) {
							Program program = (Program) programs.get(i);
							long start = program.start;
							long end = program.end;
							boolean playing;
							if (start <= nowSec && end > nowSec) {
								playing = true;
							} else {
								playing = false;
							}
							if (playing || end <= nowSec) {
								focusIndex = i;
							}
							LinearLayout row = panel.buildProgramRow(program, playing, panel.endReached && end <= nowSec, format);
							LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
							if (panel.drawerStyle) {
								params.topMargin = DimenUtil.dpToPx(panel.activity, 6);
							}
							container.addView(row, insertAt, params);
							insertAt++;
							rows.add(row);
						}
						// Prepending at 0 keeps panel.programs and panel.programCards index-aligned
						// with the rows inserted above the ones already listed.
						panel.programs.addAll(0, programs);
						panel.programCards.addAll(0, rows);
						panel.updateLoadingHint();
						// The first page focuses the latest started program. For an earlier day,
						// panel.focusIndex is first shifted by the number of prepended rows so it
						// still names the same card, then the last new row is focused. For
						// example, focus 3 with 4 rows prepended becomes 7, and focusCard(3) then
						// selects the last row of the new day.
						if (dayOffset == 0) {
							panel.focusCard(focusIndex);
						} else {
							panel.focusIndex += size;
							panel.focusCard(size - 1);
						}
					}
				}
				return;
			}
			case 4: {
				// result stays -1 when App.instance is null or the sync throws. The outcome is
				// then passed to the UI thread of the target activity.
				int result = -1;
				try {
					String url = (String) this.payload;
					App app = App.instance;
					if (app != null) {
						result = ChannelSync.syncFromUrl(app, url);
					}
				} catch (Throwable ignored) {
				}
				((Activity) this.target).runOnUiThread(new ImportResultTask(this, result, 0));
				return;
			}
			case 5: {
				// A non-null account JSON means sign-in worked. It clears the message, tells the
				// activity the account changed, and refills the account view. A null account shows
				// the failure message.
				JSONObject account = (JSONObject) this.payload;
				app.tasks.UiTask callback = (app.tasks.UiTask) this.target;
				if (account != null) {
					DrawerController drawer = (DrawerController) callback.arg3;
					drawer.showLoginMessage("", false);
					try {
						ToastUtil.show(drawer.activity,
								Localizer.getString("account.loginOk", "Signed in", "\u767b\u5f55\u6210\u529f"), Toast.LENGTH_SHORT);
					} catch (Throwable ignored) {
					}
					drawer.activity.onAccountChanged();
					drawer.fillAccount();
				} else {
					DrawerController drawer = (DrawerController) callback.arg3;
					String message = Localizer.getString("account.loginFail", "Sign in failed", "\u767b\u5f55\u5931\u8d25");
					drawer.showLoginMessage(message, true);
				}
				return;
			}
			case 6: {
				String error = (String) this.payload;
				ImportTaskRunnable callback = (ImportTaskRunnable) this.target;
				// A null error string means activation succeeded. Activation.reset() runs before
				// the activity is told the account changed.
				if (error == null) {
					callback.owner.showLoginMessage("", false);
					try {
						ToastUtil.show(callback.owner.activity,
								Localizer.getString("account.activateOk", "Activated", "\u6fc0\u6d3b\u6210\u529f"), Toast.LENGTH_SHORT);
					} catch (Throwable ignored) {
					}
					Activation.reset();
					callback.owner.activity.onAccountChanged();
					callback.owner.fillAccount();
				} else {
					callback.owner.showLoginMessage(error, true);
				}
				return;
			}
			case 7: {
				// The QR image is updated only while the drawer still shows the about page.
				HelperTask task = (HelperTask) this.target;
				DrawerController drawer = (DrawerController) task.target;
				if (drawer.isAboutPage()) {
					Bitmap bitmap = (Bitmap) this.payload;
					if (bitmap == null) {
						drawer.aboutQrImage.setImageBitmap(null);
						drawer.aboutQrImage.setVisibility(View.GONE);
					} else {
						drawer.aboutQrImage.setImageBitmap(bitmap);
						drawer.aboutQrImage.setVisibility(View.VISIBLE);
						drawer.aboutQrImage.setFocusable(false);
						drawer.aboutQrImage.setOnClickListener(new ActionClickListener(this, 2));
					}
				}
				return;
			}
			case 8: {
				BitmapLoaderTask task = (BitmapLoaderTask) this.target;
				// The bitmap is applied only if the key this load was started for still equals
				// drawer.lastQrKey, so an older QR request cannot overwrite a newer one.
				if (((String) task.anchor).equals(((DrawerController) task.target).lastQrKey)) {
					DrawerController drawer = (DrawerController) task.target;
					ImageView qrImage = drawer.qrImage;
					if (qrImage != null) {
						Bitmap bitmap = (Bitmap) this.payload;
						if (bitmap == null) {
							// Clearing lastQrKey means a later result for this key no longer
							// matches and is dropped.
							drawer.lastQrKey = null;
							qrImage.setVisibility(View.GONE);
						} else {
							qrImage.setImageBitmap(bitmap);
							drawer.qrReady = true;
							// Only an INVISIBLE image is revealed. A GONE one stays hidden.
							if (drawer.qrImage.getVisibility() == View.INVISIBLE) {
								drawer.qrImage.setVisibility(View.VISIBLE);
							}
						}
					}
				}
				return;
			}
			case 9: {
				ChannelPostRunnable task = (ChannelPostRunnable) this.target;
				PlayerActivity activity = task.activity;
				// Group channels are shown only if no newer group load has started, the activity
				// is alive, and the same group is still selected.
				if (task.loadId == activity.groupLoadId && !activity.isFinishing()) {
					AdapterView listView = task.activity.groupListView;
					if (listView != null) {
						int selectedItemPosition = listView.getSelectedItemPosition();
						int position = task.index;
						if (selectedItemPosition == position) {
							task.activity.showGroupChannels(position, (RequestDispatcher) this.payload);
						}
					}
				}
				return;
			}
			case 10: {
				// Applies a timeshift URL only if the request id is current, the activity is
				// alive, and the channel has not changed.
				PcdnUrlResult result = (PcdnUrlResult) this.target;
				PlayerActivity activity = result.activity;
				if (result.requestId == activity.timeshiftRequestId && !activity.isFinishing() && result.channel == result.activity.currentChannel) {
					String url = (String) this.payload;
					// A null or empty URL, or one equal to the URL already known, is treated as
					// unsupported timeshift. Both outcomes end the timeshift request.
					if (url != null && !url.isEmpty() && !url.equals(result.url)) {
						PlayerActivity player = result.activity;
						player.inCatchup = true;
						player.catchupProgram = null;
						player.currentUrl = url;
						MsPlayer msPlayer = player.player;
						if (msPlayer != null) {
							msPlayer.play(url);
						}
						result.activity.updatePlaybackUi();
						result.activity.endTimeshiftRequest();
					} else {
						result.activity.cancelPendingPlayback();
						ToastUtil.show(result.activity,
								Localizer.getString("player.shiftUnsupported", "Timeshift not supported here",
								"\u672c\u9891\u9053\u6682\u4e0d\u652f\u6301\u65f6\u79fb"), Toast.LENGTH_SHORT);
						result.activity.endTimeshiftRequest();
					}
				}
				return;
			}
			case 11: {
				BackgroundTask holder = (BackgroundTask) this.target;
				PlayerActivity activity = (PlayerActivity) holder.target;
				if (holder.requestId == activity.playRequestId && !activity.isFinishing() && (Channel) holder.context == ((PlayerActivity) holder.target).currentChannel) {
					Program program = (Program) this.payload;
					// An ended program starts catch-up playback. A program still running, one in
					// the future, or a null program returns to live.
					if (program != null && program.end <= Pcdn.nowSec()) {
						((PlayerActivity) holder.target).playCatchup((Channel) holder.context, program, true);
					} else {
						((PlayerActivity) holder.target).returnToLive();
					}
				}
				return;
			}
			case 12: {
				UrlResultHandler holder = (UrlResultHandler) this.target;
				PlayerActivity activity = holder.activity;
				// holder.requestId is compared with playRequestId. A newer play request or a channel
				// change discards this result.
				if (holder.requestId == activity.playRequestId && !activity.isFinishing()) {
					Channel channel = holder.ch;
					PlayerActivity current = holder.activity;
					if (channel == current.currentChannel) {
						current.catchupLoading = false;
						String url = (String) this.payload;
						// Since && binds tighter than ||, this branch is taken when a URL came
						// back or the last source has been tried. Otherwise the next source is
						// tried. With three sources and index 0, an empty URL moves to index 1. At
						// index 2, 3 >= 3 holds, so there is no further retry.
						if (url != null && !url.isEmpty() || holder.activity.catchupSourceIndex + 1 >= holder.bak.size()) {
							if (url != null && !url.isEmpty()) {
								PlayerActivity player = holder.activity;
								player.inCatchup = true;
								player.catchupProgram = holder.replayProgram;
								player.currentUrl = url;
								MsPlayer msPlayer = player.player;
								if (msPlayer != null) {
									msPlayer.play(url);
								}
								holder.activity.updatePlaybackUi();
							} else if (holder.localFirst) {
								holder.activity.returnToLive();
							} else {
								holder.activity.cancelPendingPlayback();
								ToastUtil.show(holder.activity,
										Localizer.getString("player.catchupUnsupported",
										"Catch-up not available for this program",
										"\u672c\u8282\u76ee\u6682\u4e0d\u652f\u6301\u56de\u770b"), Toast.LENGTH_SHORT);
							}
						} else {
							// try the next catch-up source
							PlayerActivity player = holder.activity;
							player.catchupSourceIndex++;
							player.resolveCatchup(holder.ch, holder.replayProgram, holder.localFirst);
						}
					}
				}
				return;
			}
			case 13: {
				BackgroundTask holder = (BackgroundTask) this.target;
				PlayerActivity activity = (PlayerActivity) holder.target;
				// Search or VOD results are applied only to the newest request and only while the
				// current channel is the VOD channel. The list is replaced, then the query in
				// holder.context is applied again.
				if (holder.requestId == activity.resultsRequestId) {
					Channel current = activity.currentChannel;
					if (current != null && current.channelId == PlayerActivity.VOD_CHANNEL_ID) {
						activity.resultItems.clear();
						activity.resultItems.addAll((ArrayList) this.payload);
						activity.applyResultQuery((String) holder.context);
						View infoPanel = activity.infoPanel;
						if (infoPanel != null && infoPanel.getVisibility() == View.VISIBLE) {
							activity.showChannelInfo(activity.currentChannel);
						}
					}
				}
				return;
			}
			case 14:
				((TextView) this.payload).requestFocus();
				return;
			case 15: {
				// Blocks the thread that runs it for up to 90 seconds until app start-up signals
				// initLatch. The outcome is then posted to the activity handler.
				App app = App.instance;
				boolean ready = false;
				try {
					ready = app.initLatch.await(90000L, TimeUnit.MILLISECONDS);
				} catch (InterruptedException e) {
					// On interrupt the flag is set again and ready stays false, so the posted task
					// still runs and sees a failed wait.
					Thread.currentThread().interrupt();
				}
				((PlayerActivity) this.target).handler.post(new DeferredTask(this, ready, 2));
				return;
			}
			case 16: {
				View splash = (View) this.payload;
				// Undoes the splash state of the view, including its alpha, click listener and
				// hardware layer, and does the same for splashImage.
				splash.setVisibility(View.GONE);
				splash.setAlpha(1.0F);
				splash.setOnClickListener(null);
				splash.setLayerType(View.LAYER_TYPE_NONE, null);
				PlayerActivity activity = (PlayerActivity) this.target;
				ImageView splashImage = activity.splashImage;
				if (splashImage != null) {
					splashImage.setVisibility(View.GONE);
					activity.splashImage.setImageDrawable(null);
					activity.splashImage.setOnClickListener(null);
					activity.splashImage.setLayerType(View.LAYER_TYPE_NONE, null);
				}
				try {
					activity.getWindow().setBackgroundDrawableResource(R.color.bg);
				} catch (Throwable ignored) {
				}
				// splashShowing is cleared before channel info is shown, then the activity is told
				// the splash closed and start-up continues.
				activity.splashShowing = false;
				Channel current = activity.currentChannel;
				if (current != null) {
					activity.showChannelInfo(current);
				}
				activity.onSplashClosed();
				activity.resumeStartup();
				return;
			}
			case 17: {
				// Posted by kind 18 with that task as target, so task.target is the activity and
				// task.payload is the channel the labels were looked up for.
				UiTask task = (UiTask) this.target;
				PlayerActivity activity = (PlayerActivity) task.target;
				Channel current = activity.currentChannel;
				// Labels are dropped if the user has moved to another channel since the lookup.
				if (current != null && current.channelId == ((Channel) task.payload).channelId) {
					LabelEntry labels = (LabelEntry) this.payload;
					activity.nowLabel = labels.primaryText;
					activity.nextLabel = labels.secondaryText;
					activity.nowProgress = labels.progress;
					View infoPanel = activity.infoPanel;
					// Only views already on screen are refreshed. The adapter is told only if the
					// channel list is visible.
					if (infoPanel != null && infoPanel.getVisibility() == View.VISIBLE) {
						activity.showChannelInfo((Channel) task.payload);
					}
					if (activity.isChannelListVisible()) {
						BaseAdapter adapter = activity.channelAdapter;
						if (adapter != null) {
							adapter.notifyDataSetChanged();
						}
					}
				}
				return;
			}
			case 18: {
				Channel current = ((PlayerActivity) this.target).currentChannel;
				if (current != null) {
					long currentId = current.channelId;
					Channel channel = (Channel) this.payload;
					if (currentId == channel.channelId) {
						// Looks up the current program for the channel. On a cache miss it may ask
						// the EPG plugin once before looking again.
						String epgId = channel.epgId;
						String name = channel.channelName;
						LabelEntry labels = EpgCache.getCurrentProgram(epgId, name);
						// The plugin is asked only when epgId is non-empty and stripProviderPrefix
						// returns null for it.
						if (labels == null && epgId != null && !epgId.isEmpty() && EpgManager.stripProviderPrefix(epgId) == null) {
							fetch: {
								if (PluginHost.isEpgAvailable()) {
									// the plugin is asked at most once per channel and day
									long day = Pcdn.nowMs() / 86400000L;
									Object lock = EpgCache.lock;
									synchronized (lock) {
										if (EpgCache.lastRefresh != day) {
											EpgCache.lastRefresh = day;
											EpgCache.channelPrograms.clear();
											EpgCache.knownEpgIds.clear();
										}
										HashMap lastFetch = EpgCache.knownEpgIds;
										Long fetched = (Long) lastFetch.get(epgId);
										if (fetched != null && fetched.longValue() == day) {
											break fetch;
										}
										// The marker is stored before the query runs, so a query
										// that fails or returns nothing is not repeated for that
										// id on the same day.
										lastFetch.put(epgId, day);
									}
									ArrayList programs = EpgCache.parsePrograms(PluginHost.queryEpg(epgId, epgId, 0L));
									if (programs != null && !programs.isEmpty()) {
										synchronized (lock) {
											EpgCache.channelPrograms.put(epgId, programs);
											// The cached entry for this id is removed so the next
											// getCurrentProgram call reads the newly stored
											// programs.
											EpgCache.programCache.remove(EpgCache.cacheKey(epgId, null));
										}
										programs.size();
									}
								}
							}
							labels = EpgCache.getCurrentProgram(epgId, name);
						}
						if (labels == null) {
							// With still no labels, the EPG listener is posted to the main looper
							// when the database is not open, and posted again when an EPG source
							// is selected but EpgManager is not ready.
							if (!EpgCache.isDatabaseOpen()) {
								PlayerTask listener = ((PlayerActivity) this.target).epgListener;
								if (listener != null) {
									new Handler(Looper.getMainLooper()).post(new ConditionalRunnable(1, listener));
								}
							}
							if (UiSettings.hasEpgSelection((PlayerActivity) this.target) && !EpgManager.isReady()) {
								PlayerTask listener = ((PlayerActivity) this.target).epgListener;
								if (listener != null) {
									EpgManager.mainHandler.post(new ConditionalRunnable(2, listener));
								}
							}
						} else {
							((PlayerActivity) this.target).handler.post(new UiTask(this, labels, 17));
						}
					}
				}
				return;
			}
			case 19: {
				// Each shutdown step is in its own try, so a failure in one step does not stop the
				// later ones. The process is killed, and System.exit(0) only matters if that call
				// returns.
				Object player = this.payload;
				try {
					if (player != null) {
						((MsPlayer) player).stop();
					}
				} catch (Throwable ignored) {
				}
				try {
					if (player != null) {
						((MsPlayer) player).release();
					}
				} catch (Throwable ignored) {
				}
				try {
					PcdnSession.releaseAllSync();
				} catch (Throwable ignored) {
				}
				try {
					TvbSession.quit();
				} catch (Throwable ignored) {
				}
				try {
					android.os.Process.killProcess(android.os.Process.myPid());
				} catch (Throwable ignored) {
				}
				try {
					System.exit(0);
				} catch (Throwable ignored) {
				}
				return;
			}
			case 20: {
				PlayerActivity activity = (PlayerActivity) this.payload;
				MsPlayer player = activity.player;
				if (player != null) {
					String message;
					// A device without track switching, or a stream with one audio track or none,
					// gets a toast instead of a dialog.
					if (!player.trackSwitchSupported()) {
						message = Localizer.getString("track.unsupported", "Track switching not supported on this device",
								"\u5f53\u524d\u8bbe\u5907\u4e0d\u652f\u6301\u5207\u6362\u97f3\u8f68/\u5b57\u5e55");
					} else {
						List<PlayerTrack> tracks = activity.player.audioTracks();
						if (tracks.size() > 1) {
							CharSequence[] labels = new CharSequence[tracks.size()];
							int selectedAudioIndex = activity.player.selectedAudioIndex();
							// checked stays -1 when no track index equals the selected index, so
							// no entry is preselected. Labels are numbered from 1.
							int checked = -1;
							for (int i = 0; i < tracks.size(); i++) {
								PlayerTrack track = tracks.get(i);
								labels[i] = PlayerActivity.trackLabel(track, i + 1, false);
								if (tracks.get(i).index == selectedAudioIndex) {
									checked = i;
								}
							}
							activity.showChoiceDialog(Localizer.getString("track.audioTitle", "Audio track", "\u97f3\u8f68\u9009\u62e9"),
									labels, checked, new TrackClickListener(activity, tracks, 0));
							return;
						}
						message = Localizer.getString("track.audioNone", "No alternate audio track",
								"\u6ca1\u6709\u5176\u5b83\u97f3\u8f68");
					}
					ToastUtil.show(activity, message, Toast.LENGTH_SHORT);
				}
				return;
			}
			case 21:
				((PlayerActivity) this.payload).refreshOverlay();
				return;
			case 22: {
				app.tasks.UiTask callback = (app.tasks.UiTask) this.target;
				// Success is any non-null payload. It refreshes the account, notifies the host,
				// and closes it. Failure makes the status view visible and shows the failure text
				// in a fixed colour.
				SettingsPanel panel = (SettingsPanel) callback.arg3;
				if (panel.isActive()) {
					if (this.payload != null) {
						panel.showStatusMessage(Localizer.getString("account.loginOk", "Signed in", "Signed in"));
						panel.refreshAccount();
						panel.host.onActivated();
						panel.host.close();
					} else {
						panel.accountStatusView.setVisibility(View.VISIBLE);
						panel.accountStatusView.setTextColor(0xFFEF4444);
						panel.accountStatusView.setText(Localizer.getString("account.loginFail", "Sign in failed", "Sign in failed"));
					}
				}
				return;
			}
			case 23: {
				SettingsImportTask task = (SettingsImportTask) this.target;
				// A null error means activation succeeded. The panel must still be active, or the
				// result is ignored.
				if (task.owner.isActive()) {
					String error = (String) this.payload;
					if (error == null) {
						task.owner.showStatusMessage(Localizer.getString("account.activateOk", "Activated", "\u6fc0\u6d3b\u6210\u529f"));
						Activation.reset();
						task.owner.refreshAccount();
						task.owner.host.onActivated();
						task.owner.host.close();
					} else {
						TextView statusView = task.owner.accountStatusView;
						if (statusView != null) {
							statusView.setVisibility(View.VISIBLE);
							task.owner.accountStatusView.setTextColor(-1096636);
							task.owner.accountStatusView.setText(error);
						}
					}
				}
				return;
			}
			case 24: {
				HelperTask task = (HelperTask) this.target;
				if (((SettingsPanel) task.target).isActive()) {
					ImageView qrImage = ((SettingsPanel) task.target).qrImage;
					if (qrImage != null) {
						// A null bitmap is passed through and clears the image.
						qrImage.setImageBitmap((Bitmap) this.payload);
					}
				}
				return;
			}
			case 25: {
				Dialog settingsDialog = AppHelper.settingsDialog;
				Dialog dialog = (Dialog) this.payload;
				// The modal is laid out again only if this dialog is still the current settings
				// dialog and is still showing.
				if (settingsDialog == dialog && dialog.isShowing()) {
					((SettingsPanel) this.target).layoutModal();
				}
				return;
			}
			case 26: {
				View choice = (View) this.target;
				View root = (View) this.payload;
				// Runs only while root is attached to a window. Focus and scrolling on a detached
				// view are skipped.
				if (root.getWindowToken() != null) {
					try {
						choice.setFocusable(true);
						choice.setFocusableInTouchMode(true);
						choice.requestFocus();
						ScrollView scrollView = (ScrollView) root.findViewById(R.id.choice_scroll);
						if (scrollView != null) {
							scrollView.requestChildFocus(choice, choice);
							int top = choice.getTop();
							// The scroll offset is the choice's top plus its parent's top when the
							// parent is a View, minus the scroll view's top padding, and it is
							// never below 0. Top 40, parent top 200 and padding 16 give 224.
							scrollView.scrollTo(0,
									Math.max(0,
									(choice.getParent() instanceof View
									? top + ((View) choice.getParent()).getTop() : top) - scrollView.getPaddingTop()));
						}
					} catch (Throwable ignored) {
					}
				}
				return;
			}
			default: {
				// Every kind not listed above comes here. It focuses a text view inside a dialog
				// that is still showing, and tries requestFocusFromTouch when plain requestFocus
				// fails.
				Object focusTarget = this.payload;
				if (focusTarget != null) {
					Dialog dialog = (Dialog) this.target;
					if (dialog.isShowing()) {
						try {
							Window window = dialog.getWindow();
							if (window != null) {
								window.getDecorView().setFocusable(true);
							}
							((TextView) focusTarget).setFocusable(true);
							((TextView) focusTarget).setFocusableInTouchMode(true);
							if (!((TextView) focusTarget).requestFocus()) {
								((TextView) focusTarget).requestFocusFromTouch();
							}
						} catch (Throwable ignored) {
						}
					}
				}
				return;
			}
		}
	}

}
