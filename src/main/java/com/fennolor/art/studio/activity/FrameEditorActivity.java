/*
 * Hosts a photo editor that places a decoded photo inside a chosen frame, layers stickers and text
 * over it, and writes the composite to external storage. onCreate decodes the image named in the
 * intent extras and builds the drawing view FrameEditorView. It also sets up the footer panels in
 * a ViewFlipper and the filter, settings, crop and sticker-shop fragments, then applies any frame,
 * overlay or sticker preselected in the extras. The activity fields sourceBitmap, filteredBitmap,
 * backgroundBitmap, overlayBitmap and imageMatrix are shared state: the view draws from them,
 * while fragment callbacks, frame selection and cropping replace them and then redraw. Photo
 * moves, turns and resets end by re-mapping the sticker views through buildMatrix() so they follow
 * the photo. Saving goes through a permission check into SaveImageTask, which renders the same
 * layers off screen and then scans, shares or hands the file to SaveActivity.
 */
package com.fennolor.art.studio.activity;

import android.annotation.TargetApi;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.DashPathEffect;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Point;
import android.graphics.PointF;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.RectF;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.DefaultItemAnimator;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.Display;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ViewFlipper;

import cas.royal.bridal.suit.editor.R;
import com.fennolor.art.studio.adapter.OverlayAdapter;
import com.fennolor.art.studio.adapter.frame.FramePatternHelper;
import com.fennolor.art.studio.common.PremiumHelper;
import com.fennolor.art.studio.common.ShopConfig;
import com.fennolor.art.studio.crop.CropFragment;
import com.fennolor.art.studio.data.OverlayData;
import com.fennolor.art.studio.effect.EffectParams;
import com.fennolor.art.studio.decorate.DecorateData;
import com.fennolor.art.studio.decorate.DecorateMatrix;
import com.fennolor.art.studio.decorate.DecorateTextView;
import com.fennolor.art.studio.decorate.DecorateView;
import com.fennolor.art.studio.decorate.TextData;
import com.fennolor.art.studio.decorate.TextManager;
import com.fennolor.art.studio.gallery.FilterFragment;
import com.fennolor.art.studio.gallery.FilterSettings;
import com.fennolor.art.studio.gallery.StickerShopFragment;
import com.fennolor.art.studio.sticker.StickerData;
import com.fennolor.art.studio.sticker.StickerItem;
import com.fennolor.art.studio.sticker.StickerListener;
import com.fennolor.art.studio.sticker.StickerManager;
import com.fennolor.art.studio.sticker.StickerView;
import com.fennolor.art.studio.task.BackgroundTask;
import com.fennolor.art.studio.util.AdUnitIds;
import com.fennolor.art.studio.util.image.ImageHelper;
import com.fennolor.art.studio.utils.CommonUtils;
import com.fennolor.art.studio.widget.RotationGestureDetector;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.InterstitialAd;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;

import jp.wasabeef.blurry.internal.Blur;
import jp.wasabeef.blurry.internal.BlurFactor;
import permissions.dispatcher.PermissionRequest;

@TargetApi(Build.VERSION_CODES.HONEYCOMB_MR2)
public class FrameEditorActivity extends FragmentActivity implements StickerListener {
    protected static final String TAG = "FrameEditorActivity";
    /**
     * Footer icons in their idle state, indexed the same way as frameButtons in setActiveButton;
     * WHITE_ICONS holds the highlighted versions at the same indices.
     */
    private static final int[] PINK_ICONS = {R.drawable.ic_overlay, R.drawable.ic_frame_pink, R.drawable.ic_tool_pink, R.drawable.ic_sticker_pink,
            R.drawable.ic_blend_pink, R.drawable.ic_blur_pink};
    private static final int[] WHITE_ICONS = {R.drawable.ic_overlay_white, R.drawable.ic_frame_white, R.drawable.ic_tool_white, R.drawable.ic_sticker_white,
            R.drawable.ic_blend_white, R.drawable.ic_blur_white};
    private final int modeDefault = 0;
    private final int modeOverlay = 1;
    private final int modeLayout = 2;
    private final int modeSticker = 3;
    private final int modeBlend = 4;
    private final int modeBlur = 5;
    private final int modeBlurAlt = 5;
    private final int modeFull = 7;
    private final String shopTag = "ShopFragmentTab";
    /**
     * Request codes for ShopActivity; onActivityResult tells the sticker-shop result from the
     * frame-shop result by these values.
     */
    private final int REQUEST_STICKER_SHOP = 2311;
    private final int REQUEST_PATTERN_SHOP = 2312;
    RelativeLayout pipLayout;
    /**
     * Maps the photo to screen coordinates; resetTransform creates and resets it, and gestures,
     * applyAction and buildMatrix all act on it.
     */
    Matrix imageMatrix;
    /**
     * overlayMatrix places the frame image and backgroundMatrix its black mask; resetTransform
     * builds both from the same baseScale and offset, so the two coincide on screen.
     */
    Matrix overlayMatrix;
    Matrix backgroundMatrix;
    FrameEditorView editorView;
    AlertDialog alertDialog;
    /**
     * backgroundBitmap is the opaque black mask made by createBlackBitmap and overlayBitmap the
     * frame image; setFrame installs both and recycles the previous ones when a new frame arrives.
     */
    Bitmap backgroundBitmap;
    Bitmap overlayBitmap;
    /**
     * sourceBitmap is the decoded photo, replaced by cropTo; filteredBitmap is the latest filter,
     * settings or blur result and is drawn instead of the source whenever it exists and is not
     * recycled.
     */
    Bitmap sourceBitmap;
    Bitmap filteredBitmap;
    FrameLayout stickerContainer;
    StickerManager stickerController;
    ViewFlipper viewFlipper;
    Context context;
    final int initialMode;
    /**
     * Scratch matrices reused by buildMatrix; combinedMatrix itself is handed to callers, so its
     * contents change on every buildMatrix call.
     */
    Matrix combinedMatrix;
    Matrix tempMatrix;
    /**
     * Size argument passed to ImageHelper.decodeFile; the constructor value is replaced by the
     * MAX_SIZE extra in onCreate.
     */
    int maxSize;
    FragmentActivity activity;
    int screenHeight;
    int screenWidth;
    /**
     * -1 means no frame: the photo is drawn alone, touch gestures are not consumed and saving uses
     * the photo's own screen bounds; any other value selects the framed drawing path.
     */
    int selectedFrameIndex;
    int textFragmentContainerId;
    /**
     * Measured once by the footer's global layout listener; while it is still 0, resetTransform
     * substitutes the header_height dimension.
     */
    private int footerHeight;
    Button[] frameButtons;
    /**
     * 140 dp in pixels, set in onCreate; updateViewport subtracts it from the screen height to get
     * the view height.
     */
    float bottomOffset;
    TextManager textManager;
    /**
     * Control icons shared by every StickerView, decoded on first use in onStickerSelected.
     */
    Bitmap removeIcon;
    Bitmap scaleIcon;
    private final int fallbackHeight = 357;
    /**
     * Action codes passed through startSaveTask to SaveImageTask, which compares them to pick
     * plain save, a single-package share, or the save screen.
     */
    int saveAction = 4;
    int instagramAction = 5;
    int shareAction = 3;
    /**
     * Set to 2 in the constructor; drawing and cropping use filteredBitmap only when this is 0 or
     * 2.
     */
    int filterMode;
    /**
     * -1 while no footer button is highlighted.
     */
    private int activeButtonIndex = -1;
    private OverlayAdapter overlayAdapter = null;
    private FramePatternHelper patternAdapter;
    private AdView adView;
    private InterstitialAd interstitialAd;
    private RecyclerView colorRecycler;
    private LinearLayout colorContainer;
    private RecyclerView patternRecycler;
    private LinearLayout patternContainer;
    private FilterFragment filterFragment;
    /**
     * ID of the footer button whose panel is open, or -1; tapping that button again in
     * myClickHandler returns to the common menu.
     */
    private int selectedButtonId;
    private FilterSettings filterSettings;
    private CropFragment cropFragment;

    private Animation slideInLeft;
    private Animation slideInRight;
    private Animation slideOutLeft;
    private Animation slideOutRight;
    private TextView blurText;
    /**
     * Height of a smart banner in pixels, read in onCreate and used as a reserved band in the
     * layout math of resetTransform and saveImage.
     */
    private float navBarHeight;
    private int lastFrameIndex = -1;

    /**
     * Last applied settings parameters; setEffectParams replaces them and startFilter feeds them
     * back to the settings fragment.
     */
    private EffectParams effectParams;
    private StickerShopFragment stickerShopFragment;

    /**
     * Defaults are set here, before onCreate runs; activity and context both point at this
     * instance, and selectedFrameIndex starts at -1 so nothing is framed until a frame is
     * selected.
     */
    public FrameEditorActivity() {
        maxSize = 600;
        activity = this;
        context = this;
        filterMode = 2;
        initialMode = 1;
        combinedMatrix = new Matrix();
        tempMatrix = new Matrix();
        screenHeight = 0;
        screenWidth = 0;
        selectedFrameIndex = -1;
        textFragmentContainerId = R.id.pip_text_view_fragment_container;
    }

    /**
     * Sticker or text call back.
     */
    @Override
    public void onStickerSelected(StickerItem sticker, int stickerType) {
        // The remove and scale icons are decoded only once and then shared by every sticker view
        // created here.
        if (removeIcon == null) {
            removeIcon = BitmapFactory.decodeResource(getResources(), R.drawable.remove_text);
        }
        if (scaleIcon == null) {
            scaleIcon = BitmapFactory.decodeResource(getResources(), R.drawable.scale_text);
        }
        // Type 0 stickers come from app resources and type 2 from a file path; any other type adds
        // nothing.
        if (sticker.getType() == 0) {
            StickerView stickerView = new StickerView(this, BitmapFactory.decodeResource(getResources(),
                    sticker.resId), null, removeIcon, scaleIcon, sticker.resId, null);
            // Adding the view to the container also triggers StickerHierarchyListener, which hooks
            // the view's touch-up callback.
            stickerView.setTextAndStickerSelectedListener(StickerManager.getSelectionListener(stickerContainer));
            stickerContainer.addView(stickerView);

        } else if (sticker.getType() == 2) {
            // A file that fails to decode yields null, and then no view is added.
            Bitmap stickerBitmap = BitmapFactory.decodeFile(sticker.path);
            if (stickerBitmap != null) {
                StickerView stickerView = new StickerView(this, stickerBitmap, null, removeIcon, scaleIcon,
                        sticker.resId, sticker.path);
                stickerView.setTextAndStickerSelectedListener(StickerManager.getSelectionListener(stickerContainer));
                stickerContainer.addView(stickerView);
            }
        }
    }

    /**
     * Moves the highlight between footer buttons: the previously active button gets its plain
     * background, pink icon and dim text back, and activeIndex gets the red background, white icon
     * and light text; -1 clears the highlight. Indices must stay within 0..5 to match
     * frameButtons, PINK_ICONS and WHITE_ICONS.
     */
    private void setActiveButton(int activeIndex) {
        // Buttons are looked up once and cached; the order here fixes the index that both icon
        // arrays rely on.
        if (frameButtons == null) {
            frameButtons = new Button[6];
            frameButtons[0] = findViewById(R.id.button_frame_overlay);
            frameButtons[1] = findViewById(R.id.button_pip);
            frameButtons[2] = findViewById(R.id.button_pip_layout);
            frameButtons[3] = findViewById(R.id.button_pip_sticker);
            frameButtons[4] = findViewById(R.id.button_pip_blender);
            frameButtons[5] = findViewById(R.id.button_pip_blur);
        }
        if (activeButtonIndex >= 0) {
            frameButtons[activeButtonIndex].setBackgroundResource(R.drawable.collage_footer_button);
            frameButtons[activeButtonIndex].setCompoundDrawablesWithIntrinsicBounds(null, ContextCompat.getDrawable(this, PINK_ICONS[activeButtonIndex]), null, null);
            frameButtons[activeButtonIndex].setTextColor(ContextCompat.getColor(this, R.color.black_30));
        }
        if (activeIndex >= 0) {
            frameButtons[activeIndex].setBackgroundResource(R.color.red_main);
            frameButtons[activeIndex].setCompoundDrawablesWithIntrinsicBounds(null, ContextCompat.getDrawable(this, WHITE_ICONS[activeIndex]), null, null);
            frameButtons[activeIndex].setTextColor(ContextCompat.getColor(this, R.color.white_fa));
        }
        activeButtonIndex = activeIndex;
    }

