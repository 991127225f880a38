/*
 * Plays one video stream, live or archived, in a retained fragment whose argument bundle carries
 * the stream path, the title and, for archive video, the paths of the neighbouring segments.
 * onCreate reads the arguments, onCreateView shows the previous and next buttons, and
 * onActivityCreated starts playback, which hides the loading panel and sizes the view once the
 * stream is prepared. Moving to a neighbour, by button or when a segment ends, asks the API about
 * a time ten minutes away, rewrites the same bundle and replaces this fragment with a new
 * instance. Configuration changes recompute the video size.
 */
package ru.pelvanex.cam.app.ui.player;

import android.app.Activity;
import android.app.Fragment;
import android.app.FragmentTransaction;
import android.content.res.Configuration;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.Surface;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.ImageButton;
import android.widget.MediaController;
import android.widget.RelativeLayout;
import android.widget.Toast;

import java.text.ParseException;

import ru.pelvanex.cam.app.R;
import ru.pelvanex.cam.app.data.model.archive.ArchiveUrl;
import ru.pelvanex.cam.app.data.service.ApiService;
import ru.pelvanex.cam.app.util.AuthUtils;
import ru.pelvanex.cam.app.util.CommonUtils;
import ru.pelvanex.cam.app.util.LogUtils;
import ru.pelvanex.cam.app.widget.SizeChangeableVideoView;

import rx.Observable;
import rx.android.schedulers.AndroidSchedulers;
import rx.schedulers.Schedulers;

public class PlayerFragment extends Fragment {
    public static final String TAG = LogUtils.makeLogTag(PlayerFragment.class);

    private Activity mActivity;
    /**
     * Set only from the "isArchiveVideo" argument; it stays false for live video, and then the
     * neighbour paths below are never read.
     */
    private boolean mIsArchiveVideo = false;
    private SizeChangeableVideoView mVideoView;
    private String mVideoSrc;
    /**
     * Neighbour paths for archive video; each is compared against the empty string to decide
     * whether its button is shown and, for the next one, whether playback continues automatically.
     */
    private String mPrevArchive;
    private String mNextArchive;
    /**
     * Chosen in startNearArchive before the request is sent and read later in its callback, so
     * they carry the choice across the asynchronous call.
     */
    private String mSwitchPath;
    private String mSwitchDate;

    public PlayerFragment() {
    }

