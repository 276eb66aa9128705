package ObnoRix.PKI;

import ObnoRix.Base.ArrayList;
import ObnoRix.Base.IElPKCS7SignedDataCommon;
import ObnoRix.Base.SBConstants;
import ObnoRix.Base.SBRDN;
import ObnoRix.Base.SBUtils;
import ObnoRix.Base.TByteArrayConst;
import ObnoRix.Base.TElAbstractCRL;
import ObnoRix.Base.TElCertificateLookup;
import ObnoRix.Base.TElCustomCertStorage;
import ObnoRix.Base.TElCustomTSPClient;
import ObnoRix.Base.TElMemoryCRLStorage;
import ObnoRix.Base.TElOCSPResponse;
import ObnoRix.Base.TElPKCS7Message;
import ObnoRix.Base.TElPKCS7Signer;
import ObnoRix.Base.TElTSPReply;
import ObnoRix.Base.TElX509Certificate;

import org.freepascal.rtl.TObject;
import org.freepascal.rtl.system;

public class TElCMSSignature extends TObject {
	protected TElPKCS7Signer FPKCS7Signer;
	protected ArrayList FCountersignatures;
	protected ArrayList FTimestamps;
	protected ArrayList FContentTimestamps;
	protected ArrayList FValidationTimestamps;
	protected TElCMSCertificateRefs FCertificateRefs;
	protected TElCustomCertStorage FCertificateValues;
	protected TElCMSRevocationRefs FRevocationRefs;
	protected TElCMSRevocationValues FRevocationValues;

