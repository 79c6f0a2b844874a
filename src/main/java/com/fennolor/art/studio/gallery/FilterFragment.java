/*
 * Lets the user pick a light overlay and a texture from two horizontal thumbnail lists, and
 * renders that pair onto a copy of a source bitmap in a BackgroundTask. The result goes to
 * resultListener. The host supplies the activity, the source bitmap and the listener.
 * onActivityCreated restores effectParams, builds the adapters and shows the first panel. From
 * then on, adapter scroll callbacks either copy the selected indices into effectParams and start a
 * RenderTask, or show the purchase prompt for locked items. Button clicks snapshot effectParams
 * into defaultParams so that cancel can revert to that snapshot.
 */
package com.fennolor.art.studio.gallery;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.ColorMatrix;
import android.graphics.ColorMatrixColorFilter;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.DefaultItemAnimator;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.ViewFlipper;
import android.widget.ViewSwitcher;
import cas.royal.bridal.suit.editor.R;
import com.fennolor.art.studio.adapter.EffectAdapter;
import com.fennolor.art.studio.task.BackgroundTask;
import com.fennolor.art.studio.effect.Effects;
import com.fennolor.art.studio.effect.EffectParams;

public class FilterFragment extends Fragment {
    /**
     * When true, onCreate passes the host activity to Effects.logInfo; being static, the flag
     * covers every instance.
     */
    static boolean loggingEnabled;
    /**
     * Called once at the end of onActivityCreated, after the view is set up, and only if non-null;
     * reload runs before paramInitializer.initialize.
     */
    Effects.ParamReloader paramReloader;
    Effects.ParamInitializer paramInitializer;
    /**
     * Set true in onPreExecute and false when the render finishes or bails out early.
     */
    boolean rendering = false;
    /**
     * Static paints built by initPaints, shared by every instance.
     */
    public static Paint sepiaPaint, grayscalePaint;
    /**
     * Snapshot of effectParams taken on each button click except cancel, and on confirmLibrary;
     * applyPendingChanges restores effectParams from it.
     */
    EffectParams defaultParams = new EffectParams();
    /**
     * Panel shown when the activity is created; at 0 it picks flipper child 0 and the light
     * button's label.
     */
    int currentCategory = 0;
    /**
     * While this is true, switchPanel does not notify selectionListener. It is cleared at the end
     * of onActivityCreated(), after the first switchPanel call.
     */
    private boolean initialized = true;
    /**
     * Passed to both EffectAdapters when they are built.
     */
    private int animDuration = 1000;
    /**
     * Used only by blendOverlay, which sets its xfermode and filtering on every call; its alpha
     * comes from the seek bar and so carries over from one render to the next.
     */
    private Paint bitmapPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    /**
     * Live texture and overlay selection; saved in onSaveInstanceState under a string-resource key
     * and read back in onActivityCreated.
     */
    public EffectParams effectParams;
    /**
     * Size of the source bitmap; the load methods compare this orientation against each decoded
     * resource to decide whether to rotate it.
     */
    int previewWidth, previewHeight;
    private Bitmap sourceBitmap;
    /**
     * Render target reused across renders; setSourceBitmap nulls it so the next render copies the
     * source at the new size.
     */
    Bitmap cachedBitmap;
    Bitmap scaledBitmap;
    private RelativeLayout styleLayout;
    private Button styleButton;
    /**
     * Toggled by the style button and passed to blendOverlay as order: true stretches the overlay
     * to the exact destination size, false scales it uniformly.
     */
    private boolean fitMode;
    /**
     * Child 0 holds the panel controls and is shown by switchPanel; child 1 is shown after cancel,
     * ok and creation.
     */
    private ViewSwitcher viewSwitcher;
    /**
     * Rendering and applyOverlay go ahead when the fragment is added or this flag is true, so a
     * host can render while the fragment is detached.
     */
    private boolean sourceAvailable;

    public void setSourceAvailable(boolean sourceAvailable) {
        this.sourceAvailable = sourceAvailable;
    }

    /**
     * Receives cachedBitmap after each completed render.
     */
    public interface BitmapCallback {
        void onBitmapReady(Bitmap bitmap);
    }

