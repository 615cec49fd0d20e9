package com.welnelin.systemmonitor.meminfo;

// Static helpers that read integer values directly out of a byte buffer
// without a Scanner or String.split().

public final class MemInfoReader
{

    public long total;
    public long free;
    public long cached;

    public byte[] buffer;

    public MemInfoReader()
    {
        // 1k buffer to hold the file contents
        buffer = new byte[1024];
    }

    // Buffer already contains the file data and idx points at the start of
    // a key. This will compare the key and return true if it matches
    public static boolean matchesAt(byte[] buffer, int idx, String str)
    {
        // The key matches only if at least one byte follows it inside the buffer, because idx+n
        // must stay below the buffer length.
        int n = str.length();
        if (idx+n >= buffer.length)
            return false;
        for (int i=0 ; i<n ; i++)
            if (buffer[idx+i] != str.charAt(i))
                return false;
        return true;
    }

    // Buffer already contains the file data and idx points at the start of
    // a value. This will parse the first integer on the line and return it
    // multiplied by 1024, or 0 if the line holds no digits.
    public static long parseKilobytes(byte[] buffer, int idx)
    {
        // Scanning stops at the end of the line or the buffer, so a key line without digits yields
        // 0 rather than a value from the next line.
        while (idx < buffer.length && buffer[idx] != '\n')
        {
            if (buffer[idx] >= '0' && buffer[idx] <= '9')
            {
                int start = idx++;
                while (idx < buffer.length && buffer[idx] >= '0' && buffer[idx] <= '9')
                    idx++;
                // Parse the whole, positive number
                String qty = new String(buffer, 0, start, idx-start);
                // Multiplying by 1024L keeps the product in long: 2097152 kB gives 2147483648,
                // which is past the int range. A digit run beyond the int range makes parseInt
                // throw NumberFormatException.
                return Integer.parseInt(qty)*1024L;
            }
            idx++;
        }
        return 0;
    }

}
