/*
 * Saved view state that adds named Bundles to the parent state. writeToParcel writes the parent
 * state, the entry count, the keys as a string array and the values as a typed Bundle array, and
 * the private constructor reads them back in that same order, so the two must change together.
 */
package savedstate;

import androidx.customview.view.AbsSavedState;
import android.os.Bundle;
import android.os.Parcel;
import android.os.Parcelable;

import androidx.collection.SimpleArrayMap;

/**
 * SavedState which keeps a map of Bundles keyed by name.
 */
public class ExtendableSavedState extends AbsSavedState {
  public final SimpleArrayMap<String, Bundle> states;

  public String toString() {
    return "ExtendableSavedState{"
        + Integer.toHexString(System.identityHashCode(this))
        + " states="
        + states
        + "}";
  }

  public void writeToParcel(Parcel out, int flags) {
    super.writeToParcel(out, flags);
    final int N = states.size();
    out.writeInt(N);
    String[] keys = new String[N];
    Bundle[] values = new Bundle[N];
    // Copies the map into parallel arrays so index i pairs keyAt(i) with valueAt(i); with zero
    // entries both arrays are empty.
    for (int i = 0; i < N; i++) {
      keys[i] = states.keyAt(i);
      values[i] = states.valueAt(i);
    }
    out.writeStringArray(keys);
    out.writeTypedArray(values, 0);
  }

  public static final Creator<ExtendableSavedState> CREATOR =
      new ClassLoaderCreator<ExtendableSavedState>() {
        public ExtendableSavedState createFromParcel(Parcel in, ClassLoader loader) {
          return new ExtendableSavedState(in, loader);
        }

        public ExtendableSavedState createFromParcel(Parcel in) {
          return new ExtendableSavedState(in, null);
        }

        public ExtendableSavedState[] newArray(int size) {
          return new ExtendableSavedState[size];
        }
      };

  public ExtendableSavedState(Parcelable superState) {
    super(superState);
    states = new SimpleArrayMap<>();
  }

  private ExtendableSavedState(Parcel in, ClassLoader loader) {
    super(in, loader);
    final int N = in.readInt();
    String[] keys = new String[N];
    in.readStringArray(keys);
    Bundle[] values = new Bundle[N];
    in.readTypedArray(values, Bundle.CREATOR);
    states = new SimpleArrayMap<>(N);
    // Keys and values are matched by index; a repeated key would keep only its last Bundle.
    for (int i = 0; i < N; i++) {
      states.put(keys[i], values[i]);
    }
  }
}
