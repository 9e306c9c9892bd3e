/*
 * Lets the user queue episodes of a movie for download and pick a quality profile. The episode
 * list, movie, authority and title are read from the arguments once; initViews then builds a
 * download-mode EpisodeAdapter and a row of profile labels from a ProfileSelector over the first
 * episode's first part. onResume recomputes each episode's downloaded and downloading flags, which
 * the adapter draws. Tapping an episode passes a mobile-data check first. A blue-ray movie the
 * user may fetch goes through VideoDownloader, whose onResult callback queues the download; any
 * other movie is queued directly with the chosen profile. An all-zero result array marks the
 * episode as downloading and redraws the list.
 */
package com.alnolia.phone.detail;

import android.annotation.TargetApi;
import android.app.ActionBar;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuInflater;
import com.actionbarsherlock.view.MenuItem;
import com.alnolia.log.Logger;
import com.alnolia.phone.BaseFragment2;
import com.alnolia.phone.data.DataProxy;
import com.alnolia.phone.data.Episode;
import com.alnolia.phone.data.EpisodeList;
import com.alnolia.phone.data.Movie;
import com.alnolia.phone.data.ProductAuthority;
import com.alnolia.phone.local.DownloadedVideoFragment;
import com.alnolia.phone.network.MobileDataTipManager;
import com.alnolia.phone.player.ProfileSelector;
import com.alnolia.phone.user.AccountManager;
import com.alnolia.phone.download.DownloadUtils;
import com.alnolia.phone.util.DeviceUtils;
import com.alnolia.phone.util.PreferenceStore;
import com.xunlei.kankan.vivo.R;

import java.util.ArrayList;
import java.util.List;

/**
 * 素材详情的下载页。 如果素材是蓝光，则下载功能不需要选择当前内容的清晰度。
 */
public class MovieDownloadFragment extends BaseFragment2 implements VideoDownloader.DownloadListener {

	private static final Logger LOG = Logger.getLogger(MovieDownloadFragment.class);

	private EpisodeList mEpisodeList;
	private EpisodeAdapter mEpisodeAdapter;
	private ListView mListView;

	private LinearLayout mChoiceLayout;
	private List<TextView> mChoiceTvs = new ArrayList<>();
	private int mCurrentTag;

	private ProfileSelector mSelector;
	private Episode mCurrentEpisode;
	private int mProfile;

	private Movie mMovie;
	private ProductAuthority mAuthority;

	private String mTitle;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {

		return inflater.inflate(R.layout.fragment_detail_download, container,
				false);
	}

	@Override
	public boolean onOptionsItemSelected(com.actionbarsherlock.view.MenuItem item) {
		switch (item.getItemId()) {
		// Menu id 99 opens the list of downloaded videos.
		case 99: {
			openFragment(DownloadedVideoFragment.class, null);
			return true;
		}
		default: {
			return super.onOptionsItemSelected(item);
		}
		}
	};

	@TargetApi(Build.VERSION_CODES.HONEYCOMB)
	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		ActionBar actionBar = getActivity().getActionBar();
		// The action bar's custom view must contain these two ids: the edit button is always
		// hidden, and the downloaded-videos button is shown only when DeviceUtils.supportsNeon()
		// is true.
		ImageView imageButton = (ImageView) actionBar.getCustomView().findViewById(
				R.id.download_video);
		actionBar.getCustomView().findViewById(R.id.download_video_edit).setVisibility(View.GONE);

