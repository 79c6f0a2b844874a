/*
 * Hosts a cropping screen: a CropView built in onStart from the bitmap passed to setBitmap, eleven
 * mode buttons that switch the view's mode and highlight themselves, and ok, apply and cancel
 * buttons. All of these buttons share one click listener, which routes by view id through
 * myClickHandler. setBitmap and setListener must be called before the fragment starts and before
 * the user taps apply or cancel. onStart sets the ready flag that gates those two actions, and
 * applying reports the CropView's current edges to the CropListener.
 */
package com.fennolor.art.studio.crop;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.content.ContextCompat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

public class CropFragment extends Fragment {
    Bitmap bitmap;
    Button[] buttons;
    Context context;
    View.OnClickListener clickListener;
    CropView cropView;
    String fileName;
    String filePath;
    /**
     * Set true in onStart; until then onApplyAction and onCancelAction do nothing, while
     * cancelCrop calls the listener regardless.
     */
    boolean ready;
    Activity activity;
    /**
     * Receives onCrop and onCancel; it is used without a null check, so it must be set through
     * setListener before any apply or cancel.
     */
    CropListener listener;

    public CropFragment() {
        this.ready = false;
        // This single listener instance is shared by all fourteen buttons wired in onStart.
        this.clickListener = new ButtonClickListener();
    }

    public void setListener(final CropListener listener) {
        this.listener = listener;
    }

    @Override
    public View onCreateView(final LayoutInflater layoutInflater, final ViewGroup viewGroup, final Bundle savedInstanceState) {
        this.setHasOptionsMenu(true);
        final View view = layoutInflater.inflate(cas.royal.bridal.suit.editor.R.layout.fragment_crop, viewGroup, false);
        HorizontalScrollView hsv = view.findViewById(cas.royal.bridal.suit.editor.R.id.horizontalScrollView);
        LinearLayout linearLayout = view.findViewById(cas.royal.bridal.suit.editor.R.id.ll_fragment_crop_footer);
        // scroll the footer past its first item, then back to the left edge
        hsv.postDelayed(new Runnable() {
            public void run() {
                // Runs after a delay so the footer's first child has been laid out, since
                // getMeasuredWidth gives 0 before measuring.
                hsv.scrollTo(linearLayout.getChildAt(0).getMeasuredWidth(), 0);
            }
        }, 500);
        hsv.postDelayed(new Runnable() {
            public void run() {
                hsv.fullScroll(View.FOCUS_LEFT);
            }
        }, 1500);
        return view;
    }

    @Override
    public void onAttach(final Activity activity) {
        super.onAttach(activity);
        // context and activity both take the host from getActivity() rather than the parameter;
        // onStart passes context into the CropView.
        this.context = this.getActivity();
        this.activity = this.getActivity();
    }

    @Override
    public void onActivityCreated(final Bundle bundle) {
        super.onActivityCreated(bundle);
    }

    public void setBitmap(final Bitmap bitmap) {
        this.bitmap = bitmap;
    }

    @Override
    public void onStart() {
        super.onStart();
        // Both are cleared on every start, and the null path is what the CropView receives.
        this.filePath = null;
        this.fileName = null;
        this.ready = true;
        // Sized by the full screen width and height in pixels; the bitmap is whatever setBitmap
        // stored, so setBitmap must come first. Each onStart builds a new CropView and adds it to
        // the container.
        this.cropView = new CropView(this.context, this.filePath, this.getResources().getDisplayMetrics().widthPixels, this.getResources().getDisplayMetrics().heightPixels, this.bitmap, 1);
        final RelativeLayout relativeLayout = this.getView().findViewById(cas.royal.bridal.suit.editor.R.id.crop_view_container);
        // Wrap-content size, centred horizontally and vertically in the container.
        final RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
        layoutParams.addRule(RelativeLayout.CENTER_HORIZONTAL, RelativeLayout.TRUE);
        layoutParams.addRule(RelativeLayout.CENTER_VERTICAL, RelativeLayout.TRUE);
        relativeLayout.addView(this.cropView, layoutParams);
        (this.buttons = new Button[11])[0] = this.getView().findViewById(cas.royal.bridal.suit.editor.R.id.button1);
        this.buttons[1] = this.getView().findViewById(cas.royal.bridal.suit.editor.R.id.button2);
        this.buttons[2] = this.getView().findViewById(cas.royal.bridal.suit.editor.R.id.button3);
        this.buttons[3] = this.getView().findViewById(cas.royal.bridal.suit.editor.R.id.button4);
        this.buttons[4] = this.getView().findViewById(cas.royal.bridal.suit.editor.R.id.button5);
        this.buttons[5] = this.getView().findViewById(cas.royal.bridal.suit.editor.R.id.button6);
        this.buttons[6] = this.getView().findViewById(cas.royal.bridal.suit.editor.R.id.button7);
        this.buttons[7] = this.getView().findViewById(cas.royal.bridal.suit.editor.R.id.button8);
        this.buttons[8] = this.getView().findViewById(cas.royal.bridal.suit.editor.R.id.button9);
        this.buttons[9] = this.getView().findViewById(cas.royal.bridal.suit.editor.R.id.button10);
        this.buttons[10] = this.getView().findViewById(cas.royal.bridal.suit.editor.R.id.button11);
        // Only the eleven mode buttons are in the array; the three action buttons are wired
        // separately below.
        for (final Button button : this.buttons) {
            button.setOnClickListener(this.clickListener);
        }
        this.getView().findViewById(cas.royal.bridal.suit.editor.R.id.button_ok).setOnClickListener(this.clickListener);
        this.getView().findViewById(cas.royal.bridal.suit.editor.R.id.button_apply_action).setOnClickListener(this.clickListener);
        this.getView().findViewById(cas.royal.bridal.suit.editor.R.id.button_cancel_action).setOnClickListener(this.clickListener);
        // Every start resets the selection to the first button and mode 0, keeping the highlight
        // and the mode in step.
        this.highlightButton(0);
        this.cropView.setMode(0);
    }

