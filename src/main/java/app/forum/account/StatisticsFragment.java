/*
 * Shows a forum module's statistics as a themed card list, loading them on a background task and
 * falling back to an empty view when nothing usable comes back. onCreate stores the application
 * context that the view, menu and card code read later. onActivityCreated then looks up the
 * module, hides the card and empty view, and starts StatsLoadTask. The task shows the progress bar
 * and loads forum info if the module lacks it. It then fetches the statistics and, on the main
 * thread, turns each non-null count into a label and formatted value. Those rows feed a
 * StatsListCard, whose header and rows use dark or light layouts, and the progress bar then fades
 * out through FadeOutListener.
 */
package app.forum.account;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.Fragment;

import com.appyet.context.ApplicationContext;
import com.classic.cartoons.R;
import com.facebook.drawee.backends.pipeline.Fresco;
import com.facebook.drawee.view.SimpleDraweeView;
import com.facebook.imagepipeline.request.ImageRequestBuilder;

import app.core.data.LabelValue;
import app.core.data.forum.ForumModule;
import app.core.data.forum.ForumStats;
import app.feed.util.ColorUtils;
import app.feed.util.ErrorLogger;
import app.core.api.ForumApi.ApiResult;
import app.feed.common.BackgroundTask;
import app.feed.common.ViewUtils;

import it.gmariotti.cardslib.library.internal.Card;
import it.gmariotti.cardslib.library.internal.CardHeader;
import it.gmariotti.cardslib.library.prototypes.CardWithList;
import it.gmariotti.cardslib.library.prototypes.LinearListView;
import it.gmariotti.cardslib.library.view.CardViewNative;

import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.List;

public class StatisticsFragment extends Fragment {

	/**
	 * Set in onCreate. The lifecycle callbacks and the inner card classes all read the theme
	 * manager or repository through it, so none of them may run before onCreate.
	 */
	public ApplicationContext appContext;
	public long moduleId;

	// Stats Task
	public StatsLoadTask statsTask;

	/**
	 * Read from the repository in onActivityCreated. The task checks its forumInfo to decide
	 * whether the forum must be loaded before statistics are requested.
	 */
	public ForumModule moduleData;
	/**
	 * Starts hidden and is shown only after a load yields at least one row. The same view keeps
	 * its card across reloads.
	 */
	public CardViewNative statsCard;
	public TextView emptyView;

