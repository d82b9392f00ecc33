/*
 * Hosts the two-page ViewPager that a floating service shows. Page 0 is the edge panel over a
 * user-chosen or blurred-wallpaper background, and page 1 is the full music view. The adapter
 * builds each page on demand and fills firstPage, secondPage, edgeView and mainView. The public
 * update methods forward playback state to both panels, so both pages must be built before they
 * are called. Several views are static and each new instance overwrites them. Tapping page 0 or
 * calling animateSlideOut hides MainService's views, slides the edge away and brings back its
 * swipe strip on fixed timers.
 */
package com.welvirel.tl.audioplayer.edgemusic.edge.service;

import android.app.WallpaperManager;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Handler;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.DecelerateInterpolator;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.welvirel.tl.audioplayer.edgemusic.Common;
import com.welvirel.tl.audioplayer.edgemusic.R;
import com.welvirel.tl.audioplayer.edgemusic.edge.utils.ImageUtils;
import com.welvirel.tl.audioplayer.edgemusic.edge.model.BitmapBlur;
import com.welvirel.tl.audioplayer.edgemusic.edge.provider.PreferenceStore;
import com.welvirel.tl.audioplayer.edgemusic.utils.AppSettings;
import com.welvirel.tl.audioplayer.edgemusic.launcherActivity.MainActivity;
import com.squareup.picasso.Picasso;

public class ServiceViewPager extends RelativeLayout {
    /**
     * Static, so these hold the views of whichever instance last built its first page, and they
     * can be reached without an instance.
     */
    public static View floatBackground;
    public static ViewPager viewPager;
    View firstPage;
    View secondPage;
    TextView guideText;
    PageChangeListener pageListener;
    MusicMainView mainView;
    public static MusicEdgeView edgeView;
    Common common;
    Context context;
    public static ImageView backgroundImage;
    private Resources resources;

    public ServiceViewPager(Context context) {
        super(context);
        this.context = context;
        initPager(context);

    }

    public ServiceViewPager(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.context = context;
        initPager(context);

    }

    public ServiceViewPager(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        this.context = context;
        initPager(context);

    }

    private void initPager(Context context) {

        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // The layout's root must be a ViewPager or the cast below throws; it is inflated with no
        // parent and then added to this layout.
        View view = inflater.inflate(R.layout.service_viewpager, null);
        viewPager = (ViewPager) view;
        addView(view);
        viewPager.setAdapter(null);
        pageListener = new PageChangeListener();
        viewPager.addOnPageChangeListener(pageListener);
        // false keeps the normal drawing order; DepthPageTransformer fades the pages as they
        // scroll.
        viewPager.setPageTransformer(false, new DepthPageTransformer());
        EdgePagerAdapter adapter = new EdgePagerAdapter(getContext());
        viewPager.setAdapter(adapter);
        viewPager.setOffscreenPageLimit(0);
        viewPager.setCurrentItem(0, true);

    }

    private void startActivityFrom(Intent intent) {
        this.getContext().startActivity(intent);
    }

