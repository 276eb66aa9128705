package ObnoRix.PKI;

import org.freepascal.rtl.TObject;

/**
 * One row of the PKCS#11 algorithm table: a library algorithm (any mode), the PKCS#11 mechanism
 * that does it, the provider operations the mechanism serves, and, for a mechanism that hashes
 * before signing, the hash it uses.
 */
public class TElPKCS11AlgorithmInfo extends TObject
{
  protected int FAlgorithm;
  protected long FMechanism;
  protected int[] FOperations;
  protected int FHashAlgorithm;

  public TElPKCS11AlgorithmInfo(int Algorithm, long Mechanism, int[] Operations, int HashAlgorithm)
  {
    FAlgorithm = Algorithm;
    FMechanism = Mechanism;
    // The array is kept by reference. The converter shares its static arrays across rows, so
    // changing one changes every row using it.
    FOperations = Operations;
    FHashAlgorithm = HashAlgorithm;
  }

  public final long getMechanism()
  {
    return FMechanism;
  }

  public final boolean supportsOperation(int Operation)
  {
    // A linear scan, fine for the handful of operations per row.
    for (int op : FOperations)
      if (op == Operation)
        return true;
    return false;
  }
}