    /**
     * Shows a ViewFlipper child and highlights the matching footer button, or none for 7. When the
     * child is already shown the highlight is still set but no animation runs. For example, going
     * from panel 0 to 1 uses slideInRight, from 3 to 1 slideInLeft, and from 7 to 4 slideInLeft.
     * Values other than 0 to 5 and 7 change nothing.
     */
    void showPanel(int panel) {
        if (viewFlipper != null) {
            int currentChild;
            currentChild = viewFlipper.getDisplayedChild();
            if (panel == 0) { // Overlay panel
                setActiveButton(0);
                if (currentChild == 0) {
                    return;
                }
                viewFlipper.setInAnimation(slideInLeft);
                viewFlipper.setOutAnimation(slideOutRight);
                viewFlipper.setDisplayedChild(0);
            } else if (panel == 1) { // Frame panel
                setActiveButton(1);
                if (currentChild == 1) {
                    return;
                }
                if (currentChild == 0) {
                    viewFlipper.setInAnimation(slideInRight);
                    viewFlipper.setOutAnimation(slideOutLeft);
                } else {
                    viewFlipper.setInAnimation(slideInLeft);
                    viewFlipper.setOutAnimation(slideOutRight);
                }
                viewFlipper.setDisplayedChild(1);
            } else if (panel == 2) { // Layout panel
                setActiveButton(2);
                if (currentChild == 2) {
                    return;
                }

                // Leaving the common menu (child 7) slides the new panel in from the left; from
                // any other child it slides in from the right.
                if (currentChild == 7) {
                    viewFlipper.setInAnimation(slideInLeft);
                    viewFlipper.setOutAnimation(slideOutRight);
                } else {
                    viewFlipper.setInAnimation(slideInRight);
                    viewFlipper.setOutAnimation(slideOutLeft);
                }
                viewFlipper.setDisplayedChild(2);
            } else if (panel == 3) { // Decoration panel
                setActiveButton(3);
                if (currentChild == 3) {
                    return;
                }

                if (currentChild == 7) {
                    viewFlipper.setInAnimation(slideInLeft);
                    viewFlipper.setOutAnimation(slideOutRight);
                } else {
                    viewFlipper.setInAnimation(slideInRight);
                    viewFlipper.setOutAnimation(slideOutLeft);
                }
                viewFlipper.setDisplayedChild(3);
            } else if (panel == 4) { // Blend panel
                setActiveButton(4);
                if (currentChild == 4) {
                    return;
                }

                if (currentChild == 7) {
                    viewFlipper.setInAnimation(slideInLeft);
                    viewFlipper.setOutAnimation(slideOutRight);
                } else {
                    viewFlipper.setInAnimation(slideInRight);
                    viewFlipper.setOutAnimation(slideOutLeft);
                }
                viewFlipper.setDisplayedChild(4);
            } else if (panel == 5) { // Blur panel
                setActiveButton(5);
                if (currentChild == 5) {
                    return;
                }

                if (currentChild == 7) {
                    viewFlipper.setInAnimation(slideInLeft);
                    viewFlipper.setOutAnimation(slideOutRight);
                } else {
                    viewFlipper.setInAnimation(slideInRight);
                    viewFlipper.setOutAnimation(slideOutLeft);
                }
                viewFlipper.setDisplayedChild(5);
            } else if (panel == 7) { // Common menu
                setActiveButton(-1);
                if (currentChild == 7) {
                    return;
                }
                viewFlipper.setInAnimation(slideInRight);
                viewFlipper.setOutAnimation(slideOutLeft);
                viewFlipper.setDisplayedChild(7);
            }
        }
    }

    @Override
    protected void onCreate(Bundle bundle) {

        // Window features must be requested before setContentView, so these two calls come before
        // the layout is set.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
        super.onCreate(bundle);
        setContentView(R.layout.activity_frame);
        // At density 3, for example, this reserves 420 px below the drawing area.
        bottomOffset = 140 * getResources().getDisplayMetrics().density;

        // The launching intent must carry extras; selectedImagePath and MAX_SIZE are read without
        // a null check.
        Bundle extras = getIntent().getExtras();
        String selectedImagePath = extras.getString("selectedImagePath");
        maxSize = extras.getInt("MAX_SIZE");
        sourceBitmap = ImageHelper.decodeFile(selectedImagePath, maxSize);

        // A photo that fails to decode ends the activity at once, before any view that reads
        // sourceBitmap is built.
        if (sourceBitmap == null) {
            Toast errorToast = Toast.makeText(context, getString(R.string.save_image_lib_loading_error_message), Toast.LENGTH_LONG);
            errorToast.setGravity(Gravity.CENTER, errorToast.getXOffset() / 2, errorToast.getYOffset() / 2);
            errorToast.show();
            finish();
            return;
        }

        onSourceChanged(sourceBitmap);

        WindowManager windowManager = getWindowManager();
        // Screen size in pixels; Display.getSize is used where available, the older getWidth and
        // getHeight otherwise.
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.HONEYCOMB_MR2) {
            Point point = new Point();
            windowManager.getDefaultDisplay().getSize(point);
            screenWidth = point.x;
            screenHeight = point.y;
        } else {
            Display display = windowManager.getDefaultDisplay();
            screenWidth = display.getWidth();
            screenHeight = display.getHeight();
        }

        pipLayout = findViewById(R.id.layout_pip_main);
        // The banner height is reserved in the layout math even when no banner is shown.
        navBarHeight = AdSize.SMART_BANNER.getHeightInPixels(this);

