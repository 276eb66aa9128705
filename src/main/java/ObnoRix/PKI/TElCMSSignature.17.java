package ObnoRix.PKI;
import ObnoRix.Base.TSBCMSCertificateNeededEvent;
import ObnoRix.Base.TSBProgressEvent;

import org.freepascal.rtl.FpcBaseProcVarType;
import org.freepascal.rtl.TObject;

public class TElCMSSignature extends TObject {
	protected TSBCMSBeforeSignEvent  FOnBeforeSign;
	protected TSBCMSBeforeVerifyEvent  FOnBeforeVerify;
	protected TSBCMSCertificateNeededEvent FOnCertificateNeeded;
	protected TSBCMSCertificateTrustedEvent  FOnIsCertificateTrusted;
	protected TSBProgressEvent  FOnProgress;
	protected TSBCMSCRLNeededEvent FOnCRLNeeded;
	protected TSBCMSOCSPResponseNeededEvent FOnOCSPResponseNeeded;
	protected TSBCMSItemValidatedEvent FOnItemValidated;

	// Setters copy the new handler into the existing event field; getters return a copy of it.
	public void setOnOCSPResponseNeeded(TSBCMSOCSPResponseNeededEvent __fpc_newval__) {
		((FpcBaseProcVarType) __fpc_newval__).fpcDeepCopy(this.FOnOCSPResponseNeeded);
	} 

	public TSBCMSItemValidatedEvent getOnItemValidated() {
		// A new object is built on each call, so two calls never return the same instance or the
		// stored field.
		TSBCMSItemValidatedEvent result = new TSBCMSItemValidatedEvent();
		((FpcBaseProcVarType) this.FOnItemValidated).fpcDeepCopy(result);
		return result;
	}

	public void setOnItemValidated(TSBCMSItemValidatedEvent __fpc_newval__) {
		((FpcBaseProcVarType) __fpc_newval__).fpcDeepCopy(this.FOnItemValidated);
	}

	public TSBProgressEvent getOnProgress() {
		TSBProgressEvent result = new TSBProgressEvent();
		((FpcBaseProcVarType) this.FOnProgress).fpcDeepCopy(result);
		return result;
	}

	public void setOnProgress(TSBProgressEvent __fpc_newval__) {
		((FpcBaseProcVarType) __fpc_newval__).fpcDeepCopy(this.FOnProgress);
	} 

	/**
	 * Every event field must be allocated here. Setters copy into the existing object and getters
	 * copy out of it, and neither ever assigns the field. So these instances are the only ones the
	 * fields hold for this object's lifetime.
	 */
	public TElCMSSignature() {
		this.FOnBeforeSign = new TSBCMSBeforeSignEvent();
		this.FOnBeforeVerify = new TSBCMSBeforeVerifyEvent();
		this.FOnCertificateNeeded = new TSBCMSCertificateNeededEvent();
		this.FOnIsCertificateTrusted = new TSBCMSCertificateTrustedEvent();
		this.FOnProgress = new TSBProgressEvent();
		this.FOnCRLNeeded = new TSBCMSCRLNeededEvent();
		this.FOnOCSPResponseNeeded = new TSBCMSOCSPResponseNeededEvent();
		this.FOnItemValidated = new TSBCMSItemValidatedEvent();
	}

	public static void fpc_init_typed_consts_helper() {
	}
}
