/*
 * Singleton that posts invitations for a parent or a teacher to the server and returns the
 * Invitation the server sends back. Both methods build the same form: inviter id, inviter name and
 * a normalised invitee mobile number. They differ only in the endpoint.
 */
package com.dramenia.pigeon.services;

import com.dramenia.pigeon.config.AppConfig;
import com.dramenia.pigeon.models.Invitation;

import java.util.HashMap;
import java.util.Map;

//邀请service
public class InvitationService {
	
	/**
	 * Created lazily in the synchronized getInstance; the private constructor keeps other classes
	 * from making their own instance.
	 */
	private static InvitationService instance = null;
	public static synchronized InvitationService getInstance() {
		if (instance == null) {
			instance = new InvitationService();
		}
		return instance;
	}
	
	private InvitationService() {
		
	}
	
	/**
	 * 邀请家长
	 * @param model
	 * @throws Exception
	 */
	public Invitation sendInvitationToParent(Invitation model) throws Exception {
		String url = AppConfig.url + "/invitation/parent/";
		Map<String, String> params = new HashMap<String, String>();
		// Spaces and hyphens are stripped, so 138 0000-0000 is sent as 13800000000; a null mobile
		// number throws here.
		String mobileToempty = model.getInviteeMobile().replaceAll(" ", "").replaceAll("-", "");
		params.put("inviter", String.valueOf(model.getInviter()));
		params.put("inviterName", model.getInviterName());
		params.put("inviteeMobile", mobileToempty);
		Invitation result = new Request<Invitation>() { } //
		.POST(url) //
		.send(params) //
		.getData();
		if(result == null) {
			result = null;
		}
		return result;
	}
	
	/**
	 * 邀请老师
	 * @param model
	 * @throws Exception
	 */
	public Invitation sendInvitationToTeacher(Invitation model) throws Exception {
		String url = AppConfig.url + "/invitation/teacher/";
		Map<String, String> params = new HashMap<String, String>();
		String mobileToempty = model.getInviteeMobile().replaceAll(" ", "").replaceAll("-", "");
		params.put("inviter", String.valueOf(model.getInviter()));
		params.put("inviterName", model.getInviterName());
		params.put("inviteeMobile", mobileToempty);
		Invitation result = new Request<Invitation>() { } //
		.POST(url) //
		.send(params) //
		.getData();
		if(result == null) {
			result = null;
		}
		return result;
	}

}