    /**
     * Adds an extra validation timestamp to the signature.
     *
     * @param TSPClient the TSP client used to obtain the timestamp
     * @param TimestampType the type of the validation timestamp
     * @return Index of the newly created timestamp, or -1 if the reply holds no CMS data
     */
    public final int addValidationTimestamp(TElCustomTSPClient TSPClient, TSBCMSTimestampType TimestampType)
    {
		TElTSPReply Reply = new TElTSPReply();
		byte[] BuggyImprint = new byte[0];
		byte[] AnotherBuggyImprint = new byte[0];
		byte[] Hash = new byte[0];
		byte[] ATSHashIndex = new byte[0];
		byte[] AttrOID = new byte[0];
		int LongSize, ReplyCode, I, Size, Err, i;
		TElCMSTimestamp Timestamp;
		boolean SerializeContent, SerializeCerts;
		TElPKCS7Message Pkcs7Msg;
		IElPKCS7SignedDataCommon Data;

        Timestamp = null;
        Pkcs7Msg = null;
        Data = null;
        LongSize = 0;
        ATSHashIndex = new byte[0];
        if (1L - (SBUtils.getTimeLen() & 0xffffffffL) != 0L)
            SBCMS.tickCounter();
        if (getState().fpcOrdinal() == 0)
            throw new EElCMSError(9251, "No signed data found");
        else if (TimestampType.fpcOrdinal() == 0)
            throw new EElCMSError(9228, "Invalid timestamp type");
        else if (TimestampType.fpcOrdinal() != 4 && TimestampType.fpcOrdinal() != 5)
        {
            // A non-archival-V2 validation timestamp is refused once a previously loaded type 4
            // timestamp exists; timestamps added in this session have FNew set and do not block.
            for (i = 0; i <= getValidationTimestampCount() - 1; i++)
                if (getValidationTimestamp(i).getTimestampType().fpcOrdinal() == 4
                         && !getValidationTimestamp(i).FNew)
                    throw new EElCMSError(9228, "Only validation timestamps of archival timestamp V2 type can be added to a signature that already contains archival timestamp(s) V2");
        }

        try
        {
            // For types 4 and 5 the signature and message are serialized first, so the imprint is
            // computed over the encoding that will be saved.
            if (TimestampType.fpcOrdinal() == 4 || TimestampType.fpcOrdinal() == 5)
            {
                // to get a correct hash we have to serialize first.
                beforeSave();
                FPKCS7Signer.recalculate();
                getMessage().beforeSave();
                SerializeContent = getMessage().FNew;
                SerializeCerts = true;
                // checking if we have to serialize certificates.
                for (i = 0; i <= getValidationTimestampCount() - 1; i++)
                    if (getValidationTimestamp(i).getTimestampType().fpcOrdinal() == 3
                             || getValidationTimestamp(i).getTimestampType().fpcOrdinal() == 4)
                    {
                        SerializeCerts = false;
                        break;
                    }
                Data = getSignedData();
                if (Data != null)
                    Data.preSerialize(SerializeContent, SerializeCerts);
            }
            LongSize = TSPClient.getHashAlgorithm();

            // the imprint routine returns the buggy imprints and the ATS hash index by reference
            byte[][] buggyRef = new byte[1][]; system.fpc_initialize_array_dynarr(buggyRef, 0); buggyRef[0] = BuggyImprint;
            byte[][] anotherBuggyRef = new byte[1][]; system.fpc_initialize_array_dynarr(anotherBuggyRef, 0); anotherBuggyRef[0] = AnotherBuggyImprint;
            byte[][] atsHashIndexRef = new byte[1][]; system.fpc_initialize_array_dynarr(atsHashIndexRef, 0); atsHashIndexRef[0] = ATSHashIndex;
            Hash = calculateValidationTimestampImprint(TimestampType, LongSize, -1,
                system.fpc_enumset_from_string(TSBCMSTimestampType.cvtGeneric, "\u6800").contains(TimestampType), buggyRef, anotherBuggyRef, SBUtils.dateTimeFromOADate(0.0), atsHashIndexRef);
            BuggyImprint = buggyRef[0];
            AnotherBuggyImprint = anotherBuggyRef[0];
            ATSHashIndex = atsHashIndexRef[0];
            // Types 1 and 4 are stamped over BuggyImprint unless csoAnnexKArchiveTimestampV2Mode
            // is set, in which case the computed Hash is kept.
            if (TimestampType.fpcOrdinal() == 1 || TimestampType.fpcOrdinal() == 4)
            {
                if ((getSigningOptions() & SBCMS.csoAnnexKArchiveTimestampV2Mode) == 0)
                    Hash = SBUtils.cloneArray(BuggyImprint);
            }

            // This check runs after the annex K one, so for type 4
            // csoIgnoreDERReqInArchiveTimestamps wins even when csoAnnexKArchiveTimestampV2Mode is
            // set.
            if (TimestampType.fpcOrdinal() == 4)
            {
                if ((getSigningOptions() & SBCMS.csoIgnoreDERReqInArchiveTimestamps) == SBCMS.csoIgnoreDERReqInArchiveTimestamps)
                    Hash = SBUtils.cloneArray(AnotherBuggyImprint);
            }

            // LongSize held the hash algorithm until here; from now on it is the return value and
            // stays -1 unless a timestamp is stored.
            LongSize = -1;
            ReplyCode = TSPClient.timestamp(Hash, Reply);
            // Any nonzero TSP client result aborts before the signature is changed.
            if (ReplyCode != 0)
                throw new EElCMSError(9265, ReplyCode, "Failed to timestamp signature (error %d)", ReplyCode);
            // An empty ReplyCMS is not an error; nothing is added and -1 is returned.
            if ((Reply.ReplyCMS != null ? Reply.ReplyCMS.length : 0) > 0)
            {
                // Only type 5 rewrites the TSA reply, so the stored timestamp carries the ATS hash
                // index inside its own signer info.
                if (TimestampType.fpcOrdinal() == 5)
                {
                    // adding ATSHashIndex to the timestamp
                    Pkcs7Msg = new TElPKCS7Message();
                    try
                    {
                        Err = Pkcs7Msg.loadFromBuffer(Reply.ReplyCMS);
                        if (Err != 0)// unable to load
                            throw new EElCMSError(9229, Err, "Invalid timestamp");
                        // The V2 attribute is the default; the V1 identifier is used only when
                        // csoUseATSHashIndexV1 is set.
                        if ((getSigningOptions() & SBCMS.csoUseATSHashIndexV1) != SBCMS.csoUseATSHashIndexV1)
                            AttrOID = TByteArrayConst.assign(SBConstants.SB_OID_ATSHASHINDEXV2);
                        else
                            AttrOID = TByteArrayConst.assign(SBConstants.SB_OID_ATSHASHINDEX);
                        if (Pkcs7Msg.getContentType().fpcOrdinal() == 1
                                 && Pkcs7Msg.getSignedData().getSignerCount() > 0)
                        {
                            I = Pkcs7Msg.getSignedData().getSigner(0).getUnauthenticatedAttributes().getCount();
                            Pkcs7Msg.getSignedData().getSigner(0).getUnauthenticatedAttributes().setCount(I + 1);
                            Pkcs7Msg.getSignedData().getSigner(0).getUnauthenticatedAttributes().setAttribute(I, AttrOID);
                            Pkcs7Msg.getSignedData().getSigner(0).getUnauthenticatedAttributes().getValue(I).add(ATSHashIndex);
                            // saving it back to the array reply cms; the first pass only reports the size
                            Size = 0;
							byte[][] bufRef = new byte[1][]; system.fpc_initialize_array_dynarr(bufRef, 0); byte[][] bufRef1 = bufRef; bufRef1[0] = Reply.ReplyCMS;
							int[] sizeRef = new int[1]; sizeRef[0] = Size; Pkcs7Msg.saveToBuffer(bufRef1, sizeRef); Reply.ReplyCMS = bufRef1[0]; Size = sizeRef[0];
                            Reply.ReplyCMS = (byte[]) system.fpc_setlength_dynarr_generic(Reply.ReplyCMS, new byte[Size], false, true);
							byte[][] bufRef2 = new byte[1][]; system.fpc_initialize_array_dynarr(bufRef2, 0); byte[][] bufRef3 = bufRef2; bufRef3[0] = Reply.ReplyCMS;
							int[] sizeRef1 = new int[1]; sizeRef1[0] = Size; Pkcs7Msg.saveToBuffer(bufRef3, sizeRef1); Reply.ReplyCMS = bufRef3[0]; Size = sizeRef1[0];
                            Reply.ReplyCMS = (byte[]) system.fpc_setlength_dynarr_generic(Reply.ReplyCMS, new byte[Size], false, true);
                        }
                        else if (Pkcs7Msg.getContentType().fpcOrdinal() == 3
                                     && Pkcs7Msg.getSignedAndEnvelopedData().getSignerCount() > 0)
                        {
                            I = Pkcs7Msg.getSignedAndEnvelopedData().getSigner(0).getUnauthenticatedAttributes().getCount();
                            Pkcs7Msg.getSignedAndEnvelopedData().getSigner(0).getUnauthenticatedAttributes().setCount(I + 1);
                            Pkcs7Msg.getSignedAndEnvelopedData().getSigner(0).getUnauthenticatedAttributes().setAttribute(I, AttrOID);
                            Pkcs7Msg.getSignedAndEnvelopedData().getSigner(0).getUnauthenticatedAttributes().getValue(I).add(ATSHashIndex);
                            // saving it back to the array reply cms; the first pass only reports the size
                            Size = 0;
							byte[][] bufRef = new byte[1][]; system.fpc_initialize_array_dynarr(bufRef, 0); byte[][] bufRef1 = bufRef; bufRef1[0] = Reply.ReplyCMS;
							int[] sizeRef = new int[1]; sizeRef[0] = Size; Pkcs7Msg.saveToBuffer(bufRef1, sizeRef); Reply.ReplyCMS = bufRef1[0]; Size = sizeRef[0];
                            Reply.ReplyCMS = (byte[]) system.fpc_setlength_dynarr_generic(Reply.ReplyCMS, new byte[Size], false, true);
							byte[][] bufRef2 = new byte[1][]; system.fpc_initialize_array_dynarr(bufRef2, 0); byte[][] bufRef3 = bufRef2; bufRef3[0] = Reply.ReplyCMS;
							int[] sizeRef1 = new int[1]; sizeRef1[0] = Size; Pkcs7Msg.saveToBuffer(bufRef3, sizeRef1); Reply.ReplyCMS = bufRef3[0]; Size = sizeRef1[0];
                            Reply.ReplyCMS = (byte[]) system.fpc_setlength_dynarr_generic(Reply.ReplyCMS, new byte[Size], false, true);
                        }
                        else
                            throw new EElCMSError(9229, "Invalid timestamp");
                    }
                    finally
                    {
                        // The parsed reply is freed even when loading fails or the content type is
                        // rejected.
                        Object[] bufRef2 = new Object[1]; bufRef2[0] = Pkcs7Msg;
						SBUtils.freeAndNil(bufRef2);
						Pkcs7Msg = (TElPKCS7Message)bufRef2[0];
                    }
                }
                // Built from ReplyCMS after the optional rewrite above; FNew keeps it out of the
                // type 4 check at the start of this method.
                Timestamp = new TElCMSTimestamp(this, Reply.ReplyCMS);
                Timestamp.FTimestampType = TimestampType;
                Timestamp.FNew = true;
                LongSize = FValidationTimestamps.add(Timestamp);
            }
        }
        finally
        {
			// The imprints are released on every path, including when the TSA call or reply
			// parsing throws.
			byte[][] bufRef2 = new byte[1][]; system.fpc_initialize_array_dynarr(bufRef2, 0); byte[][] bufRef3 = bufRef2; bufRef3[0] = Hash;
            SBUtils.releaseArray(bufRef3);
			Hash = bufRef3[0];
            byte[][] bufRef4 = new byte[1][]; system.fpc_initialize_array_dynarr(bufRef4, 0); byte[][] bufRef5 = bufRef4; bufRef5[0] = BuggyImprint;
            SBUtils.releaseArray(bufRef5);
			BuggyImprint = bufRef5[0];
            byte[][] bufRef6 = new byte[1][]; system.fpc_initialize_array_dynarr(bufRef6, 0); byte[][] bufRef7 = bufRef6; bufRef7[0] = AnotherBuggyImprint;
            SBUtils.releaseArray(bufRef7);
			AnotherBuggyImprint = bufRef7[0];
        }
        return LongSize;
    }

