/*
 * Contact entry for a parent in a class, matched by exact equality of its mobile number with a jid
 * and passed between components as a Parcelable. writeToParcel writes the parent as a Serializable
 * and then the mobile, and the Parcel constructor reads them back in that same order, so the two
 * must change together.
 */
package com.dramenia.pigeon.models;

import android.os.Parcel;
import android.os.Parcelable;

public class ClassParentContact extends ClassContact {

    public ClassParentContact() {}

    @Override
	public boolean compare(String targetJid){
		return super.getMobile().equals(targetJid);
    }
	
	private Parent parent;
	
	public void setModel(Parent parent){
		this.parent = parent;
	}

    public Model getModel() {
	    return parent;
    }
    
	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel out, int flags) {
		out.writeSerializable(parent);
		out.writeString(super.getMobile());
	}
	
    public static final Parcelable.Creator<ClassParentContact> CREATOR = new Parcelable.Creator<ClassParentContact>() {
		
		@Override
    	public ClassParentContact[] newArray(int size) {
    		return new ClassParentContact[size];
    	}
		
    	@Override
    	public ClassParentContact createFromParcel(Parcel in) {
    		return new ClassParentContact(in);
    	}
    };
    
    public ClassParentContact(Parcel in) {
    	this.parent = (Parent) in.readSerializable();
    	super.setMobile(in.readString());
    }
}