    private void setupFirstPage(RelativeLayout parent) {

        // With a non-null root, View.inflate attaches the layout to parent and returns parent
        // itself, so firstPage is the page the adapter created.
        firstPage = inflate(getContext(), R.layout.service_root_view1, parent);

        guideText = firstPage.findViewById(R.id.user_guild_1);

        // The guide shows once: any stored value other than "false" (case ignored) shows it and
        // then stores "false", so later builds hide it.
        if (!PreferenceStore.getString(getContext(), "FIST_TIME_SERVICE_1").equalsIgnoreCase("false")) {
            guideText.setVisibility(View.VISIBLE);
            PreferenceStore.setString(getContext(), "FIST_TIME_SERVICE_1", "false");
        } else {
            guideText.setVisibility(View.GONE);
        }

        // The context must be a Common instance or this cast throws.
        common = (Common) getContext();

        firstPage.setOnClickListener(new OnClickListener() {
            public void onClick(View v) {
                // The swipe strip restarts at alpha 0 and fades in over 500 ms after an 800 ms
                // delay, the moment showMainView makes it visible.
                MainService.swipeView.setAlpha(0.0f);
                MainService.swipeView.animate().alpha(1.0f).setDuration(500).setStartDelay(800);

                // Both timers start together, so the order follows the delays, not the lines: the
                // service root and background hide at 500 ms and the swipe strip shows at 800 ms.
                new Handler().postDelayed(() -> showMainView(), 800);
                new Handler().postDelayed(() -> hideMainViews(), 500);

                // A right-side edge moves right by its own width, and a left-side edge moves left
                // by the whole screen width.
                if (PreferenceStore.getString(getContext(), "SET_EDGE_DIRECTION").equalsIgnoreCase("right")) {
                    edgeView.animate().translationX(edgeView.getWidth())
                            .setInterpolator(new DecelerateInterpolator()).setDuration(400);
                } else {
                    edgeView.animate().translationX(-MainService.getScreenSize(getContext()).x)
                            .setInterpolator(new DecelerateInterpolator()).setDuration(400);
                }

                backgroundImage.animate().alpha(0f).setDuration(500);
                floatBackground.animate().alpha(0f).setDuration(500);
                guideText.setVisibility(View.GONE);
            }

            private void hideMainViews() {
                MainService.rootView.setVisibility(View.GONE);
                MainService.backgroundView.setVisibility(GONE);
                MainService.rootView.setAlpha(0);
            }

            private void showMainView() {

                MainService.swipeView.setVisibility(View.VISIBLE);
            }
        });

        backgroundImage = firstPage.findViewById(R.id.backgroud_service);
        // Both backgrounds start fully transparent and stay unseen until their alpha is raised,
        // for example through setBackgroundServiceAlpha.
        backgroundImage.setAlpha(0f);

        floatBackground = firstPage.findViewById(R.id.float_backgroud_service);
        floatBackground.setAlpha(0f);
        edgeView = firstPage.findViewById(R.id.music_service_view);
        // The edge starts invisible and placed one width to the left.
        edgeView.setVisibility(View.INVISIBLE);
        edgeView.setX(-edgeView.getWidth());

        // Background choice, in order: a stored drawable resource id above 0, then a non-empty
        // URI, then a saved bitmap. Only when none of these exists is the blurred wallpaper used,
        // with float alpha 50 and background opacity 80.
        if (PreferenceStore.getString(getContext(), "welvirel_prover").equalsIgnoreCase("true")) {
            try {

                if (PreferenceStore.getInt(getContext(), "IMAGE_EDGE_LAYOUT") > 0) {
                    int imageEdge = PreferenceStore.getInt(getContext(), "IMAGE_EDGE_LAYOUT");
                    backgroundImage.setImageResource(imageEdge);

                } else if (!PreferenceStore.getString(getContext(), "IMAGE_EDGE_LAYOUT_URI").equalsIgnoreCase("")) {
                    Uri uri = Uri.parse(PreferenceStore.getString(getContext(), "IMAGE_EDGE_LAYOUT_URI"));
                    // Picasso loads the image off the main thread and sets it on backgroundImage
                    // when ready.
                    Picasso.get().load(uri).into(backgroundImage);

                } else {
                    if (PreferenceStore.getBitmap(getContext(), "IMAGE_EDGE_LAYOUT_BITMAP") != null) {

                        backgroundImage.setImageBitmap(ImageUtils.prepareBitmap(
                                PreferenceStore.getBitmap(getContext(), "IMAGE_EDGE_LAYOUT_BITMAP")));

                    } else {
                        AppSettings.getInstance().put(AppSettings.PrefKey.FLOAT_ALPHA, 50.0f);
                        AppSettings.getInstance().put(AppSettings.PrefKey.BG_OPA, 80.0f);
                        new WallpaperBlurTask().execute();
                    }
                }

            } catch (Exception e) {
                // Any failure above, such as a resource id that no longer resolves, falls back to
                // the same wallpaper path with the same alpha values.
                e.printStackTrace();
                AppSettings.getInstance().put(AppSettings.PrefKey.FLOAT_ALPHA, 50.0f);
                AppSettings.getInstance().put(AppSettings.PrefKey.BG_OPA, 80.0f);
                new WallpaperBlurTask().execute();
            }

        } else {
            // Without the "welvirel_prover" flag the wallpaper is always used, and the alpha
            // settings are left as they are.
            new WallpaperBlurTask().execute();
        }

    }