    /**
     * <p>
     * Adds the complete validation data to the signature.</p>
     *
     *
     * @param Chain the certificate chain of the signer
     * @param CRLs the CRL collection to add
     * @param OCSPResponses OCSP responses to add
     * @param ReferencesOnly if true, only references are included into the signature
     */
    public final void addCompleteValidationData(TElCustomCertStorage Chain, 
        TElMemoryCRLStorage CRLs, ArrayList OCSPResponses, boolean ReferencesOnly)
    {
		ArrayList CRLList, OCSPList;
		TElCertificateLookup Lookup;
		int Idx, Idx1, i, j, k;
		TElX509Certificate IssuerCert;
		ArrayList ProcessedCerts;
		ArrayList CertList;
		ArrayList list;

		CRLList = null;
		OCSPList = null;
		Lookup = null;
		IssuerCert = null;
		ProcessedCerts = null;

		// Only revocation refs and values are reset here; certificate refs and values keep earlier
		// entries.
		FRevocationRefs.clear();
		FRevocationValues.clear();
		FRevocationRefs.setIncluded(false);
		FRevocationValues.setIncluded(false);
		CertList = new ArrayList();
		CRLList = new ArrayList();
		OCSPList = new ArrayList();
		try
		{
			// Locating the signer's issuer
			Lookup = new TElCertificateLookup(null);
			try
			{
				Lookup.setOptions((short)2);
				// The signer's issuer is found by matching a chain certificate's subject to the
				// signer's issuer name.
				Lookup.getSubjectRDN().assign(getSigner().getIssuer());
				Lookup.setCriteria(2);
				Idx = Chain.findFirst(Lookup);
			}
			finally
			{
				Object[] bufRef = new Object[1]; bufRef[0] = Lookup;
				SBUtils.freeAndNil(bufRef);
				Lookup = (TElCertificateLookup)bufRef[0];
			}

			// Without the signer's issuer in Chain no validation data can be built.
			if (Idx < 0)
				throw new EElCMSError(9284, "Certificate chain is not complete");

			// adding the first CRL lookup pack
			list = new ArrayList();
			for (i = 0; i <= CRLs.getCount() - 1; i++)
				if (SBRDN.compareRDN(CRLs.getCRL(i).getIssuer(), getSigner().getIssuer()))
					list.add(CRLs.getCRL(i));
			// Pack 0 of CRLList and OCSPList belongs to the signer itself; pack i + 1 belongs to
			// CertList item i, so a two-certificate chain gives three packs.
			CRLList.add(list);

			// adding the first OCSP lookup pack
			list = new ArrayList();
			for (i = 0; i <= OCSPResponses.getCount() - 1; i++)
			{
				// OCSP responses are kept only if they contain an entry for the signer issued by
				// the located issuer.
				Idx1 = ((TElOCSPResponse)OCSPResponses.getItem(i)).findResponse(getSigner(), Chain.getCertificate(Idx));
				if (Idx1 >= 0)
					list.add(OCSPResponses.getItem(i));
			}
			OCSPList.add(list);

			// Creating the certificate reference list
			ProcessedCerts = new ArrayList();
			try
			{
				while (true)
				{
					// Reached again with a negative index when a non-self-signed certificate has
					// no issuer in Chain.
					if (Idx < 0)
					{
						// Certificate is not found
						throw new EElCMSError(9284, "Certificate chain is not complete");
					}
					else
					{
						// A certificate seen twice means the issuer links form a loop, which would
						// otherwise never end.
						if (ProcessedCerts.indexOf(Chain.getCertificate(Idx)) >= 0)
						{
							// bad chain - references itself
							throw new EElCMSError(9283, "Bad certificate chain");
						}
						CertList.add(Chain.getCertificate(Idx));
						ProcessedCerts.add(Chain.getCertificate(Idx));

						// adding the next CRL lookup pack
						list = new ArrayList();
						for (i = 0; i <= CRLs.getCount() - 1; i++)
							if (SBRDN.compareRDN(CRLs.getCRL(i).getIssuer(), Chain.getCertificate(Idx).getIssuerRDN()))
								list.add(CRLs.getCRL(i));
						CRLList.add(list);
						// The issuer index is fetched before the self-signed check so the OCSP
						// lookup for this certificate can use its issuer; k < 0 passes a null
						// issuer.
						k = Chain.getIssuerCertificate(Chain.getCertificate(Idx));
						if (k < 0)
							IssuerCert = null;
						else
							IssuerCert = Chain.getCertificate(k);

						// adding the next OCSP lookup pack
						list = new ArrayList();
						for (i = 0; i <= OCSPResponses.getCount() - 1; i++)
						{
							Idx1 = ((TElOCSPResponse)OCSPResponses.getItem(i)).findResponse(Chain.getCertificate(Idx), IssuerCert);
							if (Idx1 >= 0)
								list.add(OCSPResponses.getItem(i));
						}
						OCSPList.add(list);
						// The walk stops at the first self-signed certificate, which is included
						// in CertList.
						if (Chain.getCertificate(Idx).getSelfSigned())// self - signed
							break;
						Idx = k;
					}
				}
			}
			finally
			{
				Object[] bufRef = new Object[1]; bufRef[0] = ProcessedCerts;
				SBUtils.freeAndNil(bufRef);
				ProcessedCerts = (ArrayList)bufRef[0];
			}

			// generating references
			FCertificateRefs.setIncluded(true);
			FRevocationRefs.setIncluded(true);
			// Revocation ref 0 is the signer's; each certificate ref i is followed by revocation
			// ref i + 1, so there is always one more revocation ref than certificate refs.
			Idx = FRevocationRefs.add();
			FRevocationRefs.getRevocationRef(Idx).import_((ArrayList)CRLList.getItem(0), (ArrayList)OCSPList.getItem(0));
            for (i = 0; i <= CertList.getCount() - 1; i++)
            {
				Idx = FCertificateRefs.add();
				FCertificateRefs.getCertID(Idx).import_((TElX509Certificate)CertList.getItem(i), 28929);
				Idx = FRevocationRefs.add();
                FRevocationRefs.getRevocationRef(Idx).import_((ArrayList)CRLList.getItem(i + 1), (ArrayList)OCSPList.getItem(i + 1));
            }
            // adding values if requested
            if (!ReferencesOnly)
            {
				FRevocationValues.setIncluded(true);
				// Values pair certificate i with pack i, so pack 0 (the signer's CRLs and OCSP
				// responses) is included here.
				for (i = 0; i <= CertList.getCount() - 1; i++)
				{
					FCertificateValues.add((TElX509Certificate)CertList.getItem(i), true);
					list = (ArrayList)CRLList.getItem(i);
					for (j = 0; j <= list.getCount() - 1; j++)
					{
						Idx = FRevocationValues.addCRL();
						FRevocationValues.getCRL(Idx).assign((TElAbstractCRL)list.getItem(j));
					}
					list = (ArrayList)OCSPList.getItem(i);
					for (j = 0; j <= list.getCount() - 1; j++)
					{
						Idx = FRevocationValues.addOCSPResponse();
						FRevocationValues.getOCSPResponse(Idx).assign((TElOCSPResponse)list.getItem(j));
					}
				}
            }
		}
		finally
		{
			// Only the outer lists are freed; the certificates, CRLs and responses in them still
			// belong to Chain, CRLs and OCSPResponses.
			Object[] bufRef = new Object[1]; bufRef[0] = CertList;
			SBUtils.freeAndNil(bufRef);
			CertList = (ArrayList)bufRef[0];
			bufRef = new Object[1]; bufRef[0] = CRLList;
			SBUtils.freeAndNil(bufRef);
			CRLList = (ArrayList)bufRef[0];
			bufRef = new Object[1]; bufRef[0] = OCSPList;
			SBUtils.freeAndNil(bufRef);
			OCSPList = (ArrayList)bufRef[0];
		}
    }