    /**
     * Unlike onCancelAction, calls the listener without checking ready.
     */
    public void cancelCrop() {
        this.listener.onCancel();
    }


    /**
     * index must be between 0 and 10. Every button is reset to the plain style first, so only one
     * stays selected.
     */
    void highlightButton(final int index) {
        for (int i = 0; i < this.buttons.length; ++i) {
            this.buttons[i].setBackgroundResource(cas.royal.bridal.suit.editor.R.drawable.crop_border);
            this.buttons[i].setTextColor(ContextCompat.getColor(this.getActivity(), cas.royal.bridal.suit.editor.R.color.black_50));
        }
        this.buttons[index].setBackgroundResource(cas.royal.bridal.suit.editor.R.drawable.crop_border_selected);
        this.buttons[index].setTextColor(ContextCompat.getColor(this.getActivity(), cas.royal.bridal.suit.editor.R.color.white_fa));
    }

    /**
     * Example: tapping button4 calls setMode(3) and highlightButton(3), so buttons[3] is the only
     * one drawn as selected. button_ok and button_apply_action both apply, and ids matching
     * nothing are ignored.
     */
    public void myClickHandler(final View view) {
        final int id = view.getId();
        if (id == cas.royal.bridal.suit.editor.R.id.button1) {
            this.cropView.setMode(0);
            this.highlightButton(0);
        } else if (id == cas.royal.bridal.suit.editor.R.id.button2) {
            this.cropView.setMode(1);
            this.highlightButton(1);
        } else if (id == cas.royal.bridal.suit.editor.R.id.button3) {
            this.cropView.setMode(2);
            this.highlightButton(2);
        } else if (id == cas.royal.bridal.suit.editor.R.id.button4) {
            this.cropView.setMode(3);
            this.highlightButton(3);
        } else if (id == cas.royal.bridal.suit.editor.R.id.button5) {
            this.cropView.setMode(4);
            this.highlightButton(4);
        } else if (id == cas.royal.bridal.suit.editor.R.id.button6) {
            this.cropView.setMode(5);
            this.highlightButton(5);
        } else if (id == cas.royal.bridal.suit.editor.R.id.button7) {
            this.cropView.setMode(6);
            this.highlightButton(6);
        } else if (id == cas.royal.bridal.suit.editor.R.id.button8) {
            this.cropView.setMode(7);
            this.highlightButton(7);
        } else if (id == cas.royal.bridal.suit.editor.R.id.button9) {
            this.cropView.setMode(8);
            this.highlightButton(8);
        } else if (id == cas.royal.bridal.suit.editor.R.id.button10) {
            this.cropView.setMode(9);
            this.highlightButton(9);
        } else if (id == cas.royal.bridal.suit.editor.R.id.button11) {
            this.cropView.setMode(10);
            this.highlightButton(10);
        } else if (id == cas.royal.bridal.suit.editor.R.id.button_ok || id == cas.royal.bridal.suit.editor.R.id.button_apply_action) {
            this.onApplyAction();
        } else if (id == cas.royal.bridal.suit.editor.R.id.button_cancel_action) {
            this.onCancelAction();
        }
    }

    private void onCancelAction() {
        if (this.ready) {
            this.listener.onCancel();
        }
    }

    private void onApplyAction() {
        if (this.ready) {
            // The edges are read from the CropView at the moment of applying, in left, top, right,
            // bottom order.
            this.listener.onCrop(this.cropView.getLeftPos(), this.cropView.getTopPos(), this.cropView.getRightPos(), this.cropView.getBottomPos());
        }
    }

    /**
     * Implemented by the host to receive the chosen crop edges or a cancel.
     */
    public interface CropListener {
        void onCrop(int leftPos, int topPos, int rightPos, int bottomPos);
        void onCancel();
    }

    class ButtonClickListener implements View.OnClickListener {
        @Override
        public void onClick(final View view) {
            CropFragment.this.myClickHandler(view);
        }
    }
}