    BitmapCallback resultListener;
    /**
     * Shown instead of rendering when a locked item is scrolled to.
     */
    Effects.PurchasePrompt purchasePrompt;
    ViewFlipper controlFlipper;
    private Animation slideInLeft, slideOutLeft, slideInRight, slideOutRight;
    TextView currentLabel;
    FilterSettings.SettingsCallback filterListener;
    EffectAdapter textureAdapter, overlayAdapter;
    /**
     * Set by setOverlay; when useResource is true, the light layer comes from drawable resourceId
     * via loadTextureBitmap instead of from the overlay list.
     */
    private boolean useResource;
    private int resourceId;
    /**
     * Created lazily in onPreExecute and reused; dismissed in onPause and onPostExecute.
     */
    public ProgressDialog progressDialog;
    Activity hostActivity;
    Context context;
    /**
     * Most recent render; startRender won't start another while this one is RUNNING.
     */
    RenderTask renderTask;
    /**
     * Filled lazily by updateLabel; getFilterName needs it to have been filled already.
     */
    Button[] filterButtons;
    int thumbSize;
    /**
     * On the first press of the light button, overlay 1 is selected and rendered; later presses
     * keep the current overlay.
     */
    private boolean firstLightSelect = true;

    @Override
    public void onPause()
    {
        super.onPause();
        // Keeps a dialog shown by a running render from staying up while the fragment is paused.
        if(progressDialog!=null)
        progressDialog.dismiss();
    }

    /**
     * Gives a detached fragment the context it needs to decode resources and show the dialog;
     * onAttach and onActivityCreated later repoint both fields, and onActivityCreated replaces
     * effectParams.
     */
    public void initHost(Activity host)
    {
        hostActivity = host;
        context = host;
        effectParams = new EffectParams();
    }

    public void setResultListener(BitmapCallback listener)
    {
        resultListener = listener;
    }

    public void setOverlay(boolean flag,int resId)
    {
        useResource = flag;
        resourceId = resId;
    }

    public void setFilterListener(FilterSettings.SettingsCallback listener)
    {
        filterListener = listener;
    }

    FilterSettings.SettingsSelector selectionListener;

    public void setSelectionListener(FilterSettings.SettingsSelector listener)
    {
        selectionListener = listener;
    }

    private boolean navigationVisible;
    public void setNavigationVisible(boolean flag)
    {
        navigationVisible = flag;
    }

    /**
     * Returns what showOptionsPanelIfHidden returns.
     */
    public boolean showOptionsPanel()
    {
        return showOptionsPanelIfHidden();
    }

    public boolean showOptionsPanelIfHidden()
    {
        // If any child other than 0 is displayed, nothing changes and false is returned; otherwise
        // uncommitted changes are reverted, as cancel does, before child 1 is shown.
        if( viewSwitcher.getDisplayedChild()!=0 )return false;
        applyPendingChanges();
        viewSwitcher.setDisplayedChild(1);
        return true;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if( loggingEnabled )Effects.logInfo(getActivity());
        progressDialog = null;
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        // The same key is read back in onActivityCreated, so EffectParams must be Parcelable.
        outState.putParcelable(getString(R.string.effect_parameter_bundle_name), effectParams);
        super.onSaveInstanceState(outState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The dimension is returned in pixels and truncated to an int.
        thumbSize = (int)getResources().getDimension(R.dimen.thumb_save_size);

        View fragmentView = inflater.inflate(R.layout.horizontal_fragment_filter, container, false);

        LinearLayout fragmentNavLayout = fragmentView.findViewById(R.id.ll_fragment_effect_navigation);

        // Read only here, so setNavigationVisible must be called before the view is created for it
        // to take effect.
        if( navigationVisible ) { fragmentNavLayout.setVisibility(View.VISIBLE); }
        else { fragmentNavLayout.setVisibility(View.GONE); }

        styleButton = fragmentView.findViewById(R.id.btn_filter_change_style);
        styleLayout = fragmentView.findViewById(R.id.rlt_filter_change_style);

        SeekBar skbTransparent = fragmentView.findViewById(R.id.skb_filter_transparent);

        skbTransparent.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            public void onStopTrackingTouch(SeekBar seekBar) {
                int number = seekBar.getProgress();
                // Alpha is applied only when the drag ends, so one gesture triggers one re-render
                // instead of one per progress step.
                setOverlayAlpha(number);

            }

            public void onStartTrackingTouch(SeekBar seekBar) {

            }

            public void onProgressChanged(SeekBar seekBar, int progress,
                                          boolean fromUser) {

            }
        });

        // The button label shows fitMode as it was when the view was created.
        if( fitMode ) {
            styleButton.setText("Fit");
        }
        else {
            styleButton.setText("Scale");
        }