	/**
	 * Both views are found through the activity, so the fragment layout must already be attached.
	 * They start hidden so neither flashes before the first result arrives.
	 */
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);

		// Get Module Id
		moduleId = getArguments().getLong("ARG_MODULE_ID");
		moduleData = appContext.forumRepository.getModule(moduleId);

		statsCard = getActivity().findViewById(R.id.card_statistics_stats);
		statsCard.setVisibility(View.GONE);

		emptyView = getActivity().findViewById(R.id.empty);
		emptyView.setVisibility(View.GONE);

		statsTask = new StatsLoadTask();
		statsTask.execute();
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);

		// Any result carrying request code 111 reloads the statistics, whatever the result code.
		// Unlike the refresh item, it does not first check whether a task is still running.
		if (requestCode == 111) {
			statsTask = new StatsLoadTask();
			statsTask.execute();
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Has Menu
		setHasOptionsMenu(true);
		appContext = (ApplicationContext) getActivity().getApplicationContext();
	}

	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		super.onCreateOptionsMenu(menu, inflater);
		inflater.inflate(R.menu.forum_statistics_option_menu, menu);
		
		try {
			MenuItem item = menu.findItem(R.id.menu_refresh);
			// A contrast value of -1 gets a white-tinted refresh icon, and any other value a grey
			// one. Any exception here is logged, so the menu still appears.
			if (ColorUtils.getContrastColor(appContext.themeManager.getTheme().ActionBarBgColor) == -1) {
				item.setIcon(R.drawable.refresh);
				ViewUtils.tintMenuItem(appContext, item, R.color.white);
			} else {
				item.setIcon(R.drawable.refresh);
				ViewUtils.tintMenuItem(appContext, item, R.color.grey600);
			}
		} catch (Exception e) {
			ErrorLogger.logException(e);
		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		
		// Both layout variants must contain R.id.progress, because showProgress and
		// fadeOutProgress look it up in this fragment's view.
		if (appContext.themeManager.isDarkTheme()) {
			return inflater.inflate(R.layout.forum_statistics_dark, null);
		} else {
			return inflater.inflate(R.layout.forum_statistics_light, null);
		}
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		case R.id.menu_refresh:
			// A new task starts only when none exists or the last one has finished, so repeated
			// taps during a load don't start parallel loads.
			if (statsTask == null || statsTask.getStatus() == BackgroundTask.Status.FINISHED) {
				statsTask = new StatsLoadTask();
				statsTask.execute();
			}
			break;
		default:
			break;
		}
		return super.onOptionsItemSelected(item);
	}

	@Override
	public void onResume() {
		super.onResume();
		this.setMenuVisibility(true);
	}

	/**
	 * The bar is set to GONE only when the fade ends, through FadeOutListener. If the fragment has
	 * no view yet, nothing happens.
	 */
	public final void fadeOutProgress() {
		try {
			if (getView() != null) {
				ProgressBar progress = getView().findViewById(R.id.progress);
				Animation fadeOutAnimation = AnimationUtils.loadAnimation(getActivity(), R.anim.fade_out_fast);
				// Add listener
				fadeOutAnimation.setAnimationListener(new FadeOutListener(progress));
				// Start animation
				progress.startAnimation(fadeOutAnimation);
			}
		} catch (Exception e) {
			ErrorLogger.logException(e);
		}
	}

	public final void showProgress() {
		try {
			// Unlike fadeOutProgress there is no view check here. A missing view throws, and the
			// catch logs it instead of crashing.
			ProgressBar progress = getView().findViewById(R.id.progress);
			progress.setVisibility(View.VISIBLE);
		} catch (Exception e) {
			ErrorLogger.logException(e);
		}
	}

	/**
	 * Fetches off the main thread and touches views only in onPostExecute. A null result means the
	 * fetch threw.
	 */
	public class StatsLoadTask extends BackgroundTask<Void, Void, ApiResult<ForumStats>> {

		@Override
		public void onPreExecute() {
			showProgress();
		}

		@Override
		public ApiResult<ForumStats> doInBackground(Void... params) {
			try {
				// Load the forum info first when the module has none yet
				if (moduleData.forumInfo == null) {
					appContext.forumRepository.loadForum(moduleId);
				}
				// An exception from either repository call is logged and becomes a null result.
				// onPostExecute treats that like a failed response but shows no toast.
				return appContext.forumRepository.getForumStatistics(moduleId);
			} catch (Exception e) {
				ErrorLogger.logException(e);
				return null;
			}
		}

		@Override
		public void onProgressUpdate(Void... progress) {
		}

		@Override
		public void onPostExecute(ApiResult<ForumStats> result) {
			// Stops if the fragment was detached while loading, because getString and the views
			// below need an attached fragment; the progress fade is skipped too.
			if (!isAdded())
				return;

			if (result != null && result.success && result.data != null) {
				// The default-locale DecimalFormat adds grouping, so 12345 shows as 12,345 in an
				// English locale. Null counts are skipped: a result with only totalThreads 1200
				// and totalPosts 58000 yields two rows.
				DecimalFormat formatter = new DecimalFormat();
				List<LabelValue> statRows = new ArrayList<LabelValue>();
				if (result.data.totalThreads != null) {
					LabelValue row = new LabelValue();
					row.label = getString(R.string.total_threads);
					row.value = formatter.format(result.data.totalThreads);
					statRows.add(row);
				}
				if (result.data.totalPosts != null) {
					LabelValue row = new LabelValue();
					row.label = getString(R.string.total_posts);
					row.value = formatter.format(result.data.totalPosts);
					statRows.add(row);
				}
				if (result.data.totalMembers != null) {
					LabelValue row = new LabelValue();
					row.label = getString(R.string.total_members);
					row.value = formatter.format(result.data.totalMembers);
					statRows.add(row);
				}
				if (result.data.activeMembers != null) {
					LabelValue row = new LabelValue();
					row.label = getString(R.string.active_members);
					row.value = formatter.format(result.data.activeMembers);
					statRows.add(row);
				}
				if (result.data.totalOnline != null) {
					LabelValue row = new LabelValue();
					row.label = getString(R.string.total_online);
					row.value = formatter.format(result.data.totalOnline);
					statRows.add(row);
				}
				if (result.data.guestOnline != null) {
					LabelValue row = new LabelValue();
					row.label = getString(R.string.guest_online);
					row.value = formatter.format(result.data.guestOnline);
					statRows.add(row);
				}

				// A successful response whose counts are all null still ends with the empty view.
				if (statRows.size() > 0) {
					StatsListCard statCard = new StatsListCard(appContext);
					statCard.setStatRows(statRows);

					// The first load attaches the card. Later loads reuse the existing card view
					// through replaceCard.
					if (statsCard.getCard() == null) {
						statsCard.setCard(statCard);
					} else {
						statsCard.replaceCard(statCard);
					}
					statsCard.setVisibility(View.VISIBLE);
					emptyView.setVisibility(View.GONE);
				} else {
					statsCard.setVisibility(View.GONE);
					emptyView.setVisibility(View.VISIBLE);
				}
			} else {
				statsCard.setVisibility(View.GONE);
				emptyView.setVisibility(View.VISIBLE);

				// On failure, the server message is shown as a toast only when it is non-empty.
				if (result != null && result.message != null && result.message.length() > 0) {
					Toast.makeText(getActivity(), result.message, Toast.LENGTH_LONG).show();
				}
			}
			// Runs after every load that reaches this point, success or failure, so the bar does
			// not stay visible.
			fadeOutProgress();
		}
	}

	public class FadeOutListener implements Animation.AnimationListener {

		public ProgressBar progressBar;

		public FadeOutListener(ProgressBar progressBar) {
			this.progressBar = progressBar;
		}

		@Override
		public void onAnimationStart(Animation animation) {
		}

		@Override
		public void onAnimationEnd(Animation animation) {
			// Setting GONE at the end takes the bar out of the layout once the fade has played.
			progressBar.setVisibility(View.GONE);
		}

		@Override
		public void onAnimationRepeat(Animation animation) {
		}
	}

	/**
	 * Lists one row per statistic. Rows come from setStatRows, which stores them and then builds
	 * the card.
	 */
	public class StatsListCard extends CardWithList {

		public List<ListObject> rows;
		public List<LabelValue> statRows;

		public StatsListCard(Context context) {
			super(context);
		}

		@Override
		public void initCard() {	
		}

		@Override
		public int getChildLayoutId() {
			// Row layouts follow the theme and must contain the row_label, row_value and icon ids
			// that setupChildView looks up.
			if (appContext.themeManager.isDarkTheme()) {
				return R.layout.forum_statistics_cardwithlist_item_dark;
			} else {
				return R.layout.forum_statistics_cardwithlist_item_light;
			}
		}

		@Override
		public CardHeader initCardHeader() {
			// The header carries the statistics title, and its text colour is set by theme in
			// setupInnerViewElements.
			StatsHeaderCard header = new StatsHeaderCard(getContext());
			header.setTitle(getString(R.string.statistics));
			return header;
		}

		@Override
		public List<ListObject> initChildren() {
			// Rebuilds the row list from statRows each time, giving every row the same icon.
			rows = new ArrayList<ListObject>();
			for (LabelValue statRow : statRows) {
				StatsRowItem item = new StatsRowItem(this);
				item.label = statRow.label;
				item.value = statRow.value;
				item.iconRes = R.drawable.label_variant_outline;
				rows.add(item);
			}

			return rows;
		}

		@Override
		public View setupChildView(int i, ListObject listObject, View view, ViewGroup viewGroup) {
			// Each row layout must contain rowLabel, rowValue and the icon id.
			TextView rowLabel = view.findViewById(R.id.row_label);
			TextView rowValue = view.findViewById(R.id.row_value);
			ImageView icon = view.findViewById(R.id.icon);

			StatsRowItem item = (StatsRowItem) listObject;
			rowLabel.setText(item.label);
			
			// Long values are cut: a 25-character value shows its first 19 characters followed by
			// "...". Tapping the row shows the full value.
			if (item.value.length() > 20) {
				rowValue.setText(item.value.substring(0, 19) + "...");
			} else {
				rowValue.setText(item.value);
			}
			icon.setImageResource(item.iconRes);
			// The icon is tinted with the value's text colour so it matches either theme.
			icon.setColorFilter(rowValue.getCurrentTextColor());

			return view;
		}

		public void setStatRows(List<LabelValue> statRows) {
			// statRows is assigned before init() runs.
			this.statRows = statRows;
			// initChildren loops over statRows, so the list must be stored before the card is
			// built.
			init();
		}

		public class StatsHeaderCard extends CardHeader {
			public String imageUrl;

			public StatsHeaderCard(Context context) {
				super(context, R.layout.forum_statistics_cardwithlist_header_info);
			}

			@Override
			public void setupInnerViewElements(ViewGroup parent, View view) {
				if (view != null) {
					// Set Header
					SimpleDraweeView imageView = view.findViewById(R.id.card_header_ico);
					if (imageView != null) {
						// A null or empty imageUrl hides the header icon. Otherwise Fresco loads
						// the image with animation autoplay off, reusing the previous controller,
						// and a setup failure is only logged.
						if (TextUtils.isEmpty(this.imageUrl)) {
							imageView.setVisibility(View.GONE);
						} else {
							try {
								imageView.setController(Fresco.newDraweeControllerBuilder()
										.setImageRequest(ImageRequestBuilder.newBuilderWithSource(Uri.parse(imageUrl)).build())
										.setAutoPlayAnimations(false)
										.setOldController(imageView.getController()).build());
							} catch (Exception ex) {
								ErrorLogger.logException(ex);
							}
						}
					}

					// Set Title
					TextView textView = view.findViewById(R.id.card_header_title);
					if (textView != null) {
						// mTitle is the text given through setTitle in initCardHeader. Its colour
						// comes from the dark or light title resource.
						textView.setText(mTitle);

						if (appContext.themeManager.isDarkTheme()) {
							textView.setTextColor(appContext.getResources().getColor(R.color.theme_dark_title));
						} else {
							textView.setTextColor(appContext.getResources().getColor(R.color.theme_light_title));
						}
					}
				}
			}
		}

		public class StatsRowItem extends DefaultListObject {

			public String label;
			public String value;
			public int iconRes;

			public StatsRowItem(Card parentCard) {
				super(parentCard);
				// Each row gets its own listener at construction. A tap shows the row's full value
				// as a long toast, which matters when setupChildView has shortened it.
				bindClickListener();
			}

			public final void bindClickListener() {
				setOnItemClickListener(new OnItemClickListener() {
					@Override
					public void onItemClick(LinearListView listView, View view, int position, ListObject listObject) {
						StatsRowItem rowItem = (StatsRowItem) listObject;
						Toast.makeText(appContext, rowItem.value, Toast.LENGTH_LONG).show();
					}
				});
			}

		}
	}
}
