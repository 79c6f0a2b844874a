/*
 * Holds two indices, texture and overlay, as a mutable value that can be copied, compared, reset
 * and sent through a Parcel. writeToParcel and CREATOR must keep the same field order:
 * textureIndex, then overlayIndex.
 */
package com.fennolor.art.studio.effect;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * The chosen texture and light.
 */
public class EffectParams implements Parcelable {
    /**
     * Index of the chosen texture; 0 after reset or in a new instance.
     */
    public int textureIndex;
    /**
     * Index of the chosen overlay; 0 after reset or in a new instance.
     */
    public int overlayIndex;

    public EffectParams() {
    }

    public EffectParams(EffectParams other) {
        copyFrom(other);
    }

    public void copyFrom(EffectParams other) {
        textureIndex = other.textureIndex;
        overlayIndex = other.overlayIndex;
    }

    /**
     * True when either index differs.
     */
    public boolean differsFrom(EffectParams other) {
        return textureIndex != other.textureIndex || overlayIndex != other.overlayIndex;
    }

    /**
     * Both back to 0, the same as a new instance.
     */
    public void reset() {
        textureIndex = 0;
        overlayIndex = 0;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(textureIndex);
        dest.writeInt(overlayIndex);
    }

    /**
     * Reads the ints in the order writeToParcel writes them.
     */
    public static final Creator<EffectParams> CREATOR = new Creator<EffectParams>() {
        @Override
        public EffectParams createFromParcel(Parcel in) {
            EffectParams params = new EffectParams();
            params.textureIndex = in.readInt();
            params.overlayIndex = in.readInt();
            return params;
        }

        @Override
        public EffectParams[] newArray(int size) {
            return new EffectParams[size];
        }
    };
}
