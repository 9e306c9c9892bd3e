/*
 * State lives in plain fields shared by the setters and onCreateView. Each setter stores its value
 * and touches a view only when that view exists, and onCreateView ends by applying all stored
 * values, so calls made before and after the view exists give the same screen. The play record is
 * read through PlayRecordDao twice: in setMovie, for the tip, and on each play tap, to pick the
 * episode.
 */
package com.alnolia.phone.detail;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.alnolia.data.local.PlayRecord;
import com.alnolia.data.local.PlayRecordDao;
import com.alnolia.image.ImageLoader;
import com.alnolia.phone.data.Episode;
import com.alnolia.phone.data.EpisodeList;
import com.alnolia.phone.data.Movie;
import com.alnolia.phone.data.ProductAuthority;
import com.xunlei.kankan.vivo.R;

/**
 * Head of the detail page (first list header of MovieDetailFragment, same arguments): poster,
 * play button, download button and the "played before" tip. Play hands the episode of the play
 * record (else the first) to the PlayerListener, as an episode tap would; download opens
 * MovieDownloadFragment. The owner may call the setters before the view exists: each one stores
 * its value and the view is bound from the stored values when it is made.
 */
public class MovieDetailHeaderFragment extends Fragment {

    public interface PlayerListener {
        void onEpisodeSelected(Episode episode);
    }

    /**
     * Set by the owner; a play tap with no listener does nothing.
     */
    private PlayerListener listener;
    private ImageLoader imageLoader;
    private ProductAuthority authority;
    private Movie movie;
    private EpisodeList episodeList;
    private boolean played;

    private ImageView posterView;
    private Button playButton;
    private Button downloadButton;
    private TextView playedTipView;

    public void setListener(PlayerListener listener) {
        this.listener = listener;
    }

    public void setImageLoader(ImageLoader imageLoader) {
        this.imageLoader = imageLoader;
    }

    public void setAuthority(ProductAuthority authority) {
        this.authority = authority;
    }

    /**
     * Unlike setAuthority, this re-evaluates the download button at once, for an authority that
     * changes while the page is showing.
     */
    public void refreshAuthority(ProductAuthority authority) {
        this.authority = authority;
        updateDownloadButton();
    }

    /** A movie with a stored play record counts as played and shows the tip. */
    public void setMovie(Movie movie) {
        this.movie = movie;
        if (getActivity() != null) {
            // Read only when an activity is attached; otherwise played keeps its earlier value.
            // movie must not be null here, since its id is read.
            played = !new PlayRecordDao(getActivity()).getPlayRecord(movie.id).isNewRecord();
        }
        bindPoster();
        updatePlayRecordTip(played);
    }

    public void setEpisodeList(EpisodeList episodeList) {
        this.episodeList = episodeList;
        updateDownloadButton();
        if (playButton != null) {
            playButton.setEnabled(hasEpisodes());
        }
    }

    public boolean isPlayed() {
        return played;
    }

    public void setPlayed(boolean played) {
        // Only stores the flag; the tip changes only through updatePlayRecordTip.
        this.played = played;
    }

    public void updatePlayRecordTip(boolean show) {
        if (playedTipView != null) {
            playedTipView.setVisibility(show ? View.VISIBLE : View.GONE);
        }
    }

    /**
     * Download is offered for a downloadable list; a priced movie also needs its purchase
     * (authority granted for the product).
     */
    public void updateDownloadButton() {
        if (downloadButton == null) {
            return;
        }
        // A price of 0 counts as paid; a price of 10 with no authority gives false and disables
        // the button; a movie not set yet also counts as paid.
        boolean paid = movie == null || movie.price <= 0
                || (authority != null && authority.isAutroity(0));
        downloadButton.setEnabled(hasEpisodes() && episodeList.downloadable && paid);
    }

    private boolean hasEpisodes() {
        return episodeList != null && episodeList.episodes != null
                && episodeList.episodes.length > 0;
    }

    private void bindPoster() {
        if (posterView != null && movie != null && imageLoader != null) {
            imageLoader.displayImage(movie.getPosterUrl(), posterView);
        }
    }

    /** The episode the play record points at, else the first one. */
    private Episode episodeToPlay() {
        // The caller must make sure hasEpisodes is true, because episodes[index] is read without a
        // check; the play click does this.
        int index = 0;
        if (movie != null) {
            PlayRecord record = new PlayRecordDao(getActivity()).getPlayRecord(movie.id);
            // A stored index past the end, such as 5 with three episodes, falls back to episode 0.
            if (!record.isNewRecord() && record.index < episodeList.episodes.length) {
                index = record.index;
            }
        }
        return episodeList.episodes[index];
    }

    private void openDownloadPage() {
        Bundle args = new Bundle();
        // The download page gets the list, movie and authority under these keys; its title falls
        // back to the "title" argument when no movie is set.
        args.putSerializable("episode_detail", episodeList);
        args.putSerializable("movie", movie);
        args.putSerializable("authority", authority);
        args.putString("TITLE", movie != null ? movie.title : getArguments().getString("title"));
        Fragment fragment = Fragment.instantiate(getActivity(),
                MovieDownloadFragment.class.getName(), args);
        // replace with addToBackStack lets Back return to the detail page, using the reverse
        // animations.
        getFragmentManager().beginTransaction()
                .setCustomAnimations(R.anim.right_in, R.anim.left_out, R.anim.left_in,
                        R.anim.right_out)
                .replace(R.id.content_frame, fragment).addToBackStack(null).commit();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.movie_detail_header, container, false);
        posterView = (ImageView) view.findViewById(R.id.detail_poster);
        playedTipView = (TextView) view.findViewById(R.id.detail_played_tip);
        playButton = (Button) view.findViewById(R.id.detail_play);
        downloadButton = (Button) view.findViewById(R.id.detail_download);
        playButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (listener != null && hasEpisodes()) {
                    listener.onEpisodeSelected(episodeToPlay());
                }
            }
        });
        downloadButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                openDownloadPage();
            }
        });
        // Applies the values the setters stored before the view existed.
        playButton.setEnabled(hasEpisodes());
        bindPoster();
        updatePlayRecordTip(played);
        updateDownloadButton();
        return view;
    }
}
