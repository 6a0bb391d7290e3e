/*
 * Contact entry for a teacher in a class, matched by exact equality of its mobile number with a
 * jid and sent between components as a Parcelable. The teacher goes into the parcel as a
 * Serializable, followed by the mobile string, and the Parcel constructor reads them back in that
 * order, so writer and reader must change together.
 */
package com.dramenia.pigeon.models;

import android.os.Parcel;
import android.os.Parcelable;

public class ClassTeacherContact extends ClassContact {

	public ClassTeacherContact() {}

	@Override
	public boolean compare(String targetJid) {
		return super.getMobile().equals(targetJid);
	}

	private int mData;
	private Teacher teacher;
	
	public Model getModel() {
		return teacher;
	}

	public void setModel(Teacher model) {
		this.teacher = model;
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeSerializable(this.teacher);
		dest.writeString(super.getMobile());
	}

	public static final Parcelable.Creator<ClassTeacherContact> CREATOR = new Parcelable.Creator<ClassTeacherContact>() {

		@Override
		public ClassTeacherContact[] newArray(int size) {
			return new ClassTeacherContact[size];
		}

		@Override
		public ClassTeacherContact createFromParcel(Parcel in) {
			return new ClassTeacherContact(in);
		}
	};

	public ClassTeacherContact(Parcel in) {
		this.teacher = (Teacher) in.readSerializable();
		super.setMobile(in.readString());
	}
}
