package app.model.detail;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.List;

/**
 * Parcelable group of slots; items and GroupSlot must be written and read in step.
 */
public class ServiceGroup implements Parcelable {

    public String name;
    public List<GroupSlot> items;

    /**
     * Inner, non-static class with no CREATOR, so the Parcel cannot rebuild it on read.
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
        // readList adds into the existing list, so items must already be non-null here.
        in.readList(items, GroupSlot.class.getClassLoader());
    }

    @Override
    public void writeToParcel(Parcel out, int arg1) {
        out.writeString(this.name);
        // writeList writes each slot through its Parcelable form.
        out.writeList(items);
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
