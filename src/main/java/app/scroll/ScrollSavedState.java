/*
 * Saved view state that adds one scroll position to the superclass state. writeToParcel writes the
 * superclass data and then the int, and the Parcel constructor reads them back in the same order,
 * so the two must change together. CREATOR rebuilds instances through that constructor, while the
 * Parcelable constructor leaves scrollPosition at 0 for the caller to set.
 */
package app.scroll;

import android.os.Parcel;
import android.os.Parcelable;
import android.view.View;

public final class ScrollSavedState extends View.BaseSavedState {
    public static final Parcelable.Creator<ScrollSavedState> CREATOR = new Parcelable.Creator<ScrollSavedState>() {
        @Override
        public ScrollSavedState createFromParcel(Parcel parcel) {
            return new ScrollSavedState(parcel);
        }

        @Override
        public ScrollSavedState[] newArray(int size) {
            return new ScrollSavedState[size];
        }
    };
    public int scrollPosition;

    @Override
    public final String toString() {
        return "HorizontalScrollView.SavedState{"
                + Integer.toHexString(System.identityHashCode(this))
                + " scrollPosition=" + this.scrollPosition + "}";
    }

    @Override
    public final void writeToParcel(Parcel parcel, int i) {
        super.writeToParcel(parcel, i);
        parcel.writeInt(this.scrollPosition);
    }

    public ScrollSavedState(Parcel parcel) {
        super(parcel);
        this.scrollPosition = parcel.readInt();
    }

    public ScrollSavedState(Parcelable parcelable) {
        super(parcelable);
    }

}
