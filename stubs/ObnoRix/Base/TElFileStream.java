/* Stand-in for ObnoRix.Base.TElFileStream (absent here): a stream over a file, through
   java.io.RandomAccessFile. The mode's low two bits say the access as the library passes them
   (0 read, 1 write a new file, 2 read and write an existing file); share flags above are ignored. */
package ObnoRix.Base;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;

public class TElFileStream extends TElStream {
    private RandomAccessFile FFile;

    public TElFileStream(String FileName, int Mode) {
        try {
            File f = new File(FileName);
            switch (Mode & 3) {
                case 1:
                    FFile = new RandomAccessFile(f, "rw");
                    FFile.setLength(0);
                    break;
                case 2:
                    if (!f.isFile()) {
                        throw new java.io.FileNotFoundException(FileName);
                    }
                    FFile = new RandomAccessFile(f, f.canWrite() ? "rw" : "r");
                    break;
                default:
                    FFile = new RandomAccessFile(f, "r");
            }
        } catch (IOException e) {
            throw new EObnoRixError("Cannot open file " + FileName + ": " + e.getMessage(), e);
        }
    }

    private static EObnoRixError fail(IOException e) {
        return new EObnoRixError(e.getMessage(), e);
    }

    @Override
    public long getPosition() {
        try {
            return FFile.getFilePointer();
        } catch (IOException e) {
            throw fail(e);
        }
    }

    @Override
    public void setPosition(long Value) {
        try {
            FFile.seek(Value);
        } catch (IOException e) {
            throw fail(e);
        }
    }

    @Override
    public long getLength() {
        try {
            return FFile.length();
        } catch (IOException e) {
            throw fail(e);
        }
    }

    @Override
    public int read(byte[] Buffer, int Offset, int Count) {
        try {
            int total = 0;
            while (total < Count) {
                int n = FFile.read(Buffer, Offset + total, Count - total);
                if (n <= 0) {
                    break;
                }
                total += n;
            }
            return total;
        } catch (IOException e) {
            throw fail(e);
        }
    }

    @Override
    public void write(byte[] Buffer, int Offset, int Count) {
        try {
            FFile.write(Buffer, Offset, Count);
        } catch (IOException e) {
            throw fail(e);
        }
    }

    /** Closes the file. */
    @Override
    public void Destroy() {
        try {
            if (FFile != null) {
                FFile.close();
            }
        } catch (IOException e) {
            // closing is best effort
        }
        FFile = null;
        super.Destroy();
    }
}
