package app.model.detail;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;
import java.util.List;

/**
 * Parcelable group of slots; items and GroupSlot must be written and read in step.
 */
public class ServiceGroup implements Parcelable {

    public String name;
    public List<GroupSlot> items;

    /**
     * Inner, non-static class with no CREATOR: the enclosing group writes and rebuilds it.
     */
    public class GroupSlot implements Parcelable {

        public int id;
        public String label;

        @Override
        public void writeToParcel(Parcel dest, int flags) {
            dest.writeInt(this.id);
            dest.writeString(label);
        }

        @Override
        public int describeContents() {
            return 0;
        }
    }

    public ServiceGroup() {}

    public void readFromParcel(Parcel in) {
        name = in.readString();
        // Slots are read back in step with writeToParcel: a count, then id and label of each.
        items = new ArrayList<>();
        int count = in.readInt();
        for (int i = 0; i < count; i++) {
            GroupSlot slot = new GroupSlot();
            slot.id = in.readInt();
            slot.label = in.readString();
            items.add(slot);
        }
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        out.writeString(this.name);
        // Each slot is written through its Parcelable form, after the count.
        out.writeInt(items.size());
        for (GroupSlot slot : items) {
            slot.writeToParcel(out, flags);
        }
    }

    public static final Parcelable.Creator CREATOR =
            new Parcelable.Creator() {
                @Override
                public ServiceGroup createFromParcel(Parcel in) {
                    return new ServiceGroup(in);
                }
                @Override
                public ServiceGroup[] newArray(int size) {
                    return new ServiceGroup[size];
                }
            };

    public ServiceGroup(Parcel in) {
        readFromParcel(in);
    }

    @Override
    public int describeContents() {
        return 0;
    }

}
