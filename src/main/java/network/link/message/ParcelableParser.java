/*
 * Turns a Parcelable into bytes and back through a pooled Parcel: serialize uses writeValue and
 * parse uses readValue, so the bytes also name the class to rebuild.
 */
package network.link.message;

import android.os.Parcel;
import android.os.Parcelable;

import network.link.platform.Platform;

public class ParcelableParser<E extends Parcelable> implements MessageParser<Parcelable> {

    @Override
    public E parse(byte[] bytes) {
        Parcel parcel = Parcel.obtain();
        Parcelable parcelable = null;
        try {
            parcel.unmarshall(bytes, 0, bytes.length);
            // Rewinds to the start, since unmarshall leaves the position past the copied data.
            parcel.setDataPosition(0);
            parcelable = (Parcelable) parcel.readValue(Parcelable.class.getClassLoader());
        } catch (RuntimeException e) {
            Platform.log(e);
        }
        // The Parcel is recycled on both paths, and a failed read returns null.
        parcel.recycle();
        return (E) parcelable;
    }

    @Override
    public byte[] serialize(Parcelable parcelable) {
        Parcel parcel = Parcel.obtain();
        byte[] bytes = null;
        try {
            parcel.writeValue(parcelable);
            bytes = parcel.marshall();
        } catch (RuntimeException e) {
            Platform.log(e);
        }
        parcel.recycle();
        return bytes;
    }
}
