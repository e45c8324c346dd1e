/*
 * Classifies an X.509 certificate by its key-usage bits, testing each type in declaration order
 * and returning the first match. A certificate without a key-usage extension matches none of the
 * checks, so it is classified as unknokn.
 */
package com.renmetia.cert.utils;

import java.security.cert.X509Certificate;

public enum CertType{
	unknokn, signature, auth, cipher, seal, ssl, sede;
	 public static CertType getCertType(X509Certificate cert){
		 // Declaration order sets priority: a certificate with both signature and cipher bits is
		 // reported as signature, because signature is tested first.
		 for(CertType type : CertType.values()){
			 if(type != unknokn && certHasCertType(cert, type)){
				 return type;
			 }
		 }
		 return unknokn;
	 }
	
	 public static boolean certHasAuthenticateType(X509Certificate cert){
		 if(cert.getKeyUsage() == null)
			 return false;
		 return KeyUsageUtils.isAuthentication(cert.getKeyUsage());
	 }
	 
	 public static boolean certHasSignType(X509Certificate cert){
		 if(cert.getKeyUsage() == null)
			 return false;
		 return KeyUsageUtils.isDigitalSignature(cert.getKeyUsage());
	 }
	 
	 public static boolean certHasCipherType(X509Certificate cert){
		 if(cert.getKeyUsage() == null)
			 return false;
		 return KeyUsageUtils.isCipher(cert.getKeyUsage());
	 }
	
	 public static boolean certHasCertType(X509Certificate cert, CertType type){
		 boolean result = false;
		 // unknokn matches every certificate, and seal has no branch, so for seal the result stays
		 // false.
		 if(type == CertType.unknokn){
			 result = true;
		 }else if(type == CertType.signature){
			 if(certHasSignType(cert)){
				 result = true;
			 }
		 }else if(type == CertType.auth){
			 if(certHasAuthenticateType(cert)){
				 result = true;
			 }
		 }else if(type == CertType.cipher){
			 if(certHasCipherType(cert)){
				 result = true;
			 }
		 }else if(type == CertType.ssl){
			 if(certHasSignType(cert)){
				 result = true;
			 }
		 }else if(type == CertType.sede){
			 if(certHasSignType(cert)){
				 result = true;
			 }
		 }
		 return result;
	 }
}
