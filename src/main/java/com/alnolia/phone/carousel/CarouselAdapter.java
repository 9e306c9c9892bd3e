/*
 * Pager adapter that turns each Movie of the given list into a full-bleed poster ImageView. It
 * uses the list as given, so its count includes the wrap copies. A tap goes through openMovie,
 * which either shows a tip or opens DetailActivity with the movie's fields as extras.
 */
package com.alnolia.phone.carousel;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.support.v4.view.PagerAdapter;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.alnolia.image.ImageLoader;
import com.alnolia.phone.DetailActivity;
import com.alnolia.phone.data.Movie;
import com.alnolia.phone.util.DeviceUtils;
import com.xunlei.kankan.vivo.R;

import java.util.List;

/**
 * Carousel pages: one poster per movie of the list as RecommendFragment wraps it
 * ([last, all..., first]). A tap opens the movie's detail page.
 */
public class CarouselAdapter extends PagerAdapter {

    private final List<Movie> movies;
    private final ImageLoader imageLoader;

    public CarouselAdapter(List<Movie> movies, ImageLoader imageLoader) {
        this.movies = movies;
        this.imageLoader = imageLoader;
    }

    /**
     * Same rule as the home grids: a paid movie opens only on a NEON device, else the tip shows.
     */
    private void openMovie(Context context, Movie item) {
        // The tip dialog appears only for movies with a price above 0.
        if (item.price > 0 && !DeviceUtils.supportsNeon()) {
            new AlertDialog.Builder(context).setTitle(R.string.tip)
                    .setMessage(R.string.tips_unsurport_for_pay)
                    .setPositiveButton(R.string.ok, null).show();
            return;
        }
        Intent intent = new Intent(context, DetailActivity.class);
        intent.putExtra("id", item.id);
        intent.putExtra("type", item.type);
        intent.putExtra("title", item.title);
        intent.putExtra("productId", item.productId);
        intent.putExtra("isVip", item.is_vip);
        // The referer extra is always "100" for carousel taps.
        intent.putExtra("referer", "100");
        context.startActivity(intent);
    }

    @Override
    public int getCount() {
        // Counts the wrap copies too, e.g. 3 movies wrapped give 5 pages.
        return movies.size();
    }

    @Override
    public Object instantiateItem(ViewGroup container, int position) {
        final Movie movie = movies.get(position);
        ImageView view = new ImageView(container.getContext());
        view.setScaleType(ImageView.ScaleType.CENTER_CROP);
        // The placeholder shows until the loader sets the poster.
        view.setImageResource(R.drawable.poster_holder);
        imageLoader.displayImage(movie.getPosterUrl(), view);
        view.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The movie is captured per page, so each copy opens its own movie.
                openMovie(v.getContext(), movie);
            }
        });
        container.addView(view);
        // The view itself is the page key, which is why isViewFromObject compares by identity.
        return view;
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        container.removeView((View) object);
    }

    @Override
    public boolean isViewFromObject(View view, Object object) {
        return view == object;
    }
}