    /**
     * Creates a new PlayerFragment with the given arguments.
     */
    public static PlayerFragment newInstance(Bundle args) {
        PlayerFragment fragment = new PlayerFragment();
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // retaining this fragment
        setRetainInstance(true);

        mActivity = getActivity();

        Bundle args = getArguments();

        // The stream location that playVideo parses into a URI.
        mVideoSrc = args.getString("path");
        mActivity.setTitle(args.getString("title"));

        // A missing "isArchiveVideo" key reads as false, so only bundles that set it fill the
        // neighbour paths.
        if (args.getBoolean("isArchiveVideo")) {
            mIsArchiveVideo = true;
            mPrevArchive = args.getString("prevPath");
            mNextArchive = args.getString("nextPath");
        }
        // to update the title and ActionBar icons
        mActivity.invalidateOptionsMenu();
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup parent, Bundle savedInstanceState) {
        // Inflate the layout containing the video view
        View v = inflater.inflate(R.layout.fragment_player, parent, false);
        mVideoView = v.findViewById(R.id.video_view);
        // The loading panel stays visible until the player reports prepared or an error.
        mActivity.findViewById(R.id.linear_layout_loading_video).setVisibility(View.VISIBLE);
        ImageButton prevArchive = v.findViewById(R.id.prev_archive);
        ImageButton nextArchive = v.findViewById(R.id.next_archive);
        if (mIsArchiveVideo) {
            if (!mPrevArchive.equals("")) {
                prevArchive.setVisibility(View.VISIBLE);
                // The listener reads getArguments() when clicked, so it passes the bundle this
                // instance was created with.
                prevArchive.setOnClickListener(button -> startNearArchive(getArguments(), "prev"));
            }
            if (!mNextArchive.equals("")) {
                nextArchive.setVisibility(View.VISIBLE);
                nextArchive.setOnClickListener(button -> startNearArchive(getArguments(), "next"));
            }
        }
        return v;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Playback is started here rather than in onCreate because it needs mVideoView, which
        // onCreateView sets.
        playVideo();
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // Only portrait resets the container to centred wrap-content params; other orientations
        // keep their params, and both paths go on to recompute the video size.
        switch (mActivity.getResources().getConfiguration().orientation) {
            case Configuration.ORIENTATION_PORTRAIT:
                RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(
                        RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
                params.addRule(RelativeLayout.CENTER_HORIZONTAL, RelativeLayout.TRUE);
                params.addRule(RelativeLayout.CENTER_VERTICAL, RelativeLayout.TRUE);
                mActivity.findViewById(R.id.linear_layout_video).setLayoutParams(params);
                break;
            default:
                break;
        }
        setVideoViewParams();
    }

    /**
     * Any delta other than "next" behaves as "prev". The target time is dateTime minus ten
     * minutes, or plus ten for "next", and the path to play is the neighbour path already in the
     * bundle; the request only supplies the neighbours of that new segment.
     */
    private void startNearArchive(Bundle args, String delta) {
        int cameraId = args.getInt("cameraId");
        String archiveIp = args.getString("archiveIp");
        String dateTime = args.getString("dateTime");
        String apiToken = AuthUtils.getApiToken(getActivity());
        ApiService.Api api = new ApiService().getApi();

        try {
            mSwitchDate = CommonUtils.sub10Minutes(dateTime);
            mSwitchPath = args.getString("prevPath");
            if (delta.equals("next")) {
                mSwitchDate = CommonUtils.add10Minutes(dateTime);
                mSwitchPath = args.getString("nextPath");
            }

            Observable<ArchiveUrl> observable;
            // The stored user type selects which endpoint is asked; every type other than
            // "standalone" uses the organisation endpoint.
            if (AuthUtils.getUserType(getActivity()).equals("standalone")) {
                observable = api.getArchiveUrlsForUser(
                        cameraId, archiveIp, mSwitchDate, apiToken);
            } else {
                observable = api.getArchiveUrlsForOrgUser(
                        cameraId, archiveIp, mSwitchDate, apiToken);
            }

            // The transaction is created now but committed only inside the success callback, on
            // the main thread.
            FragmentTransaction ft = getFragmentManager().beginTransaction();
            observable
                    .subscribeOn(Schedulers.io())
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribe(archiveUrl -> {
                        // The same bundle is mutated and handed to the new instance. "path" takes
                        // the neighbour chosen before the request, and the neighbour links are
                        // refreshed from the response metadata, of the reply's own transport.
                        args.putString("path", mSwitchPath);
                        args.putString("prevPath", archiveUrl.isHttp()
                                ? archiveUrl.getMetadata().getPrevious().getHttp()
                                : archiveUrl.getMetadata().getPrevious().getRtsp());
                        args.putString("nextPath", archiveUrl.isHttp()
                                ? archiveUrl.getMetadata().getNext().getHttp()
                                : archiveUrl.getMetadata().getNext().getRtsp());
                        args.putString("dateTime", mSwitchDate);
                        ft.replace(R.id.fragment_container, PlayerFragment.newInstance(args)).commit();
                    }, e -> {
                        // A failed request is only logged, so the current fragment keeps playing.
                        LogUtils.LOGE(TAG, e.getMessage());
                    });
        } catch (ParseException e) {
            // A date that cannot be parsed stops the switch before any request is made.
            LogUtils.LOGE(TAG, e.getMessage());
        }
    }

    public boolean isArchiveVideo() {
        return mIsArchiveVideo;
    }

    private void playVideo() {
        try {
            // The window format is set before the controller and URI are attached to the view.
            mActivity.getWindow().setFormat(PixelFormat.TRANSLUCENT);
            MediaController controller = new MediaController(mActivity);
            controller.setAnchorView(mVideoView);
            Uri video = Uri.parse(mVideoSrc);
            mVideoView.setMediaController(controller);
            mVideoView.setVideoURI(video);
            mVideoView.requestFocus();

            // Prepared means the stream can start: the loading panel is swapped for the video
            // panel, playback begins and the view is sized.
            mVideoView.setOnPreparedListener(mediaPlayer -> {
                mActivity.findViewById(R.id.linear_layout_loading_video)
                        .setVisibility(View.INVISIBLE);
                mActivity.findViewById(R.id.linear_layout_video)
                        .setVisibility(View.VISIBLE);
                mVideoView.start();
                // Sizing is repeated here because the first size is applied only once the stream
                // is prepared.
                setVideoViewParams();
            });

            // When an archive segment ends, the next one loads automatically, if there is one.
            // Live video has no next segment.
            mVideoView.setOnCompletionListener(mediaPlayer -> {
                // When the next path is empty, playback simply stops at the end of the segment.
                if (mIsArchiveVideo && !mNextArchive.equals("")) {
                    startNearArchive(getArguments(), "next");
                }
            });

            mVideoView.setOnErrorListener((mediaPlayer, what, extra) -> {
                // Codes not named in the switches leave these strings empty, so an unlisted pair
                // logs as ". ".
                String whatStr = "";
                String extraStr = "";

                switch(what) {
                    case MediaPlayer.MEDIA_ERROR_SERVER_DIED:
                        whatStr = "MEDIA_ERROR_SERVER_DIED"; break;
                    case MediaPlayer.MEDIA_ERROR_UNKNOWN:
                        whatStr = "MEDIA_ERROR_UNKNOWN"; break;
                    default:
                        break;
                }

                switch(extra) {
                    case MediaPlayer.MEDIA_ERROR_IO:
                        extraStr = "MEDIA_ERROR_IO"; break;
                    case MediaPlayer.MEDIA_ERROR_MALFORMED:
                        extraStr = "MEDIA_ERROR_MALFORMED"; break;
                    case MediaPlayer.MEDIA_ERROR_UNSUPPORTED:
                        extraStr = "MEDIA_ERROR_UNSUPPORTED"; break;
                    case MediaPlayer.MEDIA_ERROR_TIMED_OUT:
                        extraStr = "MEDIA_ERROR_TIMED_OUT"; break;
                    default:
                        break;
                }
                LogUtils.LOGE(TAG, whatStr + ". " + extraStr);
                Toast.makeText(mActivity.getApplicationContext(), getString(R.string.video_error),
                        Toast.LENGTH_LONG).show();
                mActivity.findViewById(R.id.linear_layout_loading_video)
                        .setVisibility(View.INVISIBLE);
                // Live video ends the activity on error, while archive video keeps the screen so
                // the neighbour buttons stay usable.
                if (!mIsArchiveVideo) {
                    mActivity.finish();
                }
                // the error has been handled and reported to the user
                return true;
            });
        } catch (Exception e) {
            // Any exception while setting up the player also ends the activity.
            e.printStackTrace();
            mActivity.finish();
        }
    }

    /**
     * Computes a 16:9 box. Outside the 90 and 270 degree rotations the width fills the screen and
     * the height follows; for example, a width of 1080 gives 1080 × 0.5625 = 607.5, cast to 607.
     * In those two rotations the height is fixed first and the width follows from it.
     */
    private void setVideoViewParams() {
        DisplayMetrics metrics = new DisplayMetrics();
        mActivity.getWindowManager().getDefaultDisplay().getMetrics(metrics);
        int windowWidth = metrics.widthPixels;
        int windowHeight = metrics.heightPixels;
        int width = windowWidth;
        // 0.5625 is 9/16.
        int height = (int) (windowWidth * 0.5625f);
        int statusBarHeight = 0;

        int orientation = mActivity.getWindowManager().getDefaultDisplay().getRotation();
        if (orientation == Surface.ROTATION_90 || orientation == Surface.ROTATION_270) {
            Rect visibleFrame = new Rect();
            Window window = mActivity.getWindow();
            window.getDecorView().getWindowVisibleDisplayFrame(visibleFrame);
            // The top of the visible frame is taken as the status bar height.
            statusBarHeight = visibleFrame.top;
            int actionBarHeight = 0;
            final TypedValue tv = new TypedValue();
            // If the theme has no action bar size, actionBarHeight stays 0.
            if(mActivity.getTheme().resolveAttribute(android.R.attr.actionBarSize, tv, true)) {
                actionBarHeight = TypedValue.complexToDimensionPixelSize(
                        tv.data, getResources().getDisplayMetrics());
            }
            // For example, a screen height of 1080 with a 63 pixel status bar and a 147 pixel
            // action bar gives 870, and 870 × 1.7777778 ≈ 1546.67 gives a width of 1546.
            height = windowHeight - statusBarHeight - actionBarHeight;
            width = (int) (height * 1.7777778f);
        }

        mVideoView.changeVideoSize(width, height);
    }

}
