/*
 * Shows the home screen's main image and, for a logged-in user, a pager of tips that hides itself
 * after a period of inactivity. The image is downloaded once by ImageFromUrlTask and cached in the
 * fragment, so a recreated view reuses it. The tips are fetched through RestTask and placed in
 * views that belong to the activity's layout. A countdown shared by the main thread and
 * HideTipsThread decides when the tips fade out. Touching the tips or fading them back in resets
 * that countdown.
 */
package at.theapp.unitedoptics;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.DecelerateInterpolator;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.viewpager.widget.ViewPager;

import at.theapp.unitedoptics.domain.Tip;
import at.theapp.unitedoptics.net.HttpMethod;
import at.theapp.unitedoptics.net.HttpStatus;
import at.theapp.unitedoptics.net.RestTask;
import at.theapp.unitedoptics.preferences.PreferenceHelper;
import at.theapp.unitedoptics.views.NoneConsumingTouchFrameLayout;

import com.viewpagerindicator.CirclePageIndicator;

import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLConnection;

public class HomeFragment extends Fragment {

    /**
     * Cached main image, kept on the fragment instance so a recreated view skips the download; a
     * failed download leaves it null, so the next onActivityCreated tries again.
     */
    private Bitmap mainImage = null;
    private View tipLayout;
    private View tipIcon;