    private void setupSecondPage(RelativeLayout parent) {
        secondPage = inflate(getContext(), R.layout.service_root_view2, parent);
        // The second layout must hold a MusicMainView with id page2. The empty listener makes it
        // clickable, so it consumes taps.
        mainView = secondPage.findViewById(R.id.page2);
        mainView.setOnClickListener(new OnClickListener() {
            public void onClick(View v) {
            }
        });
    }

    /**
     * Static helpers used by animateSlideOut's timers; MainService's static views must exist when
     * the delays fire.
     */
    private static void hideMainViews() {
        MainService.rootView.setVisibility(View.GONE);
        MainService.backgroundView.setVisibility(GONE);
        MainService.rootView.setAlpha(0);
    }

    private static void showMainView() {

        MainService.swipeView.setVisibility(View.VISIBLE);

    }

    public void setEdgeDirection(boolean isRight) {
        edgeView.setEdgeDirection(isRight);
    }



    /**
     * Each forwarder here needs both pages built: edgeView comes from page 0 and mainView from
     * page 1, and either one left null throws.
     */
    public void setSongImage(String imageUri) {
        edgeView.loadSongImage(imageUri);
        mainView.loadAlbumArt(imageUri);
    }

    public void setFavoriteIcon(boolean isFavorite) {
        edgeView.setFavoriteIcon(isFavorite);
        mainView.updateFavoriteIcon(isFavorite);
    }

    public void refreshMainPage() {
        mainView.refreshTabs();
    }

    public void updateState(boolean playing, String title, Boolean isFavorite) {
        edgeView.updateState(playing, title, isFavorite);
        mainView.updateState(playing, title, isFavorite);
    }

    public void updatePlayState(boolean playing, String title) {
        edgeView.updatePlayback(playing, title);
        mainView.updatePlayState(playing, title);
        mainView.updateProgress();
    }

    public void setBackgroundServiceAlpha(float value) {
        // Standard view alpha, where 0 is transparent and 1 is opaque.
        backgroundImage.setAlpha(value);
    }

    public void setEdgeTheme(String themeName) {
        edgeView.setTheme(themeName);
    }
    public void setEdgeOpacity(int opacity) {
        edgeView.setOpacity(opacity);
    }
    /**
     * Same hide-and-swap timing as the first page's tap. Here a right edge moves by the screen
     * width over 500 ms, and only backgroundImage fades.
     */
    public void animateSlideOut() {

        MainService.swipeView.setAlpha(0.0f);
        MainService.swipeView.animate().alpha(1.0f).setDuration(500).setStartDelay(800);

        new Handler().postDelayed(() -> showMainView(), 800);
        new Handler().postDelayed(() -> hideMainViews(), 500);


        if (PreferenceStore.getString(getContext(), "SET_EDGE_DIRECTION").equalsIgnoreCase("right")) {
            edgeView.animate().translationX(MainService.getScreenSize(this.getContext()).x).setDuration(500);
        } else {
            edgeView.animate().translationX(-MainService.getScreenSize(getContext()).x).setDuration(500);
        }

        backgroundImage.animate().alpha(0f).setDuration(500);
        Intent intent = new Intent(getContext(), MainActivity.class);
        // NEW_TASK lets startActivity run from a context that is not an Activity. The 600 ms delay
        // starts MainActivity after the 500 ms fades finish.
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        new Handler().postDelayed(() -> startActivityFrom(intent),600);
    }

    public void updateRepeatAndShuffle() {
        edgeView.updateRepeatAndShuffle();
        mainView.refreshIcons();
    }

    class PageChangeListener implements ViewPager.OnPageChangeListener {
        PageChangeListener() {
        }

        public void onPageScrollStateChanged(int state) {
            // Idle and settling both take the else branch.
            if (state == ViewPager.SCROLL_STATE_DRAGGING) {
                // While the user drags, the main view refreshes its progress and visualizer before
                // it comes into view, and the first-use guide is hidden.
                mainView.updateProgress();
                mainView.updateVisualizer();
                guideText.setVisibility(View.GONE);
            } else {
                mainView.stopProgressUpdates();
                mainView.hideDialogs();
                edgeView.refreshVisualizer();
            }
        }

        public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
            Log.d("", "");
        }

