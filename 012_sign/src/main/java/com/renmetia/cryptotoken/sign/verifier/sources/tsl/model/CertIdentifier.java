/*
 * Stores a DSS SignerIdentifier as three strings and converts it back. The issuer's encoded X.500
 * name and the SKI are kept as Base64, and the serial number as decimal text. Each part is
 * optional: a part missing on input stays null and is left unset on the rebuilt identifier.
 */
package com.renmetia.cryptotoken.sign.verifier.sources.tsl.model;

import eu.europa.esig.dss.spi.x509.SignerIdentifier;

import java.math.BigInteger;
import java.util.Base64;

import javax.security.auth.x500.X500Principal;

public class CertIdentifier {

	private String issuerName;

	private String serialNumber;

	private String ski;

	public CertIdentifier(SignerIdentifier id) { // NOSONAR
		if ( id.getIssuerName() != null ) {
			this.issuerName = Base64.getEncoder().encodeToString( id.getIssuerName().getEncoded() );
		}
		if ( id.getSerialNumber() != null ) {
			this.serialNumber = id.getSerialNumber().toString();
		}
		if ( id.getSki() != null ) {
			this.ski = Base64.getEncoder().encodeToString( id.getSki() );
		}
	}

	public SignerIdentifier toIdentifier() { // NOSONAR
		SignerIdentifier id = new SignerIdentifier();
		if ( this.issuerName != null ) {
			X500Principal issuerName = new X500Principal(Base64.getDecoder().decode( this.issuerName.getBytes() ));
			id.setIssuerName( issuerName);
		}
		if ( this.serialNumber != null ) {
			// Decimal text converts back exactly: serial 255 is stored as "255" and rebuilt as
			// BigInteger 255.
			id.setSerialNumber( new BigInteger( this.serialNumber) );
		}
		if ( this.ski != null ) {
			id.setSki(Base64.getDecoder().decode( this.ski.getBytes() ));
		}
		return id;
	}

}