        return fragmentView;
    }

    public void setOverlayAlpha(int alpha)
    {
        // Only blendOverlay draws with bitmapPaint, so this alpha affects the light layer but not
        // the texture that applyOverlay draws.
        bitmapPaint.setAlpha(alpha);
        refreshAll();
    }


    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // Repoints the context fields at the attaching activity, replacing whatever initHost set.
        context = getActivity();
        hostActivity = getActivity();
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Saved state takes priority over the bundle from getArguments(). If neither holds parameters,
        // defaults are used.
        if( savedInstanceState!=null ) {
            effectParams = savedInstanceState.getParcelable(getString(R.string.effect_parameter_bundle_name));
        }
        else if( getArguments()!=null ) {
            effectParams =
                    getArguments().getParcelable(getString(R.string.effect_parameter_bundle_name));
        }
        // Also covers a bundle that exists but holds no parameters under the key.
        if( effectParams==null )effectParams = new EffectParams();
        context = getActivity();
        hostActivity = getActivity();
        initPaints();
        // Must run after effectParams is restored, because it preselects the saved indices in both
        // adapters.
        setupAdapters();
        viewSwitcher = getView().findViewById(R.id.viewswitcher);

        controlFlipper = getView().findViewById(R.id.control_container);

        slideInLeft = AnimationUtils.loadAnimation(hostActivity, R.anim.slide_in_left);
        slideOutLeft = AnimationUtils.loadAnimation(hostActivity, R.anim.slide_out_left);
        slideInRight = AnimationUtils.loadAnimation(hostActivity, R.anim.slide_in_right);
        slideOutRight = AnimationUtils.loadAnimation(hostActivity, R.anim.slide_out_right);

        currentLabel = getView().findViewById(R.id.lib_current_adjustmen_label);

        // initialized is still true here, so this first switchPanel does not notify
        // selectionListener.
        switchPanel(currentCategory);

        // Overrides the child 0 that switchPanel just displayed, so the fragment opens on child 1.
        viewSwitcher.setDisplayedChild(1);
        updateLabel(currentCategory);

        if( paramReloader!=null )paramReloader.reload();
        if( paramInitializer!=null )paramInitializer.initialize();

        // From here on, every switchPanel call notifies selectionListener.
        initialized = false;
    }

    /**
     * The select listener writes each chosen index into effectParams at once, while the scroll
     * listener decides whether to render or prompt; both lists scroll horizontally.
     */
    private void setupAdapters() {

        textureAdapter = new EffectAdapter(Effects.textureThumbIds, new TextureScrollListener(),R.color.white_fa,R.color.red_main,animDuration,Effects.getThumbSize(hostActivity));
        textureAdapter.setSelectListener(new TextureSelectListener());

        overlayAdapter = new EffectAdapter(Effects.overlayThumbIds, new OverlayScrollListener(),R.color.white_fa,R.color.red_main,animDuration,Effects.getThumbSize(hostActivity));
        overlayAdapter.setSelectListener(new OverlaySelectListener());

        RecyclerView textureRecyclerView = getView().findViewById(R.id.texture_RecyclerView);
        LinearLayoutManager textureManager = new LinearLayoutManager(context);
        textureManager.setOrientation(LinearLayoutManager.HORIZONTAL);
        textureRecyclerView.setLayoutManager(textureManager);
        textureRecyclerView.setAdapter(textureAdapter);

        textureRecyclerView.setItemAnimator(new DefaultItemAnimator());

        RecyclerView overlayRecyclerView = getView().findViewById(R.id.overlay_RecyclerView);
        LinearLayoutManager overlayManager = new LinearLayoutManager(context);
        overlayManager.setOrientation(LinearLayoutManager.HORIZONTAL);
        overlayRecyclerView.setLayoutManager(overlayManager);

        overlayRecyclerView.setAdapter(overlayAdapter);

        overlayRecyclerView.setItemAnimator(new DefaultItemAnimator());

        // Restores the highlighted item from the restored parameters.
        textureAdapter.setSelectedIndex(effectParams.textureIndex);
        overlayAdapter.setSelectedIndex(effectParams.overlayIndex);
    }


    /**
     * Does not render; it only records the size and forces doInBackground to make a fresh mutable
     * copy of the source.
     */
    public void setSourceBitmap(Bitmap aBitmap) {
        sourceBitmap = aBitmap;
        previewWidth = sourceBitmap.getWidth();
        previewHeight = sourceBitmap.getHeight();
        cachedBitmap = null;
    }

    public void replaceSourceBitmap(Bitmap aBitmap)
    {
        setSourceBitmap(aBitmap);
        // Recycles the old scaled bitmap and clears the reference to it.
        if( scaledBitmap!=null && !scaledBitmap.isRecycled() )scaledBitmap.recycle();
        scaledBitmap = null;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    /**
     * Draws resBitmap onto destBitmap through bitmapPaint: mode 0 uses OVERLAY, mode 2 uses no
     * xfermode (a plain draw) and any other value uses SCREEN. Example with destination 1000x800
     * and resource 500x500: order true gives scaleX 2 and scaleY 1.6, which fills the destination
     * exactly; order false uses max(2, 1.6)=2, giving 1000x1000 from the top-left corner, so the
     * bottom 200 rows are clipped.
     */
    @SuppressLint("NewApi")
	public void blendOverlay(Bitmap resBitmap,Bitmap destBitmap, int mode,boolean order) {
        bitmapPaint.setFilterBitmap(true);
        PorterDuff.Mode pdMode = PorterDuff.Mode.SCREEN;
        if( mode==0 )pdMode = PorterDuff.Mode.OVERLAY;
        PorterDuffXfermode xfermode = new PorterDuffXfermode(pdMode);
        PorterDuffXfermode noXfermode = null;
        if( mode==2 ) {
            xfermode = noXfermode;
        }
        bitmapPaint.setXfermode(xfermode);
        Matrix mMatrix = new Matrix();
        // These locals shadow the preview fields and take the destination's size.
        int previewWidth = destBitmap.getWidth(), previewHeight = destBitmap.getHeight();
        int newWidth = resBitmap.getWidth(), newHeight = resBitmap.getHeight();
        float scaleX = (float)previewWidth / newWidth;
        float scaleY = (float)previewHeight / newHeight;
        mMatrix.reset();
        Canvas canvas = new Canvas(destBitmap);
        if( order ) {
            mMatrix.postScale(scaleX, scaleY);
        }
        else {
            float scaleFactor = Math.max(scaleX,scaleY);
            mMatrix.postScale(scaleFactor, scaleFactor);
        }
        canvas.drawBitmap(resBitmap, mMatrix, bitmapPaint);
    }

    /**
     * Overlay index 2 maps to mode 2, a plain draw; every other index maps to mode 1, SCREEN. The
     * result is never 0, so OVERLAY is not reached from the render path.
     */
    static int blendModeIndex( int selectionIndex )
    {
        if( selectionIndex==2 )return 2;
        return 1;
    }

    /**
     * Index 0 means no texture. The blend mode comes from Effects.textureBlendModes and defaults
     * to SCREEN; OVERLAY falls back to MULTIPLY at SDK 10 or lower, since PorterDuff.Mode.OVERLAY
     * appeared in API 11. The resource is stretched to the target's exact size, so its aspect
     * ratio is not kept.
     */
    @SuppressLint("NewApi")
	public void applyOverlay(Bitmap bitmap, int index,boolean useResource) {
        if( index==0 )return;
        if( !isAdded() && !sourceAvailable )return;
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        PorterDuff.Mode pdMode = PorterDuff.Mode.SCREEN;
        if( Effects.textureBlendModes[index]==Effects.BLEND_MULTIPLY ) {
            pdMode = PorterDuff.Mode.MULTIPLY;
        }
        else if( Effects.textureBlendModes[index]==Effects.BLEND_OVERLAY && Build.VERSION.SDK_INT>10 ) {
            pdMode = PorterDuff.Mode.OVERLAY;
        }
        else if( Effects.textureBlendModes[index]==Effects.BLEND_OVERLAY && Build.VERSION.SDK_INT<=10 ) {
            pdMode = PorterDuff.Mode.MULTIPLY;
        }
        PorterDuffXfermode xfermode = new PorterDuffXfermode(pdMode);
        paint.setXfermode(xfermode);
        Matrix mMatrix = new Matrix();
        Bitmap resBitmap=null;
        // useResource true decodes the thumbnail id at full sampling; false decodes the full image
        // id, sampled by available memory.
        if(useResource)
        {
            resBitmap = BitmapFactory.decodeResource(hostActivity.getResources(), Effects.textureThumbIds[index]);
        }else {
            BitmapFactory.Options options = new BitmapFactory.Options();
            // Above the memory threshold the image decodes at full size; otherwise inSampleSize 2
            // halves each dimension, a quarter of the pixels.
            if (Effects.getMaxMemory() > 1.024E07) {
                options.inSampleSize = 1;
            } else {
                options.inSampleSize = 2;
            }
            resBitmap = BitmapFactory.decodeResource(hostActivity.getResources(), Effects.textureImageIds[index], options);
        }
        int previewWidth = bitmap.getWidth(), previewHeight = bitmap.getHeight();
        int newWidth = resBitmap.getWidth(), newHeight = resBitmap.getHeight();
        float scaleX = (float)previewWidth / newWidth;
        float scaleY = (float)previewHeight / newHeight;
        mMatrix.reset();
        Canvas canvas = new Canvas(bitmap);
        mMatrix.postScale(scaleX, scaleY);
        canvas.drawBitmap(resBitmap, mMatrix, paint);
        // The decoded image is only a temporary, so it is recycled once drawn; the identity check
        // keeps the target from being recycled.
        if( resBitmap!=null&&bitmap!=resBitmap )resBitmap.recycle();
    }

    /**
     * Returns null when the fragment is not added, or when index is 0 (no overlay) or outside
     * overlayImageIds. Otherwise the overlay is decoded, converted to ARGB_8888 and rotated to
     * match the preview's orientation.
     */
    Bitmap loadOverlayBitmap( int index ) {
        if( !isAdded() )return null;
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inPreferredConfig = Bitmap.Config.ARGB_8888;
        if( Effects.getMaxMemory()>1.024E07 ) {
             options.inSampleSize = 1;
        }                       
        else {
            options.inSampleSize = 2;
        }                                                  
        Bitmap resBitmap=null;
        if( index>0&&index<Effects.overlayImageIds.length ) {                               
            resBitmap = BitmapFactory.decodeResource(hostActivity.getResources(), Effects.overlayImageIds[index], options);
        }
        else {
            return null;
        }
        // check bitmap config
        if( resBitmap.getConfig()!=Bitmap.Config.ARGB_8888 ) {
            // copy produces an immutable ARGB_8888 bitmap; the original is recycled only if a new
            // object came back.
            Bitmap newBitmap = resBitmap.copy(Bitmap.Config.ARGB_8888, false);
            if( newBitmap!=resBitmap )resBitmap.recycle();
            resBitmap = newBitmap;
        }
        // check portrait vs landscape
        int resWidth = resBitmap.getWidth(), resHeight = resBitmap.getHeight();
        // A resource whose orientation is the opposite of the preview's is turned 90 degrees: with
        // an 800x1200 preview, a 1200x800 overlay becomes 800x1200 before blendOverlay scales it.
        // A square image on either side is never rotated.
        if( (previewHeight>previewWidth && resHeight<resWidth) || (previewHeight<previewWidth && resHeight>resWidth) ) {
            Matrix mat = new Matrix();
            mat.postRotate(90);
            Bitmap newBitmap = Bitmap.createBitmap(resBitmap, 0, 0, resBitmap.getWidth(), resBitmap.getHeight(), mat, true);
            if ( newBitmap!=resBitmap )resBitmap.recycle();
            resBitmap = newBitmap;
        }
        return resBitmap;
    }

    /**
     * index is a drawable resource id, not a list position; the no_pattern_frame id returns null,
     * meaning no layer. Unlike loadOverlayBitmap, this does not check isAdded.
     */
    Bitmap loadTextureBitmap( int index )
    {
        if( index==R.drawable.no_pattern_frame )return null;
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inPreferredConfig = Bitmap.Config.ARGB_8888;
        if( Effects.getMaxMemory()>1.024E07 ) {
            options.inSampleSize = 1;
        }
        else
        {
            options.inSampleSize = 2;
        }
        Bitmap resBitmap = BitmapFactory.decodeResource(hostActivity.getResources(), index, options);
        // check bitmap config
        if( resBitmap.getConfig()!=Bitmap.Config.ARGB_8888 ) {
            Bitmap newBitmap = resBitmap.copy(Bitmap.Config.ARGB_8888, false);
            if( newBitmap!=resBitmap )resBitmap.recycle();
            resBitmap = newBitmap;
        }
        // check portrait vs landscape
        int resWidth = resBitmap.getWidth(), resHeight = resBitmap.getHeight();
        if( (previewHeight>previewWidth && resHeight<resWidth) || (previewHeight<previewWidth && resHeight>resWidth) ) {
            Matrix mat = new Matrix();
            mat.postRotate(90);
            Bitmap newBitmap = Bitmap.createBitmap(resBitmap, 0, 0, resBitmap.getWidth(), resBitmap.getHeight(), mat, true);
            if ( newBitmap!=resBitmap )resBitmap.recycle();
            resBitmap = newBitmap;
        }
        return resBitmap;
    }

    public void setEffectUnlocked(boolean effectUnlocked) {
        // Sets a static flag, so the lock check in both scroll listeners is lifted or restored for
        // every instance.
        Effects.effectsUnlocked = effectUnlocked;
    }

    private void updateLabel(int panelId)
    {
        // The two button lookups happen once; index 0 is the light button and index 1 the texture
        // button.
        if( filterButtons==null ) {
            filterButtons = new Button[2];
            filterButtons[0] = getView().findViewById(R.id.button_light);
            filterButtons[1] = getView().findViewById(R.id.button_texture);
        }
        // panelId indexes filterButtons directly; a negative id leaves the label unchanged.
        if( panelId>=0 ) {
            currentLabel.setText(filterButtons[panelId].getText());
        }
    }

    public String getFilterName(int category) {
        // Categories 2 and 3 are the light and texture panels and map to buttons 0 and 1; a
        // negative category returns "Effect". filterButtons must already be filled by updateLabel.
        if( category>=0 )
        {
            if( category==3 )
                category = 1;
            else if( category==2 )
                category = 0;

            return filterButtons[category].getText().toString();
        }
        return "Effect";
    }

    public void myClickHandler(int viewId) {
        // Every click except cancel snapshots the current parameters first, so a later cancel
        // reverts to the state before this click.
        if( viewId!=R.id.button_lib_cancel ) {
            defaultParams.copyFrom( effectParams );
        }

        if( viewId==R.id.button_light )
        {
            styleLayout.setVisibility(View.VISIBLE);
            switchPanel(2);
            // The first light press selects overlay 1 and renders it, so the panel opens with a
            // visible result.
            if( firstLightSelect ) {
                effectParams.overlayIndex = 1;
                refreshAll();
            }
            firstLightSelect=false;
        }
        else if( viewId==R.id.button_texture )
        {
            styleLayout.setVisibility(View.GONE);
            switchPanel(3);
        }

        else if( viewId==R.id.button_filter_reset ) {
            resetFilter();
        }
        else if( viewId==R.id.button_lib_cancel ) {
            // Restores the snapshot and re-renders if anything changed.
            applyPendingChanges();
            viewSwitcher.setDisplayedChild(1);
        }
        else if( viewId==R.id.button_lib_ok){
            viewSwitcher.setDisplayedChild(1);
        }
        else if( viewId==R.id.btn_filter_change_style)
        {
            // Flips between stretch and uniform scaling, updates the label and re-renders with the
            // new scaling.
            if( fitMode ) {
                fitMode = false;
                styleButton.setText("Scale");
            }
            else {
                fitMode = true;
                styleButton.setText("Fit");
            }
            refreshAll();
        }
    }

    /**
     * Behaves like the cancel button.
     */
    public void closeLibrary() {
        applyPendingChanges();
        viewSwitcher.setDisplayedChild(1);
    }

    /**
     * Commits the current parameters by making them the revert point.
     */
    public void confirmLibrary() {
        defaultParams.copyFrom( effectParams );
        viewSwitcher.setDisplayedChild(1);
    }

    private void applyPendingChanges() {
        // Does nothing when the parameters match the snapshot; otherwise it copies the snapshot
        // back, resyncs both highlights and re-renders.
        if( effectParams.differsFrom(defaultParams) ) {
            effectParams.copyFrom(defaultParams);
            textureAdapter.setSelectedIndex(effectParams.textureIndex);
            overlayAdapter.setSelectedIndex(effectParams.overlayIndex);
            startRender();
        }
    }

    /**
     * Shows viewSwitcher child 0, then picks the flipper child and slide direction: moving to a
     * higher child slides in from the right, moving to a lower one from the left. Indices 4 to 12
     * all share flipper child 4. For example, going from child 0 to index 2 slides in from the
     * right, and going from 4 to 3 slides in from the left.
     */
    void switchPanel( int index ) {
        if( !initialized && selectionListener!=null )selectionListener.onPanelSelected(index);
        viewSwitcher.setDisplayedChild(0);
        int currentIndex = controlFlipper.getDisplayedChild();
        if( index==0 ) {
            updateLabel(0);
            // Choosing the panel already shown only refreshes the label and skips the animation.
            if( currentIndex==index )return;
            controlFlipper.setInAnimation(slideInLeft);                       
            controlFlipper.setOutAnimation(slideOutRight);
            controlFlipper.setDisplayedChild(index);
        }
        if( index==1 ) {
            updateLabel(1);
            if( currentIndex==index )return;
            if( currentIndex==0 ) {
                controlFlipper.setInAnimation(slideInRight);
                controlFlipper.setOutAnimation(slideOutLeft);
            }
            else {
                controlFlipper.setInAnimation(slideInLeft);
                controlFlipper.setOutAnimation(slideOutRight);
            }
            controlFlipper.setDisplayedChild(index);
        }
        if( index==2 ) {
            // Panel 2 takes the light button's label and panel 3 the texture button's.
            updateLabel(0);
            if( currentIndex==index )return;
            if( currentIndex==3 || currentIndex==4 ) {
                controlFlipper.setInAnimation(slideInLeft);
                controlFlipper.setOutAnimation(slideOutRight);
            }
            else {
                controlFlipper.setInAnimation(slideInRight);
                controlFlipper.setOutAnimation(slideOutLeft);
            }
            controlFlipper.setDisplayedChild(index);
        }
        if( index==3 ) {
            updateLabel(1);
            if( currentIndex==index )return;
            if( currentIndex==4 ) {
                controlFlipper.setInAnimation(slideInLeft);
                controlFlipper.setOutAnimation(slideOutRight);
            }
            else {
                controlFlipper.setInAnimation(slideInRight);
                controlFlipper.setOutAnimation(slideOutLeft);
            }
            controlFlipper.setDisplayedChild(index);
        }
        if( index==4||index==6||index==7||index==5||index==8||index==9||index==10||index==11||index==12 ) {
            updateLabel(index);
            // Stays on child 4 without animating when it is already shown.
            if( currentIndex!=4 ) {
                controlFlipper.setInAnimation(slideInRight);
                controlFlipper.setOutAnimation(slideOutLeft);
                controlFlipper.setDisplayedChild(4);
            }
        }
    }

    void notifyEffectApplied()
    {
        // Called instead of rendering for a locked item; with no prompt set, nothing happens.
        if( purchasePrompt!=null ) {
            purchasePrompt.show();
            return;
        }
    }

    void resetFilter() {
        // Clears the parameters, then re-renders through refreshAll.
        effectParams.reset();
        refreshAll();
    }

    public void setEffectParams(EffectParams params)
    {
        // Copies the values into the existing effectParams object instead of replacing it, then
        // re-renders.
        effectParams.copyFrom(params);
        refreshAll();
    }

    void resetAndRefresh() {
        // Resets and resyncs the highlights without starting a render.
        effectParams.reset();
        refreshAdapters();
        redraw();
    }

    /**
     * Resyncs the highlights before rendering so the lists match what is drawn.
     */
    void refreshAll() {
        redraw();
        refreshAdapters();
        startRender();
    }

    void refreshAdapters() {
        // The adapters stay null until onActivityCreated, so this is safe to call earlier.
        if( textureAdapter!=null )textureAdapter.setSelectedIndex(effectParams.textureIndex);
        if( overlayAdapter!=null )overlayAdapter.setSelectedIndex(effectParams.overlayIndex);
    }

    void syncParamsFromAdapters() {
        // Needs the adapters, so it runs only after setupAdapters.
        effectParams.textureIndex = textureAdapter.getSelectedIndex();
        effectParams.overlayIndex = overlayAdapter.getSelectedIndex();
        startRender();
    }

    public void startRender()
    {
        // A request made while a render is RUNNING is dropped, not queued.
        if( renderTask!=null&&renderTask.getStatus()==BackgroundTask.TaskState.RUNNING )return;
        renderTask = new RenderTask();
        try {
            // Any exception thrown by execute is caught and ignored.
            renderTask.execute();
        }
        catch( Exception e ) {}
    }

    /**
     * Copies the source into cachedBitmap, draws the light layer and then the texture onto it, and
     * hands the result to resultListener.
     */
    class RenderTask extends BackgroundTask<Void,Void,Void> {
        int lastIndex = -1;
        Matrix renderMatrix = new Matrix();
        Paint renderPaint = new Paint(Paint.FILTER_BITMAP_FLAG);

        @Override
        protected Void doInBackground( Void... params )
        {
            // With the fragment detached and no sourceAvailable flag, the task stops before
            // touching any bitmap.
            if( !isAdded() && !sourceAvailable ) {
                rendering = false;
                return null;
            }
            // The first render makes a mutable ARGB_8888 copy; later renders paint the source over
            // the cached bitmap to wipe out the previous effects, relying on setSourceBitmap
            // having cleared the cache whenever the size changes.
            if( cachedBitmap==null ) {
                cachedBitmap = sourceBitmap.copy(Bitmap.Config.ARGB_8888, true);
            }
            else {
                Canvas canvas = new Canvas(cachedBitmap);
                canvas.drawBitmap(sourceBitmap,0,0,new Paint());
            }
            // do rendering
            Canvas canvas = new Canvas(cachedBitmap);
            canvas.drawBitmap(sourceBitmap,0,0,new Paint());
            // Checked again after the copy, since the fragment may have detached in the meantime.
            if( !isAdded() && !sourceAvailable ) {
                cancel(true);
                rendering = false;
                return null;
            }
            applyEffect(cachedBitmap);
            return null;
        }

        void applyEffect( Bitmap bitmap ) {
            Bitmap resBitmap = null;
            // The light layer is either the fixed drawable given through setOverlay or the
            // selected overlay list entry.
            if(useResource) {
                resBitmap = loadTextureBitmap(resourceId);
            } else {
                resBitmap = loadOverlayBitmap(effectParams.overlayIndex);
            }
            // A null result means no light layer, and the texture step still runs.
            if (resBitmap != null && !resBitmap.isRecycled())
            {
                if (Build.VERSION.SDK_INT > 10) {
                    blendOverlay(resBitmap, bitmap, blendModeIndex(effectParams.overlayIndex), fitMode );
                }
                else if( blendModeIndex(overlayAdapter.getSelectedIndex())!=0 ) {
                    blendOverlay(resBitmap, bitmap, blendModeIndex(effectParams.overlayIndex), fitMode );
                }
            }
            // The texture is drawn after the light layer, so it lands on top of it; false makes
            // applyOverlay decode the full image ids.
            applyOverlay(bitmap, effectParams.textureIndex, false);
            Canvas canvas = new Canvas(bitmap);
            canvas.drawBitmap(bitmap, 0, 0, new Paint());
        }

        @Override
        protected void onPreExecute() {
            // The dialog is created once using context and reused; any exception while showing it
            // is caught and ignored.
            rendering = true;
            try {
                if(progressDialog==null)
                {
                    progressDialog = new ProgressDialog(context);
                }
                progressDialog.show();
            }
            catch( Exception e ) {}
        }

        @Override
        protected void onPostExecute( Void result ) {
            // Cleared before the listener is called.
            rendering = false;
            try {
                progressDialog.dismiss();
            }
            catch( Exception e ) {}

            // With the fragment detached and no sourceAvailable flag, the result is not delivered;
            // otherwise resultListener must be set.
            if( !isAdded() && !sourceAvailable )return;

            resultListener.onBitmapReady(cachedBitmap);
        }
    }

    /**
     * These paints are static and are rebuilt on every onActivityCreated() call.
     */
    public static void initPaints() {
        sepiaPaint = new Paint();
        ColorMatrix colorMat = new ColorMatrix();
        // ColorMatrix reads the first 20 values as a 4x5 row-major matrix; each colour row is a
        // weighted sum of the input red, green and blue, and the alpha row passes alpha through
        // unchanged.
        float sepiaMatrix[] = {.393f, .769f, .189f, 0, 0, .349f, .686f, .168f, 0, 0, .272f, .534f, .131f, 0, 0, 0, 0, 0, 1, 0, 0, 0, 0, 0, 1};
        colorMat.set(sepiaMatrix);
        ColorMatrixColorFilter colorFilter = new ColorMatrixColorFilter(colorMat);
        sepiaPaint.setColorFilter(colorFilter);
        grayscalePaint = new Paint();
        colorMat = new ColorMatrix();
        // A saturation of 0 collapses every pixel to grey.
        colorMat.setSaturation(0);
        colorFilter = new ColorMatrixColorFilter(colorMat);
        grayscalePaint.setColorFilter(colorFilter);
    }

    void redraw() {

    }

    class TextureSelectListener implements EffectAdapter.ItemSelectListener {
        @Override
        public void onItemSelected(int index) {
            // Only records the index; rendering happens through the scroll listener.
            effectParams.textureIndex = index;
        }
    }

    class OverlaySelectListener implements EffectAdapter.ItemSelectListener {
        @Override
        public void onItemSelected(int index) {
            effectParams.overlayIndex = index;
        }
    }

    class TextureScrollListener implements EffectAdapter.ItemScrollListener {
        @Override
        public void onItemScrolled(int index) {
            // While effects are locked, an index past lastFreeIndex shows the purchase prompt
            // instead of rendering; any other index syncs both selections and renders.
            if( !Effects.effectsUnlocked && index>textureAdapter.lastFreeIndex ) {
                notifyEffectApplied();
            }
            else {
                syncParamsFromAdapters();
            }
        }
    }

    class OverlayScrollListener implements EffectAdapter.ItemScrollListener {
        @Override
        public void onItemScrolled(int index) {
            // Applies the same lock rule as the texture list, using the overlay adapter's
            // lastFreeIndex.
            if( !Effects.effectsUnlocked && index>overlayAdapter.lastFreeIndex ) {
                notifyEffectApplied();
            }
            else {
                syncParamsFromAdapters();
            }
        }
    }

}