        public void onPageSelected(int position) {
            Log.d("", "");
        }
    }

    class EdgePagerAdapter extends PagerAdapter {
        Context context;

        public EdgePagerAdapter(Context context) {
            this.context = context;
        }

        public int getItemPosition(Object object) {
            // notifyDataSetChanged keeps the existing pages.
            return POSITION_UNCHANGED;
        }

        public Object instantiateItem(ViewGroup container, int position) {
            // Every page starts from service_pager, inflated without attaching; the setup methods
            // then fill it.
            RelativeLayout page = (RelativeLayout) ((LayoutInflater) this.context.getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(R.layout.service_pager, container, false);
            // Any position other than 0 builds the second page; getCount limits positions to 0 and
            // 1.
            if (position == 0) {
                setupFirstPage(page);
                container.addView(firstPage);
                return firstPage;
            }
            setupSecondPage(page);
            container.addView(secondPage);
            return secondPage;
        }

        public void destroyItem(ViewGroup container, int position, Object object) {
            // Each page object is the page view itself, which is why this casts and
            // isViewFromObject compares by identity.
            container.removeView((RelativeLayout) object);
        }

        public boolean isViewFromObject(View v, Object o) {
            return v == o;
        }

        public int getCount() {
            return 2;
        }
    }

    public class DepthPageTransformer implements ViewPager.PageTransformer {
        public void transformPage(View view, float position) {
            int pageWidth = view.getWidth();
            // position is the page's offset from the centre in page widths: 0 is current, -1 one
            // page left, 1 one page right.
            if (position < -1.0f || position > 1.0f) {
                view.setAlpha(0.0f);
                return;
            }
            if (position <= 0.0f) {
                // Example: at position -0.25 on a 1080 px page, alpha is 0.75 and translationX is
                // 270, cancelling the 270 px scroll so the leaving page fades in place.
                view.setAlpha(1.0f + position);
                view.setTranslationX(-position * pageWidth);
            } else if (position <= 1.0f) {
                // The incoming page scrolls normally and gains alpha as it nears the centre, e.g.
                // 0.6 at position 1 and 0.8 at position 0.8.
                view.setAlpha(1.6f - position);
                view.setTranslationX(0.0f);
            } else {
                view.setAlpha(0.0f);
            }
        }
    }

    class WallpaperBlurTask extends AsyncTask<Void, Void, Drawable> {
        /**
         * Both values are passed unchanged to BitmapBlur.blur with the wallpaper bitmap.
         */
        private int blurRadius = 3;
        private float blurScale = 0.02f;

        WallpaperBlurTask() {
        }

        private Drawable loadWallpaper() {
            try {
                Drawable wallDrawable = WallpaperManager.getInstance(getContext()).getDrawable();
                if (wallDrawable != null) {
                    // A wallpaper that is not a BitmapDrawable fails this cast and, like any other
                    // throwable, makes the method return null.
                    Bitmap bitmap = ((BitmapDrawable) wallDrawable).getBitmap();
                    if (bitmap == null) {
                        return wallDrawable;
                    }
                    // If blurring yields null, the unblurred wallpaper is returned instead.
                    Bitmap blurred = BitmapBlur.blur(bitmap, blurScale, blurRadius);
                    if (blurred != null) {
                        wallDrawable = new BitmapDrawable(resources, blurred);
                    }
                }
                return wallDrawable;
            } catch (Throwable th) {
                return null;
            }
        }

        protected Drawable computeBlur(Void... params) {
            return loadWallpaper();
        }

        protected void showBackground(Drawable result) {
            super.onPostExecute(result);
            // A null result, from a missing or failed wallpaper, shows the bundled skin_bg image.
            if (result != null && backgroundImage != null) {
                backgroundImage.setImageDrawable(result);
            } else {
                backgroundImage.setImageResource(R.drawable.skin_bg);
            }
        }

        /**
         * Runs on AsyncTask's worker thread, so the wallpaper read and blur stay off the UI
         * thread.
         */
        @Override
        protected Drawable doInBackground(Void... voids) {
            return computeBlur(voids);
        }

        /**
         * Runs on the UI thread, where backgroundImage may be changed.
         */
        @Override
        protected void onPostExecute(Drawable result) {
            showBackground(result);
        }
    }
}
