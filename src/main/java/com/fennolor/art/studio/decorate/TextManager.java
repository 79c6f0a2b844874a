/*
 * Coordinates text decorations in a container of DecorateViews with an editor fragment found by
 * tag. openTextEditor adds the fragment if none exists; its done button builds a TextData, addText
 * puts a DecorateTextView in the container, and the editor then removes itself. saveState and
 * restoreState turn every child into a Bundle list and back, telling texts from stickers by the
 * text key. layout and drawText are the shared text rendering for the view and for drawing onto
 * another canvas.
 */
package com.fennolor.art.studio.decorate;

import android.content.Context;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.content.ContextCompat;
import android.text.Layout;
import android.text.StaticLayout;
import android.text.TextPaint;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;

import cas.royal.bridal.suit.editor.R;
import com.fennolor.art.studio.sticker.StickerData;
import com.fennolor.art.studio.sticker.StickerManager;

import java.util.ArrayList;

/**
 * Opens the text editor, adds its text to the decoration container as a DecorateTextView, draws
 * texts, and keeps the texts and stickers across the activity being recreated.
 */
public class TextManager {
    /**
     * The editor is always looked up by this tag, which is how openTextEditor keeps to one editor.
     */
    private static final String TAG = "TextEditorFragment";
    /**
     * Bundle key for the list of decoration states.
     */
    private static final String STATE = "decorations";

    /** Points an editor that the fragment manager brought back at the new container. */
    public void restoreTextFragment(FragmentActivity activity, ViewGroup container, int containerId) {
        // After recreation the fragment is back but its target field, a plain field that is not
        // saved, is null until set here.
        EditorFragment editor = editor(activity);
        if (editor != null) {
            editor.target = container;
        }
    }

    public void openTextEditor(FragmentActivity activity, ViewGroup container, int containerId) {
        if (editor(activity) == null) {
            EditorFragment editor = new EditorFragment();
            editor.target = container;
            // commitNow adds it at once, so a second call right after finds it by tag and adds
            // nothing.
            activity.getSupportFragmentManager().beginTransaction().add(containerId, editor, TAG).commitNow();
        }
    }

    /** Writes every decoration in the container (texts and stickers) into the state. */
    public void saveState(Bundle state, ViewGroup container, Object unused) {
        ArrayList<Bundle> items = new ArrayList<>();
        for (int i = 0; i < container.getChildCount(); i++) {
            // Every child must be a DecorateView, or the cast on the next line throws.
            Bundle item = new Bundle();
            ((DecorateView) container.getChildAt(i)).getData().save(item);
            items.add(item);
        }
        state.putParcelableArrayList(STATE, items);
    }

    public void restoreState(FragmentActivity activity, Bundle state, ViewGroup container, int containerId,
                             Object unused) {
        ArrayList<Bundle> items = state.getParcelableArrayList(STATE);
        // A state without the list restores nothing; items are added back in saved order, which
        // keeps their stacking order.
        for (int i = 0; items != null && i < items.size(); i++) {
            Bundle item = items.get(i);
            if (item.containsKey("text")) {
                addText(activity, container, TextData.from(item));
            } else {
                StickerManager.addSticker(activity, container, StickerData.from(item));
            }
        }
    }

    public boolean onBackPressed(FragmentActivity activity) {
        return hideTextEditor(activity);
    }

    /** Closes the editor; true when it was open. */
    public boolean hideTextEditor(FragmentActivity activity) {
        EditorFragment editor = editor(activity);
        if (editor == null) {
            return false;
        }
        // commitNow removes it at once, so a following editor() lookup returns null.
        activity.getSupportFragmentManager().beginTransaction().remove(editor).commitNow();
        return true;
    }

    private static EditorFragment editor(FragmentActivity activity) {
        return (EditorFragment) activity.getSupportFragmentManager().findFragmentByTag(TAG);
    }

    /** Deselects every decoration; true when one was selected. */
    public static boolean clearSelection(ViewGroup container) {
        boolean any = false;
        for (int i = 0; i < container.getChildCount(); i++) {
            // Read before clearing, so the result tells whether any child was selected.
            any |= container.getChildAt(i).isSelected();
            container.getChildAt(i).setSelected(false);
        }
        return any;
    }

    static void addText(Context context, ViewGroup container, TextData data) {
        DecorateTextView view = new DecorateTextView(context, data,
                BitmapFactory.decodeResource(context.getResources(), R.drawable.remove_text),
                BitmapFactory.decodeResource(context.getResources(), R.drawable.scale_text));
        // Selection goes to the listener StickerManager supplies for this container.
        view.setTextAndStickerSelectedListener(StickerManager.getSelectionListener(container));
        container.addView(view);
    }

    /** The text's lines, wrapped at maxWidth. */
    static StaticLayout layout(TextData data, int maxWidth) {
        TextPaint paint = new TextPaint(Paint.ANTI_ALIAS_FLAG);
        paint.setColor(data.color);
        paint.setTextSize(data.size);
        // The layout is as wide as the unwrapped text needs, capped at maxWidth and at least 1:
        // text needing 312.4 px with maxWidth 1080 gets width 313, and empty text never gives
        // StaticLayout a zero width.
        int width = (int) Math.ceil(Layout.getDesiredWidth(data.text, paint));
        return new StaticLayout(data.text, paint, Math.max(1, Math.min(width, maxWidth)),
                Layout.Alignment.ALIGN_CENTER, 1f, 0f, false);
    }

    /** Draws the text as it shows; a text not yet placed on the photo is drawn at its view place. */
    public static void drawText(Canvas canvas, TextData data, int screenWidth) {
        // A placed text is drawn without its view matrix, into the canvas as the caller set it up.
        if (data.isNewText()) {
            canvas.concat(data.getViewMatrix());
        }
        // Wraps at the given width, as the view wraps at its own width.
        layout(data, screenWidth).draw(canvas);
    }

    /** The editor: an EditText and a done button that adds the text. */
    public static class EditorFragment extends Fragment {
        /**
         * Not kept across recreation; restoreTextFragment sets it again.
         */
        ViewGroup target;

        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup parent, Bundle state) {
            View view = inflater.inflate(R.layout.fragment_text_editor, parent, false);
            final EditText edit = view.findViewById(R.id.edt_text_editor);
            view.findViewById(R.id.btn_text_editor_done).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    String text = edit.getText().toString();
                    // Blank or whitespace-only input adds nothing but still closes the editor.
                    if (!text.trim().isEmpty()) {
                        addText(getActivity(), target, new TextData(text,
                                ContextCompat.getColor(getActivity(), R.color.text_decoration),
                                getResources().getDimension(R.dimen.text_decoration_size)));
                    }
                    // A new TextManager is enough because the editor is found by tag, not held by
                    // an instance.
                    new TextManager().hideTextEditor(getActivity());
                }
            });
            return view;
        }
    }
}