    /**
     * Seconds left before the tips auto-hide. It is volatile because the main thread resets it
     * while HideTipsThread decrements it. Being static, it is shared by every instance of this
     * fragment.
     */
    private static volatile int tipTimer;
    /**
     * At most one countdown thread runs at a time; startHideTipsThread only replaces it once it
     * has finished.
     */
    private Thread hideTipsThread;
    /**
     * Bound to the looper of the thread that constructs the fragment, so the hide step posted by
     * HideTipsThread runs there and not on the background thread.
     */
    private final Handler handler = new Handler();

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_home, container, false);
        tipLayout = view.findViewById(R.id.layout_tip);
        tipIcon = view.findViewById(R.id.iv_tip);

        return view;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        if (mainImage == null) {
            String url;
            // 320 is the xhdpi density bucket; every other density, higher ones included, gets the
            // hdpi image.
            int densityDpi = getResources().getDisplayMetrics().densityDpi;
            if (densityDpi == DisplayMetrics.DENSITY_XHIGH) {
                url = getString(R.string.main_image_url_xhdpi);
            } else {
                url = getString(R.string.main_image_url_hdpi);
            }

            // The download runs in the background and its result lands in mainImage through
            // onPostExecute.
            new ImageFromUrlTask().execute(url);
        } else {
            setBackgroundImage(mainImage);
        }

        // A click passes false, so it toggles: visible tips fade out, hidden ones fade in and
        // restart the seven-second countdown.
        tipIcon.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                toggleTipsVisibility(false);
            }
        });

        loadTips();
    }

    private void loadTips() {
        final FragmentActivity activity = getActivity();

        // Without a login no request is sent and the tip container keeps its layout-defined
        // visibility.
        if (!PreferenceHelper.isLoggedIn(activity)) {
            return;
        }

        // GET that expects an array of Tip and authenticates with the credentials saved at login.
        RestTask.Builder builder = new RestTask.Builder(activity, Tip[].class, HttpMethod.GET);
        builder.setCredentialsFromPreferences().setOnPostExecuteListener(new RestTask.OnPostExecuteListener() {
            @Override
            public void onPostExecute(HttpStatus status, Object result, Exception exception) {
                // Any status other than OK is ignored, so the tips simply never appear.
                if (HttpStatus.OK.equals(status)) {
                    // The response can arrive after the fragment has left, and then its views must
                    // not be touched.
                    if (isDetached() || isRemoving()) {
                        return;
                    }

                    Tip[] tips = (Tip[]) result;
                    // An empty list leaves the container hidden, with no badge.
                    if (tips.length == 0) {
                        return;
                    }

                    // These views are looked up through the activity, so they must exist in the
                    // activity's hierarchy rather than only in this fragment's view.
                    final NoneConsumingTouchFrameLayout noneConsumingTouchFrameLayout = (NoneConsumingTouchFrameLayout) activity.findViewById(R.id.layout_tip_container);
                    noneConsumingTouchFrameLayout.setVisibility(View.VISIBLE);
                    TextView badge = (TextView) activity.findViewById(R.id.text_badge);
                    badge.setText(String.valueOf(tips.length));

                    ViewPager tipsPager = (ViewPager) activity.findViewById(R.id.pager);
                    CirclePageIndicator titleIndicator = (CirclePageIndicator) activity.findViewById(R.id.indicator);
                    TipsAdapter tipsAdapter = new TipsAdapter(activity, tips);
                    // The pager does not restore its own saved state, so no stale page index is
                    // applied to this freshly built adapter.
                    tipsPager.setSaveEnabled(false);
                    tipsPager.setAdapter(tipsAdapter);
                    titleIndicator.setViewPager(tipsPager);

                    // Any touch inside the container resets the countdown to 7. Example: touched
                    // after 3 s (counter 4), the tips hide about 10 s after they appeared.
                    noneConsumingTouchFrameLayout.setOnNoneConsumingTouchListener(new NoneConsumingTouchFrameLayout.OnNonConsumingTouchListener() {
                        @Override
                        public void onNonConsumingTouch(MotionEvent event) {
                            tipTimer = 7;
                        }
                    });

                    startHideTipsThread(7);
                }
            }
        }).build().execute();
    }

    /**
     * Resetting the counter is enough when a thread is already running, because that thread keeps
     * looping until the counter reaches zero.
     */
    private void startHideTipsThread(int time) {
        tipTimer = time;
        if (hideTipsThread == null || !hideTipsThread.isAlive()) {
            hideTipsThread = new HideTipsThread();
            hideTipsThread.start();
        }
    }

    /**
     * Decrements the shared counter once per second and posts the hide once it reaches zero.
     * Starting from 7, the tips fade out about 7 s later unless the counter is reset.
     */
    private class HideTipsThread extends Thread {
        @Override
        public void run() {
            while (tipTimer > 0) {
                try {
                    Thread.sleep(1000);
                } catch (InterruptedException e) {
                }

                tipTimer--;
            }

            // View changes must run on the main thread, so the hide is posted to the handler.
            handler.post(new Runnable() {
                @Override
                public void run() {
                    toggleTipsVisibility(true);
                }
            });
        }
    }

    /**
     * With hide true the tips always fade out. With false the current visibility decides the
     * direction.
     */
    private void toggleTipsVisibility(boolean hide) {
        Animation animation;
        if (tipLayout.getVisibility() == View.VISIBLE || hide) {
            animation = new AlphaAnimation(1f, 0f);
            animation.setInterpolator(new AccelerateInterpolator());
            animation.setDuration(1000l);

            tipLayout.clearAnimation();
            tipLayout.startAnimation(animation);
            tipLayout.setVisibility(View.INVISIBLE);
        } else {
            animation = new AlphaAnimation(0f, 1f);
            animation.setInterpolator(new DecelerateInterpolator());
            animation.setDuration(1000l);
            // Keeps the final alpha of 1 after the one-second fade-in ends.
            animation.setFillAfter(true);

            tipLayout.clearAnimation();
            tipLayout.startAnimation(animation);
            tipLayout.setVisibility(View.VISIBLE);
            // Each fade-in restarts the countdown, so shown tips always hide again on their own.
            startHideTipsThread(7);
        }
    }

    private class ImageFromUrlTask extends AsyncTask<String, Integer, Bitmap> {
        @Override
        protected Bitmap doInBackground(String... params) {
            // No URL means no image. onPostExecute then leaves the progress spinner in place.
            if (params == null || params.length == 0) {
                return null;
            }

            Bitmap bitmap = null;
            String url = params[0];
            if (url == null) {
                return null;
            }

            try {
                URL newUrl = new URL(url);

                URLConnection connection = newUrl.openConnection();
                InputStream is = connection.getInputStream();
                // A failed connection, or data that does not decode as an image, leaves the result
                // null.
                bitmap = BitmapFactory.decodeStream(is);
                is.close();
            } catch (MalformedURLException e) {
                Log.d(HomeFragment.class.getName(), e.toString());
            } catch (IOException e) {
                Log.d(HomeFragment.class.getName(), e.toString());
            }

            return bitmap;
        }

        @Override
        protected void onPostExecute(Bitmap bitmap) {
            // Stored before the detach check, so a result that arrives while the fragment is
            // leaving is still reused on the next onActivityCreated.
            mainImage = bitmap;
            if (isDetached() || isRemoving()) {
                return;
            }

            if (bitmap != null) {
                setBackgroundImage(bitmap);
            }
        }
    }

    /**
     * Works on views in the activity's layout and returns early if the image view is absent. Even
     * a null bitmap swaps the spinner for the image view.
     */
    public void setBackgroundImage(Bitmap bitmap) {
        Activity activity = getActivity();
        if (activity != null) {
            ImageView imageView = (ImageView) activity.findViewById(R.id.image_main);
            ProgressBar progressBar = (ProgressBar) activity.findViewById(R.id.progress_circle);

            if (imageView == null) {
                return;
            }

            if (bitmap != null) {
                imageView.setImageBitmap(bitmap);
            }

            progressBar.setVisibility(View.GONE);
            imageView.setVisibility(View.VISIBLE);
        }
    }

}
