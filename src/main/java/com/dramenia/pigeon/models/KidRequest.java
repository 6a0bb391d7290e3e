/*
 * Request that links a kid to a class, made by a parent. submit and confirm each send this request
 * through a new KidService and copy every field of the returned request onto this object, so it
 * takes on the server's state. Any exception from the service propagates before anything is
 * copied.
 */
package com.dramenia.pigeon.models;

import com.dramenia.pigeon.services.KidService;

public class KidRequest extends ClassRequest {
	
	private Parent requestedBy;
	private Kid kid;
	
	public Kid getKid() {
		return kid;
	}
	
	public void setKid(Kid kid){
		this.kid = kid;
	}
	
	public Parent getRequestedBy() {
		return requestedBy;
	}

	public void setRequestedBy(Parent requestedBy) {
		this.requestedBy = requestedBy;
	}

	@Override
	public void submit() throws Exception  {
		KidService service = new KidService();
		KidRequest kidRequest = service.submitRequest(this);
		this.updateModel(kidRequest);
	}
	
	@Override
	public void confirm() throws Exception{
		KidService service = new KidService();
		KidRequest kidRequest = service.confirm(this);
		this.updateModel(kidRequest);
	}

	private void updateModel(KidRequest kidRequest) {
	   
	    this.requestedBy = kidRequest.getRequestedBy();
	    this.kid = kidRequest.getKid();
	    super.setClazz(kidRequest.getClazz());
	    super.setConfirmed(kidRequest.getConfirmed());
	    super.setConfirmedBy(kidRequest.getConfirmedBy());
	    super.setConfirmedAt(kidRequest.getConfirmedAt());
	    super.setRequestedAt(kidRequest.getRequestedAt());
	    super.setId(kidRequest.getId());
    }

}