        // The view's constructor reads screenWidth, screenHeight and sourceBitmap, so it must be
        // created after all three are set.
        editorView = new FrameEditorView(this);
        // Set the layout size to WRAP_CONTENT
        RelativeLayout.LayoutParams params =
                new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT,
                        RelativeLayout.LayoutParams.WRAP_CONTENT);

        // Center the view in its parent
        params.addRule(RelativeLayout.CENTER_IN_PARENT, RelativeLayout.TRUE);
        pipLayout.addView(editorView, params);

        viewFlipper = findViewById(R.id.pip_view_flipper);
        slideInLeft = AnimationUtils.loadAnimation(this, R.anim.slide_in_left);
        slideOutLeft = AnimationUtils.loadAnimation(this, R.anim.slide_out_left);
        slideInRight = AnimationUtils.loadAnimation(this, R.anim.slide_in_right);
        slideOutRight = AnimationUtils.loadAnimation(this, R.anim.slide_out_right);

        // The filter fragment must exist before the overlay list below, whose click handler and
        // preselection call into it.
        initFilterFragment();

        // Premium users get neither the banner nor an interstitial; interstitialAd then stays null
        // when openSaveActivity passes it on.
        if (PremiumHelper.isPremium(context)) {
            findViewById(R.id.fml_frame_sponsored).setVisibility(View.GONE);
        } else {

            adView = new AdView(this);
            adView.setAdUnitId(AdUnitIds.getBannerId(this));
            adView.setAdSize(AdSize.SMART_BANNER);
            ((FrameLayout) findViewById(R.id.fml_frame_sponsored)).addView(adView);
            AdRequest adRequest = new AdRequest.Builder().build();
            adView.loadAd(adRequest);

            // Prepare a global interstitialAd object
            interstitialAd = new InterstitialAd(context);
            interstitialAd.setAdUnitId(AdUnitIds.getInterstitialId(this));
            interstitialAd.loadAd(new AdRequest.Builder().build());
        }


        // colorContainer is looked up here because initPatternAdapter hands it to the pattern
        // helper.
        patternRecycler = findViewById(R.id.recyclerView_pattern);
        // Setup layout manager for item list.
        LinearLayoutManager mLayoutManager =
                new LinearLayoutManager(context);
        mLayoutManager.setOrientation(LinearLayoutManager.HORIZONTAL);
        colorContainer = findViewById(R.id.color_container);
        patternRecycler.setLayoutManager(mLayoutManager);
        initPatternAdapter();
        patternRecycler.setAdapter(patternAdapter.adapter);
        patternRecycler.setItemAnimator(new DefaultItemAnimator());

        // initPatternAdapter already found this list with its own layout manager on the first
        // call; both are set again here.
        colorRecycler = findViewById(R.id.recyclerView_color);
        // Setup layout manager for item list.
        LinearLayoutManager mLayoutManager3 =
                new LinearLayoutManager(context);
        mLayoutManager3.setOrientation(LinearLayoutManager.HORIZONTAL);
        colorRecycler.setLayoutManager(mLayoutManager3);

        stickerContainer = findViewById(R.id.sticker_view_container);
        stickerContainer.bringToFront();
        // Every child added to the sticker container is cast to DecorateView by
        // StickerHierarchyListener, so only such views may be added to it.
        stickerContainer.setOnHierarchyChangeListener(new StickerHierarchyListener());

        // List for overlaying.
        // The Overlay button visibility. Show it if supports
        boolean shouldShowOverlay = OverlayData.overlays != null && OverlayData.overlays.size() > 0;
        LinearLayoutManager overlayManager;
        SeekBar overlaySeek;
        // The overlay button and list are set up only when OverlayData holds at least one overlay;
        // otherwise overlayAdapter and overlayManager stay null, which the preselection code below
        // checks.
        if (shouldShowOverlay) {
            findViewById(R.id.button_frame_overlay).setVisibility(View.VISIBLE);
            overlayAdapter = new OverlayAdapter(OverlayData.overlays, this, R.layout.item_overlay_pattern);
            overlayAdapter.setMultiSelect(false);
            overlayAdapter.setHighlightSelected(true);
            overlayAdapter.setOnItemClickListener(new OverlayAdapter.OnItemClickListener() {
                @Override
                public void onItemClick(StickerItem item, int position) {
                    // Tapping the overlay that is already selected does nothing; a new one is sent
                    // to the filter fragment and rendered, and only then marked as selected.
                    if (overlayAdapter.getSelectedPosition() != position) {
                        filterFragment.setOverlay(true, item.resId);
                        filterFragment.startRender();
                        // Update adapter for new selection.
                        overlayAdapter.setSelectedPosition(position);
                    }
                }
            });

            overlayManager = new LinearLayoutManager(this, LinearLayoutManager.HORIZONTAL, false);
            RecyclerView overlayRecycler = findViewById(R.id.rcv_frame_overlay_list);
            overlayRecycler.setLayoutManager(overlayManager);
            overlayRecycler.setAdapter(overlayAdapter);
            overlaySeek = findViewById(R.id.skb_frame_overlay_transparent);
            overlaySeek.getProgressDrawable().setColorFilter(
                    ContextCompat.getColor(this, R.color.red_main),
                    PorterDuff.Mode.SRC_IN);
            if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.JELLY_BEAN) overlaySeek.getThumb().setColorFilter(
                    ContextCompat.getColor(this, R.color.red_main),
                    PorterDuff.Mode.SRC_IN);

            overlaySeek.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

                @Override
                public void onProgressChanged(SeekBar seekBar, int i, boolean b) {
                }

                @Override
                public void onStartTrackingTouch(SeekBar seekBar) {

                }

                // Overlay opacity is applied once, when the user lets go of the bar, not on every
                // progress step.
                @Override
                public void onStopTrackingTouch(SeekBar seekBar) {
                    int progress = seekBar.getProgress();
                    filterFragment.setOverlayAlpha(progress);
                }
            });
        } else {
            overlayManager = null;
        }

        FrameLayout stickerFragmentContainer = findViewById(R.id.fml_sticker_shop_container);
        ViewGroup.LayoutParams groupParam = stickerFragmentContainer.getLayoutParams();

        float itemSize = getResources().getDimension(R.dimen.sticker_gllery_grid_item_image_size);
        int statusBarHeight = CommonUtils.getStatusBarHeight(this);

        // Two and a half grid items plus the header and the status bar; for example 100 px items,
        // a 56 px header and a 24 px status bar give 330 px.
        groupParam.height = (int) (itemSize * 2.0F + itemSize / 2.0F + getResources().getDimension(R.dimen.height_header_sticker_frame) + statusBarHeight);
        groupParam.width = ViewGroup.LayoutParams.MATCH_PARENT;
        stickerFragmentContainer.setLayoutParams(groupParam);

        // Each bringToFront raises a view within its parent, so where views share a parent the
        // later calls end up on top of the earlier ones.
        viewFlipper.bringToFront();
        findViewById(R.id.rlt_pip_decoration_line).bringToFront();

        final HorizontalScrollView footer = findViewById(R.id.pip_footer);
        // The footer height is only known after layout; the listener removes itself on its first
        // call so footerHeight is measured once.
        footer.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.JELLY_BEAN) {
                    footer.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                } else {
                    footer.getViewTreeObserver().removeGlobalOnLayoutListener(this);
                }
                footerHeight = footer.getHeight();
            }
        });
        footer.bringToFront();

        findViewById(R.id.pip_header).bringToFront();
        findViewById(R.id.rlt_collage_decoration).bringToFront();

        findViewById(textFragmentContainerId).bringToFront();

        textManager = new TextManager();
        stickerController = new StickerManager();
        // Text and sticker views are rebuilt from saved state only when the activity is being
        // recreated.
        if (bundle != null) {
            if (textManager != null) {
                textManager.restoreTextFragment(activity, stickerContainer, textFragmentContainerId);
            }
            if (stickerController != null) {
                stickerController.restoreStickers(activity, stickerContainer);
            }
        }

        // Prepare the foreground, background and blur seek bars
        SeekBar seekBar = findViewById(R.id.skb_pip_foreground);
        // The foreground, background and blur bars share seekListener, which tells them apart by
        // view ID.
        seekBar.setOnSeekBarChangeListener(seekListener);
        seekBar.getProgressDrawable().setColorFilter(
                ContextCompat.getColor(this, R.color.red_main),
                PorterDuff.Mode.SRC_IN);
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.JELLY_BEAN) seekBar.getThumb().setColorFilter(
                ContextCompat.getColor(this, R.color.red_main),
                PorterDuff.Mode.SRC_IN);


        SeekBar backgroundSeekBar = findViewById(R.id.skb_pip_background);
        backgroundSeekBar.setOnSeekBarChangeListener(seekListener);
        backgroundSeekBar.getProgressDrawable().setColorFilter(
                ContextCompat.getColor(this, R.color.red_main),
                PorterDuff.Mode.SRC_IN);
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.JELLY_BEAN) backgroundSeekBar.getThumb().setColorFilter(
                ContextCompat.getColor(this, R.color.red_main),
                PorterDuff.Mode.SRC_IN);

        SeekBar blurSeekBar = findViewById(R.id.pip_blur_seek_bar);
        blurSeekBar.setOnSeekBarChangeListener(seekListener);
        blurSeekBar.getProgressDrawable().setColorFilter(
                ContextCompat.getColor(this, R.color.red_main),
                PorterDuff.Mode.SRC_IN);
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.JELLY_BEAN) {
            blurSeekBar.getThumb().setColorFilter(
                    ContextCompat.getColor(this, R.color.red_main),
                    PorterDuff.Mode.SRC_IN);
        }

        blurText = findViewById(R.id.pip_blur_text_view);
        effectParams = new EffectParams();

        initStickerShop();
        initSettingsFragment();

        // With no sticker in the extras, the frame type picks a pack frame (0), a downloaded frame
        // (2), the common menu (-2), or else the frame at selectedFrameIndex; with a sticker, the
        // overlay panel or the sticker panel opens.
        String stickerPath = extras.getString("selectedSticker", null);
        if (stickerPath == null || stickerPath.equals("")) {
            int selectedFrameType = extras.getInt("selectedFrameType", -1);
            String selectedFramePath = extras.getString("selectedPackFrame", null);

            if (selectedFrameType == 0) {
                int index = extras.getInt("selectedFrameRes", 0);
                patternAdapter.selectPackFrame(selectedFramePath, index);
                selectPipButton();
            } else if (selectedFrameType == 2) {
                patternAdapter.selectDownloadedFrame(selectedFramePath);
                selectPipButton();
            } else {
                if (selectedFrameType == -2) {
                    showPanel(7);
                    if (colorContainer.getVisibility() == View.VISIBLE) {
                        showPatternContainer();
                    }
                } else {
                    patternAdapter.selectFrameAt(selectedFrameIndex, 0);
                    selectPipButton();
                }
            }
        } else {
            // The overlay preselection applies only when the list exists and the position lies
            // inside OverlayData.overlays; the list is then scrolled to that item.
            if (stickerPath.equals("_default_overlay")) { // The overlay.
                showPanel(0);
                if (overlayAdapter != null) {
                    int selectedPosition = extras.getInt("selectedStickerPos", -1);
                    if (selectedPosition >= 0) {
                        if (OverlayData.overlays != null && OverlayData.overlays.size() > selectedPosition) {
                            StickerItem item = OverlayData.overlays.get(selectedPosition);
                            filterFragment.setOverlay(true, item.resId);
                            filterFragment.startRender();
                            overlayAdapter.setSelectedPosition(selectedPosition);
                            if (overlayManager != null) {
                                overlayManager.scrollToPosition(selectedPosition);
                            }
                        }
                    }
                }
            } else {
                // A sticker from sticker shop
                showPanel(3);
            }

            if (colorContainer.getVisibility() == View.VISIBLE) {
                showPatternContainer();
            }
        }

        final LinearLayout footerInnerContainer = findViewById(R.id.square_footer_inner_container);
        final boolean showOverlay = shouldShowOverlay;
        // Half a second after start the footer scrolls right by the width of its first child, or
        // of its second when showOverlay is false, and one and a half seconds after start it
        // scrolls back to the left edge.
        footer.postDelayed(new Runnable() {
            @Override
            public void run() {
                footer.scrollTo(footerInnerContainer.getChildAt(showOverlay ? 0 : 1).getMeasuredWidth(), 0);
            }
        }, 500);
        footer.postDelayed(new Runnable() {
            @Override
            public void run() {
                footer.fullScroll(View.FOCUS_LEFT);
            }
        }, 1500);
    }

    /**
     * Creates the filter fragment once, giving it the current sourceBitmap, and routes its results
     * into filteredBitmap; cropTo later hands it the cropped photo. The callback redraws with
     * postInvalidate, which may be called from any thread.
     */
    private void initFilterFragment() {
        if (filterFragment == null) {
            filterFragment = new FilterFragment();
            filterFragment.setSourceBitmap(sourceBitmap);
            filterFragment.setSourceAvailable(true);
            filterFragment.initHost(this);
            filterFragment.setResultListener(new FilterFragment.BitmapCallback() {
                @Override
                public void onBitmapReady(Bitmap result) {
                    filteredBitmap = result;
                    editorView.postInvalidate();
                }
            });
        }
    }

    /**
     * Shared by the three bars; all work happens in onStopTrackingTouch, once per drag.
     */
    private SeekBar.OnSeekBarChangeListener seekListener = new SeekBar.OnSeekBarChangeListener() {

        @Override
        public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {

        }

        @Override
        public void onStartTrackingTouch(SeekBar seekBar) {
        }

        @Override
        public void onStopTrackingTouch(SeekBar seekBar) {
            int id = seekBar.getId();
            int progressValue = seekBar.getProgress();
            // bitmapPaint draws the black mask, and the photo is drawn onto it with SRC_IN, so
            // lowering this alpha fades the photo inside the frame; it also makes saveImage write
            // PNG.
            if (id == R.id.skb_pip_background) {
                editorView.bitmapPaint.setAlpha(progressValue);
                editorView.postInvalidate();
            } else if (id == R.id.skb_pip_foreground) {
                editorView.overlayPaint.setAlpha(progressValue);
                editorView.postInvalidate();
            } else if (id == R.id.pip_blur_seek_bar) {
                // Progress is divided by 4 and clamped to 0..25; for example progress 60 gives a
                // blur radius of 15, and any progress from 100 up gives 25.
                float blurValue = (float) progressValue / 4.0f;
                if (blurValue > 25f) {
                    blurValue = 25f;
                }
                if (blurValue < 0.0f) {
                    blurValue = 0.0f;
                }
                blurText.setText((int) blurValue + "");

                editorView.setBlur((int) blurValue);
            }
        }
    };

    /**
     * Records the frame button as the open one, so a second tap on it closes the panel, and shows
     * the frame panel.
     */
    private void selectPipButton() {
        selectedButtonId = R.id.button_pip;
        showPanel(1);
    }

    /**
     * Looks up the settings fragment by tag after recreation or adds a new one, then hides it
     * until startFilter shows it. A fragment found by tag is prepared with the current photo and
     * parameters straight away; a new one only receives the intent extras. Commits allow state
     * loss, and exceptions from them are swallowed.
     */
    void initSettingsFragment() {
        if (filterSettings == null) {
            filterSettings = (FilterSettings) getSupportFragmentManager().findFragmentByTag("FULL_FRAGMENT");
            if (filterSettings == null) {
                filterSettings = new FilterSettings();
                filterSettings.setArguments(getIntent().getExtras());
                try {
                    getSupportFragmentManager().beginTransaction().add(R.id.pip_effect_fragment_container, filterSettings, "FULL_FRAGMENT").commitAllowingStateLoss();
                } catch (final Exception ignore) {

                }
            } else {
                filterSettings.prepare(sourceBitmap, effectParams);
            }
            try {
                getSupportFragmentManager().beginTransaction().hide(filterSettings).commitAllowingStateLoss();
            } catch (Exception ignore) {
            }
            filterSettings.setResultListener(new FilterSettings.ResultListener() {
                @Override
                public void onApply(Bitmap finalBitmap, EffectParams effectParams) {
                    filteredBitmap = finalBitmap;
                    editorView.setEffectParams(effectParams);
                    editorView.postInvalidate();
                    getSupportFragmentManager().beginTransaction().hide(filterSettings).commitAllowingStateLoss();
                    editorView.postInvalidate();
                }

                @Override
                public void onCancel() {
                    toggleFilterFragment(false);
                    editorView.postInvalidate();
                }
            });
            findViewById(R.id.pip_effect_fragment_container).bringToFront();
        }

    }

    /**
     * Creates the frame pattern helper with its color list.
     */
    void initPatternAdapter() {
        // colorRecycler is still null on the call from onCreate, so the list and its layout
        // manager are set up here; calls from onActivityResult reuse it.
        if (colorRecycler == null) {
            colorRecycler = findViewById(R.id.recyclerView_color);
            // Setup layout manager for item list.
            LinearLayoutManager mLayoutManager =
                    new LinearLayoutManager(context);
            mLayoutManager.setOrientation(LinearLayoutManager.HORIZONTAL);
            colorRecycler.setLayoutManager(mLayoutManager);
        }

        // Unselected and selected item colors for the pattern helper.
        int colorUnselected = getResources().getColor(R.color.white_fa);
        int colorSelected = getResources().getColor(R.color.red_main);

        patternContainer = findViewById(R.id.pattern_container);
        // A new helper replaces any earlier one, so callers must attach patternAdapter.adapter to
        // patternRecycler afterwards, as onCreate and onActivityResult do.
        patternAdapter = new FramePatternHelper(this,
                new FrameCallback(), patternContainer, colorContainer, colorRecycler, colorUnselected,
                colorSelected);
        patternAdapter.setup(this, colorUnselected, colorSelected);
    }

    /**
     * Swaps the color picker for the pattern list: the color container becomes invisible, keeping
     * its space, and the pattern container visible.
     */
    private void showPatternContainer() {
        if (colorContainer == null) {
            colorContainer = findViewById(R.id.color_container);
        }
        colorContainer.setVisibility(View.INVISIBLE);
        patternContainer.setVisibility(View.VISIBLE);
    }

    /**
     * Adds the sticker shop fragment if it is not there yet.
     */
    void initStickerShop() {
        // After recreation the fragment manager already holds the shop fragment under shopTag, so
        // it is looked up before a new one is added.
        if (stickerShopFragment == null) {
            stickerShopFragment = (StickerShopFragment) getSupportFragmentManager().findFragmentByTag(shopTag);
            if (stickerShopFragment == null) {
                stickerShopFragment = new StickerShopFragment();
                stickerShopFragment.setArguments(getIntent().getExtras());
                getSupportFragmentManager().beginTransaction()
                        .add(R.id.fml_sticker_shop_container, stickerShopFragment, shopTag).commit();
            }
        }
    }

    @Override
    protected void onPause() {
        // The banner exists only for non-premium users, hence the null checks in the lifecycle
        // methods.
        if (adView != null) {
            adView.pause();
        }
        super.onPause();
    }

    @Override
    protected void onResume() {
        super.onResume();
        if (adView != null) {
            adView.resume();
        }
    }

    /**
     * Recycles the bitmaps the activity holds before the superclass teardown; the fields are set
     * to null so drawing code that checks them skips them.
     */
    @Override
    public void onDestroy() {
        if (backgroundBitmap != null) {
            backgroundBitmap.recycle();
        }
        backgroundBitmap = null;
        if (overlayBitmap != null) {
            overlayBitmap.recycle();
        }
        overlayBitmap = null;
        if (sourceBitmap != null) {
            sourceBitmap.recycle();
        }
        sourceBitmap = null;
        // The frame bitmap kept by the pattern helper is recycled as well.
        if (patternAdapter != null && patternAdapter.frameBitmap != null) {
            patternAdapter.frameBitmap.recycle();
        }
        if (adView != null) {
            adView.destroy();
        }
        super.onDestroy();
    }

    /**
     * Runs SaveImageTask with one of the action codes saveAction, shareAction or instagramAction.
     */
    public void startSaveTask(int action) {
        new SaveImageTask().execute(action);
    }

    public void onSourceChanged(Bitmap newBitmap) {
    }

    @Override
    public void onIndexSelected(int stickerIndex) {
    }

    @Override
    public void onPathSelected(String selectedPath) {
    }

    /**
     * Renders and writes the image through editorView.saveImage, then acts on the resulting file
     * according to the action code.
     */
    private class SaveImageTask extends BackgroundTask<Object, Object, Object> {

        int action = 0; // 4 - save, 5 - Instagram, 3 - share
        ProgressDialog progressDialog;
        String filePath = null;

        @Override
        protected Object doInBackground(Object... params) {
            // The first parameter must be an Integer action code; without parameters action stays
            // 0, which matches no branch, so only the final media scan runs.
            if (params != null) {
                action = (Integer) params[0];
            }

            // saveImage returns null when the file could not be written.
            String path = editorView.saveImage();
            filePath = path;
            return null;
        }

        @Override
        protected void onPreExecute() {
            if (progressDialog != null) {
                progressDialog = null;
            }
            progressDialog = new ProgressDialog(context);
            progressDialog.setMessage("Saving image ...");
            progressDialog.show();
        }

        @Override
        protected void onPostExecute(Object result) {
            // Dismissing can fail if the window is already gone; that failure is ignored.
            try {
                if (progressDialog != null && progressDialog.isShowing()) {
                    progressDialog.cancel();
                }
            } catch (Exception ignore) {

            }
            // A failed write is reported, and nothing is scanned, shared or closed.
            if (filePath == null) {
                Toast.makeText(context, getString(R.string.save_image_failure), Toast.LENGTH_LONG).show();
                return;
            }
            // Save: confirm with a toast naming the folder, scan the file into the media store and
            // close the editor.
            if (action == saveAction) {// Save
                super.onPostExecute(result);
                Toast toast = Toast.makeText(context,
                        String.format(getString(R.string.save_image_message),
                                getString(R.string.directory)), Toast.LENGTH_LONG);
                toast.setGravity(Gravity.CENTER, toast.getXOffset() / 2,
                        toast.getYOffset() / 2);
                toast.show();
                MediaScannerClient client = new MediaScannerClient(getApplicationContext(),
                        new File(filePath), null);
                // Finish activity
                finish();
            } else if (action == instagramAction) {
                // Launching Instagram App With The Image Selected
                try {
                    // Instagram share intent for a single image
                    Intent share = new Intent(Intent.ACTION_SEND);
                    share.setType("image/*");
                    // The flag grants the receiving app read access to the URI put in the intent.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) { //In case of Android 7.0 uses this line to share image
                        share.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                    }
                    // It's required an image file location of this intent
                    Uri fileUri = CommonUtils.getUriForFile(FrameEditorActivity.this, new File(filePath), false);
                    share.putExtra(Intent.EXTRA_STREAM, fileUri);
                    // It's required share message content
                    share.putExtra(Intent.EXTRA_TEXT, getString(R.string.hashtag_twitter) + " ");
                    // The share is limited to one app package; if starting it throws, for example
                    // because no activity matches, a toast is shown and the save screen opens
                    // instead.
                    share.setPackage("com.instagram.android");
                    startActivity(share);
                } catch (Exception e) {
                    // Show a warning message
                    Toast toast = Toast.makeText(context,
                            getString(R.string.no_instagram_app_install), Toast.LENGTH_LONG);
                    toast.setGravity(Gravity.CENTER, toast.getXOffset() / 2,
                            toast.getYOffset() / 2);
                    toast.show();

                    // Open save activity
                    openSaveActivity(filePath);
                }
            } else if (action == shareAction) {
                openSaveActivity(filePath);
            }
            // Every action that produced a file, including an unknown code, ends with a media scan
            // of it.
            MediaScannerClient client = new MediaScannerClient(getApplicationContext(),
                    new File(filePath), null);
        }
    }

    /**
     * Explains the storage permission before asking again; the dialog cannot be dismissed, so the
     * request is either proceeded or cancelled.
     */
    public void showPermissionRationale(final PermissionRequest rationale) {

        new AlertDialog.Builder(this)
                .setPositiveButton(R.string.positive_dialog_button, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int button) {
                        rationale.proceed();
                    }
                })
                .setNegativeButton(R.string.negative_dialog_button, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int button) {
                        rationale.cancel();
                    }
                })
                .setTitle(R.string.permission_education_title)
                .setCancelable(false)
                .setMessage(R.string.permission_write_storage_rationale)
                .show();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Hands the result to FrameEditorActivityPermissionsDispatcher, the same helper that
        // issues the permission-checked save calls.
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        FrameEditorActivityPermissionsDispatcher.onRequestPermissionsResult(this, requestCode, grantResults);
    }

    /**
     * Single click handler for the editor's buttons, matched by view ID. A tap on the button whose
     * panel is already open returns to the common menu (7). Panel buttons record their ID in
     * selectedButtonId, while text, filter and crop go to the common menu and clear it. An ID not
     * matched here goes to the settings fragment while it is visible.
     */
    public void myClickHandler(View view) {
        final int viewId = view.getId();

        if (selectedButtonId == viewId) {
            showPanel(7);
            selectedButtonId = -1;
            return;
        }

        if (viewId == R.id.button_frame_overlay) {// The overlay button.
            showPanel(0);
            selectedButtonId = viewId;
            return;
        }

        if (viewId == R.id.button_pip_sticker) {// The Decorate button init from frame main.
            showPanel(3);
            selectedButtonId = viewId;
            return;
        }

        if (viewId == R.id.button_pip_text) {// The Text button init from frame main.
            showPanel(7);
            if (textManager != null) {
                textManager.openTextEditor(activity, stickerContainer, textFragmentContainerId);
            }
            selectedButtonId = -1;
            return;
        }

        // Filter button init from frame main.
        if (viewId == R.id.button_pip_adj) {
            showPanel(7);
            startFilter();
            selectedButtonId = -1;
            return;
        }

        // Show frame panel.
        if (viewId == R.id.button_pip) {
            showPanel(1);
            selectedButtonId = viewId;
            return;
        }

        // Save/share button
        if (viewId == R.id.button_save_pip_image) {
            FrameEditorActivityPermissionsDispatcher.startSaveTaskWithPermissionCheck(this, shareAction);
            return;
        }

        // Cancel frame editor
        if (viewId == R.id.button_cancel_pip_image) {
            showSaveDialog();
            return;
        }

        // Show layout panel.
        if (viewId == R.id.button_pip_layout) {
            showPanel(2);
            selectedButtonId = viewId;
            return;
        }

        // Left straighten button init from frame main.
        if (viewId == R.id.button_straighten_rotate_left) {
            // applyAction codes: 3 rotates by -90 degrees, 2 by +90, 4 mirrors horizontally, 5
            // vertically, and 0 refits the photo.
            editorView.applyAction(3);
            return;
        }

        // Right straighten button init from frame main.
        if (viewId == R.id.button_straighten_rotate_right) {
            editorView.applyAction(2);
            return;
        }

        // Flip horizontal button init from frame main.
        if (viewId == R.id.button_straighten_flip_horizontal) {
            editorView.applyAction(4);
            return;
        }

        // Flip vertical button init from frame main.
        if (viewId == R.id.button_straighten_flip_vertical) {
            editorView.applyAction(5);
            return;
        }

        // Fit center button init for frame main.
        if (viewId == R.id.nocrop_center) {
            editorView.applyAction(0);
            return;
        }

        // Crop button init for frame main.
        if (viewId == R.id.button_pip_crop) {
            showPanel(7);
            startCrop();
            selectedButtonId = -1;
            return;
        }

        if (viewId == R.id.button_pip_blur) {
            showPanel(5);
            selectedButtonId = viewId;
            return;
        }
        // Blend button init from frame main.
        if (viewId == R.id.button_pip_blender) {
            showPanel(4);
            selectedButtonId = viewId;
            return;
        }

        // A pattern download, navigate to shop.
        if (viewId == R.id.button_collage_pattern_download) {
            // Opening the shop needs a network connection and a shop entry in ShopConfig; without
            // either a connection error is shown and nothing opens.
            if (!CommonUtils.isNetworkAvailable(this) || ShopConfig.config == null || ShopConfig.config.getFrameShop() == null) {
                Toast.makeText(this, getString(R.string.connection_error), Toast.LENGTH_LONG).show();
                return;
            }
            Intent shop = new Intent(this, ShopActivity.class);
            shop.putExtra("is_frame_shop", true);
            startActivityForResult(shop, REQUEST_PATTERN_SHOP);
            return;
        }

        // A sticker download, navigate to shop.
        if (viewId == R.id.rlt_fragment_sticker_shop) {
            if (!CommonUtils.isNetworkAvailable(this) || ShopConfig.config == null || ShopConfig.config.getStickerShop() == null) {
                Toast.makeText(this, getString(R.string.connection_error), Toast.LENGTH_LONG).show();
                return;
            }
            Intent shop = new Intent(this, ShopActivity.class);
            shop.putExtra("is_frame_shop", false);
            startActivityForResult(shop, REQUEST_STICKER_SHOP);
            return;
        }

        if (viewId == R.id.hide_color_container) {
            showPatternContainer();
            return;
        }

        if (filterSettings != null && filterSettings.isVisible()) {
            filterSettings.myClickHandler(view);
            return;
        }
    }

    /**
     * Raises the crop container and shows the crop fragment, reusing the one found by tag. The
     * crop works on filteredBitmap when it is usable, else on sourceBitmap, and the listener is
     * attached again each time so a reused fragment reports to this activity.
     */
    void startCrop() {
        findViewById(R.id.crop_fragment_container).bringToFront();
        cropFragment = (CropFragment) getSupportFragmentManager().findFragmentByTag("crop_fragment");
        if (cropFragment == null) {
            cropFragment = new CropFragment();
            cropFragment.setListener(cropListener);
            if (filteredBitmap != null && !filteredBitmap.isRecycled() &&
                    (filterMode == 0 || filterMode == 2)) {
                cropFragment.setBitmap(filteredBitmap);
            } else {
                cropFragment.setBitmap(sourceBitmap);
            }
            cropFragment.setArguments(getIntent().getExtras());
            getSupportFragmentManager().beginTransaction().add(R.id.crop_fragment_container, cropFragment, "crop_fragment").commitAllowingStateLoss();
        } else {
            cropFragment.setListener(cropListener);
            if (filteredBitmap != null && !filteredBitmap.isRecycled() &&
                    (filterMode == 0 || filterMode == 2)) {

                cropFragment.setBitmap(filteredBitmap);
            } else {
                cropFragment.setBitmap(sourceBitmap);
            }
        }
    }

    /**
     * onCrop hands the rectangle to the editor view, gives the fragment null in place of its
     * bitmap and removes it; onCancel only removes it.
     */
    CropFragment.CropListener cropListener = new CropFragment.CropListener() {

        @Override
        public void onCrop(int x, int y, int width, int height) {
            editorView.cropTo(x, y, width, height);
            cropFragment.setBitmap(null);
            getSupportFragmentManager().beginTransaction().remove(cropFragment).commit();
        }

        @Override
        public void onCancel() {
            getSupportFragmentManager().beginTransaction().remove(cropFragment).commit();
        }
    };

    /**
     * Handles ShopActivity results. A finished sticker download refreshes the shop list, and a
     * returned sticker path opens that pack. A finished frame download rebuilds the pattern helper
     * and reattaches its adapter. A returned path then selects that downloaded frame after
     * resetting selectedFrameIndex to -1.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == REQUEST_STICKER_SHOP && resultCode == RESULT_OK) {
            if (data != null) {
                boolean isDownLoadCompleted = data.getBooleanExtra("is_download_completed", false);
                if (isDownLoadCompleted) {
                    if (stickerShopFragment != null) {
                        stickerShopFragment.refreshStickers();
                    }
                }
                String stickerPath = data.getStringExtra("is_use_sticker");
                if (stickerPath != null && !stickerPath.equals("")) {
                    if (stickerShopFragment != null) {
                        stickerShopFragment.openStickerPack(stickerPath);
                    }
                }
            }
        } else if (requestCode == REQUEST_PATTERN_SHOP && resultCode == RESULT_OK) {
            if (data != null) {
                boolean isDownLoadCompleted = data.getBooleanExtra("is_download_completed", false);
                if (isDownLoadCompleted) {
                    initPatternAdapter();
                    patternRecycler.setAdapter(patternAdapter.adapter);
                    patternAdapter.adapter.notifyDataSetChanged();
                }
                String stickerPath = data.getStringExtra("is_use_sticker");
                if (stickerPath != null && !stickerPath.equals("")) {
                    selectedFrameIndex = -1;
                    patternAdapter.selectDownloadedFrame(stickerPath);
                }
            }
        }
    }

    /**
     * Installs a frame: frameOverlay becomes overlayBitmap and treatedOverlay the mask in
     * backgroundBitmap, each replacing and recycling the previous bitmap. Both must be non-null;
     * otherwise selectedFrameIndex goes to -1 and the old bitmaps stay but are no longer drawn.
     * Either way the view transform is rebuilt. A negative index is stored as 0, so a set frame
     * never reads as -1.
     */
    private void setFrame(int frameIndex, Bitmap frameOverlay, Bitmap treatedOverlay) {
        frameIndex = frameIndex < 0 ? 0 : frameIndex;

        if (frameOverlay != null && treatedOverlay != null) {
            selectedFrameIndex = frameIndex;

            if (overlayBitmap != null) {
                overlayBitmap.recycle();
            }

            overlayBitmap = frameOverlay;

            if (backgroundBitmap != null) {
                backgroundBitmap.recycle();
            }

            backgroundBitmap = treatedOverlay;
            if (editorView != null) {
                editorView.resetTransform();
                editorView.invalidate();
            }
            CommonUtils.onFrameApplied(context);
        } else {
            selectedFrameIndex = -1;
            if (editorView != null) {
                editorView.resetTransform();
                editorView.invalidate();
            }
        }
    }

    /**
     * Returns an opaque black ARGB_8888 bitmap the size of source; drawContents uses it as the
     * mask the photo is drawn into with SRC_IN, which confines the photo to the frame rectangle.
     */
    public Bitmap createBlackBitmap(Bitmap source) {
        int w = source.getWidth();
        int h = source.getHeight();
        Bitmap blackBitmap = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
        Canvas c = new Canvas(blackBitmap);
        c.drawColor(Color.BLACK);
        return blackBitmap;
    }

    /**
     * Shows the interstitial ad, then launches the save activity.
     */
    void openSaveActivity(final String path) {
        // SaveActivity is started from the onFinish callback given to
        // ImageHelper.showInterstitial; a null path starts nothing.
        ImageHelper.showInterstitial(new ImageHelper.AdCallback() {
            @Override
            public void onFinish() {
                Intent intent = new Intent(context, SaveActivity.class);
                if (path != null) {
                    intent.putExtra("imagePath", path);
                    intent.putExtra("folder", getString(R.string.directory));
                    intent.putExtra("twitter_message", getString(R.string.hashtag_twitter) + " ");
                    intent.putExtra("should_show_ads", !PremiumHelper.isPremium(context));
                    intent.putExtra("show_inter_ad", true);
                    startActivity(intent);
                }
            }
        }, interstitialAd, this, "");
    }

    /**
     * Text views are written into the bundle before the superclass stores its own state.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        if (textManager != null) {
            textManager.saveState(outState, stickerContainer, null);
        }
        super.onSaveInstanceState(outState);
    }

    /**
     * Runs after onCreate; recreates the helpers if they are missing and restores the text views
     * into the sticker container.
     */
    @Override
    public void onRestoreInstanceState(Bundle outState) {
        super.onRestoreInstanceState(outState);
        if (textManager == null) {
            textManager = new TextManager();
        }
        if (stickerController == null) {
            stickerController = new StickerManager();
        }
        if (stickerContainer == null) {
            stickerContainer = findViewById(R.id.sticker_view_container);
            stickerContainer.bringToFront();
        }

        if (textManager != null) {
            textManager.restoreState(activity, outState, stickerContainer, textFragmentContainerId, null);
        }
    }

    /**
     * Loads the current photo and the last applied parameters into the settings fragment, then
     * shows it; filterSettings must already exist, which onCreate arranges.
     */
    public void startFilter() {
        filterSettings.prepare(sourceBitmap, effectParams);
        toggleFilterFragment(true);
    }

    /**
     * true shows the settings fragment if it is hidden and false hides it if it is visible; either
     * call raises its container to the top.
     */
    void toggleFilterFragment(boolean isPrepared) {
        if (isPrepared && filterSettings.isHidden()) {
            getSupportFragmentManager().beginTransaction().show(filterSettings).commitAllowingStateLoss();
        }

        if (!isPrepared && filterSettings.isVisible()) {
            getSupportFragmentManager().beginTransaction().hide(filterSettings).commitAllowingStateLoss();
        }
        findViewById(R.id.pip_effect_fragment_container).bringToFront();
    }

    /**
     * Back closes the topmost thing first: an open crop, then whatever TextManager.onBackPressed
     * consumes, then the settings fragment, hidden unless it handles back itself. Next come the
     * color list on the frame panel and any panel other than the common menu. Only on the common
     * menu does it try the text editor, sticker controls and text selection, and finally shows the
     * save dialog.
     */
    @Override
    public void onBackPressed() {
        // Back button pressed event handler for frame main.
        if (stickerController == null) {
            stickerController = new StickerManager();
        }
        if (textManager == null) {
            textManager = new TextManager();
        }
        if (cropFragment != null && cropFragment.isVisible()) {
            cropFragment.cancelCrop();
        } else if (textManager == null || !textManager.onBackPressed(activity)) {
            if (filterSettings != null && filterSettings.isVisible()) {
                if (!filterSettings.onBackPressed()) {
                    toggleFilterFragment(false);
                }
            } else {
                if (viewFlipper.getDisplayedChild() == 1 && colorContainer.getVisibility() == View.VISIBLE) {
                    showPatternContainer();
                } else {
                    if (viewFlipper.getDisplayedChild() != 7) {
                        showPanel(7);
                        selectedButtonId = -1;
                        return;
                    }
                    if (textManager != null && textManager.hideTextEditor(activity)) {
                        return;
                    }
                    if (stickerController != null && stickerController.onBackPressed()) {
                        return;
                    }
                    if (textManager != null && stickerContainer != null && TextManager.clearSelection(stickerContainer)) {
                        return;
                    }
                    showSaveDialog();
                }
            }
        }
    }

    /**
     * Yes saves through the permission check with saveAction, which closes the editor after a
     * successful write; No just closes the dialog; the neutral button leaves without saving.
     */
    private void showSaveDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setMessage(getString(R.string.save_image_lib_save_image_message))
                .setCancelable(true)
                .setPositiveButton(getString(R.string.positive_dialog_button), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        FrameEditorActivityPermissionsDispatcher.startSaveTaskWithPermissionCheck(FrameEditorActivity.this, saveAction);
                    }
                })
                .setNegativeButton(getString(R.string.negative_dialog_button), new NoOpClickListener())
                .setNeutralButton(getString(R.string.save_image_lib_save_no), new FinishClickListener());
        alertDialog = builder.create();
        alertDialog.show();
    }

    ///////////////////////////////////////////
    // ----------- frame panel --------------//
    //////////////////////////////////////////
    // Action call back class for pattern adapter
    class FrameCallback implements FramePatternHelper.FrameListener {

        /**
         * A null image clears the frame; otherwise a black mask of the same size is made so the
         * photo is confined to the frame rectangle.
         */
        @Override
        public void onFrameSelected(int index, Bitmap frameImage) {
            if (frameImage == null) {
                setFrame(index, null, null);
            } else {
                setFrame(index, frameImage, createBlackBitmap(frameImage));
            }
        }

        @Override
        public void onClosed() {
        }

        @Override
        public void onBitmapLoaded(Bitmap bitmap) {

        }
    }

    /**
     * Returns combinedMatrix set to imageMatrix; tempMatrix is reset to identity, so the concat
     * leaves it unchanged. The same instance comes back on every call, so callers must use it
     * before the next one. imageMatrix must exist, which resetTransform guarantees.
     */
    Matrix buildMatrix() {
        combinedMatrix.reset();
        tempMatrix.reset();

        combinedMatrix.set(imageMatrix);
        combinedMatrix.postConcat(tempMatrix);

        return combinedMatrix;
    }

    ////////////////////////////////////////////
    // --------- Custom view class -----------//
    ///////////////////////////////////////////
    class FrameEditorView extends View {

        /**
         * baseScale and the offsets place the frame, or the photo when there is none, on screen;
         * resetTransform computes them and saveImage reuses them.
         */
        private float baseScale;
        /**
         * Vertical space left for the image after padding, banner, header and footer; computed in
         * resetTransform and read by fitsWidth.
         */
        private float availableHeight;
        private float fitScale;
        private float fitTranslateY;
        private float fitTranslateX;
        /**
         * Last pointer position during a pan; each move translates the photo by the change from
         * here.
         */
        float touchX;
        float touchY;
        float offsetX;
        float offsetY;
        float viewHeight;
        float viewWidth;
        /**
         * Requested output size handed to CommonUtils.getSaveSize when saving.
         */
        int maxOutputSize = 1280;
        /**
         * The photo's rectangle mapped to the screen by imageMatrix, refreshed in updateBounds.
         */
        RectF transformedBounds = new RectF();
        RectF originalBounds = new RectF();
        /**
         * Pointer that drives panning; set to -1 when the gesture ends or is cancelled.
         */
        private int activePointerId = MotionEvent.INVALID_POINTER_ID;
        /**
         * The frame's screen rectangle; a touch must go down inside it for a drag to move the
         * photo.
         */
        RectF frameBounds = new RectF();
        float snapRatio = 0.15f;
        Paint overlayPaint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);
        /**
         * Given SRC_IN in the constructor, so the photo drawn with it survives only where the
         * layer already holds the mask.
         */
        Paint maskPaint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);
        float[] centerPoint = new float[2];
        RectF layerBounds = new RectF();
        boolean outsideFrame = true;
        float[] matrixValues = new float[9];
        Paint bitmapPaint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);
        float[] previousPoints = new float[2];
        PointF pivot = new PointF();
        Path guideTransformedV = new Path();
        Path guideTransformedH = new Path();
        boolean showGuides = false;
        private RectF bounds = new RectF();
        /**
         * Angle already applied in the current rotate gesture; each step rotates by the change
         * since then, and lifting a pointer resets it to 0.
         */
        float rotation = 0f;
        /**
         * Degrees within which a rotation snaps to 0, 90, 180, -180 or -90.
         */
        float snapAngle = 4.0f;
        // Snaps the rotation to 0, 90, 180, -180 and -90 degrees and shows the guides near them
        RotationGestureDetector.OnRotationListener rotateListener = new RotationGestureDetector.OnRotationListener() {
            @Override
            public void onRotation(RotationGestureDetector detector) {
                float angle = detector.getAngle();
                float currentRotation = FrameEditorView.this.getRotation(imageMatrix);
                // A step runs when the photo is off a right angle or the fingers have turned at
                // least snapAngle since the last applied angle. The angle the matrix would show
                // afterwards, current - rotation + angle, is checked against each target. For
                // example, current 87, rotation 10 and angle 12 predict 89, within 4 of 90, so
                // angle becomes 13 and the matrix turns by -3, landing on 90.
                if (currentRotation != 0.0F && currentRotation != 90.0F && currentRotation != 180.0F
                        && currentRotation != -180.0F && currentRotation != -90.0F
                        || !(Math.abs(rotation - angle) < snapAngle)) {
                    if (Math.abs(currentRotation - rotation + angle) < snapAngle) {
                        angle = rotation - currentRotation;
                        showGuides = true;
                    } else if (Math.abs(90.0F - (currentRotation - rotation + angle)) < snapAngle) {
                        angle = rotation + 90.0F - currentRotation;
                        showGuides = true;
                    } else if (Math.abs(180.0F - (currentRotation - rotation + angle)) < snapAngle) {
                        angle = rotation + 180.0F - currentRotation;
                        showGuides = true;
                    } else if (Math.abs(-180.0F - (currentRotation - rotation + angle)) < snapAngle) {
                        angle = rotation - 180.0F - currentRotation;
                        showGuides = true;
                    } else if (Math.abs(-90.0F - (currentRotation - rotation + angle)) < snapAngle) {
                        angle = rotation - 90.0F - currentRotation;
                        showGuides = true;
                    } else {
                        showGuides = false;
                    }
                    // Rotation is about the photo's screen centre; rotation then holds the applied
                    // angle so the next step adds only the difference.
                    PointF center = FrameEditorView.this.pivotPoint();
                    imageMatrix.postRotate(rotation - angle, center.x, center.y);
                    rotation = angle;
                    FrameEditorView.this.invalidate();
                    return;
                }
                // Already on a right angle and within snapAngle of the last applied angle: the
                // photo stays put with the guides shown, holding the snap until the fingers turn
                // further.
                showGuides = true;
            }
        };
        Paint guidePaint = new Paint();
        public int effectIndex = 0;
        /**
         * Net turns from applyAction in degrees; resetTransform sets it back to 0.
         */
        private int rotationSteps = 0;
        Path guideV = new Path();
        Path guideH = new Path();
        float viewportWidth;
        private ScaleGestureDetector scaleDetector;
        float bitmapWidth;
        float bitmapHeight;
        private RotationGestureDetector rotationDetector;

        /**
         * Needs screenWidth, screenHeight and sourceBitmap to be set. Guide dashes are a fortieth
         * of the screen width long, with a stroke a sixth of that; at 1080 px that means 27 px
         * dashes and 4.5 px lines, and 5 px replaces either value if it is not positive.
         */
        public FrameEditorView(Context context) {
            super(context);
            maskPaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));
            viewportWidth = screenWidth;
            updateViewport();
            resetTransform();

            scaleDetector = new ScaleGestureDetector(context, new ScaleListener());
            bitmapWidth = sourceBitmap.getWidth();
            bitmapHeight = sourceBitmap.getHeight();

            rotationDetector = new RotationGestureDetector(rotateListener);
            bounds.set(0f, 0f, bitmapWidth, bitmapHeight);

            float radius = screenWidth / 40f;
            if (radius <= 0) {
                radius = 5f;
            }

            float strokeWidth = radius / 6f;
            if (strokeWidth <= 0) {
                strokeWidth = 5f;
            }

            guidePaint.setStrokeWidth(strokeWidth);
            guidePaint.setPathEffect(new DashPathEffect(new float[]{radius, radius}, 0f));
            guidePaint.setStyle(Paint.Style.STROKE);
            resetGuides();
        }

        /**
         * Stores a new EffectParams built from the applied ones in the activity field that
         * startFilter reads.
         */
        void setEffectParams(EffectParams effectParams) {
            FrameEditorActivity.this.effectParams = new EffectParams(effectParams);
        }

        /**
         * Angle from atan2 of MSKEW_X over MSCALE_X in whole degrees, so an unrotated matrix gives
         * 0 and a quarter turn gives 90 or -90; the rounding lets rotateListener compare with
         * exact right angles.
         */
        float getRotation(Matrix matrix) {
            float[] values = new float[9];
            matrix.getValues(values);
            return Math.round(Math.atan2(values[Matrix.MSKEW_X], values[Matrix.MSCALE_X]) * (180 / Math.PI));
        }

        /**
         * Blurs sourceBitmap with the given radius into filteredBitmap and redraws. A negative
         * radius counts as 0, and a radius equal to the last one does nothing, including 0 on the
         * first call. The blur starts from the unfiltered source, so it replaces any earlier
         * filter result.
         */
        public void setBlur(int index) {
            index = index < 0 ? 0 : index;
            boolean changed = effectIndex != index;
            if (changed) {
                BlurFactor factor = new BlurFactor();
                factor.width = sourceBitmap.getWidth();
                factor.height = sourceBitmap.getHeight();
                factor.radius = index;
                FrameEditorActivity.this.filteredBitmap = Blur.of(context, sourceBitmap, factor);
                effectIndex = index;
                postInvalidate();
            }
        }

        /**
         * Scales cw by ch content to cover the whole view, taking the larger of the two ratios,
         * and centres it, shifted by the view offsets. For a 1080x1600 view and 1000x1000 content
         * the scale is 1.6 and the content starts at x = -260 plus offsetX, y = 0 plus offsetY.
         */
        void fitMatrix(Matrix matrix, float cw, float ch) {
            matrix.reset();
            float scale = Math.max(viewWidth / cw,
                    viewHeight / ch);
            float offsetX = (viewWidth - cw * scale) / 2;
            float offsetY = (viewHeight - ch * scale) / 2;
            // The locals shadow the fields, hence FrameEditorView.this for the view offsets.
            float translateX = FrameEditorView.this.offsetX + offsetX;
            float translateY = FrameEditorView.this.offsetY + offsetY;
            matrix.postScale(scale, scale);
            matrix.postTranslate(translateX, translateY);
        }

        /**
         * width and height act as right and bottom edges, clamped to the bitmap size, so the slice
         * is (width - x) by (height - y); x 10, y 20, width 110, height 220 give a 100x200 crop at
         * (10, 20). An empty or negative slice changes nothing. Otherwise the filter fragment
         * re-renders from the new source, and the view refits.
         */
        public void cropTo(int x, int y, int width, int height) {
            Bitmap s = sourceBitmap;
            width = width > bitmapWidth ? (int) bitmapWidth : width;
            height = height > bitmapHeight ? (int) bitmapHeight : height;

            int w = width - x;
            if (w > 0) {
                int h = height - y;
                if (h > 0) {
                    sourceBitmap = Bitmap.createBitmap(s, x, y, w, h);
                    filterFragment.setSourceBitmap(sourceBitmap);
                    filterFragment.startRender();
                    // Bitmap.createBitmap returns the source itself when the slice covers all of
                    // it, and that bitmap must not be recycled.
                    if (s != sourceBitmap) {
                        s.recycle();
                    }
                    bitmapHeight = sourceBitmap.getHeight();
                    bitmapWidth = sourceBitmap.getWidth();
                    bounds.set(0, 0, bitmapWidth, bitmapHeight);
                    updateViewport();
                    resetGuides();
                    applyAction(0);
                }
            }
        }

        /**
         * The guides cross at the bitmap centre and overhang each edge by a fifth, in bitmap
         * coordinates that drawContents maps through imageMatrix; for 1000x500 the vertical line
         * runs from (500, -100) to (500, 600).
         */
        private void resetGuides() {
            guideV.reset();
            guideH.reset();
            guideV.moveTo(bitmapWidth / 2f, -bitmapHeight / 5f);
            guideV.lineTo(bitmapWidth / 2f, bitmapHeight * 6f / 5f);
            guideH.moveTo(-bitmapWidth / 5f, bitmapHeight / 2f);
            guideH.lineTo(bitmapWidth * 6f / 5f, bitmapHeight / 2f);
        }

        /**
         * Returns the photo's centre, half its width and half its height in bitmap coordinates,
         * mapped to the screen through imageMatrix; the returned PointF is reused by the next
         * call.
         */
        PointF pivotPoint() {
            if (pivot == null) {
                pivot = new PointF();
            }
            if (previousPoints == null) {
                previousPoints = new float[2];
            }
            float cx = bitmapHeight / 2f;
            float cy = bitmapWidth / 2f;
            previousPoints[0] = cy;
            previousPoints[1] = cx;

            imageMatrix.mapPoints(previousPoints);
            pivot.set(previousPoints[0], previousPoints[1]);
            return pivot;
        }

        /**
         * Turns or mirrors the photo about its current screen centre, then re-maps stickers and
         * redraws. Code 1 covers the view with the frame mask's size through fitMatrix and needs
         * backgroundBitmap; codes without a branch only re-map.
         */
        public void applyAction(int transform) {
            PointF pivot = pivotPoint();
            if (transform == 0) { // Fit Center
                resetTransform();
            } else if (transform == 1) { // Fit Crop
                fitMatrix(imageMatrix,
                        backgroundBitmap.getWidth(),
                        backgroundBitmap.getHeight());
            } else if (transform == 3) {
                rotationSteps -= 90;
                imageMatrix.postRotate(-90, pivot.x, pivot.y);
            } else if (transform == 2) {
                rotationSteps += 90;
                imageMatrix.postRotate(90, pivot.x, pivot.y);
            } else if (transform == 4) {
                imageMatrix.postScale(-1f, 1f, pivot.x, pivot.y);
            } else if (transform == 5) {
                imageMatrix.postScale(1f, -1f, pivot.x, pivot.y);
            }
            applyMatrixToStickers(buildMatrix());
            // Update the layout
            postInvalidate();
        }

        /**
         * The drawing area spans the full screen width and the screen height less bottomOffset;
         * the guides are rebuilt with it.
         */
        void updateViewport() {
            viewWidth = screenWidth;
            viewHeight = screenHeight - bottomOffset;
            resetGuides();
        }

        /**
         * True when scaling the bitmap to the viewport width keeps its height within
         * availableHeight; with a 1080 px viewport and 1400 px available, 1000x1200 scales to 1296
         * high and fits, while 1000x1500 reaches 1620 and does not.
         */
        public boolean fitsWidth(Bitmap bitmap) {
            float scale = viewportWidth / bitmap.getWidth();
            return availableHeight >= bitmap.getHeight() * scale;
        }

        /**
         * Rebuilds the placement state from the current bitmaps and screen. The frame, or the
         * photo when there is none, is fitted to the width if it then fits under availableHeight,
         * else to the height, and centred. With 1080 px width, 1400 px available and a 1000x1500
         * frame, baseScale is about 0.933 and offsetX about 73.3. The photo gets that fit directly
         * without a frame, or first covers the frame with one.
         */
        public void resetTransform() {
            if (sourceBitmap != null) {
                updateViewport();
                rotationSteps = 0;
                viewportWidth = screenWidth;
                float bw;
                float bh;
                if (backgroundBitmap == null) {
                    bw = sourceBitmap.getWidth();
                    bh = sourceBitmap.getHeight();
                } else {
                    bw = backgroundBitmap.getWidth();
                    bh = backgroundBitmap.getHeight();
                }
                float sw = sourceBitmap.getWidth();
                float sh = sourceBitmap.getHeight();
                // os is the larger frame-to-photo ratio, so the scaled photo covers the frame both
                // ways; an 800x800 frame and a 400x600 photo give os = 2, a photo of 800x1200.
                float osx = bw / sw;
                float osy = bh / sh;
                float os = Math.max(osx, osy);

                // Until the footer has been measured, its height is taken as the header_height
                // dimension.
                float footerHeight = FrameEditorActivity.this.footerHeight == 0 ? getResources().
                        getDimension(R.dimen.header_height) : FrameEditorActivity.this.footerHeight;
                availableHeight = screenHeight -
                        getResources().getDimension(R.dimen.frame_editor_padding_bitmap) -
                        navBarHeight - getResources().getDimension(R.dimen.header_height) - footerHeight;
                int bitmapWidth;
                int bitmapHeight;
                boolean fitsWidth;
                if (overlayBitmap == null) {
                    fitsWidth = fitsWidth(sourceBitmap);
                    bitmapWidth = sourceBitmap.getWidth();
                    bitmapHeight = sourceBitmap.getHeight();
                } else {
                    fitsWidth = fitsWidth(overlayBitmap);
                    bitmapWidth = overlayBitmap.getWidth();
                    bitmapHeight = overlayBitmap.getHeight();
                }

                if (fitsWidth) {
                    baseScale = viewportWidth / bitmapWidth;
                    offsetX = (int) ((screenWidth - viewWidth) / 2);
                } else {
                    baseScale = availableHeight / bitmapHeight;
                    offsetX = (screenWidth / 2f) - ((bitmapWidth * baseScale) / 2f);
                }
                // Centring over screenHeight plus navBarHeight places the image half a banner
                // height below the screen's centre.
                offsetY = ((float)(screenHeight + navBarHeight) / 2f) -
                        ((bitmapHeight * baseScale) / 2f);

                if (selectedFrameIndex == -1) {
                    if (imageMatrix == null) {
                        imageMatrix = new Matrix();
                    }
                    imageMatrix.reset();
                    if (fitsWidth(sourceBitmap)) {
                        fitScale = viewportWidth / sourceBitmap.getWidth();
                        fitTranslateX = (int) ((screenWidth - viewWidth) / 2);
                    } else {
                        fitScale = availableHeight / sourceBitmap.getHeight();
                        fitTranslateX = (screenWidth / 2f) -
                                ((sourceBitmap.getWidth() * fitScale) / 2f);
                    }
                    fitTranslateY = ((float)(screenHeight + navBarHeight) / 2f) -
                            (sourceBitmap.getHeight() * fitScale) / 2f;
                    imageMatrix.postScale(fitScale, fitScale);
                    imageMatrix.postTranslate(fitTranslateX, fitTranslateY);
                } else {
                    if (imageMatrix == null) {
                        imageMatrix = new Matrix();
                    }
                    imageMatrix.reset();
                    imageMatrix.postScale(os, os);
                }
                // These centre the covering photo on the frame; in the 800x800 and 400x600 example
                // transY = -(1200 - 800) / 2 = -200, so 200 frame pixels are cut at top and
                // bottom, and the offsets are multiplied by baseScale below to reach screen units.
                float transX = -(os * sw - bw) / 2;
                float transY = -(os * sh - bh) / 2;
                overlayMatrix = new Matrix();
                overlayMatrix.reset();
                overlayMatrix.postScale(baseScale, baseScale);
                overlayMatrix.postTranslate(offsetX, offsetY);

                backgroundMatrix = new Matrix();
                backgroundMatrix.reset();
                backgroundMatrix.postScale(baseScale, baseScale);
                if (selectedFrameIndex != -1) {
                    imageMatrix.postScale(baseScale, baseScale);
                }
                backgroundMatrix.postTranslate(offsetX, offsetY);
                if (selectedFrameIndex != -1) {
                    imageMatrix.postTranslate(offsetX + transX * baseScale, offsetY + transY * baseScale);
                    // The frame's screen rectangle, tested by onTouchEvent when a touch goes down.
                    frameBounds.set(0, 0, backgroundBitmap.getWidth(), backgroundBitmap.getHeight());
                    backgroundMatrix.mapRect(frameBounds);
                }
                applyMatrixToStickers(buildMatrix());
            }
        }

        @Override
        public void onDraw(Canvas canvas) {
            drawContents(canvas);
        }

        /**
         * Draws the layers into any canvas, so onDraw and saveImage share it. With a frame, the
         * mask and then the photo go into an offscreen layer, where SRC_IN keeps the photo only
         * over the mask. Restoring composites that layer, and the frame image is drawn on top.
         * Without a frame the photo is drawn alone with overlayPaint. Shown guides are mapped
         * through imageMatrix.
         */
        private void drawContents(Canvas canvas) {
            if (selectedFrameIndex != -1) {
                layerBounds.set(0f, 0f, screenWidth, screenHeight);

                if (backgroundBitmap != null && !backgroundBitmap.isRecycled()) {
                    int frameSaveCount = canvas.saveLayer(layerBounds, null, Canvas.ALL_SAVE_FLAG);
                    canvas.drawBitmap(backgroundBitmap, backgroundMatrix, bitmapPaint);
                    if (sourceBitmap != null && !sourceBitmap.isRecycled()) {
                        if (filteredBitmap != null && !filteredBitmap.isRecycled() &&
                                (filterMode == 0 || filterMode == 2)) {
                            canvas.drawBitmap(filteredBitmap, imageMatrix, maskPaint);
                        } else {
                            canvas.drawBitmap(sourceBitmap, imageMatrix, maskPaint);
                        }
                    }
                    canvas.restoreToCount(frameSaveCount);
                }

                if (overlayBitmap != null && !overlayBitmap.isRecycled()) {
                    canvas.drawBitmap(overlayBitmap, overlayMatrix, overlayPaint);
                }
            } else if (sourceBitmap != null && !sourceBitmap.isRecycled()) {
                if (filteredBitmap != null && !filteredBitmap.isRecycled() &&
                        (filterMode == 0 || filterMode == 2)) {
                    canvas.drawBitmap(filteredBitmap, imageMatrix, overlayPaint);
                } else {
                    canvas.drawBitmap(sourceBitmap, imageMatrix, overlayPaint);
                }
            }

            if (showGuides) {
                guideV.transform(imageMatrix, guideTransformedV);
                guideH.transform(imageMatrix, guideTransformedH);
                canvas.drawPath(guideTransformedV, guidePaint);
                canvas.drawPath(guideTransformedH, guidePaint);
            }
        }

        /**
         * Both gesture detectors see each event first. With no frame the view consumes nothing.
         * Otherwise a one-finger drag moves the photo only if it went down inside frameBounds, and
         * each consumed event ends with a sticker re-map and a redraw.
         */
        @Override
        public boolean onTouchEvent(MotionEvent ev) {
            scaleDetector.onTouchEvent(ev);
            rotationDetector.onTouchEvent(ev);

            int action = ev.getAction();

            if (selectedFrameIndex == -1) {
                return false;
            }

            switch (action & MotionEvent.ACTION_MASK) {
                case MotionEvent.ACTION_DOWN: {
                    float x = ev.getX();
                    float y = ev.getY();
                    touchX = x;
                    touchY = y;
                    activePointerId = ev.getPointerId(0);
                    if (x >= frameBounds.left && x <= frameBounds.right &&
                            y >= frameBounds.top && y <= frameBounds.bottom) {
                        outsideFrame = false;
                    } else {
                        outsideFrame = true;
                    }
                    break;
                }

                case MotionEvent.ACTION_MOVE: {
                    // A drag that went down outside the frame is not consumed.
                    if (outsideFrame) {
                        return false;
                    }
                    final int pointerIndex = ev.findPointerIndex(activePointerId);
                    final float x = ev.getX(pointerIndex);
                    final float y = ev.getY(pointerIndex);

                    float dx = x - touchX;
                    float dy = y - touchY;
                    // The photo moves by the finger's change since the last event, so it tracks
                    // the finger one to one.
                    imageMatrix.postTranslate(dx, dy);
                    updateBounds();
                    touchX = x;
                    touchY = y;
                    invalidate();
                    break;
                }

                case MotionEvent.ACTION_UP:
                    activePointerId = -1;
                    showGuides = false;
                    break;

                case MotionEvent.ACTION_POINTER_UP: {
                    // Extract the index of the pointer that left the touch surface
                    rotation = 0f;
                    showGuides = false;
                    // Lifting any pointer ends the rotate step, so the next two-finger turn
                    // measures from 0; if the lifted pointer was driving the pan, the other of the
                    // first two pointers takes over from where it is.
                    final int pointerIndex = (action & MotionEvent.ACTION_POINTER_INDEX_MASK) >> MotionEvent.ACTION_POINTER_INDEX_SHIFT;
                    final int pointerId = ev.getPointerId(pointerIndex);

                    if (pointerId == activePointerId) {
                        // Active pointer went up therefore choose a new active pointer and adjust
                        final int newPointerIndex = pointerIndex == 0 ? 1 : 0;
                        // Remember where we started
                        touchX = ev.getX(newPointerIndex);
                        touchY = ev.getY(newPointerIndex);
                        activePointerId = ev.getPointerId(newPointerIndex);
                    }
                    break;
                }
                case MotionEvent.ACTION_CANCEL:
                    activePointerId = -1;
                    showGuides = false;
                    break;
            }

            applyMatrixToStickers(buildMatrix());
            postInvalidate();

            return true;
        }

        /**
         * Centre of the mask in screen coordinates, written into a reused array; scaling pivots
         * here, so the photo zooms about the frame's centre.
         */
        float[] frameCenter() {
            centerPoint[0] = backgroundBitmap.getWidth() / 2f;
            centerPoint[1] = backgroundBitmap.getHeight() / 2f;
            backgroundMatrix.mapPoints(centerPoint);
            return centerPoint;
        }

        private class ScaleListener extends ScaleGestureDetector.SimpleOnScaleGestureListener {

            /**
             * Each step's factor is clamped to 0.1..5 and applied about the frame centre; it is
             * multiplied into imageMatrix, so successive steps add up.
             */
            @Override
            public boolean onScale(ScaleGestureDetector detector) {
                float scale = detector.getScaleFactor();
                if (detector.isInProgress()) {
                    float[] center = frameCenter();
                    scale = Math.max(0.1f, Math.min(scale, 5.0f));
                    imageMatrix.postScale(scale, scale, center[0], center[1]);
                } else {
                    float[] center = frameCenter();
                    scale = Math.max(0.1f, Math.min(scale, 5.0f));
                    imageMatrix.postScale(scale, scale, center[0], center[1]);
                }
                updateBounds();
                invalidate();
                return true;
            }
        }

        /**
         * Refreshes the photo's screen rectangle after a pan or scale and re-maps the stickers.
         */
        private void updateBounds() {
            transformedBounds.set(0, 0, sourceBitmap.getWidth(), sourceBitmap.getHeight());
            imageMatrix.mapRect(transformedBounds);
            originalBounds.set(0, 0, sourceBitmap.getWidth(), sourceBitmap.getHeight());
            applyMatrixToStickers(buildMatrix());
        }

        /**
         * Renders the composition shown on screen into a new bitmap whose longer side matches the
         * size from CommonUtils.getSaveSize, then writes it. The canvas matrix moves the image's
         * on-screen top-left to the origin and scales by that size over the on-screen size, so
         * drawContents and the sticker matrices work with their screen transforms. Returns the
         * path, or null on failure.
         */
        private String saveImage() {
            float scale;
            int adjustedWidth;
            int adjustedHeight;

            int dimension = CommonUtils.getSaveSize(context, (float) maxOutputSize);
            float translateX;
            float translateY;

            Bitmap bg;
            Canvas c;
            Matrix m;

            // Without a frame the output covers the photo's fitted screen rectangle, computed as
            // resetTransform does; a photo shown at 1080x810 with a save size of 1280 gives a
            // scale of about 1.185 and a bitmap of about 1280x960.
            if (selectedFrameIndex == -1) {
                float sw = sourceBitmap.getWidth();
                float sh = sourceBitmap.getHeight();
                float displayScale;
                if (fitsWidth(sourceBitmap)) {
                    displayScale = viewportWidth / sourceBitmap.getWidth();
                    translateX = (int) ((screenWidth - viewWidth) / 2);
                } else {
                    displayScale = availableHeight / sourceBitmap.getHeight();
                    translateX = (screenWidth / 2f) -
                            ((sourceBitmap.getWidth() * displayScale) / 2f);
                }
                translateY = ((float)(screenHeight + navBarHeight) / 2f) -
                        ((sourceBitmap.getHeight() * displayScale) / 2f);
                adjustedWidth = (int)(sw * displayScale);
                adjustedHeight = (int)(sh * displayScale);
                scale = (float) dimension / (float)(Math.max(adjustedHeight, adjustedWidth));
                int bw = (int) (adjustedWidth * scale);
                int bh = (int) (adjustedHeight * scale);
                // A computed size of zero falls back to the on-screen size.
                bg = Bitmap.createBitmap(bw > 0 ? bw : adjustedWidth,
                        bh > 0 ? bh : adjustedHeight, Bitmap.Config.ARGB_8888);
                c = new Canvas(bg);
                m = new Matrix();
                m.reset();
                m.postTranslate(-translateX, -translateY);
                m.postScale(scale, scale);
                c.setMatrix(m);
            } else {
                // With a frame the output covers the frame at the offsets resetTransform set.
                translateX = offsetX;
                translateY = offsetY;

                float sx = overlayBitmap.getWidth();
                float sy = overlayBitmap.getHeight();

                float displayScale;
                if (fitsWidth(overlayBitmap)) {
                    displayScale = Math.min(viewWidth / sx, viewHeight / sy);
                } else {
                    displayScale = baseScale;
                }
                adjustedWidth = (int) (sx * displayScale);
                adjustedHeight = (int) (sy * displayScale);
                scale = (float) dimension / (float)(Math.max(adjustedHeight, adjustedWidth));
                int bw = (int) (adjustedWidth * scale);
                int bh = (int) (adjustedHeight * scale);
                bg = Bitmap.createBitmap(bw > 0 ? bw : adjustedWidth,
                        bh > 0 ? bh : adjustedHeight, Bitmap.Config.ARGB_8888);
                c = new Canvas(bg);
                m = new Matrix();
                m.reset();
                m.postTranslate(-translateX, -translateY);
                m.postScale(scale, scale);
                c.setMatrix(m);
            }

            drawContents(c);

            boolean hasTransparency = false;

            // Draw stickers and texts
            for (int i = 0; i < stickerContainer.getChildCount(); i++) {
                Matrix newTextMatrix = new Matrix();
                View view = stickerContainer.getChildAt(i);
                if (view instanceof StickerView) {
                    StickerView drawImage = (StickerView) view;
                    StickerData decData = drawImage.getStickerData();
                    // The sticker's image matrix is followed by the photo's matrix and the same
                    // translate and scale as the canvas, so the sticker lands where it appears on screen.
                    newTextMatrix.set(decData.getImageMatrix());
                    newTextMatrix.postConcat(imageMatrix);
                    newTextMatrix.postTranslate(-translateX, -translateY);
                    newTextMatrix.postScale(scale, scale);
                    c.setMatrix(newTextMatrix);
                    if (drawImage.bitmap != null && !drawImage.bitmap.isRecycled()) {
                        c.drawBitmap(drawImage.bitmap, decData.xPos, decData.yPos, drawImage.paint);
                    }
                } else if (view instanceof DecorateTextView) {
                    DecorateTextView drawText = (DecorateTextView) view;
                    TextData ted = drawText.getTextData();
                    // New texts skip their image matrix and the photo's matrix and get only the
                    // canvas shift and scale.
                    if (!ted.isNewText()) {
                        newTextMatrix.set(ted.getImageMatrix());
                        newTextMatrix.postConcat(imageMatrix);
                    }
                    newTextMatrix.postTranslate(-translateX, -translateY);
                    newTextMatrix.postScale(scale, scale);
                    c.setMatrix(newTextMatrix);
                    TextManager.drawText(c, ted, screenWidth);
                }
            }
            // A partly transparent frame or mask paint makes the output PNG so alpha is kept;
            // otherwise it is JPEG at quality 90.
            hasTransparency = editorView.overlayPaint.getAlpha() < 255
                    || editorView.bitmapPaint.getAlpha() < 255;
            // File name: external storage root, the app's directory string and the current time in
            // milliseconds, so successive saves get different names.
            String imagePath = Environment.getExternalStorageDirectory().toString()
                    + getString(R.string.directory)
                    + String.valueOf(System.currentTimeMillis())
                    + (hasTransparency ? ".png" : ".jpg");
            File imageFile = new File(imagePath);
            // Parent folders are created first so the stream can be opened.
            imageFile.getParentFile().mkdirs();
            FileOutputStream fout = null;
            boolean written = false;
            // An I/O failure or a failed compress returns null, and SaveImageTask reports it.
            try {
                fout = new FileOutputStream(imagePath);
                if (hasTransparency) {
                    written = bg.compress(Bitmap.CompressFormat.PNG, 100, fout);
                } else {
                    written = bg.compress(Bitmap.CompressFormat.JPEG, 90, fout);
                }
                fout.flush();
            } catch (FileNotFoundException e) {
                e.printStackTrace();
            } catch (IOException e) {
                written = false;
                e.printStackTrace();
            } finally {
                if (fout != null) {
                    try {
                        fout.close();
                    } catch (IOException e) {
                        written = false;
                        e.printStackTrace();
                    }
                }
            }
            // The output bitmap is recycled whether or not the write worked.
            bg.recycle();
            return written ? imagePath : null;
        }
    }

    /**
     * Connects to the media scanner when constructed, scans the one file once connected and
     * disconnects when that scan completes.
     */
    final class MediaScannerClient implements MediaScannerConnection.MediaScannerConnectionClient {
        private String mimeType;
        private String path;
        private MediaScannerConnection connection;

        public MediaScannerClient(Context context, File mediaToScan, String mimeType) {
            this.path = mediaToScan.getAbsolutePath();
            this.connection = new MediaScannerConnection(context, this);
            this.connection.connect();
        }

        @Override
        public void onMediaScannerConnected() {
            connection.scanFile(path, mimeType);
        }

        @Override
        public void onScanCompleted(String path, Uri uri) {
            connection.disconnect();
        }
    }


    /**
     * Closes the editor without saving.
     */
    class FinishClickListener implements DialogInterface.OnClickListener {
        @Override
        public void onClick(DialogInterface dialog, int id) {
            finish();
        }
    }

    class NoOpClickListener implements DialogInterface.OnClickListener {
        @Override
        public void onClick(DialogInterface dialog, int which) {
        }
    }

    /**
     * Hooks each view added to the sticker container, which must be a DecorateView; on touch-up
     * the view's data receives buildMatrix() through updateImageMatrix, and applyMatrixToStickers
     * later combines its image matrix with the photo's matrix.
     */
    class StickerHierarchyListener implements ViewGroup.OnHierarchyChangeListener {

        @Override
        public void onChildViewAdded(View view, View view2) {
            ((DecorateView) view2).setOnDecorateViewTouchUp(new TouchUpListener());
        }

        @Override
        public void onChildViewRemoved(View view, View view2) {
        }

        class TouchUpListener implements DecorateView.OnTouchUpListener {

            @Override
            public void onTouchUp(DecorateData data) {
                data.updateImageMatrix(buildMatrix());
            }
        }
    }

    /**
     * Repositions each sticker and text view after the photo moves: the view's stored image matrix
     * is concatenated with combinedMatrix, which the buildMatrix call that produced the argument
     * has just filled, and set on the view. Views without a view matrix are skipped, every child
     * must be a DecorateView, and a null matrix or an empty container returns at once.
     */
    void applyMatrixToStickers(Matrix combined) {

        if (combined == null) {
            return;
        }

        if (stickerContainer == null || stickerContainer.getChildCount() <= 0) {
            return;
        }

        int count = stickerContainer.getChildCount();
        for (int i = 0; i < count; i++) {
            // Final position on view
            DecorateView decorateView = (DecorateView) stickerContainer.getChildAt(i);

            // The source values
            DecorateData decorateData = decorateView.getData();

            // The source matrix
            DecorateMatrix sourceMatrix = decorateData.getViewMatrix();

            if (sourceMatrix == null) {
                continue;
            }

            decorateView.setMatrix(sourceMatrix);

            // Final position on image
            DecorateMatrix newM = new DecorateMatrix(decorateData.getImageMatrix());
            newM.postConcat(combinedMatrix);

            decorateView.setMatrix(newM);
            decorateView.postInvalidate();
        }
    }

}
