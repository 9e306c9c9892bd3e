/*
 * Gson reads the answer into points and videos; only RadarVideo is Parcelable, so the videos of a
 * point can travel in an Intent while the point itself cannot.
 */
package com.alnolia.phone.data;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.annotations.SerializedName;

/**
 * The radar answer: points near the asked position, each with the videos found there.
 */
public class RadarPoints {

	public RadarPoint[] points;

	public static class RadarPoint {

		public String name;
		public double lat;
		/**
		 * The JSON key is "long", a Java keyword, so the field is named lon and mapped here.
		 */
		@SerializedName("long")
		public double lon;
		public RadarVideo[] videos;

	}

	public static class RadarVideo implements Parcelable {

		public int id;
		public int bitrate;
		public String title;
		public String url;
		public String size;

		public RadarVideo() {
		}

		/**
		 * Reads fields in exactly the order writeToParcel writes them; changing one order without
		 * the other mixes the fields up.
		 */
		private RadarVideo(Parcel in) {
			id = in.readInt();
			bitrate = in.readInt();
			title = in.readString();
			url = in.readString();
			size = in.readString();
		}

		@Override
		public int describeContents() {
			return 0;
		}

		@Override
		public void writeToParcel(Parcel dest, int flags) {
			dest.writeInt(id);
			dest.writeInt(bitrate);
			dest.writeString(title);
			dest.writeString(url);
			dest.writeString(size);
		}

		/**
		 * Android rebuilds single RadarVideo items and arrays of them from a Parcel through this
		 * field.
		 */
		public static final Parcelable.Creator<RadarVideo> CREATOR = new Parcelable.Creator<RadarVideo>() {

			@Override
			public RadarVideo createFromParcel(Parcel in) {
				return new RadarVideo(in);
			}

			@Override
			public RadarVideo[] newArray(int size) {
				return new RadarVideo[size];
			}
		};
	}

}
