/*
 * Shop screen that picks the frame or sticker pack list from the static ShopConfig.config and
 * shows the pack names in a RecyclerView. A tapped pack goes to FileDownloader together with a
 * target folder named after the pack. Only the success callback writes a result and closes the
 * screen.
 */
package com.fennolor.art.studio.activity;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import cas.royal.bridal.suit.editor.R;
import com.fennolor.art.studio.common.ShopConfig;
import com.fennolor.art.studio.download.FileDownloader;

import java.io.File;
import java.util.Collections;
import java.util.List;

/**
 * Lists the packs of the frame or sticker shop (extra is_frame_shop) and downloads the one tapped.
 * On success it returns is_download_completed and, in is_use_sticker, the pack's folder
 * (files/f/pack or files/s/pack); a failure leaves it open.
 */
public class ShopActivity extends FragmentActivity {
    private boolean frames;
    /**
     * Starts as an empty list, so the adapter shows nothing rather than failing when no config has
     * been loaded.
     */
    private List<ShopConfig.Pack> packs = Collections.emptyList();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_shop);
        // Defaults to true, so an intent without the extra opens the frame shop.
        frames = getIntent().getBooleanExtra("is_frame_shop", true);
        // Static value filled by ShopConfig.load, which MainActivity calls; it is null if that
        // load has not happened.
        ShopConfig config = ShopConfig.config;
        if (config != null) {
            packs = frames ? config.getFrameShop() : config.getStickerShop();
        }
        ((TextView) findViewById(R.id.txt_shop_title)).setText(frames ? R.string.shop_frames : R.string.shop_stickers);
        RecyclerView recycler = findViewById(R.id.rcv_shop_packs);
        recycler.setLayoutManager(new LinearLayoutManager(this));
        recycler.setAdapter(new RecyclerView.Adapter<RecyclerView.ViewHolder>() {
            @Override
            public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
                View item = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_shop_pack, parent, false);
                return new RecyclerView.ViewHolder(item) {
                };
            }

            @Override
            public void onBindViewHolder(final RecyclerView.ViewHolder holder, int position) {
                ((TextView) holder.itemView).setText(packs.get(position).name);
                holder.itemView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // The position is read at click time rather than captured at bind time, so
                        // it follows later moves of the list.
                        download(packs.get(holder.getAdapterPosition()));
                    }
                });
            }

            @Override
            public int getItemCount() {
                return packs.size();
            }
        });
    }

    private void download(final ShopConfig.Pack pack) {
        // For example, a frame pack named roses gives files/f/roses/, which is the layout
        // FramePatternHelper scans under files/f.
        final File folder = new File(getFilesDir(), (frames ? "/f/" : "/s/") + pack.name + "/");
        new FileDownloader(this).startDownload(this, pack.previewUrl, pack.archiveUrl,
                getString(R.string.shop_downloading, pack.name), pack.name, new FileDownloader.DownloadCallback() {
                    @Override
                    public void onSuccess(List<String> resources) {
                        Intent result = new Intent();
                        result.putExtra("is_download_completed", true);
                        // The key is named for stickers, but it carries the folder for both shops;
                        // the caller tells them apart by which shop it opened.
                        result.putExtra("is_use_sticker", folder.getAbsolutePath());
                        setResult(RESULT_OK, result);
                        finish();
                    }

                    @Override
                    public void onFailure() {
                    }
                }, frames);
    }
}
