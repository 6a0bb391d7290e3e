/*
 * Data holder for an invitation from a user to a mobile number: the inviter's id and name, and the
 * invitee's mobile and name.
 */
package com.dramenia.pigeon.models;

public class Invitation extends Model {

	private Integer inviter;
	private String inviterName;
	private String inviteeMobile;
	/**
	 * inviteeName is written only by the four-argument constructor and has no getter or setter
	 * here.
	 */
	private String inviteeName;

	public Invitation() {
	}

	/**
	 * Fills all four fields from the arguments; the no-argument constructor leaves them all null.
	 */
	public Invitation(Integer inviter, String inviterName, String inviteeMobile, String inviteeName) {
		this.inviter = inviter;
		this.inviterName = inviterName;
		this.inviteeMobile = inviteeMobile;
		this.inviteeName = inviteeName;
	}

	public Integer getInviter() {
		return inviter;
	}

	public void setInviter(Integer inviter) {
		this.inviter = inviter;
	}

	public String getInviterName() {
		return inviterName;
	}

	public void setInviterName(String inviterName) {
		this.inviterName = inviterName;
	}

	public String getInviteeMobile() {
		return inviteeMobile;
	}

	public void setInviteeMobile(String inviteeMobile) {
		this.inviteeMobile = inviteeMobile;
	}
}
