/*
 * Turns a DSS TLInfo into a JSON-friendly snapshot and back. The constructor takes the download,
 * parsing and validation cache records, the URL and the XML id. The parsing and validation records
 * are rebuilt field by field, leaving out trust service providers, the signing certificate and
 * potential signers; the download record has its document cleared. toJson writes the snapshot with
 * Jackson using a UTC "yyyy-MM-dd HH:mm:ssZ" date pattern, fromJson reads it with Gson using the
 * same pattern, and toObject builds a new TLInfo from the three records and the URL.
 */
package com.renmetia.cryptotoken.sign.verifier.sources.tsl.model;

import com.renmetia.oauth.json.JSONFactory;
import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.SerializationFeature;
import com.google.gson.ExclusionStrategy;
import com.google.gson.FieldAttributes;
import com.google.gson.GsonBuilder;

import eu.europa.esig.dss.model.tsl.OtherTSLPointer;
import eu.europa.esig.dss.model.tsl.TLInfo;
import eu.europa.esig.dss.tsl.dto.DownloadCacheDTO;
import eu.europa.esig.dss.tsl.dto.ParsingCacheDTO;
import eu.europa.esig.dss.tsl.dto.ValidationCacheDTO;

import java.security.cert.X509Certificate;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.TimeZone;

public class TLinfoJson {

	/**
	 * XML id of the source TLInfo. toObject does not pass it on.
	 */
	private String id;

	private ParsingCacheDTO parsingInfoRecord;

	private DownloadCacheDTO downloadInfoRecord;

	private ValidationCacheDTO validationInfoRecord;

	private String url;

	/**
	 * Expects all three cache records to be non-null and of the DTO classes the helpers cast to;
	 * otherwise the casts or the field reads fail.
	 */
	public TLinfoJson(TLInfo info) {
		this.downloadInfoRecord = downloadInfo(info);
		this.parsingInfoRecord = parsingInfo(info);
		this.validationInfoRecord = validationInfo( info );
		this.url = info.getUrl();
		this.id = info.getDSSId().asXmlId();
	}

	private static ParsingCacheDTO parsingInfo(TLInfo info) {
		// The copy takes each listed property. Trust service providers are set to null below, so
		// the snapshot carries none and toObject returns a TLInfo without them.
		ParsingCacheDTO original = (ParsingCacheDTO) info.getParsingCacheInfo();
		ParsingCacheDTO copy = new ParsingCacheDTO();
		copy.setCacheState( original.getCacheState() );
		copy.setDistributionPoints( original.getDistributionPoints() );
		copy.setExceptionFirstOccurrenceTime( original.getExceptionFirstOccurrenceTime() );
		copy.setExceptionLastOccurrenceTime( original.getExceptionLastOccurrenceTime() );
		copy.setExceptionMessage( original.getExceptionMessage() );
		copy.setExceptionStackTrace( original.getExceptionStackTrace() );
		copy.setIssueDate( original.getIssueDate() );
		copy.setLastStateTransitionTime( original.getLastStateTransitionTime() );
		copy.setLastSuccessSynchronizationTime( original.getLastSuccessSynchronizationTime() );

		// Pointer lists are copied element by element through copy(). A null list stays unset on
		// the copy rather than becoming an empty list.
		List<OtherTSLPointer> lotlOtherPointers = original.getLotlOtherPointers();
		if ( lotlOtherPointers != null ) {
			List<OtherTSLPointer> lotlOtherPointersCopy = new ArrayList<>();
			for ( OtherTSLPointer otherTSLPointer : lotlOtherPointers ) {
				lotlOtherPointersCopy.add( copy(otherTSLPointer) );
			}
			copy.setLotlOtherPointers(lotlOtherPointersCopy);
		}
		copy.setNextUpdateDate( original.getNextUpdateDate() );
		copy.setPivotUrls( original.getPivotUrls() );
		copy.setResultExist( original.isResultExist() );
		copy.setSequenceNumber( original.getSequenceNumber() );
		copy.setSigningCertificateAnnouncementUrl( original.getSigningCertificateAnnouncementUrl() );
		copy.setTerritory( original.getTerritory() );

		List<OtherTSLPointer> tlOtherPointers = original.getTlOtherPointers();
		if ( tlOtherPointers != null ) {
			List<OtherTSLPointer> tlOtherPointersCopy = new ArrayList<>();
			for ( OtherTSLPointer otherTSLPointer : tlOtherPointers ) {
				tlOtherPointersCopy.add( copy(otherTSLPointer) );
			}
			copy.setTlOtherPointers(tlOtherPointersCopy);
		}

		copy.setTrustServiceProviders( null );
		copy.setVersion( original.getVersion() );
		return copy;
	}

