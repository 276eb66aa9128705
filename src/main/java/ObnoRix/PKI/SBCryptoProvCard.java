/*
 * Strips leading zero bytes from a byte parameter but always keeps at least one byte.
 */
package ObnoRix.PKI;

import ObnoRix.Base.SBStrUtils;

import org.freepascal.rtl.system;

final public class SBCryptoProvCard
{
	/**
	 * A null or all-zero input yields a single zero byte; for example, {0,0,5} gives {5}.
	 */
	final static byte[] trimParam(byte[] par)
	{
		byte[] result = new byte[0];
		int i = 0;
		{i = 0;while ((par != null ? par.length : 0) > i && (par[i] & 0xff) == 0){i++;}};
		result = SBStrUtils.copy(par, i, (par != null ? par.length : 0) - i);
		if ((result != null ? result.length : 0) == 0)
		{
			result = (byte[])system.fpc_setlength_dynarr_generic(result, new byte[1], false, true);
			result[0] = (byte)(0);
		}
		return result;
	}
}