    /** <p>
    Adds one item of the complete validation data to the signature.</p>
    
    @param Cert An empty certificate object is expected on the first call
    to this method.
    @param CRLs The CRL collection to add
    @param OCSPResponses OCSP Responses to add
    @param ReferencesOnly If true, only references are included into the
    signature. */
    public final void addCompleteValidationDataItem(TElX509Certificate Cert, TElMemoryCRLStorage CRLs, ArrayList OCSPResponses, boolean ReferencesOnly)
    {
		int Idx, Idx1, i;


		// Unlike addCompleteValidationData, nothing is cleared, so repeated calls accumulate
		// entries.
		FCertificateRefs.setIncluded(true);
		FRevocationRefs.setIncluded(true);
		FRevocationValues.setIncluded(!ReferencesOnly);
		// The first call must pass null, and it adds only the signer's revocation ref; later calls
		// add a certificate ref plus its revocation ref, matching the layout of
		// addCompleteValidationData.
		if ((FCertificateRefs.getCertIDCount() == 0) && (FRevocationRefs.getRefCount() == 0) && (Cert != null))
			throw new EElCMSError(9224, "Empty certificate object is expected on the first call to this method");

		// A revocation ref is added on every call, even when CRLs and OCSPResponses are empty.
		Idx = FRevocationRefs.add();
		FRevocationRefs.getRevocationRef(Idx).import2(CRLs, OCSPResponses);

		if (Cert != null)
		{
			Idx = FCertificateRefs.add();
			FCertificateRefs.getCertID(Idx).import_(Cert, 28929);
		}

		if (!ReferencesOnly)
		{
			FRevocationValues.setIncluded(true);
			if (Cert != null)
				FCertificateValues.add(Cert, true);
			for (i = 0; i <= CRLs.getCount() - 1; i++)
			{
				Idx1 = FRevocationValues.addCRL();
				FRevocationValues.getCRL(Idx1).assign(CRLs.getCRL(i));
			}
			for (i = 0; i <= OCSPResponses.getCount() - 1; i++)
			{
				Idx1 = FRevocationValues.addOCSPResponse();
				FRevocationValues.getOCSPResponse(Idx1).assign((TElOCSPResponse)OCSPResponses.getItem(i));
			}
		}
    }

    /**
     * Removes a countersignature.
     *
     * @param Index index of the countersignature to be deleted
     */
    public final void removeCountersignature(int Index)
    {

        ((TElCMSSignature)FCountersignatures.getItem(Index)).Free();
        // The countersignature is freed before its slot is removed, so any reference obtained
        // earlier must not be used afterwards.
        FCountersignatures.removeAt(Index);
    }

    /**
     * Deletes a timestamp from the signature.
     *
     * @param Index index of the timestamp to be deleted
     */
    public final void removeTimestamp(int Index)
    {

        ((TElCMSTimestamp)FTimestamps.getItem(Index)).Free();
        // The timestamp object is freed before removal; indexes of later timestamps shift down by
        // one.
        FTimestamps.removeAt(Index);
    }

    /**
     * Deletes a content timestamp from the signature.
     *
     * @param Index index of the content timestamp to be deleted
     */
    public final void removeContentTimestamp(int Index)
    {

        ((TElCMSTimestamp)FContentTimestamps.getItem(Index)).Free();
        // The content timestamp object is freed before removal; indexes of later content
        // timestamps shift down by one.
        FContentTimestamps.removeAt(Index);
    }

}
