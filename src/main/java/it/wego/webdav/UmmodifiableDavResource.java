package it.wego.webdav;

import io.milton.http.exceptions.BadRequestException;
import io.milton.http.exceptions.ConflictException;
import io.milton.http.exceptions.NotAuthorizedException;

import java.io.IOException;
import java.io.InputStream;
import java.util.Date;

/***
 * Super type per strutture dati ummodificabili ivi incluse cartelle che non
 * possono ricevere files.
 */
public abstract class UmmodifiableDavResource extends DavResource {

	public UmmodifiableDavResource(String...keyFields) {
		super(keyFields);
	}

	// I dati ricevuti vengono ignorati.
	@Override
    protected void storeData(InputStream in, String name, String contentType) throws IOException,
			ConflictException, NotAuthorizedException, BadRequestException {
	}
	
	/**
	 * The content never changes, so the modification date is the creation date.
	 */
	@Override
	public Date getModifiedDate() {
		return getCreateDate();
	}


}