	/**
	 * Builds a new pointer from the seven properties passed to the builder. Any other property of
	 * the source is not carried over.
	 */
	private static OtherTSLPointer copy(OtherTSLPointer otherTSLPointer) {
		return new OtherTSLPointer(
				new OtherTSLPointer.OtherTSLPointerBuilder()
				.setMimeType( otherTSLPointer.getMimeType() )
				.setMra( otherTSLPointer.getMra() )
				.setSchemeOperatorNames( otherTSLPointer.getSchemeOperatorNames() )
				.setSchemeTerritory( otherTSLPointer.getSchemeTerritory() )
				.setSchemeTypeCommunityRules( otherTSLPointer.getSchemeTypeCommunityRules() )
				.setTslLocation( otherTSLPointer.getTSLLocation() )
				.setTslType( otherTSLPointer.getTslType() )
			);
	}

	private static DownloadCacheDTO downloadInfo(TLInfo info) {
		// Unlike the other two helpers, this one creates no new DTO. The document is cleared on
		// the object that getDownloadCacheInfo returns, and that same object is stored.
		DownloadCacheDTO downloadCacheInfo = (DownloadCacheDTO) info.getDownloadCacheInfo();
		downloadCacheInfo.setDocument( null );
		return downloadCacheInfo;
	}

	private static ValidationCacheDTO validationInfo(TLInfo info) {
		ValidationCacheDTO original = (ValidationCacheDTO) info.getValidationCacheInfo();
		ValidationCacheDTO copy = new ValidationCacheDTO();
		copy.setCacheState(original.getCacheState());
		copy.setExceptionFirstOccurrenceTime( original.getExceptionFirstOccurrenceTime() );
		copy.setExceptionLastOccurrenceTime( original.getExceptionLastOccurrenceTime() );
		copy.setExceptionMessage( original.getExceptionMessage() );
		copy.setExceptionStackTrace( original.getExceptionStackTrace() );
		copy.setLastStateTransitionTime( original.getLastStateTransitionTime() );
		copy.setLastSuccessSynchronizationTime( original.getLastSuccessSynchronizationTime() );
		copy.setResultExist( original.isResultExist() );
		copy.setIndication( original.getIndication() );
		copy.setResultExist( original.isResultExist() );
		copy.setSigningTime( original.getSigningTime() );
		copy.setSubIndication( original.getSubIndication() );
		// Certificate-bearing properties are dropped, so the snapshot holds only the validation
		// outcome, times and errors.
		copy.setSigningCertificate( null );
		copy.setPotentialSigners( null );
		return copy;
	}

	public String getId() {
		return id;
	}

	public String toJson ()  throws JsonProcessingException {
		// This pattern must match the one fromJson passes to DateDeserializer. Z writes a numeric
		// offset, which under the UTC zone is +0000.
		SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ssZ");
		dateFormat.setTimeZone( TimeZone.getTimeZone("UTC") );
		JSONFactory.getMapper().setDateFormat( dateFormat );
		JSONFactory.getMapper().disable( SerializationFeature.WRITE_DATES_AS_TIMESTAMPS );
		return JSONFactory.getMapper().writer().with(dateFormat).writeValueAsString(this);
	}

	/**
	 * Gson fills the fields by reflection. Fields and classes of type X509Certificate are skipped,
	 * and Date values go through DateDeserializer, which also accepts the patterns in its fallback
	 * list.
	 */
	public static TLinfoJson fromJson(String json) {
		GsonBuilder gsonBuilder = new GsonBuilder();
		gsonBuilder.registerTypeAdapter( Date.class, new DateDeserializer("yyyy-MM-dd HH:mm:ssZ") );
		gsonBuilder.setExclusionStrategies(new ExclusionStrategy[] {
			new ExclusionStrategy() {
				@Override
				public boolean shouldSkipField(FieldAttributes f) {
					return X509Certificate.class.equals( f.getDeclaredClass() );
				}
				@Override
				public boolean shouldSkipClass(Class<?> clazz) {
					return X509Certificate.class.equals( clazz );
				}
			}
		});
		return gsonBuilder.create().fromJson( json, TLinfoJson.class );
	}

	public TLInfo toObject() {
		return new TLInfo(downloadInfoRecord, parsingInfoRecord, validationInfoRecord, url);
	}
}