		if (DeviceUtils.supportsNeon()) {
			imageButton.setVisibility(View.VISIBLE);
			imageButton.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View view) {
					openFragment(DownloadedVideoFragment.class, null);
				}
			});
		}

		super.onCreateOptionsMenu(menu, inflater);
	}

	@TargetApi(Build.VERSION_CODES.HONEYCOMB)
	@Override
	public void onResume() {
		super.onResume();
		setTitle(mTitle);

		if (!getSherlockActivity().getActionBar().isShowing()) {
			getSherlockActivity().getActionBar().show();
		}

		if (mEpisodeList != null && mEpisodeList.episodes != null) {
			for (Episode episode : mEpisodeList.episodes) {
				// Flags are checked for part 0 only, and EpisodeAdapter.bindItem reads them to
				// draw marks and disable episodes.
				episode.isDownloaded = DownloadUtils.findFinishedTask(episode, 0) != null;
				episode.isDownloading = DownloadUtils.isPartDownloading(episode, 0);
			}
		}
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		// readArguments has to run first, because initViews dereferences mEpisodeList and mMovie's
		// related state.
		readArguments();
		initViews();
	}

	private void readArguments() {
		// Arguments are read only while mEpisodeList is still null, so fields already set survive
		// a second onActivityCreated.
		if (mEpisodeList == null) {
			mEpisodeList = (EpisodeList) getArguments().getSerializable(
					"episode_detail");
			mMovie = (Movie) getArguments().getSerializable("movie");
			mAuthority = (ProductAuthority) getArguments().getSerializable("authority");
			mTitle = getArguments().getString("TITLE");
		}
	}

	/**
	 * An empty array counts as all zero and so as success.
	 */
	private boolean isAllZero(int[] results) {
		for (int res : results) {
			if (res != 0)
				return false;
		}

		return true;
	}

	private void initViews() {
		mListView = (ListView) getView().findViewById(R.id.list);
		mEpisodeAdapter = new EpisodeAdapter(getActivity(), mEpisodeList.type, mEpisodeList,
				true);
		// The final constructor argument true puts the adapter in download mode.
		mEpisodeAdapter.setListener(downloadListener);
		mListView.setAdapter(mEpisodeAdapter);

		mChoiceLayout = (LinearLayout) getView().findViewById(R.id.profileChoiceLayout);
		initProfile();
		String[] profileNames = mSelector.getProfileNamesWithoutBlue();
		// mCurrentTag is the index of the highlighted profile view and must stay in step with
		// mChoiceTvs, which (like getUrlAt) leave out the blue profile that sorts first.
		mCurrentTag = Math.max(0, mSelector.indexOfProfile(mProfile) - (mSelector.hasProfile(5) ? 1 : 0));

		DisplayMetrics dm = new DisplayMetrics();
		getActivity().getWindowManager().getDefaultDisplay().getMetrics(dm);

		float density = dm.density;

		mChoiceTvs.clear();
		for (int index = 0; index < profileNames.length; index++) {
			TextView profileTextView;
			// The last label gets a smaller right margin than the others (48 px instead of 65 px).
			if (index == (profileNames.length - 1)) {
				profileTextView = createProfileView(density, true);
			} else {
				profileTextView = createProfileView(density, false);
			}

			if (index == mCurrentTag) {
				profileTextView.setTextColor(getResources().getColor(
						R.color.search_text_suggestion));
			}
			String profileName = profileNames[index];
			// Shows the first two characters of each profile name, or "未知" when the name is empty.
			profileTextView.setText(TextUtils.isEmpty(profileName) ? "未知" : profileName.substring(
					0, 2));
			// The tag holds the index shared by mChoiceTvs and mSelector.getUrlAt, which
			// profileClickListener parses back.
			profileTextView.setTag(index);
			profileTextView.setOnClickListener(profileClickListener);
			mChoiceLayout.addView(profileTextView);
			mChoiceTvs.add(profileTextView);
		}

		if (isBlueMovieAllowed()) {
			// The chooser is hidden for an allowed blue-ray movie, because that path downloads
			// with the first URL's profile and ignores mProfile.
			mChoiceLayout.setVisibility(View.GONE);
		}
	}

	// Uses the saved download profile, falling back to the first non-blue profile when it is unset or unavailable.
	private void initProfile() {
		mProfile = PreferenceStore.getInstance(getActivity()).getDownloadProfile();
		// Profiles come only from part 0 of the first episode, so the list must hold at least one
		// episode with a part.
		List<Episode.Part.URL> urls = mEpisodeList.episodes[0].getPartByIndex(0).getURLS();
		mSelector = new ProfileSelector(getActivity(), urls);
		// A stored value of 0 is treated as no saved profile.
		if (mProfile == 0 || !mSelector.hasProfile(mProfile)) {
			mProfile = mSelector.getUrlAt(0).profile;
		}
	}

	private OnClickListener profileClickListener = new OnClickListener() {
		@Override
		public void onClick(View v) {
			// The Integer tag is parsed back through its string form.
			int index = Integer.valueOf(v.getTag().toString());

			// Tapping the selected label does nothing; a new choice is saved as the default
			// download profile for later visits.
			if (index != mCurrentTag) {
				Episode.Part.URL url = mSelector.getUrlAt(index);
				mProfile = url.profile;
				PreferenceStore.getInstance(getActivity()).setDownloadProfile(mProfile);
				((TextView) v).setTextColor(getResources().getColor(R.color.search_text_suggestion));
				// The old label is recoloured while mCurrentTag still points at it; updating the
				// index first would lose it.
				mChoiceTvs.get(mCurrentTag).setTextColor(getResources().getColor(
						R.color.search_result_small_text));
				mCurrentTag = index;
			}
		}

	};

	private TextView createProfileView(float density, boolean last) {
		TextView view = new TextView(getActivity());
		view.setTextColor(getResources().getColor(R.color.search_result_small_text));
		view.setSelected(false);
		// setTextSize(float) uses sp units, while the padding and margins below are raw pixels.
		view.setTextSize(15);
		view.setPadding(10, 10, 10, 10);
		LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
				ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
		if (!last) {
			params.setMargins(0, 0, 65, 0);
		} else {
			params.setMargins(0, 0, 48, 0);
		}
		view.setLayoutParams(params);
		return view;
	}

	private EpisodeAdapter.OnEpisodeClickListener downloadListener = new EpisodeAdapter.OnEpisodeClickListener() {

		@Override
		public void onEpisodeSelected(final Episode episode) {
			// Kept in a field because onResult only receives a result code and needs to know which
			// episode to queue.
			mCurrentEpisode = episode;
			// The download work runs in the Runnable handed to the mobile-network check, not
			// directly on tap.
			MobileDataTipManager.getInstance().checkMobileNetwork(getActivity(), new Runnable() {
				@Override
				public void run() {
					PreferenceStore.getInstance(getActivity()).setDownloadGoOn(true);
					if (isBlueMovieAllowed()) {
						// A blue-ray download needs mounted external storage; otherwise the tap
						// does nothing.
						if (DeviceUtils.isExternalStorageMounted()) {
							VideoDownloader downloader = new VideoDownloader(getActivity());
							downloader.setListener(MovieDownloadFragment.this);

							// The charge URL is built from the current user and the first URL's
							// video id; VideoDownloader reports back through onResult.
							String appKey = DataProxy.getInstance().getBlueMovieChargeUrl(
									getActivity(),

									AccountManager.getInstance().getCurrentUser(),
									mSelector.getFirstUrl().videoid);
							String filename = DownloadUtils.buildFileName(mMovie.title, episode, 0);
							downloader.startDownload(filename, appKey);
						}
					} else {
						// One result code comes back per queued item, and only an all-zero array
						// updates the episode's state.
						int[] results = DownloadUtils.addEpisodeDownloads(mEpisodeList, episode,
								mProfile, getActivity().getApplicationContext(), mMovie.dts);
						if (isAllZero(results)) {
							episode.isDownloading = true;
							mEpisodeAdapter.notifyDataSetChanged();
						}
					}
				}
			});

		}
	};

	private boolean isBlueMovieAllowed() {
		// Allowed only with a current user who is logged in, an authority granting index 0, and a
		// movie whose bitrate equals Movie.PROFILE_BLUE. Any exception yields false.
		boolean allowed = false;
		try {
			boolean login = false;
			if (AccountManager.getInstance().getCurrentUser() != null) {
				login = AccountManager.getInstance().isLoggedIn();
				if (login && (mAuthority != null) && mAuthority.isAutroity(0)) {
					login = true;
				} else {
					login = false;
				}
			} else {
				login = false;
			}

			if (mMovie == null || (!Movie.PROFILE_BLUE.equals(mMovie.bitrate) || login == false)) {
				allowed = false;
			} else {
				allowed = true;
			}
		} catch (Exception e) {
			e.printStackTrace();
			allowed = false;
		}

		return allowed;
	}

	@Override
	public void onResult(int resultCode) {
		// 777777 is the success code from VideoDownloader; any other code is shown as an error
		// toast.
		if (resultCode == 777777) {
			// Queues with the first URL's profile rather than mProfile, in line with the chooser
			// being hidden on this path.
			int[] results = DownloadUtils.addEpisodeDownloads(mEpisodeList, mCurrentEpisode,
					mSelector.getFirstUrl().profile, getActivity().getApplicationContext(),
					mMovie.dts);

			if (isAllZero(results)) {
				mCurrentEpisode.isDownloading = true;
				mEpisodeAdapter.notifyDataSetChanged();
			}
		} else {
			VideoDownloader.showErrorToast(getActivity(), resultCode);
		}
	}
}
